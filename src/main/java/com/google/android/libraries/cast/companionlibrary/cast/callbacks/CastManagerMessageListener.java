/*
 * Receives media update requests, with a callback for the answer, and clicks on a restricted mini
 * controller.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

public interface CastManagerMessageListener {

	void onUpdateReceived(String mediaUrl, String mediaType, CastManagerDataListener dataCallback) ;
	
	void onRestrictedMiniControllerClicked();
}
