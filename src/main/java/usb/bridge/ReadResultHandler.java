/*
 * Receives results from a connection's read loop. Each callback first checks under the bridge lock
 * that its generation is still the bridge's current one and that a connection is registered, and
 * then checks that the bridge is not closed. Data goes to the main handler as a map with type
 * "data". A failure is sent as a read_failed error, and the release is queued on the I/O executor.
 */
package usb.bridge;

import fn.Action1;
import collect.MapSupport;
import reply.PostedEvent;
import tuple.Duo;
import tuple.NoValue;

import java.util.Map;

/**
 * Read-loop callback bound to one connection generation. Mode 0 forwards received bytes,
 * any other mode reports a read failure and schedules the connection's release. Callbacks
 * from a stale generation are ignored.
 */
public final class ReadResultHandler implements Action1 {
    public final int mode;
    public final UsbCdcBridge bridge;
    public final long generation;

    public ReadResultHandler(UsbCdcBridge bridge, long generation, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.generation = generation;
    }

    @Override
    public final Object invoke(Object value) {
        switch (mode) {
            case 0:
                {
                    byte[] data = (byte[]) value;
                    boolean current;
                    synchronized (bridge.lock) {
                        // Generation and connection are read together under the lock, so a
                        // reconnect cannot slip in between the two checks; the closed flag is
                        // checked afterwards, outside the lock.
                        current = generation == bridge.generation && bridge.connection != null;
                    }
                    if (current && !bridge.closed.get()) {
                        Map event = MapSupport.mapOfPairs(new Duo("type", "data"), new Duo("data", data));
                        bridge.mainHandler.post(new PostedEvent(bridge, event, 5));
                    }
                    return NoValue.INSTANCE;
                }
            default:
                {
                    Throwable error = (Throwable) value;
                    boolean current;
                    synchronized (bridge.lock) {
                        current = generation == bridge.generation && bridge.connection != null;
                    }
                    if (current && !bridge.closed.get()) {
                        String message = error.getMessage();
                        // A fixed text is used when the throwable carries no message.
                        bridge.sendError("read_failed", message == null ? "USB read failed" : message);
                        // The release runs on the executor and checks the generation again, so a
                        // reconnect made in the meantime is left alone.
                        bridge.ioExecutor.execute(new DeferredClose(bridge, generation));
                    }
                    return NoValue.INSTANCE;
                }
        }
    }
}
