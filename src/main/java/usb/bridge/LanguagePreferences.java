/*
 * Answers "load" and "save" calls on a channel by reading and writing the "language" key of a
 * SharedPreferences file. "save" accepts only one of five language codes and stores "zh" for
 * anything else, including a missing or non-string argument. The constructor picks the preferences
 * file and the channel name from the mode, then registers a handler, so calls can arrive as soon
 * as construction returns.
 */
package usb.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.t_2;

import channel.CallHandler;
import channel.NamedChannel;
import collect.MapSupport;
import dispatch.CallDispatcher;
import message.ChannelCall;
import reply.Reply;

import java.util.LinkedHashSet;

/**
 * Channel backed by plain SharedPreferences. Mode 1 serves the remembered-device channel
 * through a dispatcher; any other mode serves the app language channel itself.
 */
public final class LanguagePreferences implements CallHandler {
    public final SharedPreferences preferences;
    public final NamedChannel channel;

    public LanguagePreferences(Context context, t_2 messenger, int mode) {
        switch (mode) {
            case 1:
                preferences = context.getSharedPreferences("remembered_device", Context.MODE_PRIVATE);
                channel = new NamedChannel(messenger, "com.uvl15w.mobile/remembered_device", 1);
                // Here the channel's handler is the dispatcher built around this object, not this
                // object itself.
                channel.setHandler(new CallDispatcher(this, 3));
                return;
            default:
                {
                    preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
                    NamedChannel languageChannel = new NamedChannel(messenger, "com.uvl15w.mobile/app_language", 1);
                    languageChannel.setHandler(this);
                    channel = languageChannel;
                    return;
                }
        }
    }

    @Override
    public void handleRequest(ChannelCall call, Reply result) {
        String method = call.method;
        // language starts as the default "zh" and save overwrites it only with an accepted code,
        // so "fr" or an Integer argument both end up storing "zh".
        String language = "zh";
        if (method.equals("load")) {
            // Replies "zh" when no language has been saved yet.
            result.success(preferences.getString("language", "zh"));
            return;
        }
        if (method.equals("save")) {
            Object arguments = call.arguments;
            String requested;
            if (arguments instanceof String) {
                requested = (String) arguments;
            } else {
                requested = null;
            }
            if (requested != null) {
                String[] supported = {"zh", "zh-Hant", "en", "tr", "ru"};
                // The allowed set is rebuilt on every save; set membership uses equals, so it is
                // case-sensitive and "EN" or "zh-hant" are rejected.
                LinkedHashSet allowed = new LinkedHashSet<>(MapSupport.capacityFor(5));
                for (int index = 0; index < 5; index++) {
                    allowed.add(supported[index]);
                }
                // Unknown languages fall back to the default.
                if (!allowed.contains(requested)) {
                    requested = null;
                }
                if (requested != null) {
                    language = requested;
                }
            }
            // A rejected code still overwrites any language saved earlier; apply() writes
            // asynchronously, so the reply is sent without waiting for the disk write.
            preferences.edit().putString("language", language).apply();
            result.success(null);
            return;
        }
        // Any method name other than load or save is answered as not implemented.
        result.notImplemented();
    }
}
