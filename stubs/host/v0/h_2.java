/*
 * Stand-in for the host's event stream handler: g is called when a listener subscribes, with the
 * sink to send to, and i when it cancels.
 */
package v0;

public interface h_2 {
    void g(g_2 events);

    void i();
}
