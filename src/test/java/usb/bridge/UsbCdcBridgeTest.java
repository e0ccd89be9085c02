/*
 * Exercises the USB CDC bridge's method channel under Robolectric: devices are registered on the
 * shadow UsbManager with or without permission, calls go through Host, and the status, data and
 * error events on the EVENTS channel are read back through kinds. setUp builds a fresh Host and
 * listens before any call, so the earliest status event is captured, and tearDown detaches so each
 * test's session and receivers are closed. connect is the shared path that registers a permitted
 * device, connects by its name, checks the answered deviceId and returns the instrument behind the
 * opened connection.
 */
package usb.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static usb.bridge.Host.EVENTS;
import static usb.bridge.Host.METHODS;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import instrument.CdcInstrument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import reply.Reply;

@RunWith(RobolectricTestRunner.class)
public class UsbCdcBridgeTest {
    /**
     * Device name used as the deviceId in most tests.
     */
    static final String NAME = "/dev/bus/usb/001/009";

    Host host;
    UsbCdcBridge bridge;
    ShadowUsbManager usb;
    v0.g_2 events;

    @Before
    public void setUp() {
        host = new Host();
        bridge = host.start.usb;
        usb = shadowOf(bridge.usbManager);
        // Listening before any call matters: attachAndDetachBroadcasts expects disconnected as the
        // first kind, before anything was called.
        events = host.messenger.listen(EVENTS);
    }

    @After
    public void tearDown() {
        host.start.detach();
    }

    static Map<String, Object> args(String key, Object value) {
        return Map.of(key, value);
    }

    /** The status of each event, or the type for other events. */
    List<String> kinds() {
        List<String> kinds = new ArrayList<>();
        // Iterated while holding the list's monitor, matching the other loop over events.events in
        // connectWriteReadAndDisconnect.
        synchronized (events.events) {
            for (Object event : events.events) {
                Map map = (Map) event;
                // Status events contribute their status, such as connected; any other event
                // contributes its type, such as data, error or attached.
                kinds.add("status".equals(map.get("type")) ? (String) map.get("status") : (String) map.get("type"));
            }
        }
        return kinds;
    }

    CdcInstrument connect(UsbDevice device) {
        usb.addOrUpdateUsbDevice(device, true);
        Reply reply = host.call(METHODS, "connect", args("deviceId", device.getDeviceName()));
        assertEquals(device.getDeviceName(), ((Map) reply.value).get("deviceId"));
        // Shadow.extract gives the Robolectric shadow of the session's live UsbDeviceConnection,
        // which tests read as a CdcInstrument to see line codings, write sizes and closing.
        return Shadow.extract(bridge.connection.connection);
    }

    void broadcast(Intent intent) {
        host.app.sendBroadcast(intent);
        // A condition that is already true still idles the main looper once, so the receiver has
        // run before the caller asserts.
        Host.waitFor(() -> true);
    }

    @Test
    public void listDevicesPutsSupportedFirstAndShowsNamesOnlyWithPermission() {
        usb.addOrUpdateUsbDevice(CdcInstrument.device("/dev/bus/usb/001/002", 0x1234, 0x5678), true);
        usb.addOrUpdateUsbDevice(CdcInstrument.instrument(NAME), true);
        usb.addOrUpdateUsbDevice(CdcInstrument.device("/dev/bus/usb/001/005", 0x2E3C, 0x9900,
                CdcInstrument.controlInterface(0), CdcInstrument.dataInterface(1, true)), false);

        List<Map> devices = (List<Map>) host.call(METHODS, "listDevices", null).value;

        // Expected order is 001/005, NAME, 001/002: supported devices first, as DeviceSortKey
        // ranks false before true, and among them by name, so 001/005 precedes 001/009.
        assertEquals("/dev/bus/usb/001/005", devices.get(0).get("deviceId"));
        assertEquals(NAME, devices.get(1).get("deviceId"));
        assertEquals("/dev/bus/usb/001/002", devices.get(2).get("deviceId"));
        assertEquals(false, devices.get(2).get("supported"));
        // Without permission the serial number is expected as null and hasPermission false, while
        // the permitted instrument reports its serial.
        assertEquals(null, devices.get(0).get("serialNumber"));
        assertEquals(false, devices.get(0).get("hasPermission"));
        assertEquals("UVL0001", devices.get(1).get("serialNumber"));
        assertEquals(0x28E9, devices.get(1).get("vendorId"));
        assertEquals(false, devices.get(1).get("connected"));
    }

