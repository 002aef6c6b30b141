/*
 * Holds one string, set only through the constructor; the no-argument form leaves it null.
 */
package free.vpn.proxy.unblock.android.easy.app.model;

/**
 * Simple wrapper around a single string value.
 */
public class ValueHolder {
    private String value;
    public ValueHolder() {}
    public ValueHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
