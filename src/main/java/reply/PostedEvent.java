/*
 * Posted to the main looper: hands one event to the bridge's event sink when a listener is set,
 * and drops it otherwise.
 */
package reply;

import usb.bridge.UsbCdcBridge;

public final class PostedEvent implements Runnable {
    public final UsbCdcBridge bridge;
    public final Object event;
    public final int mode;

    public PostedEvent(UsbCdcBridge bridge, Object event, int mode) {
        this.bridge = bridge;
        this.event = event;
        this.mode = mode;
    }

    @Override
    public void run() {
        v0.g_2 sink = bridge.eventSink;
        if (sink != null) {
            sink.success(event);
        }
    }
}
