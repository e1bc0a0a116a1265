package com.vallenex.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler for handling playback commands and other service-related events.
 *
 */
public abstract class AbsPlaybackHandler<T extends Activity> extends Handler {

	/**
	 * Weak, so pending messages do not keep a finished activity alive.
	 */
	private WeakReference<T> mActivity;

	public static final int START_PLAYBACK = 0;
	public static final int STOP_PLAYBACK = 1;
	/**
	 * Value 2 is not used; msgToString reports it as INVALID_PLAYBACK_HANDLER_MESSAGE.
	 */
	public static final int SEND_START_PLAY_EVENT = 3;
	public static final int SEND_STOP_PLAY_EVENT= 4;
	public static final int NOTIFY_MSE_COMMAND_STATUS = 5;
	public static final int AUTOTUNE = 6;
	public static final int PULL_COMMAND_SENT = 7;
	//The parental messages use the highest values, above all other messages
	public static final int LOCK_PARENTAL = Integer.MAX_VALUE - 1;
	public static final int RECHECK_PARENTAL = Integer.MAX_VALUE;
	
	/**
	 * Constructor that takes the calling activity as a parameter
	 * @param activity
	 */
	public AbsPlaybackHandler(T activity) {
		mActivity = new WeakReference<T>(activity);
	}
	
	@Override
	public final void handleMessage(Message msg) {
		// Messages that arrive after the activity is gone are dropped without notice.
		T activity = mActivity.get();
		if (activity != null) {
			onMessageReceived(activity, msg);
		}
	}

	/**
	 * Implemented by the handler to process the message.
	 * @param activity the passed activity; it is only passed while still referenced
	 * @param msg the message sent to the handler
	 */
	public abstract void onMessageReceived(T activity, Message msg);

	/**
	 * Returns a textual representation of the msg used to send data to this handler
	 * @param msg the message used to send information to this handler
	 * @return the textual representation of said message
	 */
	public static String msgToString(int msg) {
		// Every constant needs a case here, or it is reported as INVALID_PLAYBACK_HANDLER_MESSAGE.
		String action = "";
		switch (msg) {
			case START_PLAYBACK:
				action = "START_PLAYBACK";
				break;
			case STOP_PLAYBACK:
				action = "STOP_PLAYBACK";
				break;
			case SEND_START_PLAY_EVENT:
				action = "SEND_START_PLAY_EVENT";
				break;
			case SEND_STOP_PLAY_EVENT:
				action = "SEND_STOP_PLAY_EVENT";
				break;
			case NOTIFY_MSE_COMMAND_STATUS:
				action = "NOTIFY_MSE_COMMAND_STATUS";
				break;
			case AUTOTUNE:
				action = "AUTOTUNE";
				break;
			case RECHECK_PARENTAL:
				action = "RECHECK_PARENTAL";
				break;
			case LOCK_PARENTAL:
				action = "LOCK_PARENTAL";
				break;
			case PULL_COMMAND_SENT:
				action = "PULL_COMMAND_SENT";
				break;
			default:
				action = "INVALID_PLAYBACK_HANDLER_MESSAGE";
				break;
		}
		return action;
	}
}
