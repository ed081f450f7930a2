// Stand-in for the host platform: a pool of worker threads of this process. Every pool counts its unfinished
// tasks, so that the runner and tests can wait until all background work has ended (ThreadPools.awaitIdle).
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {
    private final String name;
    private final ExecutorService executor;
    private final AtomicInteger pending = new AtomicInteger();

    ThreadPool(String name, int size) {
        this.name = name;
        this.executor = daemons(name, size);
    }

    /** A fixed-size pool of daemon threads named NAME-1, NAME-2... */
    static ExecutorService daemons(String name, int size) {
        AtomicInteger n = new AtomicInteger();
        return Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public <T> Future<T> submit(Callable<T> task) {
        pending.incrementAndGet();
        return executor.submit(() -> {
            try {
                return task.call();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    public Future<?> execute(Runnable task) {
        return submit(() -> {
            task.run();
            return null;
        });
    }

    public int getPending() {
        return pending.get();
    }
}
