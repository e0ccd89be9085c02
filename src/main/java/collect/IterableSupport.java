/*
 * Iterable helpers.
 */
package collect;

import java.util.Collection;

public final class IterableSupport {
    private IterableSupport() {
    }

    /** The size of a collection, or 10 for any other iterable; used as an initial capacity. */
    public static int sizeOrDefault(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}
