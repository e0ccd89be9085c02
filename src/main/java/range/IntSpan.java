/*
 * The integers from start up to, but not including, end.
 */
package range;

import java.util.Iterator;

public final class IntSpan implements Iterable<Integer> {
    public final int start;
    public final int end;

    public IntSpan(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new IntSpanIterator(start, end);
    }
}