    @Test
    public void requestPermissionIsSettledByTheBroadcast() {
        UsbDevice device = CdcInstrument.instrument(NAME);
        usb.addOrUpdateUsbDevice(device, false);

        // messenger.call does not wait, so this reply stays open while the second request for the
        // same device is refused as permission_busy.
        Reply pending = host.messenger.call(METHODS, "requestPermission", args("deviceId", NAME));
        assertEquals("permission_busy", host.call(METHODS, "requestPermission", args("deviceId", NAME)).errorCode);
        // The broadcast uses the bridge's own permissionAction with the device and a granted flag;
        // it is expected to answer the pending reply true and clear pendingPermission.
        broadcast(new Intent(bridge.permissionAction).putExtra("device", device).putExtra("permission", true));

        Host.waitFor(() -> pending.answered);
        assertEquals(true, pending.value);
        assertTrue(kinds().contains("permissionGranted"));
        assertNull(bridge.pendingPermission);
    }

    @Test
    public void requestPermissionAnswersAtOnceWhenGrantedOrRefused() {
        usb.addOrUpdateUsbDevice(CdcInstrument.instrument(NAME), true);
        usb.addOrUpdateUsbDevice(CdcInstrument.device("/dev/bus/usb/001/002", 0x1234, 0x5678), true);

        // A device that already has permission is answered true at once and still emits
        // permissionGranted.
        assertEquals(true, host.call(METHODS, "requestPermission", args("deviceId", NAME)).value);
        assertTrue(kinds().contains("permissionGranted"));
        assertEquals("device_not_found",
                host.call(METHODS, "requestPermission", args("deviceId", "/dev/bus/usb/009/009")).errorCode);
        assertEquals("unsupported_device",
                host.call(METHODS, "requestPermission", args("deviceId", "/dev/bus/usb/001/002")).errorCode);
        // A blank deviceId counts as invalid, like a missing argument map on connect.
        assertEquals("invalid_arguments", host.call(METHODS, "requestPermission", args("deviceId", " ")).errorCode);
        assertEquals("invalid_arguments", host.call(METHODS, "connect", null).errorCode);
        assertTrue(host.call(METHODS, "reset", null).notImplemented);
    }

