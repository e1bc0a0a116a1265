package com.vallenex.android.utils.async;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that has already failed. It implements the raw {@link Future} so that it can stand for
 * a future of any type, e.g. a {@code HopelessFuture<T>} passed where a {@code Future<Object>} is
 * expected.
 */
@SuppressWarnings("rawtypes")
public class HopelessFuture<T> implements Future {

    private final Exception error;

    public HopelessFuture(Exception error) {
        this.error = error;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    /**
     * True when the failure is a {@link CancellationException}.
     */
    @Override
    public boolean isCancelled() {
        return error instanceof CancellationException;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    /**
     * Throws the failure: a {@link CancellationException} or {@link InterruptedException}
     * unchanged, anything else wrapped in an {@link ExecutionException}.
     */
    @Override
    public T get() throws InterruptedException, ExecutionException {
        if (error instanceof CancellationException) {
            throw (CancellationException) error;
        }
        if (error instanceof InterruptedException) {
            throw (InterruptedException) error;
        }
        throw new ExecutionException(error);
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException {
        return get();
    }
}
