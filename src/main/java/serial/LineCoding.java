/*
 * Sets a CDC ACM line's coding with the class request SET_LINE_CODING on the control interface:
 * the baud rate, 1 stop bit, no parity and 8 data bits.
 */
package serial;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import usb.bridge.UsbBridgeException;

public final class LineCoding {
    /** Host to device, class request, to an interface. */
    public static final int REQUEST_TYPE = 0x21;
    public static final int SET_LINE_CODING = 0x20;

    private LineCoding() {
    }

    public static void configure(UsbDeviceConnection connection, UsbInterface controlInterface, int baudRate)
            throws UsbBridgeException {
        // dwDTERate little-endian, then bCharFormat 0 (1 stop bit), bParityType 0, bDataBits 8.
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                0, 0, 8};
        int sent = connection.controlTransfer(REQUEST_TYPE, SET_LINE_CODING, 0, controlInterface.getId(), coding,
                coding.length, 5000);
        if (sent < 0) {
            throw new UsbBridgeException("line_coding_failed", "Unable to set CDC line coding to " + baudRate);
        }
    }
}
