/*
 * Holds the shared empty map that stands in for a missing map argument.
 */
package collect;

import java.util.Collections;
import java.util.Map;

public final class EmptyMapValue {
    public static final Map INSTANCE = Collections.emptyMap();

    private EmptyMapValue() {
    }
}
