package com.vallenex.android.utils.async;

import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A class representing a result created by calculating the function on 
 * a set of other promises results.
 * 
 * <p>
 * We assume the reduction will complete much faster than waiting for inputs
 * 
 * @param <O> type of the result
 * @param <I> type of the inputs
 */
public class PromiseGroup<O, I> extends Promise<O> {

    private static final String TAG = "PromiseGroup";

    private final Future<I>[] results;

    /**
     * A number of promises still to be resolved, before result will appear
     * 
     * The promise will appear when all the incoming promises
     * are resolved and we done calculating the reduce.
     * 
     * Reset should not happen when reducing is in the progress.
     */
    private final AtomicInteger countdown;

    private final Promise<I>[] children;

    private final Functions.FN<Future<O>, Future<I>> reducer;

    /**
     * As we are 'reduce', the client must define an arity of a result
     * (otherwise it would be nowhere to write data from upstream promises) 
     * 
     * @param reducer
     *            the reduce function
     * @param children
     *            the children promises
     */
    @SuppressWarnings("unchecked")
    public PromiseGroup(Functions.FN<Future<O>, Future<I>> reducer, Promise<I>... children) {
        super(null);
        this.reducer = reducer;
        this.children = children;
        this.results = new Future[children.length];
        this.countdown = new AtomicInteger(children.length);
    }

    /**
     * Constructor from a list of children
     */
    public PromiseGroup(Functions.FN<Future<O>, Future<I>> reducer, List<Promise<I>> children) {
        // Generic arrays cannot be created, hence the raw array.
        this(reducer, children.toArray(new Promise[0]));
    }

    @Override
    protected void request(Pipeline.Priority urgency) {
        super.request(urgency);
        
        boolean doPokeChildren;
        
        // Status is read under the lock, but children are poked outside it.
        synchronized (this) {
        	doPokeChildren = allowPokeChildrenOnRequest();
        }
        
        if (doPokeChildren) {
	        for (Promise<I> child: children) {
	        	child.poke(urgency);
	        }
        }
    }
    
    /**
     * Should we poke children on request?
     * Invariant: RUNNING
     */
    protected boolean allowPokeChildrenOnRequest() {
    	return status == Promise.Status.RUNNING;
    }

    @Override
    protected void doRequest(Pipeline.Priority urgency) {
        // Zero with no children, or when every result is still held, so the reducer runs at once.
        if (countdown.get() == 0) {
            applyReducer();
        } else {
            for (int i = 0; i < children.length; i++) {
                // Only children without a result are subscribed, so a repeated request cannot
                // decrement the countdown twice for one child.
                if (results[i] == null) {
                    Promise<I> child = children[i];
                    child.subscribe(
                            new ChildCallback(i),
                            urgency);
                }
            }
        }
    }

    private class ChildCallback implements Promise.Callback<I> {

        private int index;

        ChildCallback(int index) {
            this.index = index;
        }

        @Override
        public void onFinish(Future<I> result) {
            results[index] = result;
            // Only the callback that brings the count to zero runs the reducer, on that child's
            // notifying thread.
            int count = countdown.decrementAndGet();
            if (count == 0) {
                applyReducer();
            }

        }
    }

    private void applyReducer() {
        // The reducer gets the shared results array itself. A failed child shows up as a Future
        // that throws on get.
        Future<O> result = reducer.apply(results);
        this.internalCallback.onFinish((Future) result);
    }

    @Override
    public synchronized void forgetResult(Amnesia mode) {
        // While running, results and countdown are left alone, because pending child callbacks
        // will still fill slots and decrement.
        if (status != Status.RUNNING) {
            int new_countdown = 0;
            for (int i = 0; i < children.length; i++) {
                Promise<I> child = children[i];
                child.forgetResult(mode);
                results[i] = null;
                new_countdown += 1;
            }
            countdown.set(new_countdown);
        }
        super.forgetResult(mode);
    }

    @Override
    protected void doCancel() {
        ItvLog.d(TAG, "doCancel()");
        for (int i = 0; i < children.length; i++) {
            final Promise<I> child = children[i];
            boolean doCancel;
            synchronized (this) {
                ItvLog.d(TAG, "Examinig child with finishDetail = " + finishDetail);
                // Status is read again for each child; children are cancelled only if this group
                // finished as CANCELLED.
                doCancel = finishDetail == Promise.FinishDetail.CANCELLED;
            }
            if (doCancel) {
                child.cancel();
            }
        }
    }

}
