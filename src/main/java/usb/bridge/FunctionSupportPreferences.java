/*
 * Serves "load" and "save" calls on the function_support channel and keeps one boolean per name in
 * a fixed seven-name list. "load" replies with a map from every name to its stored flag. "save"
 * reads a flag for every name from a map argument and writes all seven back through one editor. A
 * name missing from the argument is therefore reset to true, not left unchanged, and keys outside
 * the list are ignored on both paths.
 */
package usb.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.t_2;

import channel.CallHandler;
import channel.NamedChannel;
import collect.EmptyMapValue;
import collect.IterableSupport;
import collect.ListSupport;
import collect.MapSupport;
import message.ChannelCall;
import reply.Reply;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-function support flags stored in plain SharedPreferences; every flag defaults to true.
 */
public final class FunctionSupportPreferences implements CallHandler {
    /**
     * The list decides which keys are read and written and also the insertion order of the maps
     * built below.
     */
    public static final List supportedFunctions = ListSupport.asList(new String[]{"noiseReduction", "gps",
            "bluetooth", "fmRadio", "scrambler", "vfo", "weather"});
    public final SharedPreferences preferences;
    public final NamedChannel channel;

    public FunctionSupportPreferences(Context context, t_2 messenger) {
        preferences = context.getSharedPreferences("function_support", Context.MODE_PRIVATE);
        NamedChannel supportChannel = new NamedChannel(messenger, "com.uvl15w.mobile/function_support", 1);
        supportChannel.setHandler(this);
        channel = supportChannel;
    }

    @Override
    public final void handleRequest(ChannelCall call, Reply result) {
        String method = call.method;
        int minimumCapacity = 16;
        Iterable functions = FunctionSupportPreferences.supportedFunctions;
        if (method.equals("load")) {
            int capacity = MapSupport.capacityFor(IterableSupport.sizeOrDefault(functions));
            // The capacity is what MapSupport.capacityFor gives for the list size, but never less
            // than 16.
            Map values = new LinkedHashMap<>(capacity >= 16 ? capacity : minimumCapacity);
            for (Object name : functions) {
                // A flag that was never stored reads as true.
                values.put(name, preferences.getBoolean((String) name, true));
            }
            result.success(values);
            return;
        }
        if (method.equals("save")) {
            Object arguments = call.arguments;
            Map input;
            if (arguments instanceof Map) {
                input = (Map) arguments;
            } else {
                input = null;
            }
            // A missing or non-map argument becomes an empty map, so save then stores true for
            // every function.
            if (input == null) {
                input = EmptyMapValue.INSTANCE;
            }
            int capacity = MapSupport.capacityFor(IterableSupport.sizeOrDefault(functions));
            LinkedHashMap values = new LinkedHashMap<>(capacity >= 16 ? capacity : minimumCapacity);
            for (Object name : functions) {
                Object value = input.get(name);
                Boolean flag;
                // Values that are not Booleans, such as the string "false" or the number 0, count
                // as absent and become true.
                if (value instanceof Boolean) {
                    flag = (Boolean) value;
                } else {
                    flag = null;
                }
                values.put(name, flag != null ? flag.booleanValue() : true);
            }
            SharedPreferences.Editor editor = preferences.edit();
            for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
                editor.putBoolean((String) entry.getKey(), (Boolean) entry.getValue());
            }
            // All seven puts are committed together by one asynchronous apply, and the reply does
            // not wait for the disk write.
            editor.apply();
            result.success(null);
            return;
        }
        result.notImplemented();
    }
}
