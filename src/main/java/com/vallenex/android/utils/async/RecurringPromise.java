package com.vallenex.android.utils.async;

import com.vallenex.android.utils.Functions;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * A promise that fetches initial data (A) and
 * then refreshes data (B).
 * 
 * <p>
 * If both A and B are successful all results are accumulated
 * in a single result (C).
 * 
 * <p>
 * If A is successful, but B fails, only A is saved as
 * a result.
 * 
 * <p>
 * If A fails, but B succeeds, only B is saved as a result.
 * 
 * <p>
 * If both A and B fail, a final result should contain
 * only the fact, that this promise has failed
 *
 * <p>
 * Refreshes (B's) can be as following:
 * 
 * <ul>
 * <li>sent together with A</li>
 * <li>on A's result</li>
 * </ul>
 * 
 * <p>
 * There is an assumption, that there can be no more than
 * one pending refresh promise at a time.
 * 
 * <p>
 * TODO Most of logic assumes that refresh/update can only
 * happen after request (at least the return view is fullfilled)
 * It's the reason for inner fake `refreshView`. This assumption
 * can be bent if we need to.
 * 
 * @param <T> type of the result
 */
public class RecurringPromise<T> extends Promise<T> {


    public static enum Refresh {
        
        /**
         * Send out all requests simultaneously
         */
        CONCURRENT,

        /**
         * Make a refresh request after an initial
         * request has been served
         */
        AFTER_INIT
    }

    /**
     * Shared by init and refresh. The first failure of either is swallowed and the second is
     * delivered, e.g. init fails (1, nothing sent) then refresh fails (2, failure sent).
     */
    private AtomicInteger errorCount;

    private Functions.F2<T, Object, Boolean> transformer;

    private Promise<Object> init;
    private Promise<Object> refresh;
    private Promise<T>      refreshView;

    private Refresh refreshMode;

    private Pipeline.Priority lastRefreshUrgency;
    
    private Callback<Object> initCallback;
    private Callback<Object> refreshCallback;

    public <S> RecurringPromise(Promise<S> init, Promise<S> refresh) {
        this(init, refresh, Refresh.CONCURRENT);
    }

    public <S> RecurringPromise(Promise<S> init, Promise<S> refresh, Refresh mode) {
        this(init, refresh, mode,
                new Functions.F2<T, S, Boolean>() {
                    @Override
                    public T apply(S result, Boolean isRefresh) {
                        return (T) result;
                    }

                });
    }

    /**
     * Creates a new refreshing Promise
     * 
     * @param init
     *            a promise for initital data.
     * @param refresh
     *            a refresh promise object
     */
    public <S> RecurringPromise(Promise<S> init, Promise<S> refresh,
            Functions.F2<T, S, Boolean> transformer) {
        this(init, refresh, Refresh.CONCURRENT, transformer);
    }
    
    /**
     * Creates a new refreshing Promise
     * 
     * @param init
     *            a promise for initital data.
     * @param refresh
     *            a refresh promise object
     * @param transformer
     *            an object that will transform results
     *            to accomodate current result with update
     */
    public <S> RecurringPromise(Promise<S> init, Promise<S> refresh, Refresh mode,
                                Functions.F2<T, S, Boolean> transformer) {
        super(null);

        // This is an unchecked cast: both promises are
        // assumed to produce the same type S
        this.init = upcast(init);
        this.refresh = upcast(refresh);
        this.refreshMode = mode;

        this.transformer = (Functions.F2<T, Object, Boolean>) transformer;
        
        // Its doRequest does nothing; it finishes only when refreshCallback calls its
        // internalCallback.
        this.refreshView = new Promise<T>(null) {
            @Override
            protected void doRequest(Pipeline.Priority urgency) {
                 //Fake this is just for `Subscriber` interface
            }
        };
        
        this.errorCount = new AtomicInteger();

        // The priority is used for processing refreshes.
        // By default it is offline
        this.lastRefreshUrgency = Pipeline.Priority.OFFLINE;
        
        initCallback = new Callback<Object>() {

            @Override
            public void onFinish(Future<Object> value) {
                synchronized (RecurringPromise.this) {

                    // Ignore value if a result is already there
                    if (isFullfilled()){
                    	return;
                    }

                    int errors;
                    
                    try {
                        // Called only to see whether it throws; the Future itself is passed on.
                        value.get();
                        sendResult(value, false);
                    } catch (Exception e) {

                        errors = errorCount.incrementAndGet();

                        // Only after a second error
                        // the failure is sent as the result
                        if (errors > 1) {
                            sendResult(value, false);
                        }
                    }

                    // In AFTER_INIT mode the refresh starts only after init finishes, whether it
                    // succeeded or failed, at the last recorded urgency.
                    if (refreshMode == Refresh.AFTER_INIT) {
                        subscribeForRefresh(lastRefreshUrgency);
                    }
                }
            }

        };

        refreshCallback = new Callback<Object>() {

            @Override
            public void onFinish(Future<Object> value) {

                synchronized (RecurringPromise.this) {

                	if (getStatus() == Status.FINISHED){
                	}
                	
                    int errors;

                    try {
                        value.get();
                        // A successful refresh is sent whether or not a result already exists,
                        // with isRefresh true so the transformer can merge it.
                        sendResult(value, true);
                    } catch (Exception e) {

                        errors = errorCount.incrementAndGet();

                        if (errors > 1) {
                            // FIXME There is a subtle black in assumptions here.
                            // If Promise is cancelled before the return from `Promise.get`
                            // yet *after* the Future type return in `getInternal`
                            // we might still get notification that is attempt to send
                            // a result that breaks the FSM violating it's invariants
                            // To close this race condition, the FSM must provide additional
                            // `lock` method, that will set the status ot WILL_CANCEL or
                            // WILL_FINISH and check it inside `onFinish()`
                            if (!isFullfilled()) {
                                sendResult(value, true);
                            }
                        }

                    }
                    // refreshView gets the raw refresh outcome, success or failure, untransformed.
                    refreshView.internalCallback.onFinish(value);
                }
            }

        };


    }

    public Promise<T> refresh(Pipeline.Priority urgency) {
        synchronized (RecurringPromise.this) {
            // While the refresh is running, no new subscription is made; only the urgency is
            // recorded.
            if (refresh.getStatus() != Status.RUNNING) {
                // Forgetting both lets the refresh run again and lets refreshView finish again.
                refresh.forgetResult(Amnesia.FULL);
                refreshView.forgetResult(Amnesia.FULL);
                if (refreshMode == Refresh.CONCURRENT) {
                    subscribeForRefresh(urgency);
                } else {
                    switch (init.getStatus()) {
                    case PENDING:
                        // Just poking, the init callback will then
                        // subscribe for the refresh
                        poke(urgency);
                        break;
                    case FINISHED:
                        subscribeForRefresh(urgency);
                        break;
                    default:
                        // Do nothing, we *will* be refreshing at
                        // some point of time now
                        break;
                    }
                }
            }
            // Remember the last requested urgency
            lastRefreshUrgency = urgency;
        }
        
        // Every call returns the same refreshView object.
        return refreshView;
        
    }

    @Override
    protected void doRequest(Pipeline.Priority urgency) {
        init.subscribe(initCallback, urgency);
        
        // In CONCURRENT mode init and refresh then race, and whichever arrives first can become
        // the result.
        if (refreshMode == Refresh.CONCURRENT) {
            subscribeForRefresh(urgency);
        }

        // Remember the last requested urgency
        lastRefreshUrgency = urgency;
    }

    @Override
    public synchronized void forgetResult(Amnesia mode) {
        // While running nothing is reset, errorCount included.
        if (status != Status.RUNNING) {
            errorCount.set(0);
            init.forgetResult(mode);
            refresh.forgetResult(mode);
            super.forgetResult(mode);
        }
    }

    private void subscribeForRefresh(Pipeline.Priority urgency) {
        refresh.subscribe(refreshCallback, urgency);
    }

    /**
     * Transforms the arrived data and delivers it as the result
     * 
     * @param intermediateValue passed value
     * @param isRefresh the isRefresh flag
     */
    private synchronized void sendResult(Future<Object> intermediateValue, boolean isRefresh) {
        Future<T> result;
        try {
            // A transformer failure becomes a HopelessFuture and is delivered as the result.
            T value = transformer.apply(intermediateValue.get(), isRefresh);
            result = new Present<T>(value);
        } catch (Exception e) {
            result = new HopelessFuture<T>(e);
        }

        internalCallback.onFinish(upcast(result));
    }

    private static <T> Future<Object> upcast(Future<T> value) {
        return (Future<Object>) value;
    }

}
