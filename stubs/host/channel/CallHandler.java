/*
 * Stand-in for the host's method call handler type: it answers each call through its Reply.
 */
package channel;

import message.ChannelCall;
import reply.Reply;

public interface CallHandler {
    void handleRequest(ChannelCall call, Reply result);
}
