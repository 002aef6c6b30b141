// Stand-in for the OpenVPN engine's launcher. A tunnel needs a device and a VPN server, so it
// opens none: it keeps the profile it was asked to start, logs it, and reports the tunnel up
// the way the app reads it (CONNECTED true, CONNECTING false in "MyPrefs").
package de.zpn.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import free.vpn.proxy.unblock.android.easy.app.VpnProfile;

public class VpnLauncher {
    public static VpnProfile lastStarted;

    public static void startVpn(VpnProfile profile, Context context) {
        start(profile, context);
    }

    public static void startOpenVpn(VpnProfile profile, Context context) {
        start(profile, context);
    }

    private static synchronized void start(VpnProfile profile, Context context) {
        lastStarted = profile;
        Log.i("VpnLauncher", "Starting " + profile.name + ": " + profile.server + ":" + profile.port
                + (profile.useUdp ? " udp" : " tcp") + " as " + profile.username);
        SharedPreferences.Editor edit = context.getApplicationContext()
                .getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
        edit.putBoolean("CONNECTED", true);
        edit.putBoolean("CONNECTING", false);
        edit.commit();
    }
}
