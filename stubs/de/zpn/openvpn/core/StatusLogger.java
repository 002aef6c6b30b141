// Stand-in for the OpenVPN engine's status log: it keeps the last state and writes to the log.
package de.zpn.openvpn.core;

import android.util.Log;

public class StatusLogger {
    private static final String TAG = "StatusLogger";
    public static String lastState;

    public static synchronized void updateStateString(String state, String message, int resId, ConnectionLevel level) {
        lastState = state;
        Log.i(TAG, state + " " + message + " (" + level + ")");
    }

    public static void logError(int resId) {
        Log.e(TAG, "error, message resource " + resId);
    }

    public static void logException(String context, Exception e) {
        Log.e(TAG, context, e);
    }
}