    @Test
    public void connectWriteReadAndDisconnect() {
        CdcInstrument instrument = connect(CdcInstrument.instrument(NAME));
        // 921600 is 0x000E1000, so LineCoding sends its bytes low first as 0, 0x10, 0x0E, 0, then
        // 0 for one stop bit, 0 for no parity and 8 data bits.
        assertEquals(921600, instrument.baudRate());
        assertArrayEquals(new byte[] {0, 0x10, 0x0E, 0, 0, 0, 8}, instrument.lineCodings.get(0));

        byte[] data = new byte[40000];
        for (int i = 0; i < data.length; i++) {
            // Byte of i * 7, so a shifted or reordered echo would not match position by position.
            data[i] = (byte) (i * 7);
        }
        assertEquals(40000, host.call(METHODS, "write", args("data", data)).value);
        // 40000 bytes go out in 16384-byte chunks: 16384 + 16384 + 7232, the last being 40000 -
        // 32768.
        assertEquals(List.of(16384, 16384, 7232), instrument.writeSizes);

        java.io.ByteArrayOutputStream echoed = new java.io.ByteArrayOutputStream();
        // The read loop may deliver the echo across several data events, so each pass rebuilds the
        // concatenation from the whole list until all 40000 bytes are back.
        Host.waitFor(() -> {
            // Reset each pass, since the whole list is read again and bytes would otherwise be
            // counted twice.
            echoed.reset();
            synchronized (events.events) {
                for (Object event : events.events) {
                    if ("data".equals(((Map) event).get("type"))) {
                        echoed.writeBytes((byte[]) ((Map) event).get("data"));
                    }
                }
            }
            return echoed.size() == data.length;
        });
        assertArrayEquals(data, echoed.toByteArray());

        assertNull(host.call(METHODS, "setLineCoding", args("baudRate", 115200)).errorCode);
        assertEquals(115200, instrument.baudRate());
        // 9600 is refused as invalid_arguments while 115200 was accepted; a wrong key such as rate
        // is refused the same way.
        assertEquals("invalid_arguments", host.call(METHODS, "setLineCoding", args("baudRate", 9600)).errorCode);
        assertEquals("invalid_arguments", host.call(METHODS, "setLineCoding", args("rate", 9600)).errorCode);

        host.call(METHODS, "disconnect", null);
        assertTrue(instrument.closed);
        // The stream begins with disconnected from before connect, then connecting and connected;
        // disconnect adds a final disconnected.
        assertEquals(List.of("disconnected", "connecting", "connected"), kinds().subList(0, 3));
        assertEquals("disconnected", kinds().get(kinds().size() - 1));
        // After disconnect, write and setLineCoding both answer not_connected.
        assertEquals("not_connected", host.call(METHODS, "write", args("data", new byte[] {1})).errorCode);
        assertEquals("not_connected", host.call(METHODS, "setLineCoding", args("baudRate", 115200)).errorCode);
    }

    @Test
    public void connectRefusesWhatItCannotOpen() {
        // With its only data interface built with false, this device is expected to leave no
        // usable control/data pair.
        usb.addOrUpdateUsbDevice(CdcInstrument.device(NAME, 0x28E9, 0x018A, CdcInstrument.controlInterface(0),
                CdcInstrument.dataInterface(1, false)), true);
        usb.addOrUpdateUsbDevice(CdcInstrument.instrument("/dev/bus/usb/001/003"), false);

        assertEquals("unsupported_cdc_layout", host.call(METHODS, "connect", args("deviceId", NAME)).errorCode);
        // A supported device registered without permission is refused as permission_required, and
        // neither refusal leaves a connection behind.
        assertEquals("permission_required",
                host.call(METHODS, "connect", args("deviceId", "/dev/bus/usb/001/003")).errorCode);
        assertNull(bridge.connection);
    }

    @Test
    public void connectPicksTheClosestControlDataPair() {
        // Data interface 1 is built with false and is expected to take no part; of the rest,
        // control 2 and data 3 are one apart, the smallest distance, which is the first key of the
        // CandidateSelector ranking.
        connect(CdcInstrument.device(NAME, 0x2E3C, 0x9900, CdcInstrument.controlInterface(0),
                CdcInstrument.dataInterface(1, false), CdcInstrument.controlInterface(2),
                CdcInstrument.dataInterface(3, true), CdcInstrument.dataInterface(4, true)));

        assertEquals(2, bridge.connection.controlInterface.getId());
        assertEquals(3, bridge.connection.dataInterface.getId());
    }

    @Test
    public void shortWriteReportsTheCountSent() {
        CdcInstrument instrument = connect(CdcInstrument.instrument(NAME));
        // writeLimit caps what the instrument accepts, so the bridge reports the partial count,
        // 16000 of 40000, as short_write.
        instrument.writeLimit = 16000;

        Reply reply = host.call(METHODS, "write", args("data", new byte[40000]));

        assertEquals("short_write", reply.errorCode);
        assertEquals("USB bulk write sent 16000 of 40000 bytes", reply.errorMessage);
        // A limit of 0 is expected to refuse even a 5-byte write as short_write.
        instrument.writeLimit = 0;
        assertEquals("short_write", host.call(METHODS, "write", args("data", new byte[5])).errorCode);
    }

