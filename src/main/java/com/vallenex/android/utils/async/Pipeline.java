package com.vallenex.android.utils.async;

import android.os.SystemClock;

import com.vallenex.android.utils.ItvLog;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A class representing an asynchronous task processing pipeline.
 * <p/>
 * The class consists of two primary parts: a thread pool, and a blocking task queue,
 * which may be prioritized or not.
 *
 * Instances of Pipeline class can be used in one of two ways: for tasks that must be run
 * one after another, or that can be run in parallel.
 *
 * To implement a serial Pipeline, you call the constructor with default options. To
 * implement a parallel Pipeline, you call the constructor, supplying your own configuration
 * parameters.
 *
 * Tasks in a prioritized pipeline are ordered based on three characteristics: the
 * generation (advanced by barrier tasks), the priority given to them, and the timestamp
 * of submission. Generations are compared first. If generations are equal, priorities
 * are compared. And, if priorities are the same, the more recently submitted task goes first.
 *
 * @see Options
 * @see Promise
 *
 */
public class Pipeline {

    /**
     * The task prioritizer, defined for {@link Task} objects. There's a specialized inner
     * class prioritizing {@link Runnable} objects, which are the actual execution
     * candidates managed by the PriorityQueue. The algorithm used is the same as the one
     * for {@code Task} prioritizer.
     * @see #runnablePrioritizer
     */
    public static final Comparator<Task> taskPrioritizer = new TaskPrioritizer();
    /**
     * The prioritizer for {@link Runnable} objects, which are the actual execution
     * candidates that a ThreadPoolExecutor manages. The algorithm is the same as the one
     * used by the {@link Task} prioritizer.
     * @see #taskPrioritizer
     */
    private static final Comparator<Runnable> runnablePrioritizer = new RunnablePrioritizer();


    /** The pipeline name. */
    private final String name;
    /** The logger tag */
    private String TAG;

    /** The input blocking queue. May be prioritizing or not. */
    private BlockingQueue<Runnable> inputQueue;
    /** The thread factory used by the thread pool */
    private ThreadFactory threadFactory;
    /** The thread pool executor service */
    private ThreadPoolExecutor executionService;
    /** The current generation of barrier tasks, for serial pipelines. */
    private final AtomicInteger currentGeneration = new AtomicInteger();

    /**
     * Instantiate a new pipeline, using the specified options.
     *
     * @param name the name of this pipeline
     * @param options the set of configuration parameters
     *
     */
    public Pipeline(String name, Options options) {
        this.name = name;
        TAG = "Pipeline(" + name + "): ";
        // TODO: the 'options' parameter could be made safe by defensive copying
        ItvLog.d(TAG, "Initializing...");

        // The priority queue casts every queued Runnable to Task, so only Task objects may be
        // queued. The linked queue is plain FIFO and ignores generations and priorities.
        if ( options.prioritized )
            inputQueue = new PriorityBlockingQueue<Runnable>(
                    options.initialCapacity,
                    runnablePrioritizer);
        else
            inputQueue = new LinkedBlockingQueue<Runnable>();

        threadFactory = new BackgroundThreadFactory(name);

        // Core and maximum sizes are equal, so the pool is fixed at the worker count, and an
        // unbounded queue never makes the executor add threads beyond the core size.
        // ThreadPoolExecutor rejects a worker count below 1 and a negative keep-alive time.
        executionService = new InputExecutor(
                options.workers,
                options.workers,
                options.keepAliveTime,
                options.timeUnit,
                inputQueue,
                threadFactory
        );
    }

    public int getWorkers() {
        return executionService.getCorePoolSize();
    }

    /**
     * Keeps core and maximum sizes equal. A count above 1 makes any later barrier submission
     * throw.
     */
    public void setWorkers( int count ) {
        if ( count > executionService.getMaximumPoolSize() ) {
            executionService.setMaximumPoolSize(count);
            executionService.setCorePoolSize(count);
        } else {
            executionService.setCorePoolSize(count);
            executionService.setMaximumPoolSize(count);
        }
    }

