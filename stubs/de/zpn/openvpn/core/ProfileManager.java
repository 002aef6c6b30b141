// Stand-in for the OpenVPN engine's profile store: it keeps the saved profiles by name and UUID
// for the life of the application.
package de.zpn.openvpn.core;

import android.content.Context;

import free.vpn.proxy.unblock.android.easy.app.VpnProfile;

import java.util.HashMap;
import java.util.Map;

public class ProfileManager {
    private static ProfileManager instance;
    private final Context application;
    private final Map<String, VpnProfile> byUuid = new HashMap<String, VpnProfile>();
    private VpnProfile selected;

    private ProfileManager(Context application) {
        this.application = application;
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null || instance.application != context.getApplicationContext())
            instance = new ProfileManager(context.getApplicationContext());
        return instance;
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : byUuid.values())
            if (profile.name.equals(name))
                return profile;
        return null;
    }

    public static void saveProfile(Context context, VpnProfile profile) {
        ProfileManager manager = getInstance(context);
        synchronized (manager) {
            manager.byUuid.put(profile.uuid, profile);
        }
    }

    public static VpnProfile get(Context context, String uuid) {
        ProfileManager manager = getInstance(context);
        synchronized (manager) {
            return manager.byUuid.get(uuid);
        }
    }

    public static void setProfileByUuid(Context context, String uuid) {
        ProfileManager manager = getInstance(context);
        synchronized (manager) {
            manager.selected = manager.byUuid.get(uuid);
        }
    }
}
