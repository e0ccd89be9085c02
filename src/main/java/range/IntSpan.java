/*
 * The integers from start up to, but not including, end.
 */
package range;

public final class IntSpan implements Iterable<Integer> {
    public final int start;
    public final int end;

    public IntSpan(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public IntSpanIterator iterator() {
        return new IntSpanIterator(start, end);
    }
}