    public <T> Promise<T> makePromise(final Callable<Promise<T>> producer) {
        return new PipelinePromise<T>(this, producer);
    }

    /**
     * Stamps the task with a generation, then queues it. This is the only path by which tasks
     * reach the executor.
     */
    public void submit(Task task) {
        int gen;
        if ( task.isBarrier() ) {
            // A barrier is ordered only by its generation. That holds back later tasks only when a
            // single worker takes them one at a time.
            if (getWorkers() > 1)
                throw new IllegalArgumentException(
                        "Can't statisfy a barrier task in a non-serial pipeline"
                );
            // Barriers take the odd number between two even generations. Starting from 0, the
            // barrier gets 1 and later tasks get 2, so it runs after everything stamped 0 and
            // before everything stamped 2.
            gen = currentGeneration.addAndGet(2) - 1;
        } else
            gen = currentGeneration.get();

        // Set before queueing, because the priority queue compares generations when the task is
        // inserted.
        task.setGenerationNumber(gen);
        // Uses execute rather than submit because the queue must hold the Task itself, since the
        // prioritizer casts queued items to Task.
        executionService.execute(task);
    }

    public void shutdown(long timeout, TimeUnit unit) {
        // Stops accepting new tasks, while tasks already queued still run.
        executionService.shutdown();
        try {
            boolean success = executionService.awaitTermination(timeout, unit);
            if ( success )
                ItvLog.i(TAG, "ExecutionService terminated gracefully.");
            else {
                ItvLog.w(TAG,
                        "ExecutionService does not terminate gracefully in time, forcing " +
                                "termination."
                );
                // Interrupts running tasks and drops those still queued.
                executionService.shutdownNow();
            }
        } catch (InterruptedException e) {
            // After an interruption the executor stays shut down but is not forced, so queued
            // tasks may still run.
            ItvLog.e(TAG, "Shutdown interrupted", e);
            Thread.currentThread().interrupt();
            return;
        }
        ItvLog.i(TAG, "Shut down.");
    }

    private String dumpState() {
        StringBuilder buf = new StringBuilder();

        buf.append(TAG).append("*** STATE ***\n");
        // toArray on a PriorityBlockingQueue gives heap order rather than priority order, so the
        // snapshot is sorted below.
        Runnable[] in = inputQueue.toArray(new Runnable[0]);
        // Sort prioritizing queues.
        if (inputQueue instanceof PriorityBlockingQueue)
            Arrays.sort(in, runnablePrioritizer);

        dumpQueue("INPUT", in, buf);

        return buf.toString();
    }

    private static void dumpQueue(String name, Object[] queue, StringBuilder buf) {
        buf.append(name).append(" queue contents:\n");
        // Locale.US keeps the index digits ASCII whatever the device locale.
        for ( int i = 0; i < queue.length; i++ )
            buf.append(String.format(Locale.US, "%2d. ", i))
                    .append(queue[i])
                    .append("\n\n");
    }

    /**
     * Declaration order is the ranking. A lower ordinal sorts first, so CRITICAL runs before
     * OFFLINE, and reordering the constants changes scheduling.
     */
    public enum Priority {
        CRITICAL,
        HIGH,
        MEDIUM,
        LOW,
        OFFLINE
    }

    public static class Task extends FutureTask<Object> implements RunnableFuture<Object> {

        private static final String TAG = "Pipeline.Task";

        /**
         * Volatile because the submitting thread writes it while queue comparisons and toString
         * read it from other threads.
         */
        private volatile int generationNumber;
        private final Callable<Object> callable;
        private Promise.Callback<Object> callback;
        private final Priority priority;
        private final boolean barrier;
        private final long timestamp;

        public Task(Callable<Object> callable,
                    Promise.Callback<Object> callback,
                    Priority priority,
                    boolean barrier,
                    long timestamp
        )
        {
            super(callable);
            // Kept so toString can show what the task runs.
            this.callable = callable;
            this.callback = callback;
            this.priority = priority;
            this.barrier = barrier;
            this.timestamp = timestamp;
        }

