/*
 * Walks an IntSpan upwards; hasMore is false once the end is reached.
 */
package range;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntSpanIterator implements Iterator<Integer> {
    public final int end;
    /**
     * Kept ahead of time: true at construction only when start < end, then recomputed after each
     * value, so a span such as (5, 5) yields nothing.
     */
    public boolean hasMore;
    private int next;

    public IntSpanIterator(int start, int end) {
        this.end = end;
        this.next = start;
        this.hasMore = start < end;
    }

    public int nextInt() {
        if (!hasMore) {
            throw new NoSuchElementException();
        }
        // Returns the current value before stepping; IntSpan(0, 2) yields 0, then 1, and hasMore
        // turns false after 1.
        int value = next++;
        hasMore = next < end;
        return value;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
