/*
 * Stand-in for the USB CDC instrument, which this machine does not have. It builds UsbDevices for
 * Robolectric's USB manager (the instrument has a class-2 control interface and a class-10 data
 * interface with bulk IN and OUT), and it is the shadow of every UsbDeviceConnection opened under
 * Robolectric (robolectric.properties names it): the connection records the SET_LINE_CODING
 * requests and the bulk writes it takes, and its bulk IN gives back what the device sends, which is
 * an echo of what was written. unplug makes every later bulk IN fail.
 */
package instrument;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class CdcInstrument {
    public static final int VENDOR_ID = 0x28E9;
    public static final int PRODUCT_ID = 0x018A;

    /** Each SET_LINE_CODING payload, in order. */
    public final List<byte[]> lineCodings = Collections.synchronizedList(new ArrayList<>());
    /** The size of each bulk write taken, in order. */
    public final List<Integer> writeSizes = Collections.synchronizedList(new ArrayList<>());
    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /** The most bytes one bulk write takes; fewer than asked make a short write. */
    public volatile int writeLimit = Integer.MAX_VALUE;
    public volatile boolean closed;
    private volatile boolean unplugged;
    private final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();

    /** The instrument as it is attached under the given device name. */
    public static UsbDevice instrument(String name) {
        return device(name, VENDOR_ID, PRODUCT_ID, controlInterface(0), dataInterface(1, true));
    }

    public static UsbDevice device(String name, int vendorId, int productId, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "CDC", 0x80, 50);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vendorId, productId, 2, 0, 0, "UVL", "UVL-15W", "1.0",
                new UsbConfiguration[] {configuration}, "UVL0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "UVL0001";
                    }
                });
    }

    /** A communications-class interface with its interrupt IN endpoint. */
    public static UsbInterface controlInterface(int id) {
        UsbInterface control = new UsbInterface(id, 0, "CDC control", 2, 2, 1);
        control.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81 + id, 3, 16, 10)});
        return control;
    }

    /** A CDC data interface with bulk OUT and, when complete, bulk IN. */
    public static UsbInterface dataInterface(int id, boolean complete) {
        UsbInterface data = new UsbInterface(id, 0, "CDC data", 10, 0, 0);
        UsbEndpoint out = new UsbEndpoint(0x01 + id, 2, 64, 0);
        data.setEndpoints(complete ? new UsbEndpoint[] {out, new UsbEndpoint(0x81 + id, 2, 64, 0)}
                : new UsbEndpoint[] {out});
        return data;
    }

    /** The last baud rate set, or -1 before any. */
    public int baudRate() {
        if (lineCodings.isEmpty()) {
            return -1;
        }
        byte[] coding = lineCodings.get(lineCodings.size() - 1);
        return (coding[0] & 0xFF) | (coding[1] & 0xFF) << 8 | (coding[2] & 0xFF) << 16 | (coding[3] & 0xFF) << 24;
    }

    public void unplug() {
        unplugged = true;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return !closed;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return !closed;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
            int timeout) {
        if (closed || requestType != 0x21 || request != 0x20 || length != 7) {
            return -1;
        }
        lineCodings.add(Arrays.copyOf(buffer, length));
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == 0) {
            if (closed || unplugged) {
                return -1;
            }
            int taken = Math.min(length, writeLimit);
            synchronized (written) {
                written.write(buffer, 0, taken);
            }
            writeSizes.add(taken);
            if (taken > 0) {
                toHost.add(Arrays.copyOf(buffer, taken));
            }
            return taken;
        }
        try {
            while (!closed && !unplugged) {
                byte[] chunk = toHost.poll(20, TimeUnit.MILLISECONDS);
                if (chunk != null) {
                    int count = Math.min(chunk.length, length);
                    System.arraycopy(chunk, 0, buffer, 0, count);
                    return count;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
