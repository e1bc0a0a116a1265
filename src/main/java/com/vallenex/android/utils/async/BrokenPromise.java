package com.vallenex.android.utils.async;

/**
 * A promise that cannot ever be fulfilled (but isn't discarded yet).
 *
 */
public class BrokenPromise<T> extends Promise<T> {
    private final Exception error;

    /**
     * Create a promise that always gives the specified failure/error.
     *
     * @param error the error
     */
    public BrokenPromise(Exception error) {
        super(null);
        this.error = error;
    }

    @Override
    protected void doRequest(Pipeline.Priority urgency) {
        // Finishes at once on the calling thread with the stored error; nothing is queued on any
        // pipeline.
        internalCallback.onFinish(new HopelessFuture<T>(error));
    }
}
