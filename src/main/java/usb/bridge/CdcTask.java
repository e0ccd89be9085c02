/*
 * Runs one blocking USB operation for the bridge and rethrows any failure unchanged. The write
 * mode sends a byte array through the registered connection's bulk OUT endpoint in pieces of up to
 * 16 KiB and returns the number of bytes written. The connect mode first releases the existing
 * connection and bumps the bridge generation. It then scans the descriptors for the best pair of a
 * communications-class interface and a CDC data interface that has both bulk endpoints. Finally it
 * opens the device, claims both interfaces, sets the line coding to 921600, registers the
 * connection and starts its read thread.
 */
package usb.bridge;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import collect.IterableSupport;
import diag.Problems;
import fn.Action0;
import fn.Action1;
import range.IntSpan;
import range.IntSpanIterator;
import serial.LineCoding;
import sort.CandidateSelector;
import tuple.Duo;
import tuple.Trio;
import util.RangeSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mode 0 writes a byte array to the connected device; any other mode connects to a USB device.
 */
public final class CdcTask implements Action0 {
    /**
     * 0 selects write and any other value selects connect; argument is then the byte[] or the
     * UsbDevice respectively.
     */
    public final int mode;
    public final UsbCdcBridge bridge;
    public final Object argument;

    public CdcTask(UsbCdcBridge bridge, Object argument, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.mode) {
                case 0:
                    {
                        byte[] data = (byte[]) this.argument;
                        UsbConnectionSession registered;
                        // Only the reference is read under the lock; the transfers run unlocked
                        // and watch the connection's own closed flag instead.
                        synchronized (bridge.lock) {
                            registered = bridge.connection;
                        }
                        if (registered == null) {
                            throw new UsbBridgeException("not_connected", "USB CDC is not connected");
                        }
                        AtomicBoolean closed = registered.closed;
                        if (closed.get()) {
                            throw new UsbBridgeException("not_connected", "USB CDC is not connected");
                        }
                        // Empty input skips the loop and returns 0 without touching the device.
                        int written = 0;
                        // Send in chunks of at most 16 KiB.
                        while (written < data.length) {
                            if (closed.get()) {
                                throw new UsbBridgeException("not_connected", "USB CDC disconnected");
                            }
                            // For example, 40000 bytes go out as pieces of 16384, 16384 and 7232
                            // bytes.
                            int end = written + 16384;
                            int length = data.length;
                            if (end > length) {
                                end = length;
                            }
                            RangeSupport.checkCopyEnd(end, data.length);
                            byte[] chunk = Arrays.copyOfRange(data, written, end);
                            int transferred;
                            try {
                                // Each piece has a 5000 ms timeout, and bulkTransfer returns a
                                // negative count on failure or timeout.
                                transferred = registered.connection.bulkTransfer(registered.outEndpoint, chunk,
                                        chunk.length, 5000);
                            } catch (Throwable error) {
                                // A throw that happens after the connection was closed is reported
                                // as a disconnect rather than as the raw error.
                                if (closed.get()) {
                                    throw new UsbBridgeException("not_connected", "USB CDC disconnected");
                                }
                                throw error;
                            }
                            if (transferred < 0) {
                                throw new UsbBridgeException("write_failed", "USB bulk write failed or timed out");
                            }
                            if (transferred == 0) {
                                throw new UsbBridgeException("short_write", "USB bulk write made no progress");
                            }
                            // written is advanced before the short-write check, so the message
                            // reports the true count; 16000 bytes sent out of a first piece of
                            // 16384 give "sent 16000 of 40000 bytes".
                            written += transferred;
                            if (transferred != chunk.length) {
                                throw new UsbBridgeException("short_write",
                                        "USB bulk write sent " + written + " of " + data.length + " bytes");
                            }
                        }
                        return written;
                    }
                default:
                    {
                        UsbDevice device = (UsbDevice) this.argument;
                        // The old connection is released with argument false before the generation
                        // is bumped.
                        bridge.releaseConnection(false);
                        long generation;
                        synchronized (bridge.lock) {
                            // The new generation is read and stored in one lock hold, and the read
                            // handlers built below capture it so that callbacks from older read
                            // loops are dropped.
                            generation = bridge.generation + 1L;
                            bridge.generation = generation;
                        }
                        ReadResultHandler onData = new ReadResultHandler(bridge, generation, 0);
                        ReadResultHandler onError = new ReadResultHandler(bridge, generation, 1);

                        // Describe every interface and its endpoints.
                        IntSpan interfaceIndices = RangeSupport.until(0, device.getInterfaceCount());
                        // Interface positions come from this loop, and the getInterface calls made
                        // after selection use those same positions.
                        ArrayList interfaces = new ArrayList<>(IterableSupport.sizeOrDefault(interfaceIndices));
                        IntSpanIterator interfaceIterator = interfaceIndices.iterator();
                        while (interfaceIterator.hasMore) {
                            int interfaceIndex = interfaceIterator.nextInt();
                            UsbInterface usbInterface = device.getInterface(interfaceIndex);
                            int interfaceClass = usbInterface.getInterfaceClass();
                            IntSpan endpointIndices = RangeSupport.until(0, usbInterface.getEndpointCount());
                            ArrayList endpoints = new ArrayList<>(IterableSupport.sizeOrDefault(endpointIndices));
                            IntSpanIterator endpointIterator = endpointIndices.iterator();
                            while (endpointIterator.hasMore) {
                                int endpointIndex = endpointIterator.nextInt();
                                UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
                                endpoints.add(new UsbEndpointDescriptor(endpointIndex, endpoint.getDirection(),
                                        endpoint.getType()));
                            }
                            interfaces.add(new UsbInterfaceDescriptor(interfaceIndex, interfaceClass, endpoints));
                        }

                        // Communications (class 2) interfaces are control candidates.
                        ArrayList controlInterfaces = new ArrayList<>();
                        int interfaceCount = interfaces.size();
                        int position = 0;
                        while (position < interfaceCount) {
                            Object item = interfaces.get(position);
                            position++;
                            // Class 2 is the Communications class; the endpoints of control
                            // candidates are not examined.
                            if (((UsbInterfaceDescriptor) item).interfaceClass == UsbConstants.USB_CLASS_COMM) {
                                controlInterfaces.add(item);
                            }
                        }

                        // CDC data (class 10) interfaces with a bulk IN and a bulk OUT endpoint are data candidates.
                        ArrayList dataCandidates = new ArrayList<>();
                        position = 0;
                        while (position < interfaceCount) {
                            Object item = interfaces.get(position);
                            position++;
                            UsbInterfaceDescriptor info = (UsbInterfaceDescriptor) item;
                            int interfaceClass = info.interfaceClass;
                            ArrayList endpoints = info.endpoints;
                            Trio candidate;
                            if (interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
                                UsbEndpointDescriptor bulkIn = null;
                                for (int index = 0; index < endpoints.size(); index++) {
                                    UsbEndpointDescriptor endpoint = (UsbEndpointDescriptor) endpoints.get(index);
                                    // Type 2 is bulk transfer; direction 128 is device-to-host
                                    // (IN) and direction 0, tested below, is host-to-device (OUT).
                                    // The first matching endpoint of each kind is the one kept.
                                    if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK
                                            && endpoint.direction == UsbConstants.USB_DIR_IN) {
                                        bulkIn = endpoint;
                                        break;
                                    }
                                }
                                UsbEndpointDescriptor bulkOut = null;
                                for (int index = 0; index < endpoints.size(); index++) {
                                    UsbEndpointDescriptor endpoint = (UsbEndpointDescriptor) endpoints.get(index);
                                    if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK
                                            && endpoint.direction == UsbConstants.USB_DIR_OUT) {
                                        bulkOut = endpoint;
                                        break;
                                    }
                                }
                                // A class-10 interface that lacks either bulk direction is
                                // dropped.
                                if (bulkIn != null && bulkOut != null) {
                                    candidate = new Trio(info, bulkIn, bulkOut);
                                } else {
                                    candidate = null;
                                }
                            } else {
                                candidate = null;
                            }
                            if (candidate != null) {
                                dataCandidates.add(candidate);
                            }
                        }

