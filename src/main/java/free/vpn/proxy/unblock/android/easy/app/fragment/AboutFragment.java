/*
 * Shows the about screen and fills its version label with "v " followed by the VERSION string
 * saved in the MyPrefs preferences.
 */
package free.vpn.proxy.unblock.android.easy.app.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import free.vpn.proxy.unblock.android.easy.app.R;

public class AboutFragment extends Fragment {
	View rootView;
	SharedPreferences prefs; 
	
	public AboutFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_about, container, false);

		prefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		
		 try {  		    
			 // With no stored VERSION the label reads just "v "; any exception while setting it is
			 // ignored, leaving the layout's own text.
			 String versionString = "v "+prefs.getString("VERSION", "");
			 TextView verText =(TextView)rootView.findViewById(R.id.aboutVersion);    
			 verText.setText(versionString);	 	     	 
		 } catch (Exception e) {}

		return rootView;
	}

}
