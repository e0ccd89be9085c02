/*
 * Runnable queued after a read failure. Under the bridge lock it compares its generation with the
 * bridge's current one and confirms that a connection exists. Only then does it call
 * releaseConnection(true), and it makes that call outside the lock.
 */
package usb.bridge;

/**
 * Releases the connection only if it still belongs to the generation this task was created for.
 */
public final class DeferredClose implements Runnable {
    public final UsbCdcBridge bridge;
    public final long generation;

    public DeferredClose(UsbCdcBridge bridge, long generation) {
        this.bridge = bridge;
        this.generation = generation;
    }

    @Override
    public final void run() {
        boolean current;
        synchronized (bridge.lock) {
            current = generation == bridge.generation && bridge.connection != null;
        }
        if (current) {
            bridge.releaseConnection(true);
        }
    }
}
