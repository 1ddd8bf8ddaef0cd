/*
 * Creates fixed-size pools of two or four threads, each with its own unbounded task queue.
 */
package net.ralnovik.base.multitasking;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Builds the executors LazyLoadManager runs its tasks on. Idle threads end after 30 seconds.
 */
public class ThreadPoolFactory {

    public static ThreadPoolExecutor newSmallPoolExecutor() {
        return newPoolExecutor(2);
    }

    public static ThreadPoolExecutor newNetworkPoolExecutor() {
        return newPoolExecutor(4);
    }

    private static ThreadPoolExecutor newPoolExecutor(int size) {
        // Core and maximum size are equal and the queue has no bound, so tasks beyond the thread
        // count wait in line instead of being rejected.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