        public Task(Callable<Object> callable,
                    Promise.Callback<Object> callback,
                    Priority priority,
                    boolean barrier)
        {
            // uptimeMillis counts from boot and ignores wall-clock changes, so timestamps taken in
            // one process compare consistently.
            this(callable, callback, priority, barrier, SystemClock.uptimeMillis()
            );
        }

        public Task(
                Callable<Object> callable,
                Promise.Callback<Object> callback,
                Priority priority,
                long timestamp
        )
        {
            this(callable, callback, priority, false, timestamp);
        }

        public Task(
                Callable<Object> callable,
                Promise.Callback<Object> callback,
                Priority priority
        )
        {
            this(callable, callback, priority, SystemClock.uptimeMillis());
        }

        public Task(
                Callable<Object> callable,
                Priority priority, boolean barrier
        )
        {
            this(callable, null, priority, barrier, SystemClock.uptimeMillis());
        }

        public Task(
                Callable<Object> callable,
                Priority priority
        )
        {
            this(callable, null, priority, SystemClock.uptimeMillis());
        }

        void setGenerationNumber(int number) {
            this.generationNumber = number;
        }

        public int getGenerationNumber() {
            return generationNumber;
        }

        @Override
        public void done() {
            // A cancelled task never reports, so the resubmitted replacement reports instead. The
            // callback is null for tasks built without one.
            if (callback != null && ! isCancelled()) {
                callback.onFinish(this);
            }
            super.done();
        }

        /**
         * Synchronized with cancel, which clears the callback.
         */
        public synchronized Promise.Callback<Object> getCallback() {
            return callback;
        }

        public Priority getPriority() {
            return priority;
        }

        public boolean isBarrier() {
            return barrier;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public synchronized boolean cancel(boolean mayInterruptIfRunning) {
            boolean retVal = false;
            // The callback is cleared only when cancellation succeeded, and the result of
            // super.cancel is returned unchanged.
            if ( super.cancel(mayInterruptIfRunning) ) {
                // clear callback so we don't call back when promise is rerequested
                callback = null;
                retVal = true;
            }
            return retVal;
        }

        @Override
        public String toString() {
            return "Task " + callable +
                    " Priority=" + priority +
                    " Generation=" + generationNumber +
                    ", Timestamp=" + timestamp;
        }
    }

    /**
     * The {@code Options} class represents the set of all configuration parameters for the
     * Pipeline class.
     *
     */
    public static class Options {
        /**
         * When false, tasks run in submission order.
         */
        private boolean prioritized = false;
        /**
         * Used only for prioritized pipelines, and PriorityBlockingQueue rejects values below 1.
         */
        private int initialCapacity = 20;
        /**
         * Must be at least 1. Barrier tasks need exactly 1.
         */
        private int workers = 1;
        private long keepAliveTime = 30;    // expressed in timeUnit
        private TimeUnit timeUnit = TimeUnit.SECONDS;

        public boolean getPrioritized() {
            return prioritized;
        }

        /**
         * Set the flag qualifying whether the task queue is prioritized or not. Default
         * is false.
         * @param flag prioritization flag
         * @return the Options object being configured
         */
        public Options setPrioritized(boolean flag) {
            this.prioritized = flag;
            return this;
        }

        public int getInititialCapacity() {
            return initialCapacity;
        }

        /**
         * Set the initial capacity of the prioritized task queue, as used by a
         * PriorityBlockingQueue. Default is 20.
         *
         * Active only if the pipeline is prioritized, otherwise ignored.
         *
         * @param capacity initial capacity
         * @return the Options object being configured
         */
        public Options setInitialCapacity(int capacity) {
            this.initialCapacity = capacity;
            return this;
        }

        public int getWorkers() {
            return workers;
        }

        /**
         * Set the number of worker threads to be used by the pipeline.
         *
         * @param number the number of workers, default is 1
         * @return the Options object being configured
         */
        public Options setWorkers(int number) {
            this.workers = number;
            return this;
        }

        public long getKeepAliveTime() {
            return keepAliveTime;
        }

