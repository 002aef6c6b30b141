/*
 * Holds one VPN profile: its name, a UUID fixed when the object is made, the config text, and the
 * connection settings that callers fill in. applyDefaults replaces every setting still unset with
 * a fallback value, so code that reads a profile afterwards needs no null checks.
 */
package free.vpn.proxy.unblock.android.easy.app;

import java.util.UUID;

/**
 * One VPN profile: its name, UUID, the imported config text and the settings the app fills in
 * before a connect.
 */
public class VpnProfile {
    public String name;
    /**
     * Drawn once per object and final, so a profile keeps its UUID for life; ConfigConverter hands
     * this value back to its caller.
     */
    public final String uuid = UUID.randomUUID().toString();
    public String config;

    public String username;
    public String password;
    public String server;
    public String port;
    public String authExtra;
    public String ipAddress;
    public String dnsServer;
    public String customRoutes;
    public int connectionType;
    public int tunMtu;
    public int mtu;
    public boolean useLzo;
    public boolean useTlsAuth;
    public boolean useCompLzo;
    public boolean pullRoutes;
    public boolean redirectGateway;
    public boolean useUdp;
    public boolean useDhcp;
    public boolean keepAlive;
    public boolean verbose;
    public boolean persistTun;
    public boolean allowLocalLan;
    public boolean checkRemoteCn;
    public boolean overrideDns;

    public VpnProfile(String name, String config) {
        this.name = name;
        this.config = config;
    }

    /**
     * Gives each setting that a caller left unset its default.
     */
    public void applyDefaults() {
        // Unset strings become empty, except the port, which gets a real value.
        if (username == null) username = "";
        if (password == null) password = "";
        if (server == null) server = "";
        // Both null and an empty string count as unset here, and both fall back to 1194.
        if (port == null || port.isEmpty()) port = "1194";
        if (authExtra == null) authExtra = "";
        if (ipAddress == null) ipAddress = "";
        if (dnsServer == null) dnsServer = "";
        if (customRoutes == null) customRoutes = "";
        if (tunMtu <= 0) tunMtu = 1500;
        // This runs after the tunMtu line, so an unset mtu follows the final tunMtu: with both 0,
        // tunMtu becomes 1500 and mtu 1500; with tunMtu 1400 and mtu 0, mtu becomes 1400.
        if (mtu <= 0) mtu = tunMtu;
    }
}
