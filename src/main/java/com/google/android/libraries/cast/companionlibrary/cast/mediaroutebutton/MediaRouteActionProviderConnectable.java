package com.google.android.libraries.cast.companionlibrary.cast.mediaroutebutton;

import android.content.Context;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;

/**
 * A MediaRouteActionProvider whose button can be told when the application has connected.
 */
public class MediaRouteActionProviderConnectable extends MediaRouteActionProvider {

	MediaRouteButtonConnectable mButton;

	public MediaRouteActionProviderConnectable(Context context) {
		super(context);
	}

	@Override
	public MediaRouteButton onCreateMediaRouteButton() {
		return getMediaRouteButtonDelayConnect();
	}

	/**
	 * Notifies the button that the application has connected.
	 */
	public void onApplicationConnected() {
		// Creates the button if the menu has not done so yet, so the connected flag is kept for
		// it.
		getMediaRouteButtonDelayConnect().onApplicationConnected();
	}

	/**
	 * Built lazily and kept, so the menu and onApplicationConnected always act on the same button.
	 */
	private MediaRouteButtonConnectable getMediaRouteButtonDelayConnect() {
		if (mButton == null) {
			mButton = new MediaRouteButtonConnectable(getContext());
		}
		return mButton;
	}
}