                        // Pair every control interface with every data candidate and keep the best pair.
                        CdcDescriptorSelection selection;
                        if (!controlInterfaces.isEmpty() && !dataCandidates.isEmpty()) {
                            ArrayList pairs = new ArrayList<>();
                            int controlCount = controlInterfaces.size();
                            int controlPosition = 0;
                            while (controlPosition < controlCount) {
                                Object item = controlInterfaces.get(controlPosition);
                                controlPosition++;
                                UsbInterfaceDescriptor control = (UsbInterfaceDescriptor) item;
                                ArrayList controlPairs = new ArrayList<>(IterableSupport.sizeOrDefault(dataCandidates));
                                int candidateCount = dataCandidates.size();
                                int candidatePosition = 0;
                                while (candidatePosition < candidateCount) {
                                    Object candidateItem = dataCandidates.get(candidatePosition);
                                    candidatePosition++;
                                    Trio candidate = (Trio) candidateItem;
                                    Duo pair = new Duo(control, candidate);
                                    // The distance is the gap between the two interface positions;
                                    // a control interface at 0 with data at 1 gives 1, and with
                                    // data at 3 it gives 3.
                                    Integer distance = Math.abs(((UsbInterfaceDescriptor) candidate.first).index - control.index);
                                    controlPairs.add(new Duo(pair, distance));
                                }
                                pairs.addAll(controlPairs);
                            }
                            // Pairs are compared key by key using these three selectors, and the
                            // comparison moves to the next selector only when a key ties.
                            Action1[] selectors = {new CandidateSelector(6), new CandidateSelector(7),
                                    new CandidateSelector(8)};
                            Iterator pairIterator = pairs.iterator();
                            Object best;
                            if (!pairIterator.hasNext()) {
                                best = null;
                            } else {
                                best = pairIterator.next();
                                while (pairIterator.hasNext()) {
                                    Object next = pairIterator.next();
                                    int comparison = 0;
                                    for (Action1 selector : selectors) {
                                        Comparable left = (Comparable) selector.invoke(best);
                                        Comparable right = (Comparable) selector.invoke(next);
                                        // Identical keys tie, and a null key ranks before any
                                        // non-null key.
                                        if (left == right) {
                                            comparison = 0;
                                        } else if (left == null) {
                                            comparison = -1;
                                        } else if (right == null) {
                                            comparison = 1;
                                        } else {
                                            comparison = left.compareTo(right);
                                        }
                                        if (comparison != 0) {
                                            break;
                                        }
                                    }
                                    // best is replaced only when the next pair ranks strictly
                                    // lower, so the loop keeps the minimum and, among ties, the
                                    // earliest pair in control-then-candidate order.
                                    if (comparison > 0) {
                                        best = next;
                                    }
                                }
                            }
                            // Each element has the shape Duo(Duo(control, Trio(data, bulkIn,
                            // bulkOut)), distance).
                            Duo bestPair = (Duo) best;
                            if (bestPair != null) {
                                Duo pair = (Duo) bestPair.first;
                                UsbInterfaceDescriptor control = (UsbInterfaceDescriptor) pair.first;
                                Trio candidate = (Trio) pair.second;
                                UsbInterfaceDescriptor dataInfo = (UsbInterfaceDescriptor) candidate.first;
                                UsbEndpointDescriptor bulkIn = (UsbEndpointDescriptor) candidate.second;
                                UsbEndpointDescriptor bulkOut = (UsbEndpointDescriptor) candidate.third;
                                selection = new CdcDescriptorSelection(control.index, dataInfo.index, bulkIn.index,
                                        bulkOut.index);
                            } else {
                                selection = null;
                            }
                        } else {
                            selection = null;
                        }
                        // This fails when there is no class-2 interface, no qualifying class-10
                        // interface, or no pair was chosen.
                        if (selection == null) {
                            throw new UsbBridgeException("unsupported_cdc_layout",
                                    "Device has no CDC control/data pair with bulk IN and OUT endpoints");
                        }

