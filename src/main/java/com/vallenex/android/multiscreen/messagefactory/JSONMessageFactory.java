/*
 * Builds the JSON strings sent to a set-top box for pull, push, remote-key, notification and
 * transcode requests. Pull, remote-key and notification messages each reuse one static template
 * whose Command and ProtocolVersion are set once in the static block. Each call to those methods
 * overwrites only its per-request fields and then serializes the whole template. Push and
 * transcode messages are built from a new object on every call. Hello and stop messages are empty
 * strings.
 */
package com.vallenex.android.multiscreen.messagefactory;

import com.vallenex.android.ItvSession;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONMessageFactory extends AbsMessageFactory {
	
	public static final String COMMAND_TAG = "Command";
	public static final String PROTOCOL_VERSION_TAG = "ProtocolVersion";
	public static final String CUSTOMER_ID_TAG = "CustomerID";
	public static final String PLAY_STATUS_TAG = "PlayStatus";
	public static final String DEVICE_ID_TAG = "DeviceID";
	public static final String URI_TAG = "URI";
	public static final String POSITION_TAG = "Position";
	public static final String RANDOM_NUM_TAG = "RandomNum";
	public static final String KEY_CODE_TAG = "KeyCode";
	public static final String REQUESTED_CAPABILITY_TAG = "RequestCapability";
	public static final String RESPONDING_CAPABILITY_TAG = "RespondingCapability";
	public static final String TRANSCODING_CAPABILITY = "Transcoding";
	public static final String CONTENT_TYPE_TAG = "ContentType";
	
	/**
	 * Shared templates that the factory methods change in place; a key once put stays for later
	 * calls until overwritten, such as the previous RandomNum.
	 */
	private static JSONObject mPullMessage = new JSONObject();
	private static JSONObject mRemoteKeyMessage = new JSONObject();
	private static JSONObject mNotificationMessage = new JSONObject();
	private static JSONObject mTranscodeMessage = new JSONObject();
	
	static {
		// A JSONException here is only logged, so any templates filled before the failure stay
		// partly built.
		try {
			mPullMessage.put(COMMAND_TAG, "PullContent");
			mPullMessage.put(PROTOCOL_VERSION_TAG, "2.0");
			mRemoteKeyMessage.put(COMMAND_TAG, "RemoteKey");
			mRemoteKeyMessage.put(PROTOCOL_VERSION_TAG, "2.0");
			mNotificationMessage.put(COMMAND_TAG, "Notification");
			mNotificationMessage.put(PROTOCOL_VERSION_TAG, "2.0");
			
			mTranscodeMessage.put(COMMAND_TAG, "ContentAvailable");
			mNotificationMessage.put(PROTOCOL_VERSION_TAG, "2.0");
			
		} catch (JSONException e) {
			ItvLog.w(JSONMessageFactory.class.getSimpleName(), "JSON2 objects creation failed");
		}
	}
	
	public static String newHelloMessage() {
		return "";
	}

	public static String newPullMessage(Integer commandId) {
		try {
			// CustomerID and DeviceID are rewritten only when the template has no customer id or
			// holds one different from StbManager.customerId. While the customer stays the same,
			// the device id from the earlier call is reused.
			if (!mPullMessage.has(CUSTOMER_ID_TAG) || !mPullMessage.optString(CUSTOMER_ID_TAG).equals(StbManager.customerId)) {
				mPullMessage.put(CUSTOMER_ID_TAG, StbManager.customerId);
				mPullMessage.put(DEVICE_ID_TAG, ItvSession.getInstance().getSessionData().getDeviceId());
			}
			
			// The command id is sent as a string: commandId 7 becomes "7", and a null Integer
			// becomes "null" through String.valueOf(Object).
			mPullMessage.put(RANDOM_NUM_TAG, String.valueOf(commandId));
		} catch (JSONException e) {
			//swallow
		}
		
		// Serializing here captures the current values, so later calls that change the template do
		// not alter the returned string.
		return mPullMessage.toString();
	}

	public static String newPushMessage(String uri, Integer position, Integer commandId, String type) {
		// A new object per call means no keys carry over between push messages; Position is also
		// sent as a string, so position 1200 becomes "1200".
		JSONObject pushMessage = new JSONObject();
		try {
			pushMessage.put(COMMAND_TAG, "PushContent");
			pushMessage.put(PROTOCOL_VERSION_TAG, "2.0");
			pushMessage.put(CUSTOMER_ID_TAG, StbManager.customerId);
			pushMessage.put(DEVICE_ID_TAG, ItvSession.getInstance().getSessionData().getDeviceId());
			pushMessage.put(CONTENT_TYPE_TAG, type);
			pushMessage.put(URI_TAG, uri);
			pushMessage.put(POSITION_TAG, String.valueOf(position));
			pushMessage.put(RANDOM_NUM_TAG, String.valueOf(commandId));
		} catch (JSONException e) {
			//swallow
		}
		
		return pushMessage.toString();
	}

	public static String newRemoteKeyMessage(ItvScreenRemoteKey key,
			Integer commandId) {
		
		try {
			if (!mRemoteKeyMessage.has(CUSTOMER_ID_TAG) || !mRemoteKeyMessage.optString(CUSTOMER_ID_TAG).equals(StbManager.customerId)) {
				mRemoteKeyMessage.put(CUSTOMER_ID_TAG, StbManager.customerId);
				mRemoteKeyMessage.put(DEVICE_ID_TAG, ItvSession.getInstance().getSessionData().getDeviceId());
			}
			// KeyCode is the key's remote code as a string and replaces the previous call's value.
			mRemoteKeyMessage.put(KEY_CODE_TAG, String.valueOf(key.getRemoteKey()));
			mRemoteKeyMessage.put(RANDOM_NUM_TAG, String.valueOf(commandId));
		} catch (JSONException e) {
			//swallow
		}

		return mRemoteKeyMessage.toString() ;
	}

	public static String newStopMessage(Integer commandId) {
		// Not supported
		return "";
	}
	
	public static String newNotificationMessage(Integer playStatus, Integer commandId) {

		try {
			if (!mNotificationMessage.has(CUSTOMER_ID_TAG) || !mNotificationMessage.optString(CUSTOMER_ID_TAG).equals(StbManager.customerId)) {
				mNotificationMessage.put(CUSTOMER_ID_TAG, StbManager.customerId);
				mNotificationMessage.put(DEVICE_ID_TAG, ItvSession.getInstance().getSessionData().getDeviceId());
			}
			// PlayStatus overwrites the value from the previous notification.
			mNotificationMessage.put(PLAY_STATUS_TAG, String.valueOf(playStatus));
			mNotificationMessage.put(RANDOM_NUM_TAG, String.valueOf(commandId));
		} catch (JSONException e) {
		}

		return mNotificationMessage.toString();
	}
	
	public static String newTranscodeMessage(String uri, ExternalSourceType contentSource, Integer commandId){
		// Unlike the templates, this object is new on each call. ContentType comes from the
		// ExternalSourceType's getType(), and RequestCapability is always Transcoding.
		JSONObject transcodeMessage = new JSONObject();
		try {
			transcodeMessage.put(COMMAND_TAG, "GetContent");
			transcodeMessage.put(PROTOCOL_VERSION_TAG, "2.0");
			transcodeMessage.put(CUSTOMER_ID_TAG, StbManager.customerId);
			transcodeMessage.put(DEVICE_ID_TAG, ItvSession.getInstance().getSessionData().getDeviceId());
			transcodeMessage.put(URI_TAG, uri);
			transcodeMessage.put(CONTENT_TYPE_TAG, contentSource.getType());
			transcodeMessage.put(RANDOM_NUM_TAG, String.valueOf(commandId));
			transcodeMessage.put(REQUESTED_CAPABILITY_TAG, TRANSCODING_CAPABILITY);
		}
		catch (JSONException e){
			
		}
		return transcodeMessage.toString();
	}

}
