/*
 * Robolectric tests for the drawer pages beyond home: the location list and its errors, the
 * upgrade page with its purchases, the per-app list, and the ad handling at start and on connect.
 * Each test starts the app through Host.startApp, opens a page through its MainActivity method and
 * finds the page fragment by its number tag. Helpers install fake packages into Robolectric's
 * package manager and read package names out of an adapter. The interstitial tests reach into the
 * ad object's private fields with ReflectionHelpers to mark it loaded and to fire its listener.
 */
package free.vpn.proxy.unblock.android.easy.app;

import static free.vpn.proxy.unblock.android.easy.app.MainActivityTest.alertMessage;
import static free.vpn.proxy.unblock.android.easy.app.MainActivityTest.connect;
import static free.vpn.proxy.unblock.android.easy.app.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import free.vpn.proxy.unblock.android.easy.app.billing.BillingHelper;
import free.vpn.proxy.unblock.android.easy.app.billing.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    static ListView page(MainActivity main, int pageId, int listId) {
        // Pages are fragments tagged with their number, and the list is looked up inside that
        // fragment's view.
        return (ListView) main.getFragmentManager().findFragmentByTag(String.valueOf(pageId)).getView().findViewById(listId);
    }

    static ListView openLocations(MainActivity main) throws Exception {
        main.connectCountryButtonClicked(null);
        Host.idle();
        final ListView list = page(main, 1, R.id.listLocation);
        // The list gets its adapter only after the locations arrive, so the helper waits for it.
        Host.idleUntil(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void chosenLocationIsStoredAndUsedByTheNextLogin() throws Exception {
        final MainActivity main = Host.startApp().get();
        ListView list = openLocations(main);
        // Five rows with "Auto" first; Germany is at row 2.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Auto", text(list.getAdapter().getView(0, null, list), R.id.location_title));
        View germany = list.getAdapter().getView(2, null, list);
        assertEquals("Germany", text(germany, R.id.location_title));
        assertNotNull(((ImageView) germany.findViewById(R.id.country_icon)).getDrawable());

        // Marks the VPN as up, so a location change has to ask for a disconnect.
        main.prefs.edit().putBoolean("CONNECTED", true).commit();
        list.performItemClick(germany, 2, 2);
        Host.idleUntil(() -> main.homeFragment.isVisible());
        // Picking a location while connected sets DISCONNECT and goes back to the home page.
        assertTrue(main.prefs.getBoolean("DISCONNECT", false));
        // CONNECTED is cleared by hand so the next connect runs a fresh login.
        main.prefs.edit().putBoolean("CONNECTED", false).commit();
        connect(main);
        // The next login uses the chosen location, whose server is expected to be 127.0.2.1.
        assertEquals("127.0.2.1", main.prefs.getString("SERVER", ""));
    }

    @Test
    public void locationErrorsAreShown() throws Exception {
        final MainActivity main = Host.startApp().get();
        ListView list = openLocations(main);
        // With the user "nobody" the location change fails, and the list stays visible behind the
        // alert.
        main.prefs.edit().putString("USER", "nobody").commit();
        list.performItemClick(null, 1, 1);
        Host.idleUntil(() -> alertMessage() != null);
        assertEquals("Location Change Error!", alertMessage());
        assertEquals(View.VISIBLE, list.getVisibility());

        // Leaving and opening the location page again reloads it, and with the same user the
        // reload ends in "Connection Failed!".
        main.showPage(0);
        main.showPage(1);
        Host.idleUntil(() -> "Connection Failed!".equals(alertMessage()));
    }

    @Test
    public void upgradeMakesAnInvoiceAndVerifiesOwnedPurchases() throws Exception {
        final MainActivity main = Host.startApp().get();
        // Opening the upgrade page with this purchase owned must end in "Verification Error!".
        Purchase owned = new Purchase("remove_ads", "7", "{\"orderId\":\"1\"}", "c2ln+/==");
        BillingHelper.addOwnedPurchase(owned);
        try {
            main.upgradeAccountButtonClicked(null);
            Host.idleUntil(() -> alertMessage() != null);
            assertEquals("Verification Error!", alertMessage());
        } finally {
            // The purchase is consumed even when the assertion fails, so it does not stay owned
            // for later tests.
            main.resultHandler.consumeAsync(owned, (purchase, result) -> { });
        }
        final View page = main.getFragmentManager().findFragmentByTag("2").getView();
        // Waits for the page's own loading indicator to clear before a buy button is clicked.
        Host.idleUntil(() -> !main.apiHelper.isLoading(page));

        // The buy click shows loading at once; with no store present BillingHelper then logs a
        // failure naming the product and a numeric payload.
        page.findViewById(R.id.buy1month).performClick();
        assertTrue(main.apiHelper.isLoading(page));
        Host.idleUntil(() -> !main.apiHelper.isLoading(page));
        assertTrue(ShadowLog.getLogsForTag("BillingHelper").get(ShadowLog.getLogsForTag("BillingHelper").size() - 1)
                .msg.matches("No store: purchase of 1month \\(payload \\d+\\) fails"));

        final List<Integer> handed = new ArrayList<Integer>();
        // Replaces the billing handler with one that records which request codes reach it.
        main.resultHandler = new BillingHelper(main, "key") {
            @Override
            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                handed.add(requestCode);
                return true;
            }
        };
        // Only 10001, sent while the upgrade page shows, must reach the handler; 10002, sent after
        // going home, must not.
        main.onActivityResult(10001, Activity.RESULT_OK, null);
        main.showPage(0);
        Host.idle();
        main.onActivityResult(10002, Activity.RESULT_OK, null);
        assertEquals(1, handed.size());
        assertEquals(10001, (int) handed.get(0));
    }

    /**
     * Registers a fake installed package with a label, and with INTERNET requested and granted
     * when internet is true.
     */
    static void install(String packageName, String label, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        if (internet) {
            info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
            info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static List<String> packages(ListAdapter adapter) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((ApplicationInfo) adapter.getItem(i)).packageName);
        return names;
    }

    @Test
    public void appsWithInternetAreListedSortedFilteredAndSaved() throws Exception {
        // Installed before the app starts, so the app list can see them.
        install("com.example.zeta", "Zeta", true);
        install("com.example.alpha", "Alpha", true);
        install("com.example.offline", "Offline", false);
        final MainActivity main = Host.startApp().get();
        main.AppsToGoClick(null);
        Host.idle();
        final ListView list = page(main, 7, android.R.id.list);
        // Waits for the list to load; at least the two internet apps must appear.
        Host.idleUntil(() -> list.getAdapter().getCount() >= 2);
        List<String> shown = packages(list.getAdapter());
        // Apps are ordered by label, Alpha before Zeta; apps without INTERNET and the app itself
        // are left out.
        assertTrue(shown.indexOf("com.example.alpha") < shown.indexOf("com.example.zeta"));
        assertFalse(shown.contains("com.example.offline"));
        assertFalse(shown.contains(main.getPackageName()));

        main.prefs.edit().putBoolean("CONNECTED", true).commit();
        int alpha = shown.indexOf("com.example.alpha");
        // Tapping an app while connected saves its package name in mAllowedAppsVpn and asks for a
        // disconnect.
        list.performItemClick(list.getAdapter().getView(alpha, null, list), alpha, alpha);
        Set<String> saved = main.prefs.getStringSet("mAllowedAppsVpn", null);
        assertTrue(saved.contains("com.example.alpha"));
        assertTrue(main.prefs.getBoolean("DISCONNECT", false));

        ((Filterable) list.getAdapter()).getFilter().filter("zet");
        // The filter works asynchronously, so the count is polled; "zet" leaves only Zeta.
        Host.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("com.example.zeta", packages(list.getAdapter()).get(0));
    }

    @Test
    public void interstitialLoadsWithTheStoredUnitAndItsEventConnects() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0).edit()
                .putString("adInterstitial", "unit-7").commit();
        ActivityController<MainActivity> controller = Host.startApp();
        MainActivity main = controller.get();
        InterstitialAd interstitial = main.adController.interstitial;
        // The unit stored as adInterstitial before the start is the one the interstitial is built
        // with.
        assertEquals("unit-7", ReflectionHelpers.getField(interstitial, "adUnitId"));

        // Marking the ad as loaded makes the connect click show it and wait instead of connecting.
        ReflectionHelpers.setField(interstitial, "loaded", true);
        main.homeFragment.getView().findViewById(R.id.connectButton).performClick();
        assertFalse(main.prefs.getBoolean("CONNECTING", false));
        ((AdListener) ReflectionHelpers.getField(interstitial, "listener")).onAdClosed();
        // Closing the ad fires the listener, and the waiting connect must then have started.
        assertTrue(main.prefs.getBoolean("CONNECTING", false));

        // Destroying the activity must drop its ad controller.
        controller.pause().stop().destroy();
        assertNull(main.adController);
    }

    @Test
    public void secondAdNetworkConnectsWithoutAnInterstitial() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0).edit()
                .putInt("lastAdNetwork", 1).commit();
        MainActivity main = Host.startApp().get();
        assertNull(main.adController.interstitial);
        connect(main);
        assertTrue(main.prefs.getBoolean("CONNECTED", false));
    }

    @Test
    public void paidUserGetsNoAds() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0).edit()
                .putString("DAYSLEFT", "30").commit();
        assertNull(Host.startApp().get().adController);
    }
}