                        UsbInterface controlInterface = device.getInterface(selection.controlInterfaceIndex);
                        UsbInterface dataInterface = device.getInterface(selection.dataInterfaceIndex);
                        UsbEndpoint inEndpoint = dataInterface.getEndpoint(selection.bulkInEndpointIndex);
                        UsbEndpoint outEndpoint = dataInterface.getEndpoint(selection.bulkOutEndpointIndex);
                        // The device is opened only after a usable layout has been found, so an
                        // unsupported device is never opened.
                        UsbDeviceConnection connection = bridge.usbManager.openDevice(device);
                        if (connection == null) {
                            throw new UsbBridgeException("open_failed", "Unable to open USB device");
                        }
                        UsbConnectionSession registered;
                        try {
                            // With force set to true, any kernel driver bound to the interface is
                            // detached before claiming.
                            if (!connection.claimInterface(controlInterface, true)) {
                                throw new UsbBridgeException("claim_control_failed",
                                        "Unable to claim CDC control interface");
                            }
                            if (!connection.claimInterface(dataInterface, true)) {
                                throw new UsbBridgeException("claim_data_failed",
                                        "Unable to claim CDC data interface");
                            }
                            // The connection starts at 921600 baud; BaudRateTask can switch it to
                            // 115200 later.
                            LineCoding.configure(connection, controlInterface, 921600);
                            registered = new UsbConnectionSession(device.getDeviceName(), connection, controlInterface,
                                    dataInterface, inEndpoint, outEndpoint, onData, onError);
                        } catch (Throwable error) {
                            connection.close();
                            throw error;
                        }
                        synchronized (bridge.lock) {
                            // The closed check and the registration share one lock hold, so a
                            // bridge close that ran during connecting closes the new connection
                            // here rather than leaving it registered.
                            if (bridge.closed.get()) {
                                registered.close();
                                throw new UsbBridgeException("closed", "USB CDC bridge is closed");
                            }
                            bridge.connection = registered;
                        }
                        Map description = null;
                        // The read thread is a daemon, so it does not keep the process alive, and
                        // it is started only when none is already set on this connection.
                        if (registered.readerThread == null) {
                            Thread thread = new Thread(new BridgeRunnable(registered, 3), "uvl-usb-cdc-read");
                            thread.setDaemon(true);
                            thread.start();
                            registered.readerThread = thread;
                            bridge.sendStatus("connected", device);
                            // The device description is returned only when the read loop was
                            // started here; otherwise the result is null.
                            description = bridge.describeDevice(device);
                        } else {
                            Problems.report("USB CDC read loop already started");
                        }
                        return description;
                    }
            }
        } catch (Throwable error) {
            // Checked exceptions pass through unwrapped by way of the generic rethrow.
            throw rethrow(error);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked throwable escape without a throws clause, and the
        // return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
