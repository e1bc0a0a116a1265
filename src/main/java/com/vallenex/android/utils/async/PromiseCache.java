package com.vallenex.android.utils.async;

import android.support.v4.util.LruCache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * 
 * Holds promises for results
 * <p>
 * Makes it trivial to not request the same complex result (involving several
 * asynchronous calls) twice
 * <p>
 * Presently, this class is not Thread-Safe. However, it should be. (`get` should be atomic)
 * 
 * @param <K>
 *            type of the key
 * @param <V>
 *            type of the result
 */
public abstract class PromiseCache<K, V> {

    private static final String TAG = "PromiseCache";

    private final String concreteClass;

    private final Map<K, Promise<V>> mentioned;

    private final Map<Promise<V>, K> mentionedReverse;

    private final LRU lru;

    /**
     * Creates an unnamed cache
     * 
     * <p>
     * Specify it's max size in elements
     * 
     * @param size
     *            the size of the cache
     * 
     */
    public PromiseCache(int size) {
        lru = new LRU(size);
        mentioned = new HashMap<K, Promise<V>>();
        mentionedReverse = new HashMap<Promise<V>, K>();

        this.concreteClass = this.getClass().getSimpleName();
    }

    /**
     * Create a promise that will calculate the result
     * 
     * <p>
     * The implementation of this method is up to a client.
     * <p>
     * This will be called when a requested promise is missing from both the LRU
     * cache as well as from the <code>mentioned</code> map.
     * 
     * @param key
     *            the key to calculate promise for
     * @return the new retrieved promise
     */
    protected abstract Promise<V> create(K key);

    /**
     * 
     * Calculate the size of an element. This is natural to the value usually
     * (e.g. PNG.bytes.length ~= PNG.bitmap().compressed(100).size(), unless
     * PNG data is not in compressed)
     * 
     * @param value a value to calculate size of
     * 
     * @return the size of the specified value
     */
    protected abstract int sizeOf(V value); 

    /**
     * 
     * Called on removal of an element from the cache
     * 
     * <p>
     * Might be used for example to clean up files if your promises returned
     * file paths.
     * 
     * @param key the key of removed element
     * @param oldValue (past) value of the element just removed
     */
    protected void onEntryRemoved(K key, V oldValue) {
    }

    /**
     *
     * Returns a promise for the given key.
     *
     * If a promise is not in the cache, we create it and insert
     * into the map @link #mentioned. When notified, the promise
     * puts itself into the actual LRU cache, from which it may
     * disappear if it's not used.
     *
     * A constantly thrashing 'get' will keep the fetched result
     * in the cache forever. If this is not what you want, use 'get'
     * less often.
     *
     * @param key a request key
     *
     * @return a promise for the given key
     */
    public Promise<V> get(K key) {

        // Fast path outside the lock. Only promises that have reported a result are in the LRU,
        // while mentioned keeps every promise handed out until remove or invalidate.
        Promise<V> ret = lru.get(key);

        if (ret == null) {
            // The lookup, create and insert run under one lock, so callers missing the LRU for the
            // same key get the same promise.
            synchronized (mentioned) {
                ret = mentioned.get(key);
                if (ret == null) {
                    ret = create(key);
                    // The promise reports back through resultAppeared, resultDisappeared and
                    // resultAccessed. Each finds the key via mentionedReverse, so both maps are
                    // filled together below.
                    ret.setCache((PromiseCache<Object, V>) this);
                    mentioned.put(key, ret);
                    mentionedReverse.put(ret, key);
                }
            }
        }

        return ret;
    }

    
    /**
     * Get current size of the cache
     * 
     * @return number of elements currently in cache
     */
    public int size() {
        return lru.size();
    }
    
    public void remove(K key) {
        synchronized (mentioned) {
            // LruCache.remove calls entryRemoved, so the promise forgets its result and
            // onEntryRemoved runs. Afterwards the promise is detached, and its later notifications
            // no longer reach this cache.
            lru.remove(key);
            Promise<V> ret = mentioned.get(key);
            mentioned.remove(key);
            if (ret != null) {
                mentionedReverse.remove(ret);
                ret.setCache(null);
            }
        }
    }

    /**
     * 
     * Clear LRU (but not mentioned) cache
     */
    public void evictAll() {
        // Promises stay in mentioned, so get keeps returning the same objects. Each one has
        // forgotten its result and computes again when requested.
        lru.evictAll();
    }

    /**
     * 
     * Clear all caches
     */
    public void invalidate() {
        // After this, get creates a fresh promise for every key.
        lru.evictAll();

        synchronized (mentioned) {
            for (Promise<V> promise : mentioned.values()) {
                promise.setCache(null);
            }
            mentioned.clear();
            mentionedReverse.clear();
        }
    }

    private K getKey(Promise<V> promise) {
        K key;
        synchronized (mentioned) {
            key = mentionedReverse.get(promise);
        }
        // Null means the promise was removed, invalidated or never created by this cache.
        if (key == null) {
            throw new IllegalArgumentException("Result notification from promise not belonging to this cache");
        }
        return key;
    }

    /**
     * Called from within Promise
     */
    void resultAppeared(Promise<V> promise) {
        // LruCache sizes the entry through sizeOf on put, which throws unless the promise is
        // fulfilled. So this must only run once the result exists.
        lru.put(getKey(promise), promise);
    }

    /**
     * Called from within Promise
     */
    void resultDisappeared(Promise<V> promise) {
        lru.remove(getKey(promise));
    }

    /**
     * Called from within Promise
     */
    void resultAccessed(Promise<V> promise) {
        // Called only so the LRU marks the entry most recently used; the returned value is
        // ignored.
        lru.get(getKey(promise));
    }

    /**
     * The limit is compared with the sum of the sizeOf values of the entries, not with their
     * count.
     */
    private class LRU extends LruCache<K, Promise<V>> {

        LRU(int size) {
            super(size);
        }

        @Override
        protected int sizeOf(K key, Promise<V> value) {
        	Future<V> future;
            synchronized (value) {
                if (!value.isFullfilled()) {
                    throw new IllegalStateException("Can't calculate size of unfulfilled promise! Outer class: "+ concreteClass);
                }
                future = (Future<V>) (Future<?>) value.future;
            }
            // get runs outside the promise's lock. Any failure, including a failed result, escapes
            // from put as IllegalStateException.
            try {
                V result = future.get();
                return PromiseCache.this.sizeOf(result);
            } catch (Exception e) {
                throw new IllegalStateException("Unfullfilled promise", e);
            }
        }

        @Override
        protected void entryRemoved(boolean evicted, K key, Promise<V> oldValue, Promise<V> newValue) {
            // Stays null when the result failed, so onEntryRemoved may receive null.
            V value = null;
            try {
                value = (V) oldValue.future.get();
            } catch (Exception e) {// surpress
            }
            // The value is read before the result is forgotten; the evicted promise computes again
            // on its next request.
            oldValue.forgetResult(Promise.Amnesia.FULL);
            onEntryRemoved(key, value);
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("PromiseCache");
        buf.append("[");
        buf.append("mentioned=");
        synchronized (mentioned) {
            buf.append(mentioned.size());
        }
        buf.append(",lru=");
        buf.append(lru);
        buf.append(']');
        return buf.toString();
    }

}
