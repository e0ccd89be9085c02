/*
 * A function of one argument; sort keys and read-loop callbacks implement it.
 */
package fn;

public interface Action1 {
    Object invoke(Object value);
}
