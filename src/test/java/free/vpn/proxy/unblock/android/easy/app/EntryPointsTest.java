/*
 * Robolectric tests for the app's entry points from outside: the LaunchVPN shortcut activity and
 * the config import in ConfigConverter. The shortcut tests build LaunchVPN with an extra that
 * names a profile by UUID or by name, and check either that it falls back to MainActivity and
 * finishes, or that for a stored SSL VPN connection it starts the local proxy and then the profile
 * with the stored settings. The import test writes a config to a temporary file and checks the
 * success result, then the cancel result for a file that does not exist.
 */
package free.vpn.proxy.unblock.android.easy.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import de.zpn.openvpn.core.ProfileManager;
import de.zpn.openvpn.core.VpnLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE, so this is the same "MyPrefs" file the app reads and writes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MyPrefs", 0);

    private LaunchVPN launch(String key, String value) {
        // The extra name is the shortcut prefix plus key, so "ProfileUUID" gives
        // "vpneasy.openvpn.shortcutProfileUUID".
        Intent shortcut = new Intent(Intent.ACTION_MAIN).setClass(app, LaunchVPN.class)
                .putExtra("vpneasy.openvpn.shortcut" + key, value);
        // setup runs the activity through create, start and resume, so whatever LaunchVPN does on
        // launch has happened when this returns.
        return Robolectric.buildActivity(LaunchVPN.class, shortcut).setup().get();
    }

    private static void assertOpensMainAndFinishes(Activity activity) {
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortcutWithoutAKnownProfileOrRequestOpensTheMainScreen() {
        assertOpensMainAndFinishes(launch("ProfileUUID", "missing"));
        // The log line is expected to hold the not-found string's resource id as a number, not its
        // text.
        assertTrue(ShadowLog.getLogsForTag("StatusLogger").get(0).msg.contains(String.valueOf(R.string.shortcut_profile_notfound)));

        // A profile found by name still only opens the main screen when no connect was asked for,
        // and CONNECTED stays false.
        ProfileManager.saveProfile(app, new VpnProfile("vpneasy2.1", ""));
        assertOpensMainAndFinishes(launch("ProfileName", "vpneasy2.1"));
        assertFalse(prefs.getBoolean("CONNECTED", false));
    }

    @Test
    public void sslShortcutStartsTheLocalProxyThenTheProfile() throws Exception {
        final VpnProfile profile = new VpnProfile("vpneasy2.1", "");
        ProfileManager.saveProfile(app, profile);
        // CONNECT asks for a connection and "SSL VPN" picks the local TLS relay; the server, port,
        // protocol and user stored here are what the profile must carry afterwards.
        prefs.edit().putBoolean("CONNECT", true).putString("connectiontype", "SSL VPN").putString("USER", "someone")
                .putString("SERVER", "127.0.0.1").putString("PORT", "1194").putString("PROTOCOL", "udp").commit();
        // A null prepare result means no permission dialog is needed, so the start goes ahead
        // without user input.
        ShadowVpnService.setPrepareResult(null);
        launch("ProfileUUID", profile.uuid);
        // Runs the main looper until the launcher has started this very profile object.
        Host.idleUntil(() -> VpnLauncher.lastStarted == profile);
        // -1 is only the default, so any stored port shows that the relay was bound.
        assertNotEquals(-1, prefs.getInt("PROXYPORT", -1));
        assertEquals("127.0.0.1", profile.server);
        assertEquals("1194", profile.port);
        assertTrue(profile.useUdp);
        assertEquals("someone", profile.username);
        // Once the start has gone through, the request flag must be cleared and CONNECTED set.
        assertFalse(prefs.getBoolean("CONNECT", true));
        assertTrue(prefs.getBoolean("CONNECTED", false));
    }

    @Test
    public void configConverterImportsAReadableConfigOnly() throws Exception {
        File config = File.createTempFile("import", ".ovpn");
        config.deleteOnExit();
        FileWriter writer = new FileWriter(config);
        writer.write("client\nremote vpn.example.org 1194\n");
        writer.close();
        prefs.edit().putString("VERSION", "3.0").commit();
        // Uri.fromFile gives a file URI outside /android_asset/, so the import reads it through
        // the content resolver.
        Intent intent = new Intent("vpneasy.openvpn.IMPORT_PROFILE", Uri.fromFile(config)).setClass(app, ConfigConverter.class);
        ConfigConverter converter = Robolectric.buildActivity(ConfigConverter.class, intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(converter).getResultCode());
        VpnProfile profile = ProfileManager.get(app, shadowOf(converter).getResultIntent().getStringExtra("vpneasy.openvpn.profileUUID"));
        // The name is built from VERSION "3.0", and the config is the file's text unchanged.
        assertEquals("vpneasy3.0", profile.name);
        assertEquals("client\nremote vpn.example.org 1194\n", profile.config);

        // The same intent now points at a file that was never created, so the read fails and the
        // activity answers RESULT_CANCELED.
        intent.setData(Uri.fromFile(new File(config.getPath() + ".missing")));
        converter = Robolectric.buildActivity(ConfigConverter.class, intent).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(converter).getResultCode());
    }
}
