/*
 * Stand-in for the host's event sink: it keeps every event sent to it, in order.
 */
package v0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class g_2 {
    public final List<Object> events = Collections.synchronizedList(new ArrayList<>());

    public void success(Object event) {
        events.add(event);
    }
}
