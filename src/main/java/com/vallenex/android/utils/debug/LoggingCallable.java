package com.vallenex.android.utils.debug;

import java.util.concurrent.Callable;

/**
 * Callable that logs it's execution time.
 */
public abstract class LoggingCallable<V> implements Callable<V> {
	private final String tag;

	/**
	 * Create new callable.
	 *
	 * @param tag logging tag
	 */
	public LoggingCallable(String tag) {
		this.tag = tag;
	}

	@Override
	public V call() throws Exception {
		// The finally block logs the elapsed time even when doCall throws.
		final Stopwatch stopwatch = Stopwatch.start(tag);
		try {
			return doCall();
		} finally {
			stopwatch.stop();
		}
	}

	/**
	 * Do call.
	 *
	 * @return result
	 * 
	 * @throws Exception if something goes wrong
	 */
	protected abstract V doCall() throws Exception;

	/**
	 * Returns "logging" wrapper around provided callable.
	 * 
	 * @param tag logging tag
	 * @param callable callable to be wrapped
	 * 
	 * @return LoggingCallable 
	 */
	public static <V> Callable<V> wrap(String tag, final Callable<V> callable) {
		// The wrapper times each call under the given tag.
		return new LoggingCallable<V>(tag) {
			@Override
			protected V doCall() throws Exception {
				return callable.call();
			}

			// Delegates so the wrapper describes itself as the wrapped callable does.
			@Override
			public String toString() {
				return callable.toString();
			}
		};
	}
}
