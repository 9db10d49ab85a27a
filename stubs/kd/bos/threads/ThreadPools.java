/*
 * Stand-in for the platform's ThreadPools: a named pool of threads (core to max, idle ones end
 * after a minute).
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    public static ExecutorService newCachedExecutorService(String name, int core, int max) {
        AtomicInteger seq = new AtomicInteger();
        return new ThreadPoolExecutor(core, max, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), r -> {
            Thread thread = new Thread(r, name + "-" + seq.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }
}
