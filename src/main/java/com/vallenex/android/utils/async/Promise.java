/*
 * A restartable asynchronous result: request starts producing through the subclass's doRequest,
 * and the outcome handed to internalCallback is posted to the Android main thread, inspected,
 * recorded as status, finish detail and future, then fanned out to subscribers. Three subscriber
 * sets exist: one-shot callbacks for the next finish of any kind, fulfillment callbacks that wait
 * through failures for a success, and recurring callbacks kept across finishes. A Promise value
 * arriving as an outcome is followed as a continuation rather than delivered, which is how then
 * and also chain work. State changes are guarded by the promise's own monitor while callbacks run
 * outside it. An attached PromiseCache hears when results appear, disappear or are read, and
 * UICallback drops deliveries to an Activity, Fragment or Service that is no longer active.
 */
package com.vallenex.android.utils.async;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.vallenex.android.utils.Functions.F1;
import com.vallenex.android.utils.Functions.FN;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline.Priority;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Base class representing the promise pattern.
 * <p>
 * A Promise reserves the promise of a result sometime in the future.
 * Callbacks can be attached to the promise that get notified when the
 * result becomes available or an error occurs. Promises can be chained
 * to build a pipeline of asynchronous executions, handling success,
 * failures an interruptions along the way.
 *
 * <p>
 * A promise
 * - starts in pending state (nothing has been requested yet)
 * - changes to running when producing is requested
 * - changes to finished when future has arrived
 *
 * <p>
 * A finished promise can be requested again, which means it changes
 * its state again to running, sets the future value to null and re-requests
 * it. Callbacks can be attached to events
 * - onArrival (new future is available)
 * - onError
 * - onCancel
 * - onInterrupt.
 */
public abstract class Promise<T> implements Pokeable {

    private final static String TAG = "Promise";

    /**
     * Shared by all promises, so each internalFinish and each handleIdle runnable runs on the main
     * looper's thread, one at a time in posting order.
     */
    private final static IdleHandler idleHandler = new IdleHandler();

    /*
     * Promises start in pending state.
     * Promises that are running change to running.
     * When they finish, of course, they change to finished.
     */
    public enum Status {PENDING, RUNNING, FINISHED}

    /*
     * A running or pending promise reserves the right to announce exit at some point.
     * The way it does so is by notifying about about finish details, among which also
     * fulfillment.
     */
    public enum FinishDetail {NA, FULFILLED, ERROR, CANCELLED, INTERRUPTED}
    
    /**
     * Callable Futures-compatible producer wrapper
     */
    protected Callable<Promise<T>> producer;
    
    // needs to be accessed only in a synchronized block
    private Set<Callback<T>> subscribers;
    /**
     * Callbacks that receive only a fulfilled result; they stay registered through error, cancel
     * and interrupt finishes.
     */
    private Set<Callback<T>> subscribersForFulfillment;
    /**
     * Callbacks delivered on every finish; unlike the other two sets, a finish never clears this
     * one, only unsubscribe does.
     */
    private Set<Callback<T>> subscribersRecurring;

    /**
     * Moves from PENDING to RUNNING in request and to FINISHED in InternalCallback.finish; reset
     * puts it back to PENDING.
     */
    protected Status status;

    // needs to be accessed only in a synchronized block
    protected FinishDetail finishDetail;
    /**
     * The future from the last finish, handed to late subscribers; reset sets it to null until the
     * next finish.
     */
    protected Future<Object> future;
    
    /**
     * reset supplies the same starting state forgetResult returns to, including maxPriority at
     * OFFLINE, against which the first request's urgency is compared.
     */
    public Promise(Callable<Promise<T>> producer) {
        this.producer = producer;
        reset();
        subscribers = new HashSet<Callback<T>>();
        subscribersForFulfillment = new HashSet<Callback<T>>();
        subscribersRecurring = new HashSet<Callback<T>>();
        internalCallback = new InternalCallback();
        cache = null;
    }
    
    /**
     * Lets subclasses post work onto the same main-thread queue that delivers results, so it is
     * ordered with them.
     */
    protected static void handleIdle(Runnable callback) {
        idleHandler.dispatch(callback);
    }
    
