package com.vallenex.android.multiscreen;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.utils.ItvLog;

/**
 * LAN counterpart of MscsHttpCommunicator, for devices identified by their InetAddress. No LAN
 * transport is available, so it discovers no peers and receives nothing; commands handed to it
 * are only logged.
 */
public class LocalMseCommunicator extends AbsMseCommunicator {
	private static final String TAG = LocalMseCommunicator.class.getSimpleName();

	private static LocalMseCommunicator mInstance;

	public static void instantiate() {
		mInstance = new LocalMseCommunicator();
		ItvFusionApp.onSingletonInstantiated(mInstance);
	}

	public static LocalMseCommunicator getInstance() throws InstantiationException {
		if (mInstance == null) {
			throw new InstantiationException(TAG + " not instantiated");
		}
		return mInstance;
	}

	public static void release() {
		mInstance = null;
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void sendCommandDelayed(ItvScreenDevice recipient, String command, boolean waitForResponse, int delay) {
		ItvLog.d(TAG, "No LAN transport, dropping command for " + recipient + ": " + command);
	}
}
