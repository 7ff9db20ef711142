/* Stand-in for the host platform: a named pool of threads that runs submitted tasks; it counts the tasks still
 * running, so the launcher can wait for the background work a schedule task started. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        ACTIVE.incrementAndGet();
        return executor.submit(() -> {
            try {
                return task.call();
            } finally {
                ACTIVE.decrementAndGet();
            }
        });
    }

    /** Tasks submitted to any pool and not yet finished. */
    private static final java.util.concurrent.atomic.AtomicInteger ACTIVE = new java.util.concurrent.atomic.AtomicInteger();

    /** Waits (at most the given time) until no submitted task is running; the launcher waits so after a schedule task. */
    public static void awaitIdle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (ACTIVE.get() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }
}
