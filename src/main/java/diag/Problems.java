/*
 * Logs a problem that the caller survives.
 */
package diag;

import android.util.Log;

public final class Problems {
    private Problems() {
    }

    public static void report(String message) {
        Log.w("usb.bridge", message);
    }
}
