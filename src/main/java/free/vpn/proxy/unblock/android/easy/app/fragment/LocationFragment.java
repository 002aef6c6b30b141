/*
 * Lists VPN locations from the server and lets the user pick one. On view creation a background
 * task calls list_locations with the saved USER token, decodes the returned list and fills the
 * ListView, always placing an "Auto" entry first. Tapping a row sends change_location with the
 * matching id. While a request runs, the loading flag set through setLoading hides the list and
 * makes taps ignored. A successful change raises DISCONNECT when CONNECTED is set and then presses
 * the back button.
 */
package free.vpn.proxy.unblock.android.easy.app.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import free.vpn.proxy.unblock.android.easy.app.MainActivity;
import free.vpn.proxy.unblock.android.easy.app.R;
import free.vpn.proxy.unblock.android.easy.app.network.ApiClient;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.ArrayList;
import java.util.Locale;

public class LocationFragment extends Fragment {

	private View rootView;
	SharedPreferences prefs;
	private ListView listView;
	private ArrayList<String> locationIds;
	private ApiClient api;

	public LocationFragment() {	}

	/**
	 * Any exception while building or showing the dialog is dropped.
	 */
	private void showMessage(String msg) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
			builder.setTitle("VPN Easy");
			builder.setMessage(msg);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} catch (Exception e) {
		}
	}

	public void loadLocations() {
		setLoading(true);
		new LoadLocationsTask().execute();
	}

	public void changeLocation(int locationIndex) {
		// locationIds is index-aligned with the adapter's rows, so position 0 sends the Auto id
		// "0".
		String locationId = locationIds.get(locationIndex);
		setLoading(true);
		new ChangeLocationTask().execute(locationId);
	}
	
	boolean loading;
	
	/**
	 * True shows the api's loading indicator and hides the list, and false does the reverse;
	 * LocationClickListener also checks this flag to ignore taps.
	 */
	void setLoading(boolean loading)
	{
		this.loading = loading;
		if (loading)
		{
			api.showLoading(rootView);
		}
		else
			api.hideLoading(rootView);
		listView.setVisibility(loading? View.GONE: View.VISIBLE);
	}
	
	private class LocationClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (loading) return;
			changeLocation(position);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be MainActivity, because its shared apiHelper is taken through a cast;
		// both tasks set its timeout to 30 seconds before each call.
		api = ((MainActivity)getActivity()).apiHelper;
		rootView = inflater.inflate(R.layout.fragment_location, container,
				false);
		prefs = rootView.getContext().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		listView = (ListView) rootView.findViewById(R.id.listLocation);

		setLoading(true);
		new LoadLocationsTask().execute();

		return rootView;
	}

	class LoadLocationsTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... param) {
			String content = "";
			try {
				String token = prefs.getString("USER", "");
				api.timeoutSeconds = 30;
				content = api.callApi(new String[]{"list_locations", token});
			} catch (Exception e) {
			}

			return content;
		}

		protected void onPostExecute(String content) {
			setLoading(false);
			
			if (!content.isEmpty()) {
				try {
					JSONObject jResult;
					JSONParser parser = new JSONParser();
					jResult = (JSONObject) parser.parse(content);
					String status = (String) jResult.get("status");
					String locString = "";
					// Only an OK status supplies the encoded list; with any other status locString
					// stays empty.
					if (status.equals("OK"))
					{
						JSONObject info = (JSONObject) jResult.get("info");
						locString = (String) info.get("locations");
					}
					// the location list arrives Base64-encoded
					byte[] locBytes = android.util.Base64.decode(locString, android.util.Base64.DEFAULT);

					ArrayList<JSONObject> locationsJson = null;
					locString = new String(locBytes);
					locationsJson = (JSONArray) parser.parse(locString);
					ArrayList<Location> locations = new ArrayList<Location>();
					locationIds = new ArrayList<String>();
					// Auto is added first with id "0" and flag id 0, so each server location sits
					// one row after its array index. For example, the array's first entry becomes
					// row 1 and locationIds[1].
					locationIds.add("0");
					locations.add(new Location("0","0","Auto",0));
					for (int i = 0; i < locationsJson.size(); i++) {
						JSONObject loc = locationsJson.get(i);
						String iso = (String) loc.get("iso");
						String name = (String) loc.get("name");
						String cnt = (String) loc.get("count");
						String locId = (String) loc.get("id");
						// The flag is looked up by name, so iso "DE" gives flag_de, and
						// getIdentifier yields 0 when no such drawable exists. Locale.ENGLISH
						// keeps the lowercasing independent of the device locale.
						String drawable = "flag_" + iso.toLowerCase(Locale.ENGLISH);
						locationIds.add(locId);
						locations.add(new Location(locId,cnt, name, getResources().getIdentifier(drawable, "drawable", rootView.getContext().getPackageName())));
					}

					// The listener is attached only after a list has loaded, so no tap reaches
					// changeLocation before locationIds is filled.
					listView.setOnItemClickListener(new LocationClickListener());
					LocationAdapter adapter = new LocationAdapter(rootView.getContext(), locations);
					listView.setAdapter(adapter);
				}
				catch(Exception e)
				{
					showMessage("Connection Failed!");
				}
			}
			else
				showMessage("Connection Failed!");
					
		}
	}

	class ChangeLocationTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... param) {
			try {
				String token = prefs.getString("USER", "");
				String loc = param[0];
				api.timeoutSeconds = 30;
				// A thrown exception falls through to the empty string, which onPostExecute
				// reports as "Connection Failed!".
				return api.callApi(new String[]{"change_location", token, loc});

			} catch (Exception e) {
			}
			return "";
		}

		protected void onPostExecute(String content) {
			if (!content.isEmpty()) {
				try {
					JSONObject jResult;
					JSONParser parser = new JSONParser();
					jResult = (JSONObject) parser.parse(content);
					String status = (String) jResult.get("status");
					// On a non-OK status or a parse error, the fragment stays on this screen and
					// setLoading(false) shows the list again for another pick.
					if (!status.equals("OK")) {
						showMessage("Location Change Error!");
						setLoading(false);
						return;
					}

					// On success only the indicator is hidden; the loading flag stays set, so the
					// list stays hidden and taps are ignored while the back button leaves.
					api.hideLoading(rootView);
					// DISCONNECT is raised only while CONNECTED is true, the same rule that
					// saveAllowedApps in AppsFragment applies.
					if (prefs.getBoolean("CONNECTED", false)) {
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean("DISCONNECT", true);
						edit.commit();

					}
					Button backButton = ((Button) rootView
							.findViewById(R.id.fragmentBack));
					// performClick runs the fragmentBack button's own click handler to leave this
					// screen.
					backButton.performClick();
				} catch (Exception e) {
					showMessage("Location Change Error!");
					setLoading(false);
					return;
				}
			} else {
				showMessage("Connection Failed!");
				setLoading(false);
			}

		}
	}

}
