/*
 * Screen-size and status-bar control that MinervaPlayer receives through setFullScreenManager,
 * extending PlayerCommunicator. Most methods throw the checked InstantiationException, and
 * setBookmark returns a Promise<Void> that reports when storing the given position finishes.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayerCommunicator;
import com.vallenex.android.utils.async.Promise;

public interface PlayerManager extends PlayerCommunicator {

    boolean isFullScreen() throws InstantiationException;
    void goFullScreen() throws InstantiationException;
    void restoreSize() throws InstantiationException;
    Promise<Void> setBookmark(Playable playable, int position);
    void hideStatusBar() throws InstantiationException;
    void showStatusBar() throws InstantiationException;
    boolean isHalfscreenSupported();
    void onStoppingPlayback();
}