    /**
     * Subscriber sets and the cache link survive a reset; only the outcome and priority are
     * cleared.
     */
    private void reset() {
        status = Status.PENDING;
        finishDetail = FinishDetail.NA;
        future = null;
        maxPriority = Priority.OFFLINE;
    }

    /**
     * Use with care; to integrate with PromiseCache
     */
    void setCache(PromiseCache<Object, T> cache) {
    	this.cache = cache;
    }

    /**
     * True only for FULFILLED, whereas isFinished is true after any finish detail.
     */
    public synchronized boolean isFullfilled() {
        return finishDetail == FinishDetail.FULFILLED;
    }

    public synchronized boolean isFinished() {
    	return status == Status.FINISHED;
    }

    /**
     * Unfinished: the callback waits for the next finish of any kind and request starts producing
     * unless already running. Finished: the stored future is delivered at once on the caller's
     * thread, even if it holds an error, and nothing is re-requested.
     */
    public void subscribe(Callback<T> callback, Priority urgency) {
    	boolean request = false;
    	Future<T> localFuture = null;
    	synchronized (this) {
    		if (status != Status.FINISHED) {
    			subscribers.add(callback);
    			request = true;
    		} else {
    			localFuture = (Future<T>) future;
    		}
    	}
    	// request and notifySubscriber are called after the lock is released, so doRequest and
    	// callback code do not run inside this monitor here.
    	if (request) {
            request(urgency);
    	} else {
    		notifySubscriber(callback, localFuture);
    	}
    }

    public void subscribe(Callback<T> callback) {
        subscribe(callback, Priority.MEDIUM);
    }

    /**
     * Only a FULFILLED result is delivered at once; otherwise the callback waits, and request
     * restarts a promise that finished with an error, cancel or interrupt, since request skips
     * only RUNNING or FULFILLED promises.
     */
    public void subscribeForFulfillment(Callback<T> callback, Priority urgency) {
    	boolean notifyDirectly = false;
    	Future<T> localFuture = null;
    	synchronized (this) {
            if (finishDetail == FinishDetail.FULFILLED) {
    			notifyDirectly = true;
    			localFuture = (Future<T>) future;
    		} else {
    			subscribersForFulfillment.add(callback);
    		}
    	}
    	if (notifyDirectly) {
    		notifySubscriber(callback, localFuture);
    	} else {
            request(urgency);
    	}
    }

    public void subscribeRecurring(Callback<T> callback) {
        Future<T> localFuture = null;
        // poke runs first, so a pending promise or one that ended without success is started
        // again, while a fulfilled one is left alone and its result delivered at once below; the
        // callback is then kept for later finishes.
        poke();
    	synchronized (this) {
            if (status == Status.FINISHED) {
                localFuture = (Future<T>) future;
            }
    		subscribersRecurring.add(callback);
    	}
    	if (localFuture != null) {
    		notifySubscriber(callback, localFuture);
    	}
    }

    public synchronized void unsubscribe(Activity activity) {
        unsubscribe(Fragile.from(activity));
    }

    public synchronized void unsubscribe(Fragment fragment) {
        unsubscribe(Fragile.from(fragment));
    }
    
    public synchronized void unsubscribe(Service service) {
        unsubscribe(Fragile.from(service));
    }

    /**
     * Removes only UICallbacks; plain callbacks leave only through unsubscribe(Callback).
     */
    public synchronized void unsubscribe(Fragile fragile) {
        filterFragile(subscribers, fragile);
        filterFragile(subscribersForFulfillment, fragile);
        filterFragile(subscribersRecurring, fragile);
    }

    public synchronized void unsubscribe(Callback<T> callback) {
        filter(subscribers, callback);
        filter(subscribersForFulfillment, callback);
        filter(subscribersRecurring, callback);
    }
    
    /**
     * A callback goes if its own Fragile matches the given one; when an Activity is given,
     * callbacks whose context is that Activity also go, which catches Fragment callbacks because
     * FragmentFragile reports its fragment's activity as context.
     */
    private void filterFragile(Set<Callback<T>> set, Fragile fragile) {
        boolean activity = fragile instanceof ActivityFragile;
        Iterator<Callback<T>> i = set.iterator();
        while (i.hasNext()) {
            Callback<T> cb = i.next();
            if (cb instanceof UICallback) {
                UICallback<T> uicb = (UICallback<T>) cb;
                if (uicb.fragile.match(fragile) || (activity && (fragile.getContext() == uicb.getContext()))) {
                    i.remove();
                }
            }
        }        
    }
    
