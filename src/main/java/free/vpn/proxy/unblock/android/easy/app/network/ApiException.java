/*
 * Checked exception that carries an ApiError built from a stage and a message, with an optional
 * cause. The exception's own message is taken from that error.
 */
package free.vpn.proxy.unblock.android.easy.app.network;

public class ApiException extends Exception {
    ApiError error;

    public ApiException(int stage, String message) {
        this(new ApiError(stage, message));
    }

    public ApiException(int stage, String message, Exception e) {
        this(new ApiError(stage, message), e);
    }

    public ApiException(ApiError error) {
        this(error, null);
    }

    public ApiException(ApiError error, Exception e) {
        super(error.getMessage(), e);
        this.error = error;
    }

    public ApiError getError() {
        return error;
    }
}
