/*
 * Serves a channel's calls on behalf of a target object. Mode 3 serves the remembered device from
 * the target LanguagePreferences' "remembered_device" file: load answers the stored entries as a
 * map (null when none is remembered), save replaces them with the argument map's String, Integer
 * and Boolean values, and clear forgets the device. Other methods are not implemented.
 */
package dispatch;

import android.content.SharedPreferences;

import channel.CallHandler;
import message.ChannelCall;
import reply.Reply;
import usb.bridge.LanguagePreferences;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CallDispatcher implements CallHandler {
    public final Object target;
    public final int mode;

    public CallDispatcher(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void handleRequest(ChannelCall call, Reply result) {
        SharedPreferences preferences = ((LanguagePreferences) target).preferences;
        switch (call.method) {
            case "load":
                Map<String, ?> stored = preferences.getAll();
                result.success(stored.isEmpty() ? null : new LinkedHashMap<>(stored));
                return;
            case "save":
                if (!(call.arguments instanceof Map)) {
                    result.error("invalid_arguments", "Expected a device map", null);
                    return;
                }
                SharedPreferences.Editor editor = preferences.edit().clear();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) call.arguments).entrySet()) {
                    String key = String.valueOf(entry.getKey());
                    Object value = entry.getValue();
                    if (value instanceof String) {
                        editor.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    }
                }
                editor.apply();
                result.success(null);
                return;
            case "clear":
                preferences.edit().clear().apply();
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }
}
