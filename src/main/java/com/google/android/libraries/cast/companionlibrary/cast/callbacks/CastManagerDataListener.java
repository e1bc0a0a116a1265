/*
 * Callback that hands parental restriction, a timestamp and a device id back.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

public interface CastManagerDataListener {
	
	void receivedData(boolean isParentlyRestricted, long timestamp , String deviceId);
}