    private void filterFragile(Set<Callback<T>> set, Object fragile, boolean removeFragmentCallbacks) {
        Iterator<Callback<T>> i = set.iterator();
        while (i.hasNext()) {
            Callback<T> cb = i.next();
            if (cb instanceof UICallback) {
                UICallback<T> uicb = (UICallback<T>) cb;
                if (uicb.fragile.match(fragile) || (removeFragmentCallbacks && (uicb.getContext() == fragile))) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Removal is by identity, not equals, so an equal but distinct callback object stays.
     */
    private void filter(Set<Callback<T>> set, Callback callback) {
        Iterator<Callback<T>> i = set.iterator();
        while (i.hasNext()) {
            Callback<T> cb = i.next();
            
            if (cb == callback) {
                i.remove();
            }
        }        
    }

    public synchronized Status getStatus() {
        return status;
    }

    /**
     * Restarts only promises that are neither running nor fulfilled: a failed result is forgotten
     * first so the new run starts from PENDING, and a pending promise is simply requested.
     */
    @Override
    public void poke(Priority urgency) {
        boolean shouldRequest;
        synchronized (this) {
            shouldRequest = status != Status.RUNNING && finishDetail != FinishDetail.FULFILLED;
        }
        if (shouldRequest) {
            forgetResult(Amnesia.FAILURES_ONLY);
            request(urgency);
        }
    }
    
    @Override
    public void poke() {
        // With no urgency given, the highest priority recorded so far is reused, which after a
        // reset is OFFLINE.
        poke(maxPriority);
    }

    /**
     * maxPriority moves only to constants declared earlier in Priority than its current value, and
     * each such raise is forwarded to any continuation this promise waits on. Example: after reset
     * maxPriority is OFFLINE; request(MEDIUM) raises it if MEDIUM is declared before OFFLINE, and
     * a later request(OFFLINE) leaves it unchanged.
     */
    protected void request(Priority urgency) {
        if (urgency.compareTo(maxPriority) < 0) {
            maxPriority = urgency;
            internalCallback.poke(urgency);
        }
        
        boolean doRequest = false;
        // Checking and setting RUNNING under one lock lets concurrent requests start doRequest
        // once; a fulfilled promise is not re-run here until forgetResult clears it.
        synchronized (this) {
            if (status != Status.RUNNING && finishDetail != FinishDetail.FULFILLED) {
                doRequest = true;
                status = Status.RUNNING;
            }
        }
        if (doRequest) {
            doRequest(urgency);
        }
    }

    /**
     * Subclasses start producing here, outside the lock; the promise reaches FINISHED once an
     * outcome is passed to internalCallback.onFinish, which cancel also uses.
     */
    protected abstract void doRequest(Priority urgency);
    
    /**
     * A throwing callback is logged and swallowed so the remaining subscribers in
     * notifySubscribers still run; each delivery, immediate or after a finish, counts as a cache
     * access.
     */
    private final void notifySubscriber(Callback<T> subscriber, Future<T> future) {
        try {
            subscriber.onFinish(future);
        } catch (Exception e) {
            ItvLog.e(TAG, "Promise subscriber failed at handling callback", e);
        }
        notifyCacheForAccess();
    }
    
    /**
     * Order is one-shot callbacks, then fulfillment callbacks only when FULFILLED (the array is
     * null otherwise and not touched), then recurring ones.
     */
    private final void notifySubscribers(Future<T> future, Callback<T>[] subscribers, FinishDetail finishDetail,
            Callback<T>[] subscribersForFulfillment, Callback<T>[] subscribersRecurring) {
        for (Callback<T> subscriber : subscribers) {
            notifySubscriber(subscriber, future);
        }
        if (finishDetail == FinishDetail.FULFILLED) {
            for (Callback<T> subscriber : subscribersForFulfillment) {
                notifySubscriber(subscriber, future);
            }
        }
        
        for (Callback<T> subscriber : subscribersRecurring) {
            notifySubscriber(subscriber, future);
        }
    }

    /**
     * Volatile and copied into a local before each use, so a concurrent setCache to null cannot
     * slip between the null check and the call.
     */
    private volatile PromiseCache<Object, T> cache;

    private void notifyCacheForFulfill() {
        PromiseCache<Object, T> c = cache;
    	if (c != null) {
    		c.resultAppeared(this);
    	}
    }
    
    private void notifyCacheForForget() {
        PromiseCache<Object, T> c = cache;
    	if (c != null) {
    		c.resultDisappeared(this);
    	}
    }
    
    private void notifyCacheForAccess() {
        PromiseCache<Object, T> c = cache;
        if (c != null) {
            c.resultAccessed(this);
        }
    }

    /**
     * FULL drops any finished result; FAILURES_ONLY keeps a fulfilled one and drops error, cancel
     * and interrupt outcomes.
     */
    public enum Amnesia {FULL, FAILURES_ONLY};
    
    /**
     * Requesting a forget means to reset the promise to its original state,
     * so that it can be requested again (repolled, whatever).
     * In practice, this is useful for promises that are cancellable or have
     * idempotent behaviour. In the case a promise was done and got cancelled or
     * interrupted repolling can bring as a full result (hopefully).
     */
    public synchronized void forgetResult(Amnesia mode) {
        // A running promise is left untouched; otherwise the cache is told before state is
        // cleared, while the promise still holds its result.
        if (status != Status.RUNNING) {
            if (mode == Amnesia.FULL || (mode == Amnesia.FAILURES_ONLY && !isFullfilled())) {
                notifyCacheForForget();
                reset();
            }
        }
    }

    /**
     * When set, internalFinish forgets each result right after snapshotting subscribers, so a
     * later subscribe triggers a new request.
     */
    private volatile boolean autoForget;

    public synchronized void setAutoForget(boolean autoForget) {
        this.autoForget = autoForget;
    }

    public synchronized boolean isAutoForget() {
        return autoForget;
    }

    /**
     * Only a RUNNING promise can be cancelled. The current InternalCallback is flagged so any
     * result it later receives is dropped, and a fresh one takes its place and is fed a
     * CancellationException, which finishes the promise as CANCELLED on the main thread through
     * the normal path; then doCancel runs and the old callback's continuation, if any, is
     * cancelled too.
     */
    public final void cancel() {
    	Promise<T>.InternalCallback old;
    	synchronized (this) {
    		if (status != Status.RUNNING) {
    	    	return;
    	    }
    		old = internalCallback;
    		old.cancel();
    		internalCallback = new InternalCallback();
    	}
        internalCallback.onFinish(new HopelessFuture<Object>(new CancellationException()));
    	doCancel();
    	old.cancelContinuation();
    }
    
    /**
     * Subclass hook for stopping the producer; runs after the cancellation outcome is posted,
     * outside the lock.
     */
    protected void doCancel() {
    }

    /**
     * Highest urgency requested since the last reset; starts at OFFLINE.
     */
    protected Priority maxPriority;
    /**
     * Replaced on each cancel; only outcomes handed to the current instance are processed, since
     * earlier instances are flagged cancelled.
     */
    protected Promise<T>.InternalCallback internalCallback;
    
    /**
     * Receives raw outcomes from the producer or a continuation on any thread, stores the latest
     * and posts itself to the main thread, where internalFinish unwraps promise values, records
     * the finish and notifies subscribers.
     */
    protected final class InternalCallback extends AbstractCallback<Object> implements Runnable {
    
        /**
         * Set only by cancel; makes internalFinish drop whatever outcome is pending.
         */
        private boolean cancelled;
        /**
         * Promise whose result this one waits for, set when an outcome is a Promise; poke and
         * cancelContinuation pass on to it.
         */
        private Promise<Object> continuation;
        /**
         * Latest outcome not yet processed; a later onFinish overwrites it, and the extra posted
         * run then finds null and returns.
         */
        private Future<Object> eventualWhat;
        /**
         * Carries the outcome from internalFinish into finish during dispatch.
         */
        private Future<Object> finalWhat;
        
        /**
         * Returns true when what is a final outcome to record: a failed get or a plain value. A
         * SurePromise value is unwrapped and posted again as a Present; any other Promise becomes
         * the continuation and this callback subscribes to it at the current priority, so its
         * outcome comes back through onFinish. Both cases return false, leaving this promise
         * RUNNING.
         */
        protected boolean inspect(Future<Object> what) {
            boolean handled = false;
            Object result;
            try {
                result = what.get();
            } catch (Exception e) {
                return true;
            }
            
            if (result instanceof SurePromise) {
                SurePromise<?> sure = (SurePromise<?>) result;
                onFinish(new Present<Object>(sure.get()));
            } else if (result instanceof Promise) {
                continuation = (Promise<Object>) result;
                continuation.subscribe(this, maxPriority);
            } else {
                handled = true;
            }
            return handled;
        }
        
        /**
         * Called back from AbstractCallback dispatch inside internalFinish, so the lock is already
         * held; the subclass hook onFinish also runs under it.
         */
        private void finish(FinishDetail detail) {
            future = finalWhat;
            finalWhat = null;
            status = Status.FINISHED;
            finishDetail = detail;
            Promise.this.onFinish();
        }
        
        @Override
        public void onFinish(Future<Object> what) {
        	synchronized (Promise.this) {
	            eventualWhat = what;
        	}
            idleHandler.dispatch(this);
        }
        
        /**
         * Everything is decided and snapshotted under the lock, then cache and subscribers are
         * notified after it is released, so callbacks that subscribe or request again see the
         * finished state.
         */
        private void internalFinish() {
            Future<T> localFuture;
            Callback<T>[] localSubscribers;
            FinishDetail localFinishDetail;
            Callback<T>[] localSubscribersForFulfillment;
            Callback<T>[] localSubscribersRecurring;
            
            synchronized (Promise.this) {
                if (eventualWhat == null) {
                    return;
                }
                Future<Object> what = eventualWhat;
                eventualWhat = null;
                
                if (cancelled) {
                    return;
                }
                
                if (!inspect(what)) {
                	return;
                }
                continuation = null;
    
                finalWhat = what;
                // Dispatches through AbstractCallback to onArrival, onError, onCancel or
                // onInterrupt, each of which calls finish, so finishDetail read below is already
                // the new outcome.
                super.onFinish(what);
                
                localFuture = (Future<T>) what;
                
                // One-shot subscribers are copied and cleared so each is notified once; callbacks
                // added during notification wait for the next finish.
                localSubscribers = subscribers.toArray(new Callback[subscribers.size()]);
                subscribers.clear();
                
                localFinishDetail = finishDetail;
                // Fulfillment subscribers are taken only on success; on any other outcome they
                // stay for a later run.
                if (localFinishDetail == FinishDetail.FULFILLED) {
                    localSubscribersForFulfillment = subscribersForFulfillment.toArray(new Callback[subscribersForFulfillment
                            .size()]);
                    subscribersForFulfillment.clear();
                } else {
                    localSubscribersForFulfillment = null;
                }
                
                // Recurring subscribers are copied but kept registered.
                localSubscribersRecurring = subscribersRecurring.toArray(new Callback[subscribersRecurring.size()]);               
       
                // The cache hears resultDisappeared here, before resultAppeared below.
                if (autoForget) {
                    ItvLog.d(TAG, "Autoforgetting result for " + Promise.this);
                    forgetResult(Amnesia.FULL);
                }
            }
            if (localFinishDetail == FinishDetail.FULFILLED) {
                notifyCacheForFulfill();
            }
            
            Promise.this.notifySubscribers(localFuture, localSubscribers, localFinishDetail, localSubscribersForFulfillment,
                    localSubscribersRecurring);
        }

        @Override
        public void onArrival(Object value) {
            finish(FinishDetail.FULFILLED);
        }
        @Override
        public void onError(Exception cause) {
            ItvLog.w(TAG, "Failed promise", cause);
            finish(FinishDetail.ERROR);
        }

        @Override
        public void onCancel(Exception cause) {
            finish(FinishDetail.CANCELLED);
        }
        
        @Override
        public void onInterrupt(Exception cause) {
            ItvLog.w(TAG, "Interrupted promise", cause);
            finish(FinishDetail.INTERRUPTED);
        }

        /**
         * Forwards urgency to the awaited continuation, reading it under the lock and poking it
         * outside.
         */
        public void poke(Priority urgency) {
        	Promise<Object> cont;
        	synchronized (Promise.this) {
        		cont = continuation;
        	}
        	if (cont != null) {
        		cont.poke(urgency);
        	}
        }
        
        public void cancel() {
        	cancelled = true;
        }
        
        /**
         * Reached from cancel after this callback was replaced, so only the continuation the
         * cancelled callback was following is cancelled.
         */
        public void cancelContinuation() {
        	Promise<Object> cont;
        	synchronized (Promise.this) {
        		cont = continuation;
        	}
        	if (cont != null) {
        		cont.cancel();
        	}
        }
        
        /**
         * Entry point for the main-thread post made in onFinish.
         */
        @Override
        public void run() {
            internalFinish();
        }
    }

    /**
     * Subclass hook run under the promise's lock right after the state becomes FINISHED and before
     * subscribers hear of it.
     */
    protected void onFinish() {
    }
    
    /**
     * Wrap a simple callable-returning-value into a promise-returning callable (for use in pipelines).
     */
    public static <Result> Callable<Promise<Result>> wrap(final Callable<Result> producer) {
        // The producer's value is wrapped in a SurePromise, which InternalCallback.inspect unwraps
        // to a plain value; an exception from the producer propagates out of call.
        return new Callable<Promise<Result>>() {
            @Override
            public Promise<Result> call() throws Exception {
                Result result = producer.call();
                return Promise.forValue(result);
            }
        };
    }

    public static <Result> Promise<Result> forValue(Result value) {
        return new SurePromise<Result>(value);
    }

    public static <Result> Promise<Result> forError(Exception error) {
        return new BrokenPromise<Result>(error);
    }
    
    private static <Result, T> FN<Future<Result>, Future<T>> simple(final F1<Result, T> transformer) {
        // Turns a value transformer into a future reducer over the first argument only: a failed
        // input future or a throwing transformer yields a HopelessFuture carrying that exception
        // instead of throwing.
        return new FN<Future<Result>, Future<T>>() {
            @Override
            public Future<Result> apply(Future<T>... args) {
                Future<T> arg = args[0];
                Future future;
                try {
                    future = new Present<Result>(transformer.apply(arg.get()));
                } catch (Exception e) {
                    future = new HopelessFuture<Result>(e);
                }
                return future;
            }
        };
    }
    
    public <Result> Promise<Result> then(Pipeline pipeline, F1<Result, T> transformer) {
        return then(pipeline, transformer, (Promise<Result>) null);
    }
    
    public <Result> Promise<Result> then(Pipeline pipeline, final F1<Result, T> transformer,
            final Promise<Result> errorContinuation) {
        // The transformer does not run inline: for each value a callable is handed to
        // pipeline.makePromise, and the promise it returns becomes the continuation of the result,
        // so the work runs wherever that pipeline schedules it.
        final F1<Promise<Result>, T> pipelineTransformer = new F1<Promise<Result>, T>() {
            public Promise<Result> apply(final T arg) {
                Callable<Promise<Result>> p = new Callable<Promise<Result>>() {
                    public Promise<Result> call() throws Exception {
                        return Promise.forValue(transformer.apply(arg));
                    }
                };
                return pipeline.makePromise(p);
            };
        };
        return also(pipelineTransformer, errorContinuation);
    }


    public <Result> Promise<Result> also(F1<Promise<Result>, T> transformer) {
        return also(transformer, (Promise<Result>) null);
    }
    
    // the promise produced by the transformer is resolved as a continuation of the resulting promise
    public <Result> Promise<Result> also(F1<Promise<Result>, T> transformer, final Promise<Result> errorContinuation) {
        // The raw cast lets a promise-returning function pass as a plain transformer; its Promise
        // value is then followed as a continuation instead of being delivered.
        return then((F1<Result, T>) (F1) transformer, errorContinuation);
    }
    
    public <Result> Promise<Result> also(final Promise<Result> nextPromise, final Promise<Result> errorContinuation) {
        // Ignores the value and always continues with the same nextPromise.
        return also(new F1<Promise<Result>, T>() {
            @Override
            public Promise<Result> apply(T arg) {
                return nextPromise;
            }
        }, errorContinuation);
    }
    
    public <Result> Promise<Result> then(F1<Result, T> transformer) {
        return then(transformer, (Promise<Result>) null);
    }
    
    public <Result> Promise<Result> then(final F1<Result, T> transformer, final Promise<Result> errorContinuation) {
        // Without an error continuation, the reducer's HopelessFuture carries failure downstream.
        // With one, any failure in this promise or the transformer becomes errorContinuation as
        // the value, and a Promise value is chained through then so its later failure also falls
        // back. Example: this promise fails with an IOException; the reducer yields a
        // HopelessFuture, its get throws ExecutionException, and the value becomes
        // errorContinuation.
        final FN<Future<Result>, Future<T>> reducer = simple(transformer);
        FN<Future<Result>, Future<T>> eventuallyWrappedReducer = reducer;
        if (errorContinuation != null) {
            eventuallyWrappedReducer = new FN<Future<Result>, Future<T>>() {
                @Override
                public Future<Result> apply(Future<T>... args) {
                    Future future;
                    try {
                        future = reducer.apply(args);
                        Result value = (Result) future.get();
                        if (value instanceof Promise) {
                            Promise<Result> p = (Promise<Result>) value;
                            p = p.then((F1) IDENTITY_TRANSFORMER, errorContinuation);
                            future = new Present(p);
                        }
                    } catch (Exception e) {
                        ItvLog.d(TAG, "Yielding error continuation because of exception", e);
                        future = new Present(errorContinuation);
                    }
                    return future;
                }
            };
        }
        return new PromiseGroup<Result, T>(eventuallyWrappedReducer, this);
    }

    public final static F1<Object, Object> IDENTITY_TRANSFORMER = new F1<Object, Object>() {
        @Override
        public Object apply(Object arg) {
            return arg;
        }
    };
    
    /**
     * Passes a value through unchanged and turns a failed input into a HopelessFuture with its
     * exception.
     */
    public final static FN<Future<Object>, Future<Object>> IDENTITY_REDUCER = simple(IDENTITY_TRANSFORMER);

    public interface Callback<T> {
        void onFinish(Future<T> what);
    }
    
    /**
     * Sorts a future into exactly one handler: onArrival with the value, or onError, onCancel or
     * onInterrupt by what get throws. onArrival is called outside the try, so an exception it
     * throws propagates rather than reaching onError.
     */
    public static abstract class AbstractCallback<T> implements Callback<T> {

        @Override
        public void onFinish(Future<T> what) {
            T o = null;
            boolean arrived = false;
            try {
                o = what.get();
                arrived = true;
            } catch (ExecutionException e) {
                // If a promise's a way down the pipeline, the execution
                // exception will reflect the methods that were called -- we want to see the original exception
                Throwable cause = e;
                // Example: ExecutionException(ExecutionException(IOException)) reaches
                // IOException; the walk stops at an ExecutionException whose cause is null or not
                // an Exception, and that one is reported.
                while (cause instanceof ExecutionException && cause.getCause() instanceof Exception) {
                    cause = cause.getCause();
                }
                onError((Exception) cause);
            } catch (CancellationException e) {
                onCancel(e);
            } catch (InterruptedException e) {
                onInterrupt(e);
            }
            if (arrived) {
                onArrival(o);
            }
        }

        protected abstract void onArrival(T value);

        protected abstract void onError(Exception cause);

        /**
         * By default a cancellation is reported as an interrupt, and interrupts are ignored.
         */
        protected void onCancel(Exception cause) {
            onInterrupt(cause);
        }
        
        protected void onInterrupt(Exception cause) {

        }
    }

    /**
     * Tracks promises a UI owner subscribed to, with weak keys so holding does not keep them
     * alive; drop removes that owner's UICallbacks from each still-reachable one at once.
     */
    public static class Holder {
    	private Fragile fragile;
    	private WeakHashMap<Promise<?>, Boolean> hopes;
    	
    	public Holder(Fragile fragile) {
    		this.fragile = fragile;
    		hopes = new WeakHashMap<Promise<?>, Boolean>();
    	}
    	
    	public synchronized <T> Promise<T> hold(Promise<T> promise) {
    		hopes.put(promise, Boolean.TRUE);
    		return promise;
    	}
    	
    	public synchronized void drop() {
    		for (Promise<?> promise : hopes.keySet()) {
    			promise.unsubscribe(fragile);
    		}
    		hopes.clear();
    	}
    }

    /**
     * Delivers only while its Activity, Fragment or Service is active; onFinish is final so
     * subclasses cannot bypass the check, and a delivery to an inactive owner is logged and
     * dropped.
     */
    public static abstract class UICallback <T> extends AbstractCallback<T> {

        private static final String TAG = "UICallback";
        
        protected Fragile fragile;

        public UICallback(Activity context) {
            this(Fragile.from(context));
        }

        public UICallback(Fragment fragment) {
            this(Fragile.from(fragment));
        }
        
        public UICallback(Service service) {
            this(Fragile.from(service));
        }

        public UICallback(Fragile fragile) {
            this.fragile = fragile;
        }

        public Context getContext() {
            return fragile.getContext();
        }

        @Override
        public final void onFinish(Future<T> what) {
            if (fragile.isActive()) {
                super.onFinish(what);
            } else {
                ItvLog.w(TAG, "No activity or fragment currently attached, ignoring this callback");
            }
        }
    }
    
    /**
     * Weakly held reference to a UI owner, used both to gate UICallback delivery and to find
     * callbacks to remove on unsubscribe.
     */
    public static abstract class Fragile {
    	
    	public static Fragile from(Activity activity) {
    		return new ActivityFragile(activity);
    	}

    	public static Fragile from(Fragment fragment) {
            return new FragmentFragile(fragment);
        }

        public static Fragile from(Service service) {
            return new ServiceFragile(service);
        }

        protected abstract Object getRef();

        /**
         * Accepts either the raw owner object itself or another Fragile wrapping the same owner,
         * compared by identity.
         */
        final boolean match(Object object) {
            return getRef() == object || this.equals(object);
        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            } else if (object instanceof Fragile) {
                Fragile other = (Fragile) object;
                return getRef() == other.getRef();
            } else {
                return super.equals(object);
            }
        }
        
        abstract boolean isActive();

        public abstract Context getContext();
    }
    
    /**
     * Active while the Activity is reachable and not finishing.
     */
    private static class ActivityFragile extends Fragile {
        
        protected volatile WeakReference<Activity> ref;
        
        ActivityFragile(Activity context) {
            ref = new WeakReference<Activity>(context);
        }
        
        @Override
        protected Object getRef() {
            return ref.get();
        }

        @Override
        public boolean isActive() {
            Activity activity = ref.get();
            return activity != null && !activity.isFinishing();
        }
        
        @Override
        public Context getContext() {
            return ref.get();
        }
        
    }

    private static class FragmentFragile extends Fragile {
        
        protected volatile WeakReference<Fragment> ref;
        
        FragmentFragile(Fragment fragment) {
            ref = new WeakReference<Fragment>(fragment);
        }

        @Override
        protected Object getRef() {
            return ref.get();
        }

        /**
         * A fragment counts as active only while it is reachable and has a view, so a fragment
         * without a view gets no results.
         */
        @Override
        public boolean isActive() {
            Fragment fragment = ref.get();
            return (fragment != null && fragment.getView() != null);
        }    

        @Override
        public Context getContext() {
            Fragment fragment = ref.get();
            // The context is the hosting activity, which lets unsubscribing an activity also
            // remove its fragments' callbacks.
            return fragment == null ? null : fragment.getActivity();
        }
        
    }

    private static class ServiceFragile extends Fragile {
        protected volatile WeakReference<Service> ref;
        
        ServiceFragile(Service context) {
            ref = new WeakReference<Service>(context);
        }
        
        @Override
        public boolean isActive() {
            // A service counts as active as long as it has not been collected.
            return ref.get() != null;
        }

        @Override
        protected Object getRef() {
            return ref.get();
        }

        @Override
        public Context getContext() {
            return ref.get();
        }
    }

    /**
     * Posts runnables to a Handler on the main looper, created once with the class.
     */
    private static class IdleHandler {
        
        private final Handler runnableUIHandler = new Handler(Looper.getMainLooper());
        
        public IdleHandler() {
        }

        public void dispatch(Runnable runnable) {
            runnableUIHandler.post(runnable);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> Callable<Object> upcast(Callable<Promise<T>> producer) {
        Callable<Object> upcasted = (Callable<Object>) (Callable) producer;
        return upcasted;
    }
    
    @SuppressWarnings("unchecked")
    public static <T> Promise<Object> upcast(Promise<T> promise) {
        return (Promise<Object>) promise;
    }
    
    private static final boolean isOnUIThread() {
        Looper my = Looper.myLooper();
        return my != null && (my == Looper.getMainLooper());
    }
}
