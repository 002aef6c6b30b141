/*
 * Drives the app's sign-up, connection screen and VPN connect flow. On create it records the
 * installed version name, then signs the user up through the API client if no user is stored, or
 * else builds the connection screen with a navigation drawer. Connecting runs a login call with up
 * to three attempts. A valid server address from the reply is stored, the profile is looked up by
 * name, system VPN consent is requested, and once it is granted the profile is filled in and
 * handed to the launcher. The "MyPrefs" store carries USER, SERVER, VERSION and the
 * CONNECTING/CONNECTED flags between these steps, and showPage switches the visible fragment by
 * page number.
 */
package free.vpn.proxy.unblock.android.easy.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.zpn.openvpn.core.ConnectionLevel;
import de.zpn.openvpn.core.ProfileManager;
import de.zpn.openvpn.core.StatusLogger;
import de.zpn.openvpn.core.VpnLauncher;

import free.vpn.proxy.unblock.android.easy.app.fragment.AboutFragment;
import free.vpn.proxy.unblock.android.easy.app.fragment.HomeFragment;
import free.vpn.proxy.unblock.android.easy.app.fragment.LocationFragment;
import free.vpn.proxy.unblock.android.easy.app.fragment.AppsFragment;
import free.vpn.proxy.unblock.android.easy.app.fragment.UpgradeFragment;
import free.vpn.proxy.unblock.android.easy.app.model.ValueHolder;
import free.vpn.proxy.unblock.android.easy.app.network.InterstitialAds;
import free.vpn.proxy.unblock.android.easy.app.network.ApiClient;
import free.vpn.proxy.unblock.android.easy.app.billing.BillingHelper;
import free.vpn.proxy.unblock.android.easy.app.c.DrawerAdapter;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends Activity {

    /**
     * Drawer entries in display order; an entry's position is passed unchanged to showPage as the
     * page id.
     */
    private ArrayList<ValueHolder> navList;
    private DrawerLayout drawerLayout;
    private DrawerAdapter menuAdapter;
    private ListView leftDrawerList;
    /**
     * Profile looked up under the name "vpneasy" plus the stored VERSION; a null result makes
     * initConnectionView import the bundled asset config.
     */
    private VpnProfile connectionProfile;

    /**
     * Page id of the fragment now shown. It starts at 0, is used as the tag of the fragment to
     * hide on the next switch, and decides what the back key does.
     */
    private int currentPage;
    public ApiClient apiHelper;

    public HomeFragment homeFragment;
    public InterstitialAds adController;
    private String[] navItems;
    /**
     * Profile set by setProfile once login succeeds and filled in by applyProfileAndConnect after
     * VPN consent.
     */
    private VpnProfile profile;
    /**
     * Set true only when an su command exits with code 0, which makes prepareVpn skip the chown
     * step on later calls.
     */
    private boolean tunAccessGranted = false;
    private String userName;
    /**
     * The "MyPrefs" store, assigned in onCreate before anything reads it; prepareVpn reads its two
     * tun flags from the default preferences instead.
     */
    SharedPreferences prefs;
    /**
     * Failed login calls in the current connect attempt. connect resets it to 0, and it scales
     * both the API timeout and the retry delay.
     */
    private int loginAttempts = 0;

    /**
     * Times the back key on the home page has sent the user to the launcher; once it reaches 3
     * while disconnected, the next back press exits.
     */
    private int homeRetries = 0;
    /**
     * Receives activity results, but only while page 2 is the current page.
     */
    public BillingHelper resultHandler;

    /**
     * Hands the uri to the config converter activity with the import action and request code 231,
     * launched from a background task; any exception there is dropped.
     */
    private void startConfigImport(Uri uri) {
        AsyncTask<Uri, Void, Void> vpnProfileImportTask = new AsyncTask<Uri, Void, Void>() {
            @Override
            protected Void doInBackground(Uri... uris) {
                try {
                    Uri uri = uris[0];
                    Intent startImport = new Intent(MainActivity.this.getApplicationContext(), ConfigConverter.class);
                    startImport.setAction("vpneasy.openvpn.IMPORT_PROFILE");
                    startImport.setData(uri);
                    MainActivity.this.startActivityForResult(startImport, 231);
                } catch (Exception e) {
                }
                return null;
            }
        };
        vpnProfileImportTask.execute(new Uri[]{uri});
    }

    /**
     * The profile may be null if the name lookup found nothing; the consent request starts either
     * way.
     */
    private void setProfile(VpnProfile profile) {
        this.profile = profile;
        this.requestVpn();
    }

    private void savePref(String key, String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        // commit writes synchronously, so a read that follows at once already sees the new value.
        edit.commit();
    }

    /**
     * Returns false only when no activity handles the intent, which lets the caller try a
     * fallback.
     */
    private boolean tryStartActivity(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private void runSuCommand(String command) {
        Process process;
        // Runs the command through su -c and blocks the calling thread until it exits.
        ProcessBuilder processBuilder = new ProcessBuilder(new String[]{"su", "-c", command});
        try {
            process = processBuilder.start();
            // Starts at 1 so that an interrupted wait counts as failure and leaves
            // tunAccessGranted unchanged.
            int exitCode = 1;
            try {
                exitCode = process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (exitCode == 0) {
                // Any successful su command sets this, including the module load, not only the
                // chown.
                tunAccessGranted = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initConnectionView() {
        // Posted to the UI thread because the body inflates a layout and touches views.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SharedPreferences.Editor edit = prefs.edit();
                    // Clearing both flags makes every freshly built connection screen start in the
                    // disconnected state, whatever the last session left behind.
                    edit.putBoolean("CONNECTING", false);
                    edit.putBoolean("CONNECTED", false);
                    edit.commit();
                    setContentView(R.layout.activity_connection_status);
                    ProfileManager.getInstance(getApplicationContext());
                    connectionProfile = ProfileManager.getInstance(
                            getApplicationContext()).getProfileByName(
                            "vpneasy"
                                    + prefs.getString("VERSION", ""));
                    // With no profile under that name, the bundled asset config is sent to the
                    // importer.
                    if (connectionProfile == null) {
                        Uri config = Uri.parse("file:///android_asset/vpneasy.ovpn");
                        startConfigImport(config);
                    }

                    navItems = getResources().getStringArray(
                            R.array.nav_drawer_items);
                    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                    leftDrawerList = (ListView) findViewById(R.id.list_slidermenu);

                    navList = new ArrayList<ValueHolder>();

                    // The first entry uses the no-argument constructor and sits at position 0,
                    // which showPage maps to the home page. The order that follows maps 1 to
                    // locations, 2 to upgrade, 3 to feedback, 4 to share, 5 to terms and 6 to
                    // about.
                    ValueHolder item = new ValueHolder();
                    navList.add(item);

                    item = new ValueHolder("Server Locations");
                    navList.add(item);

                    item = new ValueHolder("Upgrade");
                    navList.add(item);

                    item = new ValueHolder("Feedback");
                    navList.add(item);

                    item = new ValueHolder("Share with Friends");
                    navList.add(item);

                    item = new ValueHolder("Terms of Service");
                    navList.add(item);

                    item = new ValueHolder("About");
                    navList.add(item);

                    leftDrawerList
                            .setOnItemClickListener(new ItemClickListener());

                    menuAdapter = new DrawerAdapter(
                            getApplicationContext(), navList);
                    leftDrawerList.setAdapter(menuAdapter);

                    // Opens the home page once the drawer is wired up.
                    showPage(0);
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Passes the clicked position straight to showPage, so the order of navList must match the
     * cases in showPage.
     */
    private class ItemClickListener implements
            AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position,
                                long id) {
            showPage(position);
        }
    }

    /**
     * Shows the loading overlay on the content view; SignupTask hides it on every failure path.
     */
    private void signUpUser() {
        apiHelper.showLoading(getWindow().getDecorView().findViewById(android.R.id.content));
        AsyncTask<String, String, String> st = new SignupTask();
        st.execute();
    }

    /**
     * Calls the "signup" API endpoint off the UI thread and turns the reply into a stored user or
     * an exit.
     */
    class SignupTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            try {
                return apiHelper.callApi(new String[]{"signup"});
            } catch (Exception e) {
                // Any exception becomes an empty string, which onPostExecute treats the same as no
                // reply.
                return "";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // An empty reply shows an alert and then shuts the app down.
                        if (result.isEmpty()) {
                            apiHelper.hideLoading(getWindow().getDecorView().findViewById(android.R.id.content));
                            showAlert("Please try again later.");
                            exitApp();
                        } else {
                            try {
                                JSONObject response = (JSONObject) new JSONParser().parse(result);
                                String status = (String) response.get("status");
                                if (status.equals("OK")) {
                                    JSONObject info = (JSONObject) response.get("info");
                                    userName = (String) info.get("username");
                                    // Only a 32-character username is accepted. It is stored with
                                    // the gateway and connection type keys before the connection
                                    // screen is built. Any other length, a status other than "OK",
                                    // or a parse error shows the alert and exits.
                                    if (userName.length() == 32) {
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putString("USER", userName);
                                        edit.putString("gwtype", "api");
                                        edit.putString("connectiontype", "AntiDPI");
                                        edit.commit();
                                        initConnectionView();
                                    } else {
                                        apiHelper.hideLoading(getWindow().getDecorView().findViewById(android.R.id.content));
                                        showAlert("Please try again later.");
                                        exitApp();
                                    }
                                } else {
                                    apiHelper.hideLoading(getWindow().getDecorView().findViewById(android.R.id.content));
                                    showAlert("Please try again later.");
                                    exitApp();
                                }
                            } catch (Exception ignored) {
                                apiHelper.hideLoading(getWindow().getDecorView().findViewById(android.R.id.content));
                                showAlert("Please try again later.");
                                exitApp();
                            }
                        }
                    } catch (Exception ignored) {

                    }
                }
            });
        }
    }

    /**
     * Reached only from onActivityResult after VPN consent. It copies USER and SERVER from the
     * preferences into the profile, sets fixed transport and tunnel values, applies the profile
     * defaults, saves the profile and starts the tunnel.
     */
    private void applyProfileAndConnect() {
        profile.username = prefs.getString("USER", "");
        profile.password = "";
        profile.server = prefs.getString("SERVER", "");
        profile.useLzo = true;
        profile.useTlsAuth = true;
        profile.useCompLzo = true;
        profile.pullRoutes = true;
        profile.redirectGateway = true;
        profile.connectionType = 3;
        profile.port = "443";
        profile.useUdp = false;
        profile.authExtra = "";
        profile.ipAddress = "10.95.0.1";
        profile.dnsServer = "8.8.8.8";
        profile.useDhcp = true;
        profile.keepAlive = false;
        profile.tunMtu = 1450;
        profile.mtu = 1450;
        profile.verbose = false;
        profile.applyDefaults();
        ProfileManager.saveProfile(this, profile);
        // onVpnCleanup has an empty body in this class, so this call does nothing here.
        onVpnCleanup();
        VpnLauncher.startVpn(profile, getBaseContext());
    }

    /**
     * Starts at most one login at a time: it does nothing while CONNECTING or CONNECTED is set. It
     * sets CONNECTING before the task runs, and the login's failure paths clear it again.
     */
    public void connect() {
        if (!prefs.getBoolean("CONNECTING", false) && !prefs.getBoolean("CONNECTED", false)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("CONNECTING", true);
            edit.commit();
            apiHelper.showLoading(getWindow().getDecorView().findViewById(android.R.id.content));
            // Resetting the count makes the first login call use a 30 second timeout.
            loginAttempts = 0;
            AsyncTask<String, String, String> login = new LoginTask();
            login.execute();
        }
    }

    /**
     * Ignored while the loading overlay is shown.
     */
    public void backButtonClick(View v) {
        if (!apiHelper.isLoading(v))
            showPage(0);
    }

    public void btnMenuShowClick(View v) {
        if (!apiHelper.isLoading(v))
            drawerLayout.openDrawer(leftDrawerList);
    }

    /**
     * Page 4 opens a share chooser rather than a fragment.
     */
    public void btnShareClick(View v) {
        showPage(4);
    }

    public void rateClick(View v) {
        try {
            homeFragment.rateClick(v);
        } catch (Exception ex) {
        }
    }

    /**
     * On a home fragment that already exists, showPage(0) calls its update, which is what makes
     * this act as a refresh.
     */
    public void statRefreshButtonClicked(View v) {
        showPage(0);
    }

    public void upgradeAccountButtonClicked(View v) {
        showPage(2);
    }

    public void connectCountryButtonClicked(View v) {
        showPage(1);
    }

    /**
     * The only way to reach page 7, which has no drawer entry.
     */
    public void AppsToGoClick(View v) {
        showPage(7);
    }

    /**
     * Tries the store app's market scheme first and falls back to the web listing only when
     * nothing handles that scheme.
     */
    public void NewVersionClick(View v) {
        Intent updateIntent = new Intent("android.intent.action.VIEW");
        updateIntent.setData(Uri.parse("market://details?id=free.vpn.proxy.unblock.android.easy.app"));
        if (!tryStartActivity(updateIntent)) {
            Uri appStore = Uri.parse("https://play.google.com/store/apps/details?id=free.vpn.proxy.unblock.android.easy.app");
            startActivity(new Intent("android.intent.action.VIEW", appStore));
        }
    }

    /**
     * Opens the page with whatever app handles a plain VIEW intent.
     */
    public void facebook_click(View v) {
        Uri site = Uri.parse("https://www.facebook.com/examplevendor");
        startActivity(new Intent("android.intent.action.VIEW", site));
    }

    public void twitter_click(View v) {
        Uri site = Uri.parse("https://twitter.com/examplevendor");
        startActivity(new Intent("android.intent.action.VIEW", site));
    }

    public void google_click(View v) {
        Uri site = Uri.parse("https://plus.google.com/+ExampleVendor");
        startActivity(new Intent("android.intent.action.VIEW", site));
    }

    /**
     * Calls the "login" endpoint with the stored user, retries on an empty reply, and on success
     * stores the server and ad settings and moves on to the VPN consent request.
     */
    class LoginTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            try {
                String userName = prefs.getString("USER", "");
                // Timeout grows with each attempt: attempts 0, 1 and 2 give 30, 60 and 90 seconds.
                apiHelper.timeoutSeconds = (loginAttempts + 1) * 30;
                result = apiHelper.callApi(new String[]{"login", userName});
            } catch (Exception ignored) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (result.isEmpty()) {
                            // Allows three calls in all. The first failure sets the count to 1 and
                            // retries after 2000 ms, the second sets 2 and waits 4000 ms, and the
                            // third sets 3, hides the overlay, alerts and clears CONNECTING.
                            loginAttempts++;
                            if (loginAttempts < 3) {
                                RetryRunnable retryRunnable = new RetryRunnable();
                                Thread retryThread = new Thread(retryRunnable);
                                retryThread.start();
                            } else {
                                apiHelper.hideLoading(getWindow().getDecorView().findViewById(android.R.id.content));
                                showAlert("Connection Failed!");
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putBoolean("CONNECTING", false);
                                edit.commit();
                            }
                        } else {
                            try {
                                JSONObject response = (JSONObject) new JSONParser()
                                        .parse(result);
                                String status = (String) response.get("status");
                                if (status.equals("OK")) {
                                    JSONObject info = (JSONObject) response
                                            .get("info");
                                    String ips = (String) info.get("ip");
                                    String mEmail = (String) info.get("email");
                                    String adi = (String) info.get("adi");
                                    String adb = (String) info.get("adb");
                                    String adI1 = (String) info.get("mi1");
                                    String adI2 = (String) info.get("mi2");
                                    String timeout = (String) info.get("timeout");

                                    // A DAYSLEFT value that is not empty and not "Suspended"
                                    // forces the stored timeout to "0". This is the opposite of
                                    // the condition onCreate uses to create the ad controller.
                                    String mTrialStatus = prefs.getString("DAYSLEFT", "");
                                    if (!mTrialStatus.isEmpty()
                                            && !mTrialStatus.equals("Suspended")) {
                                        timeout = "0";
                                    }
                                    // Test ips
                                    if (ApiClient.isValidIp(ips)) {
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putString("SERVER", ips);
                                        edit.putString("adInterstitial", adi);
                                        edit.putString("adBanner", adb);
                                        edit.putString("adI1", adI1);
                                        edit.putString("adI2", adI2);
                                        edit.putString("timeout", timeout);
                                        edit.commit();
                                        connectionProfile = ProfileManager
                                                .getInstance(getApplicationContext()).getProfileByName("vpneasy" + prefs.getString("VERSION", ""));
                                        // Starts the consent request. CONNECTING stays true on
                                        // this path.
                                        setProfile(connectionProfile);
                                        apiHelper.hideLoading(getWindow().getDecorView().findViewById(android.R.id.content));
                                    } else {
                                        apiHelper.hideLoading(getWindow().getDecorView().findViewById(android.R.id.content));
                                        showAlert("Connection Failed!");
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putBoolean("CONNECTING", false);
                                        edit.commit();
                                    }
                                } else {
                                    apiHelper.hideLoading(getWindow().getDecorView().findViewById(android.R.id.content));
                                    showAlert("Connection Failed!");
                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putBoolean("CONNECTING", false);
                                    edit.commit();
                                }
                            } catch (Exception ex) {
                                try {
                                    apiHelper.hideLoading(getWindow().getDecorView().findViewById(android.R.id.content));
                                    showAlert("Connection Failed!");
                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putBoolean("CONNECTING", false);
                                    edit.commit();
                                } catch (Exception exc) {
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    /**
     * Waits loginAttempts times 2000 ms on its own thread, so the UI thread never sleeps, and then
     * starts a new LoginTask.
     */
    public class RetryRunnable implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(loginAttempts * 2000);
            } catch (Exception ignored) {
            }
            AsyncTask<String, String, String> login = new LoginTask();
            login.execute();
        }
    }

    /**
     * Does nothing while the loading overlay is shown. Fragments are tagged with their page id as
     * a string, created once, and from then on hidden and shown instead of replaced.
     */
    public void showPage(int pageId) {
        if (!apiHelper.isLoading(getWindow().getDecorView().findViewById(android.R.id.content))) {

            try {
                // Returning home from page 7 reloads the home fragment.
                if (pageId == 0 && currentPage == 7 && homeFragment != null)
                    homeFragment.reload();
            } catch (Exception ignored) {
            }
            Fragment frag = null;
            Fragment existing = getFragmentManager().findFragmentByTag(String.valueOf(pageId));
            final Fragment currentFragment;
            if (existing == null) {
                switch (pageId) {
                    case 0:
                        frag = new HomeFragment();
                        homeFragment = (HomeFragment) frag;
                        break;
                    case 1:
                        frag = new LocationFragment();
                        break;
                    case 2:
                        frag = new UpgradeFragment();
                        break;
                    case 3:
                        // The feedback subject carries the first 12 characters of the stored user
                        // name, which sign-up fixes at 32 characters.
                        String mUserName = prefs.getString("USER", "").substring(0, 12);
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                        i.putExtra(Intent.EXTRA_SUBJECT, "VPN Easy Feedback (" + mUserName + ")");
                        try {
                            startActivity(Intent.createChooser(i, "Send feedback to us."));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(MainActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }
                        // Pages 3, 4 and 5 only start external activities and leave frag null.
                        // currentFragment then stays null, the visible page does not change, and
                        // the error below is logged.
                        break;
                    case 4:
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        String shareSubject = "VPN Easy, best free android vpn.";

                        String shareBody = "VPN Easy opens all blocked sites and applications, protects your privacy and secures your data on public wifi networks.\nUnbeatable quality for free!\n" +
                                "\nhttps://play.google.com/store/apps/details?id=free.vpn.proxy.unblock.android.easy.app";
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        startActivity(Intent.createChooser(sharingIntent, "Share via"));
                        break;
                    case 5:
                        Uri tos = Uri.parse("https://vendor.example/terms-of-service");
                        startActivity(new Intent("android.intent.action.VIEW", tos));
                        break;
                    case 6:
                        frag = new AboutFragment();
                        break;
                    case 7:
                        frag = new AppsFragment();
                        break;
                }
                // A fragment is added only when one was created in the switch above.
                if (frag != null)
                    getFragmentManager().beginTransaction().add(R.id.frame_container, frag, String.valueOf(pageId)).commit();
                currentFragment = frag;
            } else {
                // An existing home page is updated and an existing locations page reloads its list
                // before being shown again.
                if (pageId == 0) {
                    try {
                        HomeFragment cf = (HomeFragment) existing;
                        cf.update();
                    } catch (Exception ex) {
                    }
                } else if (pageId == 1) {
                    try {
                        LocationFragment cf = (LocationFragment) existing;
                        cf.loadLocations();
                    } catch (Exception ex) {
                    }
                }
                currentFragment = existing;
            }
            if (currentFragment != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Hides the previous page by its tag. If pageId equals currentPage, the same
                // fragment is hidden and shown in one transaction.
                Fragment hideFrag = getFragmentManager().findFragmentByTag(String.valueOf(currentPage));
                if (hideFrag != null)
                    ft.hide(hideFrag);
                ft.show(currentFragment);
                ft.commit();
                // currentPage changes only when a fragment was actually shown.
                currentPage = pageId;
                leftDrawerList.setItemChecked(pageId, true);
                leftDrawerList.setSelection(pageId);
                drawerLayout.closeDrawer(leftDrawerList);
            } else {
                Log.e("MainActivity", "Error in creating fragment");
            }
        }
    }

    /**
     * Shows a dialog whose OK button only dismisses it; any exception while building or showing it
     * is dropped.
     */
    void showAlert(String message) {
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle("VPN EASY");
            b.setMessage(message);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            b.show();
        } catch (Exception ignored) {
        }
    }

    void requestVpn() {
        prepareVpn();
    }

    /**
     * VpnService.prepare returns null when the app already has consent. In that case
     * onActivityResult is called directly with RESULT_OK, so both cases go through the same code.
     * The two su steps run first, on the calling thread, when their flags are set in the default
     * preferences.
     */
    void prepareVpn() {
        Intent myIntent = VpnService.prepare(MainActivity.this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useCM9Fix = prefs.getBoolean("useCM9Fix", false);
        boolean loadTunModule = prefs.getBoolean("loadTunModule", false);
        if (loadTunModule)
            runSuCommand("insmod /system/lib/modules/tun.ko");
        if (useCM9Fix && !tunAccessGranted)
            runSuCommand("chown system /dev/tun");
        if (myIntent != null) {
            StatusLogger.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, ConnectionLevel.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                // Request code 70 is matched in onActivityResult.
                MainActivity.this.startActivityForResult(myIntent, 70);
            } catch (ActivityNotFoundException e) {
                StatusLogger.logError(R.string.no_vpn_support_image);
                onVpnCleanup();
                // With no activity able to grant consent, the error is logged and the process
                // ends.
                finish();
                System.exit(0);
            }
        } else {
            onActivityResult(70, Activity.RESULT_OK, null);
        }
    }

    /**
     * Away from home, the back key returns to page 0. On the home page it sends the user to the
     * launcher, and once that has happened three times while disconnected it exits instead.
     */
    private void handleBackPress() {
        try {
            if (!apiHelper.isLoading(getWindow().getDecorView().findViewById(android.R.id.content))) {
                if (currentPage == 0) {
                    String state = "";
                    SharedPreferences.Editor edit = prefs.edit();
                    // CONNECTING is cleared before the check below, so the state it picks depends
                    // only on CONNECTED.
                    edit.putBoolean("CONNECTING", false);
                    edit.commit();
                    if (!prefs.getBoolean("CONNECTED", false) && !prefs.getBoolean("CONNECTING", false)) {
                        state = " (disconnected)";
                    } else {
                        state = " (connected)";
                    }
                    // While disconnected, back presses one to three each go to the launcher and
                    // raise homeRetries from 0 to 3; the fourth exits.
                    if (state.equals(" (disconnected)") && homeRetries >= 3) {
                        exitApp();
                    } else {
                        Intent home = new Intent("android.intent.action.MAIN");
                        home.addCategory("android.intent.category.HOME");
                        startActivity(home);
                        homeRetries++;
                    }
                } else {
                    showPage(0);
                }
            }
        } catch (Exception e) {
            // If the normal path throws, it still leaves home for the launcher, with NEW_TASK set,
            // or goes back to page 0.
            if (currentPage == 0) {
                try {
                    Intent home = new Intent("android.intent.action.MAIN");
                    home.addCategory("android.intent.category.HOME");
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(home);
                } catch (Exception exc) {
                }
            } else {
                showPage(0);
            }
        }

    }

    /**
     * On Lollipop and later it also removes the task from recents, then finishes and ends the
     * process with System.exit(0).
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void exitApp() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            }
            finish();
            System.exit(0);
        } catch (Exception ex) {

        }
    }

    void onVpnCleanup() {
    }

    /**
     * Code 70 with OK builds and starts the VPN, and code 70 with CANCELED logs the state and ends
     * the process. Code 92 selects a profile by the UUID extra. Every result also reaches the
     * billing handler while page 2 is current.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 70) {
            if (result == Activity.RESULT_OK) {
                applyProfileAndConnect();
            } else if (result == Activity.RESULT_CANCELED) {
                StatusLogger.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, ConnectionLevel.LEVEL_NOTCONNECTED);
                finish();
                System.exit(0);
                return;
            }
        } else if (request == 92) {
            ProfileManager.setProfileByUuid(this,
                    data.getStringExtra("vpneasy.openvpn.profileUUID"));
        }
        try {
            if (currentPage == 2 && resultHandler != null)
                resultHandler.handleActivityResult(request, result, data);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // The ad controller gets the back press first and consumes it when it returns true.
        if (adController != null && adController.onBackPressed())
            return;
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
    }

    /**
     * Each lifecycle call is forwarded to the ad controller, which exists only when onCreate
     * created it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (adController != null)
            adController.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adController != null)
            adController.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (adController != null)
            adController.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (adController != null)
            adController.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the ad controller and drops the API client reference when the activity goes
        // away.
        if (adController != null) {
            adController.onDestroy();
            adController = null;
        }

        apiHelper = null;
    }

    /**
     * The order matters. prefs must be assigned before checkAppVersion writes through savePref,
     * and VERSION must be stored before initConnectionView builds the profile name from it. An
     * empty USER starts sign-up, and a stored one builds the connection screen directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        overridePendingTransition(0, 0); // disable animations
        // Turns off HTTP keep-alive for URLConnection requests made in this process.
        System.setProperty("http.keepAlive", "false");
        apiHelper = new ApiClient(this);

        prefs = getApplicationContext().getSharedPreferences("MyPrefs",
                Context.MODE_PRIVATE);
        checkAppVersion();

        userName = prefs.getString("USER", "");

        if(prefs.getString("DAYSLEFT", "").isEmpty() || prefs.getString("DAYSLEFT", "").equals("Suspended")) {
            // The ad controller is created only for an empty or "Suspended" DAYSLEFT value; every
            // other lifecycle method checks it for null.
            adController = new InterstitialAds(this);
        }

        if (userName.isEmpty()) {
            signUpUser();
        } else {
            initConnectionView();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back and menu keys are handled here only when no loading overlay is shown; otherwise
        // the default handling applies.
        if (!apiHelper.isLoading(getWindow().getDecorView().findViewById(android.R.id.content))) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                handleBackPress();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                drawerLayout.openDrawer(leftDrawerList);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the installed versionName whenever it differs from the saved one. Because the profile
     * name is "vpneasy" plus this value, a new version name makes initConnectionView look for a
     * different profile and import the asset config if none is found.
     */
    private void checkAppVersion() {
        String oldVersion = prefs.getString("VERSION", "");

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            if (!version.equals(oldVersion)) {
                savePref("VERSION", version);
            }
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

}
