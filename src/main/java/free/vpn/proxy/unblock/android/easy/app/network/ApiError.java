/*
 * Carries a failed API call's stage number and its message; only the message has a getter.
 */
package free.vpn.proxy.unblock.android.easy.app.network;

/**
 * What went wrong in an API call: the stage it failed at and a message.
 */
public class ApiError {
    private final int stage;
    private final String message;

    public ApiError(int stage, String message) {
        this.stage = stage;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
