/*
 * Stand-in for the host's named channel: kind 1 is a method channel, kind 0 an event channel.
 * Handlers are registered with the messenger under the channel's name; null removes them.
 */
package channel;

import androidx.lifecycle.t_2;

public final class NamedChannel {
    public final t_2 messenger;
    public final String name;
    public final int kind;

    public NamedChannel(t_2 messenger, String name, int kind) {
        this.messenger = messenger;
        this.name = name;
        this.kind = kind;
    }

    public void setHandler(CallHandler handler) {
        messenger.setHandler(name, handler);
    }

    public void setStreamHandler(v0.h_2 handler) {
        messenger.setStreamHandler(name, handler);
    }
}
