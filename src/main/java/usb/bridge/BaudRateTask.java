/*
 * Changes the baud rate on the registered connection's line coding and accepts only 115200 or
 * 921600. The connection reference is read under the bridge lock. The closed check and the
 * reconfiguration then run while holding the connection's own monitor.
 */
package usb.bridge;

import fn.Action0;
import serial.LineCoding;

public final class BaudRateTask implements Action0 {
    public final UsbCdcBridge bridge;
    public final int baudRate;

    public BaudRateTask(UsbCdcBridge bridge, int baudRate) {
        this.bridge = bridge;
        this.baudRate = baudRate;
    }

    @Override
    public final Object invoke() {
        try {
            UsbConnectionSession registered;
            synchronized (bridge.lock) {
                registered = bridge.connection;
            }
            if (registered == null) {
                throw new UsbBridgeException("not_connected", "USB CDC is not connected");
            }
            synchronized (registered) {
                if (registered.closed.get()) {
                    throw new UsbBridgeException("not_connected", "USB CDC is not connected");
                }
                // The rate is checked only after the connection checks, so a disconnected bridge
                // reports not_connected even when the rate is also invalid.
                if (baudRate != 115200 && baudRate != 921600) {
                    throw new IllegalArgumentException("Unsupported baud rate");
                }
                LineCoding.configure(registered.connection, registered.controlInterface, baudRate);
            }
            return null;
        } catch (Throwable error) {
            // The original exception type is rethrown without wrapping.
            throw rethrow(error);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
