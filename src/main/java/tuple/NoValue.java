/*
 * The single value returned by callbacks that have nothing to return.
 */
package tuple;

public final class NoValue {
    public static final NoValue INSTANCE = new NoValue();

    private NoValue() {
    }
}
