/*
 * Activity that starts a VPN connection from a home-screen shortcut. onStart finds the profile by
 * UUID, or by name if that fails, and connects only when the "MyPrefs" CONNECT flag is set and
 * CONNECTED is not. For the "SSL VPN" type, connect first starts an SslConnector thread and polls
 * PROXYPORT every 500 ms; every path then reaches requestVpnPermission. Once permission is
 * granted, onActivityResult fills the profile from "MyPrefs", opens MainActivity, and saves and
 * launches the profile. The profile field must be set before permission is requested, because
 * configureAndStartVpn reads it.
 */
package free.vpn.proxy.unblock.android.easy.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import de.zpn.openvpn.core.ConnectionLevel;
import de.zpn.openvpn.core.ProfileManager;
import de.zpn.openvpn.core.VpnLauncher;
import de.zpn.openvpn.core.StatusLogger;

import free.vpn.proxy.unblock.android.easy.app.network.SslConnector;

import java.io.IOException;

public class LaunchVPN extends Activity {
	private static final int VPN_PERMISSION_REQUEST = 70;
	private static final int CONFIG_PARSE = 92;
	private static final String PROFILE_UUID = "vpneasy.openvpn.profileUUID";

	private VpnProfile profile;
	SharedPreferences prefs;
	/**
	 * Poll budget for waitForProxyPort, reset to 10 by startSslVpn before the first poll.
	 */
	private int retriesLeft;
	
	private Thread sslThread;

	// Set once a root command has succeeded
	private boolean rootGranted = false;
	/**
	 * Runs the command through su and sets rootGranted only on exit code zero; failures are logged
	 * and never rethrown.
	 */
	private void runRootCommand(String command)
	{
		try {
			if (new ProcessBuilder("su", "-c", command)
			.start().waitFor() == 0)
				rootGranted = true;
		} catch (InterruptedException | IOException e) {
			StatusLogger.logException("SU command",e);
		}
	}
	
	
	/**
	 * Copies credentials, server and port from "MyPrefs" onto fixed routing, DNS and MTU settings,
	 * so any earlier values in those profile fields are overwritten.
	 */
	private void configureAndStartVpn() {
		profile.username = prefs.getString("USER", "");
		profile.password = prefs.getString("PASS", "");
		profile.pullRoutes = true;
		profile.redirectGateway = true;
		profile.persistTun = true;
		profile.allowLocalLan = true;
		profile.checkRemoteCn = true;
		profile.connectionType = 3;
		profile.server = prefs.getString("SERVER", "");
		profile.port = prefs.getString("PORT", "443");
		profile.customRoutes = "";
		profile.ipAddress = "10.95.0.1";
		profile.dnsServer = "8.8.8.8";
		profile.overrideDns = true;
		profile.useLzo = false;
		profile.tunMtu = 1450;
		profile.mtu = 1450;

			// A missing PROTOCOL counts as TCP; any other value, such as "udp", selects UDP.
			if (prefs.getString("PROTOCOL", "tcp").equalsIgnoreCase("tcp"))
				profile.useUdp = false;
			else
				profile.useUdp = true;

		profile.applyDefaults();
		openMainActivity();
		ProfileManager.saveProfile(LaunchVPN.this, profile);
		VpnLauncher.startOpenVpn(profile, getBaseContext());

	}
	
	
	private void startSslVpn() {
		try {
			SharedPreferences.Editor edit = prefs.edit();
			// Clears PROXYPORT so that polling sees only a port written by the new connector;
			// commit writes synchronously before the thread starts.
			edit.putInt("PROXYPORT", -1);
			edit.commit();
			try {
				if (sslThread.isAlive())
					sslThread.destroy();
			} catch (Throwable t) {
			}

			sslThread = new Thread(new SslConnector(LaunchVPN.this, prefs
					.getString("SERVER", "0.0.0.0"),
					443, false, false));
			sslThread.start();
			retriesLeft = 10;
			waitForProxyPort();
		} catch (Throwable t) {
		}
	}

