package com.vallenex.android.utils.debug;

import android.os.SystemClock;

import com.vallenex.android.utils.ItvLog;

/**
 * Simple class representing stop watch for timing execution times of the code blocks.
 */
public final class Stopwatch {

	/**
	 * Logging tag 
	 */
	private String tag;

	/**
	 * Running state
	 */
	private boolean running;

	/**
	 * Start time
	 */
	private long startTime;

	/**
	 * Stop time
	 */
	private long stopTime;

	/**
	 * Create new stopwatch with specified logging tag.
	 * 
	 * @param tag logging tag
	 */
	public Stopwatch(String tag) {
		this.tag = tag;
		this.running = false;
		this.startTime = 0L;
		this.stopTime = 0L;
	}

	/**
	 * Creates and immediately stats new Stopwatch
	 * 
	 * @param tag logging tag
	 * 
	 * @return Stopwatch
	 */
	public static Stopwatch start(String tag) {
		final Stopwatch result = new Stopwatch(tag);
		result.start();
		return result;
	}

	/**
	 * Returns stopwatch logging tag.
	 * 
	 * @return tag 
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * Returns true if stopwatch is running, false otherwise.
	 * 
	 * @return true if running
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Start stopwatch execution.
	 */
	public void start() {
		// A running stopwatch cannot be restarted, but a stopped one can, which resets its start
		// time.
		if (running) {
			throw new IllegalStateException("Trying to start an already running Stopwatch: " + tag);
		}
		// elapsedRealtime is monotonic, so wall-clock changes do not skew the measured time.
		startTime = SystemClock.elapsedRealtime();
		running = true;
		ItvLog.d(tag, "Stopwatch started.");
	}

	/**
	 * Stop stopwatch execution.
	 */
	public void stop() {
		if (!isRunning()) {
			throw new IllegalStateException("Trying to stop non-running Stopwatch: " + tag);
		}
		stopTime = SystemClock.elapsedRealtime();
		running = false;
		ItvLog.d(tag, String.format("Stopwatch stopped, elapsed time: %d ms", getElapsedTime()));
	}

	/**
	 * Returns elapsed time in milliseconds.
	 * 
	 * @return elapsed time 
	 */
	public long getElapsedTime() {
		// A running stopwatch reports time so far. For example, start at 1000 and stop at 1250
		// gives 250 ms. Before any start this is 0.
		return (running ? SystemClock.elapsedRealtime() : stopTime) - startTime;
	}
}
