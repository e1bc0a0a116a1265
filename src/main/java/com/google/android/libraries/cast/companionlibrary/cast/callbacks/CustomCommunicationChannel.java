/*
 * Handles messages on a custom Cast channel: each incoming message is first passed raw to every
 * VideoCastConsumer, then parsed as JSON and dispatched on its "type" field. A
 * requestSessionUpdate reads "uri" and "type" from the custom data of the media now playing
 * remotely and hands them to VideoCastManager's CastManagerMessageListener, with this object as
 * the callback. When that listener answers through receivedData, an updateSession JSON message is
 * built and sent back through VideoCastManager. Parsing, lookup and sending failures are logged
 * rather than thrown.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.utils.LogUtils;

import java.util.Set;

import org.json.JSONObject;

public class CustomCommunicationChannel implements Cast.MessageReceivedCallback, CastManagerDataListener {
	
	private static final String TAG = "CustomChannel";
	
	/**
	 * The caller's set is kept by reference, so consumers it adds or removes later still get
	 * messages.
	 */
	private final Set<VideoCastConsumer> mVideoConsumers;
	
	public static enum MessageTypes {
		deviceId("deviceId"),
		requestSessionUpdate("requestSessionUpdate"),
		updateSession("updateSession"),
		stop("stop");
		
		String type;
		MessageTypes(String type) {
			this.type = type;
		}
		
		public String getType() {
			return type;
		}
	}
	public static final String MESSAGE_TYPE = "type";
	
	public static final String IS_PARENTALLY_RESTRICTED = "isParentlyRestricted";
	public static final String TIME_UNTIL_SESSION_STOP = "timeUntilSessionStop";
	public static final String DEVICE_ID = "deviceId";
	
	public static final String LICENSE_URL = "licenseUrl";
	
	/**
	 * Shares the key "type" with MESSAGE_TYPE, but is read from the media's custom data rather
	 * than from the incoming message.
	 */
	public static final String MEDIA_TYPE = "type";
	public static final String MEDIA_URI = "uri";
	
	public CustomCommunicationChannel(Set<VideoCastConsumer> videoConsumers) {
		mVideoConsumers = videoConsumers;
	}

	@Override
	public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
		Log.d("Chromecast", "success " + namespace + " : " + message);
		// Consumers see every message, even ones that later fail to parse or have an unknown type.
		for (VideoCastConsumer listener : mVideoConsumers) {
			listener.onDataMessageReceived(message);
		}
		try {
			JSONObject jsonObj = new JSONObject(message);
			// getString throws JSONException when "type" is missing, which ends in the catch
			// block.
			String messageType = jsonObj.getString(MESSAGE_TYPE);
			// valueOf matches the constant names, which equal their type strings; an unknown type
			// throws IllegalArgumentException and is only logged.
			MessageTypes type = MessageTypes.valueOf(messageType);
			switch (type) {
				case requestSessionUpdate: {
					// If no remote media or custom data exists, or "uri" or "type" is missing, the
					// exception is caught below and no update is requested.
					MediaInfo selectedMedia = VideoCastManager.getInstance().getRemoteMediaInformation();
					JSONObject selectedCustomData = selectedMedia.getCustomData();
					// The held listener may have been cleared, so a null result skips the request
					// silently.
					CastManagerMessageListener messageListener = VideoCastManager.getInstance().mListener.get();
					if (messageListener != null) {
						messageListener.onUpdateReceived(selectedCustomData.getString(MEDIA_URI), selectedCustomData.getString(MEDIA_TYPE), this);
					}
					break;
				} default:
					break;
			}
		} catch (Exception e) {
			LogUtils.LOGD(TAG, e.toString());
		}
	}

	@Override
	public void receivedData(boolean isParentlyRestricted, long timestamp, String deviceId) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put(MESSAGE_TYPE, MessageTypes.updateSession);
			jsonObj.put(IS_PARENTALLY_RESTRICTED, isParentlyRestricted);
			// The timestamp from the listener is sent under the key "timeUntilSessionStop".
			jsonObj.put(TIME_UNTIL_SESSION_STOP, timestamp);
			jsonObj.put(DEVICE_ID, deviceId);
			// Any failure while building or sending the reply is logged.
			VideoCastManager.getInstance().sendDataMessage(jsonObj.toString());
		} catch (Exception e) {
			Log.e(TAG, "Failed to send updateSession message", e);
		}
	}
}
