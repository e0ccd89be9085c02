/*
 * An immutable pair.
 */
package tuple;

/**
 * Both fields are set once in the constructor and never reassigned.
 */
public final class Duo {
    public final Object first;
    public final Object second;

    public Duo(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
