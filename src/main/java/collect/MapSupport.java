/*
 * Map helpers: the capacity for an expected number of entries and maps built from Duo pairs in
 * order.
 */
package collect;

import tuple.Duo;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapSupport {
    private MapSupport() {
    }

    /** A hash capacity that holds expectedSize entries without rehashing at load factor 0.75. */
    public static int capacityFor(int expectedSize) {
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < (1 << 30)) {
            return (int) (expectedSize / 0.75f + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    /** An insertion-ordered map of the pairs; a later pair with the same key wins. */
    public static Map mapOfPairs(Duo... pairs) {
        LinkedHashMap map = new LinkedHashMap<>(capacityFor(pairs.length));
        putAll(map, pairs);
        return map;
    }

    public static void putAll(Map map, Duo[] pairs) {
        for (Duo pair : pairs) {
            map.put(pair.first, pair.second);
        }
    }
}