	/**
	 * Rechecks every 500 ms until the connector has stored PROXYPORT. With retriesLeft set to 10,
	 * the tenth call gives up about 4.5 s after the first and moves on to requestVpnPermission.
	 */
	void waitForProxyPort() {
		try {
			retriesLeft--;
			if (prefs.getInt("PROXYPORT", -1) != -1
					|| retriesLeft == 0) {
				requestVpnPermission();
				return;
			}
		} catch (Exception e) {
		}
		// Handler() binds to the calling thread's looper, so retries are queued instead of
		// blocking.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				waitForProxyPort();
			}
		}, 500);

	}
	
	void connect() {
		// Only the exact string "SSL VPN" takes the proxy path; any other value or a missing key
		// goes straight to permission.
		if (prefs.getString("connectiontype", "OpenVPN").equals("SSL VPN"))
			startSslVpn();
		else
			requestVpnPermission();
	}
	
	void requestVpnPermission() {
		// prepare returns null when the app already holds VPN consent.
		Intent intent = VpnService.prepare(LaunchVPN.this);
		SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(this);
		boolean useCm9Fix = prf.getBoolean("useCM9Fix", false);
		boolean loadTunModule = prf.getBoolean("loadTunModule", false);
		if (loadTunModule)
		{
			runRootCommand("insmod /system/lib/modules/tun.ko");
		}
		// Skipped once any root command has succeeded, including the insmod just above.
		if (useCm9Fix && !rootGranted)
		{
			runRootCommand("chown system /dev/tun");
		}

		if (intent != null) {
			// Start the query
			try {
				StatusLogger.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, ConnectionLevel.LEVEL_WAITING_FOR_USER_INPUT);
				startActivityForResult(intent, VPN_PERMISSION_REQUEST);
			} catch (ActivityNotFoundException ane) {
				// Some device images ship without VPN support
				StatusLogger.logError(R.string.no_vpn_support_image);
				openMainActivity();
				finish();
			}
		} else {
			// Without a consent dialog, the grant is handled the same way as a user approval.
			onActivityResult(VPN_PERMISSION_REQUEST, Activity.RESULT_OK, null);
		}
	}
	
	void openMainActivity() {
		try {
			Intent newintent = new Intent(getBaseContext(), MainActivity.class);
			// REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new
			// one.
			newintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			newintent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(newintent);
		} catch (Exception e) {
		}

	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode== VPN_PERMISSION_REQUEST)
        {

        	if (resultCode == Activity.RESULT_OK)
        	{
				configureAndStartVpn();
        	}
        	else if (resultCode == Activity.RESULT_CANCELED )
        	{
        		StatusLogger.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, ConnectionLevel.LEVEL_NOTCONNECTED);
				finish();
			}

        }
        else if (requestCode == CONFIG_PARSE)
        {
        	ProfileManager.get(this, data.getStringExtra(PROFILE_UUID));

        	
        }

    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		overridePendingTransition(0, 0);
		// Connection settings live in the private "MyPrefs" store, apart from the default
		// preferences that hold the root options.
		prefs = getApplicationContext().getSharedPreferences("MyPrefs", MODE_PRIVATE);
		ProfileManager.getInstance(this);
		
		
	}


	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);


	}
	
	
	@Override
	protected void onStart() {
	    super.onStart();
	
	    Intent intent = getIntent();
		
	    if (Intent.ACTION_MAIN.equals(intent.getAction())) 
	    {
	    	/** the user has started this activity from a shortcut */
	    	String startprofileUUID = intent.getStringExtra("vpneasy.openvpn.shortcutProfileUUID");
	    	String startprofileName = intent.getStringExtra("vpneasy.openvpn.shortcutProfileName");
	    	VpnProfile startprofile = ProfileManager.get(this, startprofileUUID);
	    	
	    	// The name lookup runs only when the UUID lookup failed and the shortcut supplied a
	    	// name.
	    	if (startprofileName!=null && startprofile == null)
	    	{
	    		startprofile = ProfileManager.getInstance(this).getProfileByName(startprofileName);
	    	}
	    	
	    	if (startprofile == null)
	    	{
	    		StatusLogger.logError(R.string.shortcut_profile_notfound);
	    		openMainActivity();
	        	finish();
	    		return;
	    	}
	    	
	    	profile = startprofile;
	    	
		    // CONNECT works as a one-shot request and is cleared before connecting, so a later
		    // onStart does not reconnect; otherwise MainActivity is just shown.
		    if (!prefs.getBoolean("CONNECTED", false) && prefs.getBoolean("CONNECT", false))
	        {
	        	SharedPreferences.Editor edit = prefs.edit();
	        	edit.putBoolean("CONNECT", false);
	        	edit.commit();
	        	connect();
	        }
	        else
	        {
	        	openMainActivity();
	        	finish();
	        }
	    	
	    }
		
	}

}
