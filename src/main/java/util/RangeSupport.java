/*
 * Index range helpers.
 */
package util;

import range.IntSpan;

public final class RangeSupport {
    private RangeSupport() {
    }

    /** The half-open span [from, to); empty when to is not above from. */
    public static IntSpan until(int from, int to) {
        return new IntSpan(from, to);
    }

    /** Checks that a copy may end at end in an array of the given length. */
    public static void checkCopyEnd(int end, int length) {
        if (end > length) {
            throw new IndexOutOfBoundsException("toIndex (" + end + ") is greater than size (" + length + ").");
        }
    }
}
