package com.vallenex.android.utils.async;

import java.util.concurrent.Callable;

/**
 * {@link java.util.concurrent.FutureTask} under this package, for {@link Pipeline.Task}.
 */
public class FutureTask<V> extends java.util.concurrent.FutureTask<V> {

    public FutureTask(Callable<V> callable) {
        super(callable);
    }
}
