/* Stand-in for the host platform: makes thread pools; their threads are daemons named after the pool. */
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
    public static ThreadPool newCachedThreadPool(String name) {
        AtomicInteger seq = new AtomicInteger();
        return new ThreadPool(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        }));
    }
}
