/*
 * Runnable by mode. Mode 3 is a UsbConnectionSession's read loop: it reads bulk IN until the
 * session closes or the thread is interrupted, hands each read's bytes to the session's onData
 * handler and a failure to its onError handler, then stops. Mode 2 hands an adapter state change
 * to the BluetoothBridge.
 */
package usb.bridge;

import java.io.IOException;
import java.util.Arrays;

import plugin.BluetoothBridge;

public final class BridgeRunnable implements Runnable {
    public final Object target;
    public final int mode;

    public BridgeRunnable(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 2) {
            ((BluetoothBridge) target).onAdapterStateChanged();
            return;
        }
        UsbConnectionSession session = (UsbConnectionSession) target;
        byte[] buffer = new byte[16384];
        try {
            while (!session.closed.get() && !Thread.currentThread().isInterrupted()) {
                // Timeout 0 waits for data; a negative count is a failed transfer.
                int count = session.connection.bulkTransfer(session.inEndpoint, buffer, buffer.length, 0);
                if (count > 0) {
                    session.onData.invoke(Arrays.copyOf(buffer, count));
                } else if (count < 0) {
                    throw new IOException("USB bulk read failed");
                }
            }
        } catch (Throwable error) {
            // A read ended by close or interrupt is no failure.
            if (!session.closed.get() && !Thread.currentThread().isInterrupted()) {
                session.onError.invoke(error);
            }
        }
    }
}
