/*
 * Thread factory whose mode 0 creates daemon threads named uvl-usb-cdc-worker, so worker threads
 * do not keep the process alive; any other mode makes a plain new thread.
 */
package usb.bridge;

import java.util.concurrent.ThreadFactory;

public final class WorkerThreadFactory implements ThreadFactory {
    public final int mode;

    public WorkerThreadFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (mode) {
            case 0:
                {
                    Thread thread = new Thread(runnable, "uvl-usb-cdc-worker");
                    thread.setDaemon(true);
                    return thread;
                }
            default:
                return new Thread(runnable);
        }
    }
}
