/*
 * The host's part for tests and the example: starts the program on Robolectric's application with
 * a messenger stand-in and waits for answers, running the main looper meanwhile.
 */
package usb.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.t_2;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import reply.Reply;

final class Host {
    static final String METHODS = "com.uvl15w.uvl_15w_mobile/usb_cdc/methods";
    static final String EVENTS = "com.uvl15w.uvl_15w_mobile/usb_cdc/events";

    final Application app = RuntimeEnvironment.getApplication();
    final t_2 messenger = new t_2();
    final BridgeStart start = new BridgeStart(app, messenger);

    /** Calls a method and waits for its answer. */
    Reply call(String channel, String method, Object arguments) {
        Reply reply = messenger.call(channel, method, arguments);
        waitFor(() -> reply.answered);
        return reply;
    }

    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
