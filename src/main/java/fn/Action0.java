/*
 * A task with no argument that returns a value; the bridge's USB jobs run through it.
 */
package fn;

public interface Action0 {
    Object invoke();
}
