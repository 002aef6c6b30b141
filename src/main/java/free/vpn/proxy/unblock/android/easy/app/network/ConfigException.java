/*
 * Checked exception that carries only a message, with no cause and no extra data.
 */
package free.vpn.proxy.unblock.android.easy.app.network;

public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }
}
