/*
 * Wraps a fixed value as a promise: doRequest finishes at once with it, and get returns it without
 * waiting.
 */
package com.vallenex.android.utils.async;

public class SurePromise<T> extends Promise<T> {

    private final T result;

    public SurePromise(T result) {
        super(null);
        this.result = result;
    }

    @Override
    protected void doRequest(Pipeline.Priority urgency) {
        this.internalCallback.onFinish(new Present<>(result));
    }

    public T get() {
        return result;
    }

}
