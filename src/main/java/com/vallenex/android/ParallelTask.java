package com.vallenex.android;

import android.os.AsyncTask;

/**
 * An {@link AsyncTask} started with {@link #exec}, which runs it on the thread pool, in parallel
 * with other tasks, instead of AsyncTask's default serial executor.
 */
public abstract class ParallelTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> exec(Params... params) {
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
