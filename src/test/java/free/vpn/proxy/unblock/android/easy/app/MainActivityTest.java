/*
 * Robolectric tests that drive MainActivity against ApiServer through Host: the first start with
 * its sign-up, connecting, refused and unreachable logins, the account refresh, the drawer pages
 * and their intents, the back key and the store and social links. Every test starts from
 * Host.startApp, so the sign-up and the profile import have already run. The static helpers read a
 * view's text, read the latest alert message and perform a full connect click including the VPN
 * permission step; PagesTest reuses them.
 */
package free.vpn.proxy.unblock.android.easy.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.zpn.openvpn.core.ProfileManager;
import de.zpn.openvpn.core.VpnLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null while no alert has been shown, so callers can poll for one.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static void connect(final MainActivity main) throws Exception {
        // The click goes through HomeFragment, so a ready interstitial would hold the connect
        // back.
        main.homeFragment.getView().findViewById(R.id.connectButton).performClick();
        // Waits until the connect has ended, either way, or the app has asked for something with
        // startActivityForResult, which is the permission dialog.
        Host.idleUntil(() -> !main.prefs.getBoolean("CONNECTING", false)
                || shadowOf(main).peekNextStartedActivityForResult() != null);
        // Still connecting means the app waits on the permission request, so it is granted here to
        // let the connect finish.
        if (main.prefs.getBoolean("CONNECTING", false))
            Host.grantVpnPermission(main);
    }

    @Test
    public void firstStartSignsUpAndImportsTheProfile() throws Exception {
        MainActivity main = Host.startApp().get();
        // The sign-up is expected to store a 32-character user id.
        assertEquals(32, main.prefs.getString("USER", "").length());
        assertNotNull(main.findViewById(R.id.drawer_layout));
        assertTrue(main.homeFragment.isVisible());
        // The imported profile carries "vpneasy" plus the app's version, so with version 2.1 it is
        // found as "vpneasy2.1".
        VpnProfile profile = ProfileManager.getInstance(main).getProfileByName("vpneasy2.1");
        assertTrue(profile.config.contains("remote vpn.vendor.example 443"));
    }

    @Test
    public void connectLogsInAndStartsTheStoredProfile() throws Exception {
        MainActivity main = Host.startApp().get();
        connect(main);
        VpnProfile profile = VpnLauncher.lastStarted;
        // assertSame requires the launched profile to be the very object ProfileManager holds,
        // carrying the server and user the login stored.
        assertSame(ProfileManager.getInstance(main).getProfileByName("vpneasy2.1"), profile);
        // The login is expected to store a loopback server address.
        assertTrue(main.prefs.getString("SERVER", "").startsWith("127."));
        assertEquals(main.prefs.getString("SERVER", ""), profile.server);
        assertEquals(main.prefs.getString("USER", ""), profile.username);
        // The login answer also stores the interstitial unit id as adInterstitial.
        assertEquals("standin-interstitial", main.prefs.getString("adInterstitial", ""));
        assertTrue(main.prefs.getBoolean("CONNECTED", false));
        assertEquals("Connected", text(main.homeFragment.getView(), R.id.connectionStatus));
    }

    @Test
    public void loginRefusedShowsConnectionFailed() throws Exception {
        MainActivity main = Host.startApp().get();
        // Replacing the stored user with "nobody" makes the login get refused.
        main.prefs.edit().putString("USER", "nobody").commit();
        connect(main);
        assertEquals("Connection Failed!", alertMessage());
        assertFalse(main.prefs.getBoolean("CONNECTED", false));
        // The loading indicator must be gone after a failure too.
        assertFalse(main.apiHelper.isLoading(main.findViewById(android.R.id.content)));
    }

    @Test
    public void loginGivesUpAfterThreeTriesWithGrowingTimeouts() throws Exception {
        MainActivity main = Host.startApp().get();
        String url = System.getProperty("vpneasy.api.url");
        // Port 1 on loopback normally has no listener, so both the main and the backup address
        // fail at once.
        System.setProperty("vpneasy.api.url", "https://127.0.0.1:1/gw.php");
        System.setProperty("vpneasy.api.backupUrl", "https://127.0.0.1:1/gw.php");
        try {
            connect(main);
        } finally {
            System.setProperty("vpneasy.api.url", url);
            System.setProperty("vpneasy.api.backupUrl", url);
        }
        // After the three tries the timeout must have grown to 90 seconds.
        assertEquals(90, main.apiHelper.timeoutSeconds);
        assertEquals("Connection Failed!", alertMessage());
    }

    @Test
    public void refreshShowsTheAccountFromStat() throws Exception {
        final MainActivity main = Host.startApp().get();
        // The stored "5" shows at once as "5 days left", before the stat call answers; the answer
        // then empties DAYSLEFT, which shows as "Free account".
        main.prefs.edit().putString("DAYSLEFT", "5").commit();
        main.statRefreshButtonClicked(null);
        assertEquals("5 days left", text(main.homeFragment.getView(), R.id.accountStatus));
        Host.idleUntil(() -> main.prefs.getString("DAYSLEFT", null).isEmpty());
        assertEquals("Free account", text(main.homeFragment.getView(), R.id.accountStatus));
    }

    @Test
    public void feedbackShareAndTermsOpenTheirIntents() throws Exception {
        MainActivity main = Host.startApp().get();
        main.showPage(3);
        // The feedback intent is read out of EXTRA_INTENT of the started intent; its subject holds
        // the first 12 characters of the user id.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("VPN Easy Feedback (" + main.prefs.getString("USER", "").substring(0, 12) + ")",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        main.btnShareClick(null);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        main.showPage(5);
        // Page 5 opens the terms with a view intent.
        assertEquals("https://vendor.example/terms-of-service", shadowOf(main).getNextStartedActivity().getDataString());

        // With activity checks on, starting an intent that nothing handles fails, so the feedback
        // page must show its toast instead.
        shadowOf(main.getApplication()).checkActivities(true);
        main.showPage(3);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        MainActivity main = Host.startApp().get();
        main.showPage(6);
        Host.idle();
        // Page fragments are tagged with their page number, so page 6 is found under "6".
        assertEquals("v 2.1", text(main.getFragmentManager().findFragmentByTag("6").getView(), R.id.aboutVersion));
    }

    @Test
    public void drawerKeysAndBackNavigate() throws Exception {
        MainActivity main = Host.startApp().get();
        ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
        final DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertFalse(drawerLayout.isDrawerOpen(drawer));
        assertEquals("Server Locations", text(drawer.getAdapter().getView(1, null, drawer), R.id.menu_title));
        // The menu key opens the drawer.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        // The drawer slides in Android's frames, which call computeScroll; Robolectric draws none.
        Host.idleUntil(() -> { drawerLayout.computeScroll(); return drawerLayout.isDrawerOpen(drawer); });

        // Item 6 of the drawer opens page 6, and the drawer closes afterwards.
        drawer.performItemClick(null, 6, 6);
        Host.idle();
        assertTrue(main.getFragmentManager().findFragmentByTag("6").isVisible());
        Host.idleUntil(() -> { drawerLayout.computeScroll(); return !drawerLayout.isDrawerVisible(drawer); });
        // Back from any other page returns to the home page.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        Host.idle();
        assertTrue(main.homeFragment.isVisible());

        // On the home page each back press starts the home screen instead of finishing; three
        // presses in a row are checked.
        for (int i = 0; i < 3; i++) {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        }

        // While a loading indicator shows, page changes are refused, so page 6 stays hidden.
        main.apiHelper.showLoading(main.findViewById(android.R.id.content));
        main.showPage(6);
        Host.idle();
        assertFalse(main.getFragmentManager().findFragmentByTag("6").isVisible());
    }

    @Test
    public void storeLinkFallsBackToTheWebAndSocialLinksOpen() throws Exception {
        MainActivity main = Host.startApp().get();
        // The rate link first tries the store app's market URI.
        main.rateClick(null);
        assertEquals("market://details?id=free.vpn.proxy.unblock.android.easy.app",
                shadowOf(main).getNextStartedActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=free.vpn.proxy.unblock.android.easy.app"));
        // Only the web store address gets a handler while activity checks are on, so the market
        // intent has none and NewVersionClick must fall back to the web address.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        shadowOf(main.getApplication()).checkActivities(true);
        main.NewVersionClick(null);
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());

        // Checks are off again so the social links can start without a registered handler.
        shadowOf(main.getApplication()).checkActivities(false);
        main.facebook_click(null);
        assertEquals("https://www.facebook.com/examplevendor", shadowOf(main).getNextStartedActivity().getDataString());
        main.twitter_click(null);
        assertEquals("https://twitter.com/examplevendor", shadowOf(main).getNextStartedActivity().getDataString());
        main.google_click(null);
        assertEquals("https://plus.google.com/+ExampleVendor", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
