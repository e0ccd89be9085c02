/*
 * Stand-in for the host's method call: a method name and its arguments.
 */
package message;

import java.util.Map;

public final class ChannelCall {
    public final String method;
    public final Object arguments;

    public ChannelCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument of a map argument; null when there are no arguments. */
    public Object argument(String key) {
        return arguments == null ? null : ((Map) arguments).get(key);
    }
}