        /**
         * Set the idle timeout for the worker threads in a ThreadPoolExecutor. If there more
         * idle than the number of workers, the idle threads will be terminated after the
         * timeout expired. The default is 30 seconds.
         *
         * @param amount the timeout amount
         * @return the Options object being configured
         */
        public Options setKeepAliveTime(long amount) {
            this.keepAliveTime = amount;
            return this;
        }

        public TimeUnit getTimeUnit() {
            return timeUnit;
        }

        /**
         * Set the time unit in which the time out is expressed, as per
         * {@link TimeUnit TimeUnit} class. The default is TimeUnit.SECONDS.
         *
         * @param unit the time unit
         * @return the Options object being configured
         */
        public Options setTimeUnit(TimeUnit unit) {
            this.timeUnit = unit;
            return this;
        }
    }

    /**
     * Prioritizing comparator for {@link Task} objects.
     *
     * The algorithm is as follows: tasks are first compared by generation number (a task
     * with a lesser generation number is favored).
     * If generations are the same, then tasks are compared by priority, in the natural
     * order of the {@link Priority} enum. If the priorities are the same, then the task
     * that was submitted later is favored.
     *
     */
    private static class TaskPrioritizer implements Comparator<Task> {
        public int compare( Task object1, Task object2 ) {
            // The lower generation wins first. For generations 0 and 2 this gives -2, so the
            // generation-0 task goes first whatever its priority.
            int g = object1.generationNumber - object2.generationNumber;
            if ( g == 0 ) {
                int p = object1.priority.compareTo(object2.priority);
                //noinspection SimplifiableIfStatement
                if ( p != 0 )
                    g = p;
                else
                    g = (int) (object2.timestamp - object1.timestamp);
            }
            return g;
        }
    }

    /**
     * Prioritizing comparator for {@link Runnable} objects put into the input queue of
     * prioritized pipelines. The queued runnables are {@link Task} objects, so the
     * comparison is delegated to the taskPrioritizer.
     */
    private static class RunnablePrioritizer implements Comparator<Runnable> {
        @Override
        public int compare(Runnable task1, Runnable task2) {
            // Throws ClassCastException for any queued Runnable that is not a Task, which is why
            // InputExecutor refuses submit.
            return taskPrioritizer.compare((Task) task1, (Task) task2);
        }
    }

    /**
     * Our own (non-anonymous) thread factory that sets the priority of a thread as the
     * very first thing before the one it was given to run is run.
     *
     */
    public static class BackgroundThreadFactory implements ThreadFactory {
        /**
         * Static, so pool numbers are unique across all factories in the process and thread names
         * never repeat.
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        public BackgroundThreadFactory(String name) {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = name + "-background-pool-" +
                    poolNumber.getAndIncrement() +
                    "-thread-";
        }

        public Thread newThread(final Runnable r) {
            Runnable wrapper = new Runnable() {
                @Override
                public void run() {
                    // Process.setThreadPriority without a thread id applies to the calling thread,
                    // so it has to run here on the new thread rather than in newThread.
                    android.os.Process
                            .setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                    r.run();
                }
            };
            // A stack size of 0 leaves the platform default.
            Thread t = new Thread(
                    group,
                    wrapper,
                    namePrefix + threadNumber.getAndIncrement(),
                    0
            );
            // New threads inherit daemon status and priority from the creating thread. Both are
            // reset so pool threads are non-daemon and start at normal Java priority.
            if ( t.isDaemon() )
                t.setDaemon(false);
            if ( t.getPriority() != Thread.NORM_PRIORITY )
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }

    /**
     * The submit variants would wrap the work in a future that is not a Task, which the
     * prioritizer cannot cast and which carries no generation. Work enters only through execute,
     * called from Pipeline.submit.
     */
    private static class InputExecutor extends ThreadPoolExecutor {
        InputExecutor(
                int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory)
        {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        }
        @Override
        public Future<?> submit(Runnable task) {
            throw new UnsupportedOperationException();
        }
        @Override
        public <T> Future<T> submit(Runnable task, T result) {
            throw new UnsupportedOperationException();
        }
        @Override
        public <T> Future<T> submit(Callable<T> task) {
            throw new UnsupportedOperationException();
        }
    }
}
