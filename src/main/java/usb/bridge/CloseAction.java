/*
 * Deferred action that, when invoked, releases the bridge's current connection with argument true
 * and returns null.
 */
package usb.bridge;

import fn.Action0;

public final class CloseAction implements Action0 {
    public final UsbCdcBridge bridge;

    public CloseAction(UsbCdcBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final Object invoke() {
        bridge.releaseConnection(true);
        return null;
    }
}
