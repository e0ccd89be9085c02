/*
 * List helpers.
 */
package collect;

import java.util.Arrays;
import java.util.List;

public final class ListSupport {
    private ListSupport() {
    }

    /** A fixed-size list view of the array, in array order. */
    public static List asList(Object[] items) {
        return Arrays.asList(items);
    }
}
