/*
 * Shows the home page: the connect button, the connection state taken from the CONNECTED and
 * CONNECTING flags in "MyPrefs", and the account state taken from DAYSLEFT. A preference listener
 * redraws the connection state whenever either flag changes; onCreateView registers it and
 * onDestroyView removes it. A connect click either waits behind an interstitial shown by the
 * activity's ad controller, connecting when onInterstitialEvent arrives, or calls the activity's
 * connect at once. update shows the stored values first, then a background stat call refreshes
 * DAYSLEFT and redraws.
 */
package free.vpn.proxy.unblock.android.easy.app.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import free.vpn.proxy.unblock.android.easy.app.MainActivity;
import free.vpn.proxy.unblock.android.easy.app.R;
import free.vpn.proxy.unblock.android.easy.app.network.ApiClient;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The home page: the connect button, the connection state and the account state.
 */
public class HomeFragment extends Fragment {

	private View rootView;
	SharedPreferences prefs;
	private ApiClient api;
	// Set while a connect waits for the interstitial that was shown for it.
	private boolean connectWaiting = false;

	// Kept in a field: SharedPreferences holds its listeners only weakly.
	private final SharedPreferences.OnSharedPreferenceChangeListener stateListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Other keys such as DAYSLEFT are ignored here; the account text changes only through
			// reload.
			if ("CONNECTED".equals(key) || "CONNECTING".equals(key))
				showConnectionState();
		}
	};

	public HomeFragment() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host activity must be a MainActivity, or this cast throws.
		api = ((MainActivity) getActivity()).apiHelper;
		rootView = inflater.inflate(R.layout.fragment_home, container, false);
		prefs = getActivity().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(stateListener);
		rootView.findViewById(R.id.connectButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connectClick();
			}
		});
		// Runs only after rootView and prefs are set, because reload reads both.
		update();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		prefs.unregisterOnSharedPreferenceChangeListener(stateListener);
		super.onDestroyView();
	}

	/**
	 * Shows a ready interstitial first and connects once its event arrives; otherwise connects at
	 * once.
	 */
	void connectClick() {
		MainActivity activity = (MainActivity) getActivity();
		// Any false step short-circuits to an immediate connect, so a missing, unready or failed
		// ad never holds the connection back.
		if (activity.adController != null && activity.adController.ensureInterstitial()
				&& activity.adController.showInterstitial()) {
			// onInterstitialEvent clears this flag and turns the pending click into a connect.
			connectWaiting = true;
			return;
		}
		activity.connect();
	}

	public void onInterstitialEvent() {
		// The flag makes the events connect at most once per click; an event with no pending click
		// does nothing.
		if (connectWaiting) {
			connectWaiting = false;
			((MainActivity) getActivity()).connect();
		}
	}

	public void onInterstitialEventDelayed(int delayMs) {
		// new Handler() binds to the calling thread's looper, so this must be called from a thread
		// that has one, normally the main thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				onInterstitialEvent();
			}
		}, delayMs);
	}

	/** Shows the stored states, then asks the API for the account. */
	public void update() {
		reload();
		new StatTask().execute();
	}

	/** Shows the stored connection and account states again, without a call. */
	public void reload() {
		showConnectionState();
		String daysLeft = prefs.getString("DAYSLEFT", "");
		String account;
		// An empty DAYSLEFT reads "Free account", "Suspended" is shown as it is, and any other
		// value such as "5" becomes "5 days left".
		if (daysLeft.isEmpty())
			account = "Free account";
		else if (daysLeft.equals("Suspended"))
			account = "Suspended";
		else
			account = daysLeft + " days left";
		((TextView) rootView.findViewById(R.id.accountStatus)).setText(account);
	}

	private void showConnectionState() {
		String state = "Disconnected";
		// CONNECTED wins over CONNECTING when both are set.
		if (prefs.getBoolean("CONNECTED", false))
			state = "Connected";
		else if (prefs.getBoolean("CONNECTING", false))
			state = "Connecting...";
		((TextView) rootView.findViewById(R.id.connectionStatus)).setText(state);
	}

	public void rateClick(View v) {
		((MainActivity) getActivity()).NewVersionClick(v);
	}

	class StatTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... param) {
			try {
				// The timeout is set on the activity's client object and stays set after this
				// call.
				api.timeoutSeconds = 30;
				// Any failure returns "", which the parser in onPostExecute rejects, so the page
				// keeps its current account text.
				return api.callApi(new String[]{"stat", prefs.getString("USER", "")});
			} catch (Exception e) {
			}
			return "";
		}

		@Override
		protected void onPostExecute(String content) {
			// A failed call leaves the shown account as it was.
			try {
				JSONObject response = (JSONObject) new JSONParser().parse(content);
				// Only an answer with status "OK" touches the stored days.
				if (!"OK".equals(response.get("status")))
					return;
				JSONObject info = (JSONObject) response.get("info");
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("DAYSLEFT", (String) info.get("daysleft"));
				// commit writes synchronously, so the reload that follows reads the new value; it
				// is called directly because the listener ignores DAYSLEFT.
				edit.commit();
				reload();
			} catch (Exception e) {
			}
		}
	}
}
