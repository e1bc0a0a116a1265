package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.ItvScreenDevice;

/**
 * Changes of the multiscreen device list. Called on the main thread.
 */
public interface OnItvScreenChangeListener {

	void itvScreenAdded(ItvScreenDevice itvScreen);

	void itvScreenRemoved(ItvScreenDevice itvScreen);

	void itvScreenListUpdated(ItvScreenDevice[] list);

	/**
	 * Asks the UI to hand its selected companion device back to the device list, which starts
	 * empty whenever the StbManager is recreated.
	 */
	void itvScreenAddCompanionDeviceIfPresentedToList();
}
