/*
 * The Bluetooth side's log.
 */
package plugin;

import android.util.Log;

public final class PluginLog {
    /**
     * Tag shared by warn and debug, so both levels of Bluetooth messages filter under one name.
     */
    public static final String TAG = "BluetoothBridge";

    private PluginLog() {
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
