/*
 * Orders values by a list of keys: the first key decides, and the next one is asked only on a
 * tie. Equal keys tie, a null key ranks before any other, and the rest compare naturally.
 */
package sort;

import fn.Action1;

import java.util.Comparator;

public final class KeyComparator implements Comparator<Object> {
    public final Action1[] keys;

    public KeyComparator(Action1[] keys) {
        this.keys = keys;
    }

    @Override
    public int compare(Object left, Object right) {
        for (Action1 key : keys) {
            Comparable leftKey = (Comparable) key.invoke(left);
            Comparable rightKey = (Comparable) key.invoke(right);
            int comparison;
            if (leftKey == rightKey) {
                comparison = 0;
            } else if (leftKey == null) {
                comparison = -1;
            } else if (rightKey == null) {
                comparison = 1;
            } else {
                comparison = leftKey.compareTo(rightKey);
            }
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }
}
