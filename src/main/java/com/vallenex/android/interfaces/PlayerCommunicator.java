package com.vallenex.android.interfaces;

import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.multiscreen.ItvScreenDevice;

/**
 * The local player as seen by commands from other screens. Called on the main thread.
 */
public interface PlayerCommunicator {

	/**
	 * @return what this screen is playing, or null
	 */
	Playable pullContent() throws InstantiationException;

	boolean pushContent(ItvScreenDevice itvScreen, int commandId, String uri, int position, String source);

	void onNotificationReceived(ItvScreenDevice device, int cmdId, PlayStatus status);

	void stopPlayback(int cmdId) throws InstantiationException;

	void availableContent(ItvScreenDevice device, int cmdId, String uri, String playbackUrl) throws InstantiationException;
}