    @Test
    public void readFailureReportsAndReleasesTheSession() {
        CdcInstrument instrument = connect(CdcInstrument.instrument(NAME));

        // Unplugging is expected to make the bulk read fail; as the session is not closed,
        // BridgeRunnable hands the failure to onError, which should emit error, then disconnected,
        // and drop the connection.
        instrument.unplug();

        Host.waitFor(() -> kinds().get(kinds().size() - 1).equals("disconnected"));
        assertTrue(kinds().contains("error"));
        assertTrue(instrument.closed);
        assertNull(bridge.connection);
    }

    @Test
    public void callbacksFromAnOlderConnectionAreIgnored() {
        connect(CdcInstrument.instrument(NAME));
        // Keep the first session; the second connect replaces it, and before counts the events up
        // to then.
        UsbConnectionSession first = bridge.connection;
        connect(CdcInstrument.instrument(NAME));
        int before = events.events.size();

        // Calling the replaced session's callbacks directly must add no events and leave the newer
        // connection in place.
        first.onData.invoke(new byte[] {1, 2});
        first.onError.invoke(new java.io.IOException("gone"));
        Host.waitFor(() -> true);

        assertEquals(before, events.events.size());
        assertTrue(bridge.connection != null && bridge.connection != first);
    }

    @Test
    public void attachAndDetachBroadcasts() {
        UsbDevice device = CdcInstrument.instrument(NAME);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra("device", CdcInstrument.device("/dev/bus/usb/001/002", 0x1234, 0x5678)));
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra("device", device));
        // The 0x1234 device is unsupported, so only the instrument's attach is expected to follow
        // the initial disconnected.
        assertEquals(List.of("disconnected", "attached"), kinds());

        CdcInstrument instrument = connect(device);
        UsbDevice other = CdcInstrument.instrument("/dev/bus/usb/001/010");
        usb.addOrUpdateUsbDevice(other, false);
        // A permission request for a second device is left open so that device's detach broadcast
        // can settle it.
        Reply pending = host.messenger.call(METHODS, "requestPermission", args("deviceId", other.getDeviceName()));
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra("device", other));
        // Detaching the pending device answers its request with detached without touching the open
        // connection.
        assertEquals("detached", pending.errorCode);

        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra("device", device));
        assertTrue(instrument.closed);
        assertNull(bridge.connection);
        // Detaching the connected device closes its session; the last three kinds are expected as
        // connected, then one detached for each detach broadcast.
        assertEquals(List.of("connected", "detached", "detached"), kinds().subList(kinds().size() - 3, kinds().size()));
    }

    @Test
    public void detachClosesTheBridgeOnce() {
        CdcInstrument instrument = connect(CdcInstrument.instrument(NAME));
        UsbDevice other = CdcInstrument.instrument("/dev/bus/usb/001/010");
        usb.addOrUpdateUsbDevice(other, false);
        Reply pending = host.messenger.call(METHODS, "requestPermission", args("deviceId", other.getDeviceName()));
        int before = events.events.size();

        // The second detach is expected to add nothing: the event count stays at before, and the
        // pending request is answered closed.
        host.start.detach();
        host.start.detach();
        Host.waitFor(() -> true);

        assertEquals("closed", pending.errorCode);
        assertTrue(instrument.closed);
        assertEquals(before, events.events.size());
        assertFalse(bridge.receiversRegistered);
        // Once closed, a call through the channel is expected to be answered as not implemented,
        // while handleRequest called directly answers closed.
        assertTrue(host.call(METHODS, "listDevices", null).notImplemented);
        Reply late = new Reply();
        bridge.handleRequest(new message.ChannelCall("listDevices", null), late);
        assertEquals("closed", late.errorCode);
    }
}
