/*
 * Abstract base for a player singleton whose subclasses supply playback control, seeking,
 * controller and overlay views, full-screen hooks through a PlayerManager, and event reporting
 * through a PlayerListener. The base itself keeps just two pieces of state: the current PlayMode,
 * which subclasses assign and getMode reads, and the playable set through setItvObject and read
 * back by getPlaybackCopy. hashClass returns MinervaPlayer.class for every subclass, so all
 * subclasses report the base type rather than their own class.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Singleton;

public abstract class MinervaPlayer implements Singleton {

    /**
     * Starts as UNKNOWN, and the base class never changes it, so it stays UNKNOWN until a subclass
     * assigns a mode.
     */
    protected PlayMode mMode = PlayMode.UNKNOWN;

    public abstract void setPlayerListener(PlayerListener playerListener);

    public abstract boolean isPaused();

    public abstract boolean isActive();

    public abstract void stop();

    public abstract void stop(boolean byParentalControl);

    /**
     * set ItvObject to play
     *
     * @param itvObject playable to copy, or null to clear the current copy
     */
    public boolean setItvObject(Playable itvObject) {
        // A null argument clears any earlier value and returns false, so getPlaybackCopy returns
        // null afterwards.
        if (itvObject == null) {
            playbackCopy = null;
            return false;
        }
        // Stores what ItvPlayableObject.from returns rather than the caller's reference, then
        // reports success with true.
        playbackCopy = ItvPlayableObject.from(itvObject);
        return true;
    }

    /**
     * Written only by setItvObject; the getter is final, so subclasses cannot change how it is
     * read.
     */
    private Playable playbackCopy;

    /**
     * @return non-nullable only if setItvObject was invoked and returned true
     */
    @Nullable
    public final Playable getPlaybackCopy() {
        return playbackCopy;
    }

    public abstract void start();

    public abstract void resume();

    public abstract void pause();

    public abstract int getPosition();

    public abstract void onControllerSet(View playerControls);

    public abstract boolean isSeekable();

    public abstract void ff();

    public abstract void rew();

    public abstract ViewGroup getDetailsOverlay();

    public abstract void setFullScreenManager(PlayerManager manager);

    public PlayMode getMode() {
        return mMode;
    }

    public abstract TrackingDataManager.TrackingInfoProvider getTrackingProvider();

    public abstract void show();

    public abstract void hide();

    /**
     * This method and the next three declare the checked InstantiationException, so every caller
     * must catch or rethrow it.
     */
    public abstract boolean onBackPressed() throws InstantiationException;

    public abstract void goFullScreen(boolean playerGesturesUsed) throws InstantiationException;

    public abstract void showController() throws InstantiationException;

    public abstract void hideController() throws InstantiationException;

    public abstract ItvPlayableObject pullPlayable();

    public abstract void resetSurface();

    public static enum PlayMode {
        RESTART_TV, CUTV, VOD, TRAILER, LIVE, RECORDING, UNKNOWN
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return MinervaPlayer.class;
    }
}
