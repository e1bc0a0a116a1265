/*
 * Runs submitted Runnables on one process-wide pool of low-priority threads, whose waiting tasks
 * are taken by two priority keys instead of in arrival order. A subclass calls execute, which
 * wraps the task in an Executable holding a weak reference to the caller and both priorities. The
 * pool's PriorityBlockingQueue uses Executable.compareTo to pick the next waiting task. After a
 * task runs, its wrapper goes onto a static free list for the next execute call to reuse. Every
 * subclass shares the same pool, queue and thread factory.
 */
package com.vallenex.android;

import android.support.annotation.CallSuper;

import com.vallenex.android.interfaces.Singleton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class MultithreadedExecutor implements Singleton {
    private static int threadCounter = 0;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private static final BlockingQueue<Runnable> EXECUTOR_QUEUE = new PriorityBlockingQueue<>();
    private static final ThreadFactory LOW_PRIORITY_THREAD_FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // Names come from a static counter shared by all threads ("Data Collector 0", "Data
            // Collector 1", ...), and each thread runs at the lowest Java priority.
            Thread thread = new Thread(runnable, "Data Collector " + threadCounter++);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    };
    /**
     * Core and maximum sizes are equal, so a 4-CPU device gets 8 threads, and further tasks wait
     * in the priority queue.
     */
    protected static final ThreadPoolExecutor EXECUTOR_POOL = new ThreadPoolExecutor(CPU_COUNT * 2, CPU_COUNT * 2,
        30, TimeUnit.SECONDS, EXECUTOR_QUEUE, LOW_PRIORITY_THREAD_FACTORY);

    private MinervaActivity activity;

    /**
     * Larger priority1 runs first, and priority2 only breaks ties between equal priority1 values.
     */
    protected final void execute(Runnable r, long priority1, long priority2) {
        Executable executable = Executable.from(this, r, priority1, priority2);
        EXECUTOR_POOL.execute(executable);
    }

    protected final void execute(Runnable r) {
        execute(r, 0, 0);
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    @Override@CallSuper
    public void cleanup() {
        activity = null;
    }

    private static class Executable implements Runnable, Comparable<Executable> {
        private static final String TAG = Executable.class.getSimpleName();

        private static final ArrayList<Executable> pool = new ArrayList<>();
        private static int createdCount = 0;

        private WeakReference<MultithreadedExecutor> executor;
        private String hash;
        private Runnable mRunnable;
        private long priority1;
        private long priority2;

        @SuppressWarnings("FieldCanBeLocal")
        private boolean executed;

        /**
         * Takes the first free wrapper, or allocates one when the list is empty. In that case
         * remove(0) throws IndexOutOfBoundsException, which is caught here. Each field is
         * reassigned because a reused wrapper still holds the state of its previous task.
         */
        private static Executable from(MultithreadedExecutor executor, Runnable r, long priority1, long priority2) {
            Executable ret;
            try {
                synchronized (pool) {
                    ret = pool.remove(0);
                }
            } catch (IndexOutOfBoundsException e) {
                ret = new Executable();
                createdCount++;
            }

            ret.executor = new WeakReference<>(executor);
            ret.mRunnable = r;
            ret.hash = Integer.toHexString(r.hashCode());
            ret.executed = false;
            ret.priority1 = priority1;
            ret.priority2 = priority2;
            return ret;
        }

        private void recycle() {
            if (!executed) {
            }

            // Dropping the Runnable lets the finished task be garbage-collected while its wrapper
            // waits in the free list.
            this.mRunnable = null;

            synchronized (pool) {
                pool.add(this);
            }
        }

        @Override
        public void run() {
            // A wrapper whose Runnable was cleared by recycle does nothing when run, so it is
            // neither run twice nor recycled twice.
            if (null != mRunnable) {
                mRunnable.run();

                executed = true;

                recycle();
            }
        }

        // Higher priorities come first; ties are never reported as equal
        @Override
        public int compareTo(Executable another) {
            // Both keys sort in descending order: (5,0) comes before (3,9), and (3,9) comes before
            // (3,1).
            if (priority1 != another.priority1) {
                return priority1 > another.priority1 ? -1 : 1;
            }
            return priority2 > another.priority2 ? -1 : 1;
        }
    }
}
