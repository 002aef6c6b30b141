package free.vpn.proxy.unblock.android.easy.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import apistandin.ApiServer;

import free.vpn.proxy.unblock.android.easy.app.c.MenuItem;
import free.vpn.proxy.unblock.android.easy.app.c.MenuItemAdapter;
import free.vpn.proxy.unblock.android.easy.app.fragment.UpgradeFragment;
import free.vpn.proxy.unblock.android.easy.app.network.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // ApiClient takes the certificate it trusts once, when the first one is made.
    @Before
    public void startStandIn() throws Exception {
        // Only the first call starts a server and sets the URL, backup URL and certificate
        // properties. Later calls return the same server, so these values stay the same for the
        // whole process.
        ApiServer.startForApp();
    }

    @Test
    public void apiClientChecksAddressesHashesAndEncodes() throws Exception {
        // Surrounding spaces must be accepted, and so must zero octets, as in 0.0.0.0.
        for (String ip : new String[]{"127.0.2.1", " 10.0.0.255 ", "0.0.0.0"})
            assertTrue(ip, ApiClient.isValidIp(ip));
        // Rejected inputs are an octet over 255, three or five parts, letters, and the empty
        // string. Null must also give false rather than throw.
        for (String ip : new String[]{"256.1.1.1", "1.2.3", "1.2.3.4.5", "a.b.c.d", "", null})
            assertFalse(ip, ApiClient.isValidIp(ip));
        // The output is upper case with two digits per byte and the leading zero kept: 0x0f gives
        // 0F, and the negative byte 0xa0 gives A0.
        assertEquals("0FA0", ApiClient.toHex(new byte[]{0x0f, (byte) 0xa0}));
        // This is the well-known MD5 digest of abc, expected in lower case, unlike toHex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ApiClient.md5("abc"));
        ApiClient api = new ApiClient(activity);
        assertEquals("Pj4-Pw,,", api.encodeUrlSafe(">>>?"));
        char[] longName = new char[100];
        Arrays.fill(longName, 'n');
        // 100 bytes make 136 Base64 characters, more than the 76 after which android.util.Base64
        // DEFAULT breaks lines, so the encoding must not wrap.
        assertFalse(api.encodeUrlSafe(new String(longName)).contains("\n"));
    }

    @Test
    public void callApiTurnsToTheOtherGatewayThenGivesUp() throws Exception {
        String url = System.getProperty("vpneasy.api.url");
        // Binding port 0 takes a free port, and closing it at once leaves an address where nothing
        // listens, so calls there fail.
        ServerSocket closed = new ServerSocket(0);
        String dead = "https://127.0.0.1:" + closed.getLocalPort() + "/gw.php";
        closed.close();
        ApiClient api = new ApiClient(activity);
        try {
            System.setProperty("vpneasy.api.backupUrl", dead);
            // With the backup dead and the main gateway alive, signup succeeds on the main gateway
            // and useBackupServer stays false.
            assertTrue(api.callApi(new String[]{"signup"}).contains("\"status\":\"OK\""));
            assertFalse(api.useBackupServer);
            assertTrue(api.callApi(new String[]{"stat", "nobody"}).contains("\"status\":\"ERROR\""));
            System.setProperty("vpneasy.api.url", dead);
            // With both gateways unreachable, callApi must give up and return the empty string
            // rather than throw.
            assertEquals("", api.callApi(new String[]{"signup"}));
            System.setProperty("vpneasy.api.url", url.replace("127.0.0.1", "localhost"));
            assertEquals("", api.callApi(new String[]{"signup"}));
        } finally {
            // startForApp set both gateways to the same URL, so both go back to it for the tests
            // that follow.
            System.setProperty("vpneasy.api.url", url);
            System.setProperty("vpneasy.api.backupUrl", url);
        }
    }

    @Test
    public void loadingPanelsShowAndHide() {
        ApiClient api = new ApiClient(activity);
        View page = LayoutInflater.from(activity).inflate(R.layout.fragment_location, null);
        View home = LayoutInflater.from(activity).inflate(R.layout.fragment_home, null);
        api.showLoading(page);
        assertTrue(api.isLoading(page));
        api.hideLoading(page);
        assertFalse(api.isLoading(page));
        // A layout on which showLoading was never called must report false.
        assertFalse(api.isLoading(home));

        ScrollView scroll = (ScrollView) home.findViewById(R.id.connectionFragmentScroll);
        // The full-screen panel must become VISIBLE and turn off the scroll view's vertical scroll
        // bar. showContent must then set the panel to GONE, not INVISIBLE, and turn the bar back
        // on.
        api.showFullScreenLoading(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.loadingFullPanel).getVisibility());
        assertFalse(scroll.isVerticalScrollBarEnabled());
        api.showContent(home);
        assertEquals(View.GONE, home.findViewById(R.id.loadingFullPanel).getVisibility());
        assertTrue(scroll.isVerticalScrollBarEnabled());
    }

    @Test
    public void upgradeHelpersReadAnswersAndEncodeSignedData() {
        assertEquals("42", UpgradeFragment.extractNumber("{\"invoice_id\":42,\"package\":\"1\"}", "\"invoice_id\""));
        assertEquals("", UpgradeFragment.extractNumber("{\"status\":\"OK\"}", "\"invoice_id\""));
        // extractQuoted gives the text between the quotes that follow the key, and an empty string
        // when the key is missing.
        assertEquals("OK", UpgradeFragment.extractQuoted("{\"status\":\"OK\",\"id\":1}", "\"status\""));
        assertEquals("", UpgradeFragment.extractQuoted("{}", "\"status\""));
        UpgradeFragment upgrade = new UpgradeFragment();
        // Characters map one for one: plus to minus, slash to underscore, equals to comma. This is
        // the same alphabet that ApiClient.encodeUrlSafe uses.
        assertEquals("a-b_c,", upgrade.toUrlSafe("a+b/c="));
        String signed = "{\"orderId\":\"GPA.1234-5678\",\"productId\":\"6month1\",\"purchaseToken\":\"??>>??>>??>>\"}";
        String encoded = upgrade.encodeSignedData(signed);
        assertFalse(encoded.contains("\n"));
        assertFalse(encoded.matches(".*[+/=].*"));
        // Undoing the three swaps and decoding must give back the exact JSON, so nothing else in
        // the string is changed or lost.
        assertEquals(signed, new String(Base64.decode(encoded.replace('-', '+').replace('_', '/').replace(',', '='), Base64.DEFAULT)));
    }

    @Test
    public void menuRowsShowTheirTitleOrAdd() {
        Drawable icon = new ColorDrawable(0xff336699);
        ArrayList<MenuItem> items = new ArrayList<MenuItem>(Arrays.asList(new MenuItem(icon), new MenuItem(icon, "Servers", "servers")));
        MenuItemAdapter adapter = new MenuItemAdapter(activity, R.layout.menu_item, items);
        FrameLayout parent = new FrameLayout(activity);
        View row = adapter.getView(1, null, parent);
        assertEquals("Servers", MainActivityTest.text(row, R.id.item_text));
        assertSame(icon, ((ImageView) row.findViewById(R.id.item_image)).getDrawable());
        // Passing the row back as convertView must return that same view rebound to the new item.
        // The icon-only item shows Add, so the reused row drops the old title Servers.
        assertSame(row, adapter.getView(0, row, parent));
        assertEquals("Add", MainActivityTest.text(row, R.id.item_text));
    }
}
