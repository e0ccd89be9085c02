/*
 * Stand-in for a member that the served tika-core lacks: a(runnable) makes a new thread for it.
 */
package org.apache.tika.concurrent;

public final class SimpleThreadPoolExecutor {
    private SimpleThreadPoolExecutor() {
    }

    public static Thread a(Runnable runnable) {
        return new Thread(runnable);
    }
}
