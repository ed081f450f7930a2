// Stand-in for the host platform: creates the named thread pools and waits until none has unfinished tasks.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadPools {
    private static final List<ThreadPool> POOLS = new CopyOnWriteArrayList<>();

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ThreadPool pool = new ThreadPool(name, size);
        POOLS.add(pool);
        return pool;
    }

    /** A named fixed-size pool of daemon threads as a plain executor service. */
    public static java.util.concurrent.ExecutorService newExecutorService(String name, int size) {
        return ThreadPool.daemons(name, size);
    }

    /** Runs one task on a pool of its own with the given name. */
    public static void executeOnce(String name, Runnable task) {
        newFixedThreadPool(name, 1).execute(task);
    }

    /** Waits until no pool has an unfinished task, or the time is up; true when all work has ended. */
    public static boolean awaitIdle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            boolean idle = true;
            for (ThreadPool p : POOLS) {
                idle &= p.getPending() == 0;
            }
            if (idle) {
                return true;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
