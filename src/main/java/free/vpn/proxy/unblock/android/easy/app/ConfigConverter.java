/*
 * Reads an OpenVPN config from the intent's data URI and saves it with ProfileManager as a new
 * profile named "vpneasy" plus the stored VERSION. The config comes from the app's bundled assets
 * when the URI is a file path under /android_asset/, and through the content resolver otherwise.
 * The caller gets RESULT_OK with the new profile's UUID, or RESULT_CANCELED if any step throws,
 * and the activity finishes either way.
 */
package free.vpn.proxy.unblock.android.easy.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.zpn.openvpn.core.ProfileManager;
import de.zpn.openvpn.core.StatusLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Imports an OpenVPN config (action vpneasy.openvpn.IMPORT_PROFILE, the config's URI as data) as
 * the profile "vpneasy" + VERSION, and answers with its UUID.
 */
public class ConfigConverter extends Activity {
    private static final String ASSET_PREFIX = "/android_asset/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // A null URI, an unreadable file or a failing save all end in the catch below, so the
        // activity always sets a result before finishing.
        try {
            // With VERSION "3.0" the name is "vpneasy3.0"; with no VERSION stored it is just
            // "vpneasy".
            VpnProfile profile = new VpnProfile("vpneasy"
                    + getSharedPreferences("MyPrefs", MODE_PRIVATE).getString("VERSION", ""), readConfig(uri));
            ProfileManager.saveProfile(this, profile);
            setResult(RESULT_OK, new Intent().putExtra("vpneasy.openvpn.profileUUID", profile.uuid));
        } catch (Exception e) {
            StatusLogger.logException("Config import " + uri, e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private String readConfig(Uri uri) throws IOException {
        InputStream in;
        // The asset name is the URI path with the prefix cut off, so the path
        // /android_asset/a.ovpn opens asset a.ovpn.
        if ("file".equals(uri.getScheme()) && uri.getPath().startsWith(ASSET_PREFIX))
            in = getAssets().open(uri.getPath().substring(ASSET_PREFIX.length()));
        else
            in = getContentResolver().openInputStream(uri);
        // The whole stream is buffered in memory and decoded as UTF-8, and the finally closes the
        // stream even when a read fails.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
