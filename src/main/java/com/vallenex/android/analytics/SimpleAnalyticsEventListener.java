/*
 * Implements every AnalyticsEventListener callback with an empty body, so a subclass can override
 * only the events it cares about.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;

public class SimpleAnalyticsEventListener implements AnalyticsEventListener {

	@Override
    public void onLogin() {
    }

	@Override
    public void onLogout() {
    }

	/**
	 * Playback start and stop are ignored here; overriding them is how a subclass reports
	 * playback.
	 */
	@Override
    public void onStartPlayback(PlayableCopy item, CommonInfo playableObject,
            int playMode) {
    }

	@Override
    public void onStopPlayback(PlayableCopy item, CommonInfo playableObject,
            int playMode, boolean isFinished) {
    }

	@Override
	public void onTabEnter(int tabId) {		
	}
	
	@Override
    public void onTabExit(int tabId) {
    }

	@Override
    public void onSearch(int tabId, String data) {
    }

	@Override
    public void onVodPurchase(Playable item) {
    }

    /**
     * Trickplay events, with their type and seconds played, are ignored as well.
     */
    @Override
    public void onTrickplay(Playable item, CommonInfo playableObject,
            int playMode, int trickplayType, int secondsPlayed) {
    }

}
