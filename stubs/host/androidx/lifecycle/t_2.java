/*
 * Stand-in for the host's messenger, the app's other side (no such host is served here). It keeps
 * the handlers that channels register by name, delivers a method call to a channel's handler and
 * hands back the Reply that the handler answered, and subscribes a listener to an event channel
 * through its stream handler, collecting every event sent to the sink.
 */
package androidx.lifecycle;

import channel.CallHandler;
import message.ChannelCall;
import reply.Reply;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class t_2 {
    private final Map<String, CallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, v0.h_2> streamHandlers = new ConcurrentHashMap<>();

    public void setHandler(String channel, CallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void setStreamHandler(String channel, v0.h_2 handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /** Sends a call; a channel with no handler answers not implemented, as a missing plugin does. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        CallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.handleRequest(new ChannelCall(method, arguments), reply);
        }
        return reply;
    }

    /** Starts listening on an event channel and returns the sink that collects its events. */
    public v0.g_2 listen(String channel) {
        v0.h_2 handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No stream handler on " + channel);
        }
        v0.g_2 sink = new v0.g_2();
        handler.g(sink);
        return sink;
    }

    public void cancel(String channel) {
        v0.h_2 handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.i();
        }
    }
}
