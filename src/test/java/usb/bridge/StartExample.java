/*
 * The README's start: Robolectric is the host. It gives the start class the application context and
 * the messenger stand-in, offers the instrument stand-in as an attached USB device, drives the
 * channels with a few calls and prints each answer and event.
 */
package usb.bridge;

import static org.robolectric.Shadows.shadowOf;

import instrument.CdcInstrument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        Host host = new Host();
        String device = "/dev/bus/usb/001/002";
        shadowOf(host.start.usb.usbManager).addOrUpdateUsbDevice(CdcInstrument.instrument(device), true);
        v0.g_2 events = host.messenger.listen(Host.EVENTS);

        print(host, "com.uvl15w.mobile/app_language", "save", "en");
        print(host, "com.uvl15w.mobile/app_language", "load", null);
        print(host, "com.uvl15w.mobile/function_support", "load", null);
        print(host, Host.METHODS, "listDevices", null);
        print(host, Host.METHODS, "connect", Map.of("deviceId", device));
        print(host, Host.METHODS, "write", Map.of("data", "hello".getBytes(StandardCharsets.US_ASCII)));
        Host.waitFor(() -> events.events.stream().anyMatch(e -> "data".equals(((Map) e).get("type"))));
        print(host, Host.METHODS, "setLineCoding", Map.of("baudRate", 115200));
        print(host, Host.METHODS, "disconnect", null);
        host.start.detach();
        for (Object event : events.events) {
            Map map = (Map) event;
            Object data = map.get("data");
            System.out.println("event " + (data instanceof byte[]
                    ? "data " + new String((byte[]) data, StandardCharsets.US_ASCII) : map));
        }
    }

    static void print(Host host, String channel, String method, Object arguments) {
        System.out.println(method + " -> " + host.call(channel, method, arguments));
    }
}
