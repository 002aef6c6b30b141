// Stand-in for in-app billing: the outcome of a billing call.
package free.vpn.proxy.unblock.android.easy.app.billing;

public class BillingResult {
    private final boolean success;
    private final String message;

    BillingResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    @Override
    public String toString() {
        return message;
    }
}
