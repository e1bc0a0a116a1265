/*
 * Builds analytics events as JSON objects and keeps the clock offset used to stamp them. Each
 * Event constant carries a numeric type id and the ordered list of Param values it needs. Each
 * Param carries the JSON key it is written under and the Java type its value must have.
 * createEvent writes three base fields, then checks each required parameter from the caller's map
 * against its Param type and writes it, throwing WrongParameterException on the first missing or
 * mistyped value. setServerTime changes a static offset that every later createEvent call adds to
 * the local time.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.utils.ItvLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEventFactory {

	private static final String TAG = AnalyticsEventFactory.class.getSimpleName();

	/**
	 * Sentinel value: mapping a parameter to this object makes createEvent skip it instead of
	 * failing. Only this exact instance works, because the check uses identity.
	 */
	public static final Object NULL = new Object();
	private static final String APPLICATION_ID = "1";

	/**
	 * Seconds to add to the local clock; static, so it is shared by every caller and every thread,
	 * and it is 0 until setServerTime runs.
	 */
	private static long mServerTimeOffset = 0;

	/**
	 * Each constant's int becomes the event type id field; the trailing Param list names the
	 * values a caller must supply for that event.
	 */
	public enum Event {

		// USER EVENTS
		ENTER_EPG(1), EXIT_EPG(2), ENTER_WEB_VOD(3), EXIT_WEB_VOD(4), ENTER_WIDGETS(5, Param.OBJECT_TYPE_ID,
				Param.OBJECT_ID), EXIT_WIDGETS(6, Param.OBJECT_TYPE_ID, Param.OBJECT_ID), ENTER_CUTV(7), EXIT_CUTV(8), ENTER_YOUTUBE(
				9), ENTER_PICASSA(10), ENTER_METACHANNELS(11), EXIT_YOUTUBE(12), EXIT_PICASSA(13), EXIT_METACHANNELS(
				14), ENTER_FAVOURITES(15), EXIT_FAVOURITES(16),

		// TRANSACTIONS
		PURCHASE_VOD(41, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID,
				Param.EVENT_VLAUE), PURCHASE_PPV(42, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID,
				Param.PROTOCOL_TYPE_ID, Param.SUB_OBJECT_ID), PURCHASE_ADMT_PPB(43, Param.LOG_LEVEL_ID,
				Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID), PURCHASE_VOD_BUNDLE(44,
				Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.SUB_OBJECT_ID, Param.EVENT_VLAUE),

		// PLAYBACK
		START_PLAYING(31, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID,
				Param.SUB_OBJECT_ID), BUFFERING(32), ASSET_TRICKPLAY(35, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID,
				Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.TRICKPLAY_TYPE, Param.SUB_OBJECT_ID, Param.DURATION), STOP_PLAYING(
				36, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID,
				Param.PLAYER_STATUS_ID, Param.SUB_OBJECT_ID, Param.DURATION),

		// RECORDING
		START_RECORDING(60, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.SUB_OBJECT_ID,
				Param.PROTOCOL_TYPE_ID), STOP_RECORDING(61, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID,
				Param.SUB_OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.DURATION, Param.EVENT_VLAUE),

		// LINEAR TV
		TUNE_IN(51, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID,
				Param.SUB_OBJECT_ID), TUNE_OUT(52, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID,
				Param.PROTOCOL_TYPE_ID, Param.DURATION, Param.SUB_OBJECT_ID), LIVE_TRICKPLAY(53, Param.LOG_LEVEL_ID,
				Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.TRICKPLAY_TYPE, Param.DURATION,
				Param.SUB_OBJECT_ID),

		// USER ACTIONS
		ADD_REMINDER(75, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID,
				Param.SUB_OBJECT_ID), ADD_BOOKMARK(76), ADD_FAVOURITE(77, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID,
				Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID), ADD_STAR_RATING(78, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID,
				Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.DURATION, Param.EVENT_VLAUE, Param.SUB_OBJECT_ID),

		DELETE_REMINDER(71, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID,
				Param.SUB_OBJECT_ID), DELETE_BOOKMARK(72), DELETE_FAVOURITE(73, Param.LOG_LEVEL_ID,
				Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID), DELETE_RECORDING(74,
				Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.DURATION,
				Param.EVENT_VLAUE),

		// SEARCH
		SEARCH_FEDERATED(81, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE), SEARCH_VOD(82, Param.LOG_LEVEL_ID,
				Param.EVENT_VLAUE), SEARCH_OTT(83, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE), SEARCH_EPG(84,
				Param.LOG_LEVEL_ID, Param.EVENT_VLAUE),

		// QoE
		QOE_EVENT(501),

		// MISC
		LOGIN(101), LOG_OFF(102), SNOOSE_SLEEP(103), BOOT(104, Param.LOG_LEVEL_ID, Param.LOG_VALUE,
				Param.SYSTEM_STATUS_ID), SHUTDOWN(105), SYSTEM_HEALTH(107);

		private int mKey;
		private Param[] mParams;

		/**
		 * Events built with this constructor have a null parameter list, so createEvent writes
		 * only the three base fields for them.
		 */
		private Event(final int key) {

			mKey = key;
			mParams = null;
		}

		/**
		 * The parameters are checked in this order, so when several are missing, the first one
		 * listed is the one the exception names.
		 */
		private Event(final int key, final Param... params) {

			mKey = key;
			mParams = params;
		}
	}

	/**
	 * Each Param pairs the JSON key its value is written under with the type its value must have;
	 * a Param typed Object accepts any non-null value.
	 */
	public enum Param {

		EVENT_TYPE_ID("10", Integer.class), EVENT_TIME("11", Long.class), APPLICATION_ID("12", String.class),
		OBJECT_TYPE_ID("13", Integer.class),
		OBJECT_ID("14", String.class),
		PROTOCOL_TYPE_ID("15", Integer.class),
		SYSTEM_STATUS_ID("16", Integer.class),
		PLAYER_STATUS_ID("17", Integer.class),
		TRICKPLAY_TYPE("18", Integer.class),
		LOG_LEVEL_ID("19", Integer.class),
		LOG_VALUE("20", String.class),
		DURATION("21", Integer.class), SUB_OBJECT_ID("22", String.class),
		STRIPE_ID("23", String.class), PAGE_ID("24", String.class), PAGE_FROM("25", String.class), STRIPE_FROM("26",
				String.class), EVENT_VLAUE("16", Object.class);

		private String mKey;
		private Class<?> mType; // used to ensure that the object passed to an
								// event matches the expected type

		private Param(final String key, final Class<?> type) {

			mKey = key;
			mType = type;
		}

		public String getKey() {

			return mKey;
		}
	};

	/**
	 * Sets the offset between the provided server time and the local time. This is later added to local times in order
	 * to have them match the server's time.
	 * 
	 * @param serverTime
	 *            Server's time, in seconds
	 * @return The offset added to the server's time
	 */
	public static long setServerTime(final long serverTime) {

		// Server time minus local time, in whole seconds: a server time of 1000 against a local
		// 970 gives 30, and events are then stamped 30 seconds ahead of the local clock.
		mServerTimeOffset = serverTime - System.currentTimeMillis() / 1000;

		return mServerTimeOffset;
	}

	/**
	 * Creates an event without any parameters.
	 * 
	 * @param eventType
	 *            Event type
	 * @return JSONObject which represents the analytics event
	 * @throws WrongParameterException
	 */
	public static JSONObject createEvent(final Event eventType) throws WrongParameterException {

		return createEvent(eventType, null);
	}

	/**
	 * Creates an event with parameters.
	 * 
	 * @param eventType
	 *            Event type
	 * @param params
	 *            Parameters with which to associate the event
	 * @return JSONObject which represents the analytics event
	 * @throws WrongParameterException
	 */
	public static JSONObject createEvent(final Event eventType, final Map<Param, Object> params)
			throws WrongParameterException {

		// These counts are only logged; a map with extra keys is not rejected, because only the
		// event's own parameters are read from it.
		final int expectedParamsCount = eventType.mParams == null ? 0 : eventType.mParams.length;
		final int suppliedParamsCount = params != null ? params.keySet().size() : 0;

		ItvLog.d(TAG, "expected " + expectedParamsCount + " params, received " + suppliedParamsCount + " params");

		final JSONObject event = new JSONObject();

		try {

			event.put(Param.EVENT_TYPE_ID.mKey, eventType.mKey);
			// Local seconds plus the stored offset, so the stamp follows the last server time that
			// was set.
			event.put(Param.EVENT_TIME.mKey, System.currentTimeMillis() / 1000 + mServerTimeOffset);
			event.put(Param.APPLICATION_ID.mKey, APPLICATION_ID);

			// When the event defines no parameters or the map is null, parameter checking is
			// skipped and only the base fields are returned.
			if (eventType.mParams != null && params != null) {

				for (final Param param : eventType.mParams) {

					final Object value = params.get(param);
					// A parameter absent from the map counts as missing; to leave it out on
					// purpose, map it to NULL instead.
					if (value == null) {
						throw new WrongParameterException("Event " + eventType.name() + " is missing parameter "
								+ param.name());
					} else if (value != NULL) { // NULL marks a parameter to be skipped

						// The value must be an instance of the Param's type: passing a Long for
						// DURATION, which expects Integer, throws instead of being written.
						if (!param.mType.isInstance(value)) {

							throw new WrongParameterException("Parameter " + param.name() + " expects "
									+ param.mType.getSimpleName() + " value but received " + value.getClass().toString());

						} else {
							event.put(param.mKey, value);
						}

					} else {
						ItvLog.d(TAG, "Event " + eventType.name() + " skips parameter " + param.name());
					}
				}
			}

		} catch (final JSONException e) {

			// JSON errors while writing, such as a non-finite number, reach the caller as the same
			// checked exception.
			throw new WrongParameterException(e);
		}

		return event;
	}

	/**
	 * A checked Throwable that only this factory can construct, so callers of createEvent must
	 * catch or declare it.
	 */
	public static class WrongParameterException extends Throwable {

		private static final long serialVersionUID = 1L;

		private WrongParameterException(final String msg) {

			super(msg);
		}

		private WrongParameterException(final Throwable throwable) {

			super(throwable);
		}
	}
}
