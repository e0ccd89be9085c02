/*
 * Drives the function support, app language and remembered device channels through Host, and uses
 * restart to check that saved values survive a new BridgeStart on the same application context.
 * Each test ends by expecting an unknown method to be answered as not implemented.
 */
package usb.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    static final String FUNCTIONS = "com.uvl15w.mobile/function_support";
    static final String LANGUAGE = "com.uvl15w.mobile/app_language";
    static final String REMEMBERED = "com.uvl15w.mobile/remembered_device";

    final Host host = new Host();

    /** A new start on the same context, as after the app restarts. */
    Host restart() {
        // detach closes the old start's USB bridge before a second start reads the same stored
        // preferences.
        host.start.detach();
        return new Host();
    }

    @Test
    public void functionSupportDefaultsToTrueAndSavesOnlyBooleans() {
        Map<String, Object> loaded = (Map<String, Object>) host.call(FUNCTIONS, "load", null).value;
        // Before any save, all seven flags are expected to load as true.
        assertEquals(7, loaded.size());
        assertTrue(loaded.values().stream().allMatch(Boolean.TRUE::equals));

        Map<String, Object> flags = new HashMap<>();
        flags.put("gps", false);
        // Flags given as a String or an Integer are expected to be ignored: after restart, vfo and
        // weather still load true, while gps, a real Boolean, loads false.
        flags.put("vfo", "false");
        flags.put("weather", 0);
        flags.put("radar", false);
        host.call(FUNCTIONS, "save", flags);

        Map<String, Object> saved = (Map<String, Object>) restart().call(FUNCTIONS, "load", null).value;
        assertEquals(false, saved.get("gps"));
        assertEquals(true, saved.get("vfo"));
        assertEquals(true, saved.get("weather"));
        assertEquals(7, saved.size());
        assertTrue(host.call(FUNCTIONS, "reset", null).notImplemented);
    }

    @Test
    public void appLanguageKeepsKnownCodesAndFallsBackToZh() {
        assertEquals("zh", host.call(LANGUAGE, "load", null).value);
        host.call(LANGUAGE, "save", "zh-Hant");
        assertEquals("zh-Hant", restart().call(LANGUAGE, "load", null).value);
        // A code the channel does not know, here the upper-case EN, is expected to load back as
        // the zh fallback rather than as saved.
        host.call(LANGUAGE, "save", "EN");
        assertEquals("zh", host.call(LANGUAGE, "load", null).value);
        assertTrue(host.call(LANGUAGE, "reset", null).notImplemented);
    }

    @Test
    public void rememberedDeviceIsSavedLoadedAndCleared() {
        // Nothing saved yet, so load is expected to answer null rather than an empty map.
        assertNull(host.call(REMEMBERED, "load", null).value);
        // Only String, Integer and Boolean values, the types CallDispatcher's save keeps, so the
        // loaded map can equal the saved one.
        Map<String, Object> device = Map.of("deviceId", "/dev/bus/usb/001/009", "vendorId", 10473,
                "supported", true);
        host.call(REMEMBERED, "save", device);

        Host again = restart();
        assertEquals(device, again.call(REMEMBERED, "load", null).value);
        // A non-Map argument to save is answered as invalid_arguments before the stored entries
        // are cleared.
        assertEquals("invalid_arguments", again.call(REMEMBERED, "save", "x").errorCode);
        again.call(REMEMBERED, "clear", null);
        assertNull(again.call(REMEMBERED, "load", null).value);
        // forget is none of load, save and clear, so it falls to the default branch and
        // notImplemented.
        assertTrue(again.call(REMEMBERED, "forget", null).notImplemented);
    }
}
