package com.vallenex.android.utils;

import android.os.Looper;

import com.vallenex.android.throwables.CalledFromWrongThreadException;

import java.util.LinkedList;

/**
 * A single worker thread that hands queued items, in order, to a {@link Runnable}.
 * It is created and stopped on the main thread.
 */
public class QueuedThread<T> extends Thread {

    /**
     * The work done for each queued item, on the worker thread.
     */
    public interface Runnable<T> {
        void run(T item);
    }

    private final Runnable<T> mRunnable;
    private final LinkedList<T> mQueue = new LinkedList<T>();
    private boolean mRunning = true;

    public QueuedThread(Runnable<T> runnable) {
        super("QueuedThread");
        mRunnable = runnable;
    }

    /**
     * Queues the item and wakes the worker.
     */
    public void add(T item) {
        synchronized (mQueue) {
            mQueue.add(item);
            mQueue.notifyAll();
        }
    }

    /**
     * Releases the worker if it is waiting, so it handles whatever is queued at once.
     */
    public void unlock() {
        synchronized (mQueue) {
            mQueue.notifyAll();
        }
    }

    /**
     * Lets the worker end once the items already queued are handled.
     *
     * @throws CalledFromWrongThreadException when not called on the main thread
     */
    public void stopRunning() throws CalledFromWrongThreadException {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new CalledFromWrongThreadException("QueuedThread.stopRunning() must be called from main thread");
        }
        synchronized (mQueue) {
            mRunning = false;
            mQueue.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            T item;
            synchronized (mQueue) {
                while (mRunning && mQueue.isEmpty()) {
                    try {
                        mQueue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (mQueue.isEmpty()) {
                    return;
                }
                item = mQueue.removeFirst();
            }
            mRunnable.run(item);
        }
    }
}
