package com.vallenex.android.analytics;

import android.content.Context;

import com.vallenex.android.MultithreadedExecutor;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages all the data flows to and from analytics
 */
public class AnalyticsDataManager extends MultithreadedExecutor {

	private static final String TAG = AnalyticsDataManager.class.getSimpleName();

	private final ArrayList<JSONObject> mEventQueue;
	/**
	 * -1 means no limit: addEvent never forces a send until setServerData supplies "maxEvents".
	 */
	private int mMaxQueueSize = -1;
	private final Context mContext;
	private final int mCertificateRes;
	private final DeviceFollowData.DeviceType mDeviceType;
	private long mTimeOffset;

	private AnalyticsManager mSession;

	public AnalyticsDataManager(final Context context, final int certificateRes,
			final DeviceFollowData.DeviceType deviceType) {

		// Seeds the offset with the local clock, so event times start as plain local seconds
		// (offset 0) until onUpdateServerTime reports the server's time.
		mTimeOffset = AnalyticsEventFactory.setServerTime(System.currentTimeMillis() / 1000);

		mContext = context;
		mCertificateRes = certificateRes;
		mDeviceType = deviceType;
		mMaxQueueSize = -1;

		mEventQueue = new ArrayList<JSONObject>();
	}

	/**
	 * Starts an analytics session and tries to talk to the server
	 * 
	 * @param serverData
	 *            JSON data from server
	 * @param deviceId
	 *            initial device id
	 * @param customerId
	 *            initial customer id
	 * @param accountId
	 *            initial account id
	 */
	public void startSession(final JSONObject serverData, final String deviceId, final String customerId,
			final String accountId) {

		try {

			mSession = new AnalyticsManager(mContext, this, serverData, mCertificateRes, mDeviceType, deviceId,
					customerId, accountId);
		} catch (final JSONException e) {
			// On failure mSession is not reassigned and keeps whatever value it had before this
			// call.
			ItvLog.d(TAG, "Unable to start Analytics session!", e);
		} catch (final InstantiationException e) {
			ItvLog.d(TAG, "Unable to start Analytics session!", e);
		}
	}

	/**
	 * Stops the analytics session.
	 */
	public void stopSession() {

		if (mSession != null) {

			try {

				mSession.stop();

			} catch (final InstantiationException e) {
				ItvLog.d(TAG, "Unable to stop Analytics session!", e);
			} catch (final CalledFromWrongThreadException e) {
				ItvLog.d(TAG, "Unable to stop Analytics session!", e);
			}

			// Cleared even when stop threw, so a later startSession always builds a fresh session.
			mSession = null;
		}
	}

	/**
	 * Sends the pending events and pauses the analytics session.
	 */
	public void pause() {

		if (mSession != null) {

			try {

				// Pending events are sent before the pause, so nothing queued waits for a resume.
				mSession.sendNow();
				AnalyticsManager.pause();

			} catch (final InstantiationException e) {
				// ignore
			}
		}
	}

	/**
	 * Resumes the analytics session.
	 */
	public void resume() {

		if (mSession != null) {

			try {

				mSession.resume();

			} catch (final InstantiationException e) {
				// ignore
			}
		}
	}

	public int getApiLevel() {

		// 0 when no session has been started or the last one was stopped.
		return mSession != null ? mSession.apiLevel : 0;
	}

	AnalyticsManager getSession() {

		return mSession;
	}

	/**
	 * @return size of the event queue
	 */
	public int size() {

		return mEventQueue.size();
	}

	/**
	 * Extracts all events from queue.
	 * 
	 * @return An array list of JSONObjects which represent the events in the queue
	 */
	public synchronized ArrayList<JSONObject> flush() {

		// The copy is shallow: it holds the same JSONObject instances, but later adds and clears
		// of the queue no longer change it.
		@SuppressWarnings("unchecked")
		final ArrayList<JSONObject> list = (ArrayList<JSONObject>) mEventQueue.clone();

		mEventQueue.clear();

		ItvLog.d(TAG, "flushed queue size: " + list.size() + " eventQueue cleared: " + (mEventQueue.size() == 0));

		return list;
	}

	/**
	 * Adds a new analytics event to the event queue.
	 * 
	 * @param event
	 *            An analytics event represented as a JSONObject
	 */
	public void addEvent(final JSONObject event) {

		final int queueSize;
		synchronized (this) {
			mEventQueue.add(event);
			queueSize = mEventQueue.size();
		}

		ItvLog.d(TAG, "adding event to queue: " + event.toString() + "\n queue size: " + queueSize);

		// With maxEvents 20, the 20th queued event forces sendNow, and so does every later add
		// while the queue holds at least 20.
		if (mMaxQueueSize != -1 && queueSize >= mMaxQueueSize) {

			ItvLog.i(TAG, "Events reached the maximum allowed number of " + mMaxQueueSize
					+ ", forcing send to server");

			// Without a session the event stays queued and the limit check repeats on each later
			// add.
			if (mSession != null) {

				mSession.sendNow();

			} else {

				ItvLog.w(TAG, "Analytics session is not started");
			}
		}
	}

	/**
	 * Sets the server's provided time. This is used so that event's times will reflect the server's time instead of the
	 * client's local time. It will also go over the cached list of events and nudge local times ahead or back
	 * in order to have event times reflect the server's time.
	 * 
	 * @param serverTime
	 *            Server's time in seconds
	 * @return The added offset, in seconds
	 */
	public synchronized long onUpdateServerTime(final long serverTime) {

		ItvLog.d(TAG, "Updating server time to " + serverTime);

		final long offset = AnalyticsEventFactory.setServerTime(serverTime);
		final long offsetChange = offset - mTimeOffset;
		mTimeOffset = offset;

		// Only events still queued are shifted. An offset change of 30 turns an EVENT_TIME of 1000
		// into 1030.
		if (mEventQueue.size() > 0 && offsetChange != 0) {

			ItvLog.d(TAG, "changing timestamps of " + mEventQueue.size() + " events");

			for (final JSONObject event : mEventQueue) {

				try {

					ItvLog.d(TAG, "Old event: " + event.toString());
					event.put(AnalyticsEventFactory.Param.EVENT_TIME.getKey(),
							event.getLong(AnalyticsEventFactory.Param.EVENT_TIME.getKey()) + offsetChange);
					ItvLog.d(TAG, "New event: " + event.toString());

				} catch (final JSONException e) {

					// An event without a numeric time keeps its value; the remaining events are
					// still adjusted.
					ItvLog.d(TAG, e.toString());
				}
			}
		}

		return offset;
	}

	/**
	 * Sets the server provided analytics data, including the maximum number of events which will be stored before
	 * forcing a delivery to the server.
	 * 
	 * @param serverData
	 *            Server's data
	 */
	public void setServerData(final JSONObject serverData) throws JSONException {

		// getInt throws if "maxEvents" is absent or not numeric, and the previous limit stays in
		// place.
		mMaxQueueSize = serverData.getInt("maxEvents");
	}

	@Override
	public void cleanup() {

		super.cleanup();
	}

}
