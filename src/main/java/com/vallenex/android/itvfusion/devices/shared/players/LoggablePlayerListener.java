/*
 * Wraps another PlayerListener so that each callback first writes a debug line through ItvLog
 * under one fixed tag, then passes the same arguments unchanged to the wrapped listener. A caller
 * builds it around an existing listener and registers it wherever a PlayerListener is expected, so
 * adding logging does not alter what the wrapped listener receives. The wrapped listener is set
 * once in the constructor and must not be null, since every callback calls it.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import android.view.View;

import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.utils.ItvLog;

@SuppressWarnings("WeakerAccess")
public class LoggablePlayerListener implements PlayerListener {

    private static final String TAG = "LoggablePlayerListener";
    /**
     * Receives every callback after it has been logged; final, so the target never changes after
     * construction.
     */
    private final PlayerListener origin;

    public LoggablePlayerListener(PlayerListener origin) {
        this.origin = origin;
    }

    @Override
    public void onError(PlayableCopy playback, MinervaPlayer.PlayMode mode, int errorCode) {
        ItvLog.d(TAG, String.format("onError (mode: %s) (playback: %s)", mode, playback));
        origin.onError(playback, mode, errorCode);
    }

    @Override
    public void onFinish(PlayableCopy playback, MinervaPlayer.PlayMode mode) {
        ItvLog.d(TAG, String.format("onFinish (mode: %s) (playback: %s)", mode, playback));
        origin.onFinish(playback, mode);
    }

    @Override
    public void onStop(PlayableCopy playback, MinervaPlayer.PlayMode mode, boolean byParentalControl, boolean playbackIsChanging) {
        ItvLog.d(TAG, String.format("onStop (mode: %s) (playback: %s) (byParentalControl: %s) (playbackIsChanging: %s)", mode, playback, byParentalControl, playbackIsChanging));
        origin.onStop(playback, mode, byParentalControl, playbackIsChanging);
    }

    @Override
    public void onStartPlayback(PlayableCopy playback, MinervaPlayer.PlayMode mode) {
        ItvLog.d(TAG, String.format("onStartPlayback (mode: %s) (playback: %s)", mode, playback));
        origin.onStartPlayback(playback, mode);
    }

    @Override
    public void onPause(PlayableCopy playback, MinervaPlayer.PlayMode mode) {
        ItvLog.d(TAG, String.format("onPause (mode: %s) (playback: %s)", mode, playback));
        origin.onPause(playback, mode);
    }

    @Override
    public void onSeek(PlayableCopy playback, MinervaPlayer.PlayMode mode, boolean ff, int duration) {
        // The flag ff is printed under the label "forward", and duration is formatted with %d
        // because it is an int.
        ItvLog.d(TAG, String.format("onSeek (mode: %s) (playback: %s) (forward: %s) (duration: %d)", mode, playback, ff, duration));
        origin.onSeek(playback, mode, ff, duration);
    }

    @Override
    public void onGesture(int gesture) {
        // Only View.FOCUS_UP gets its own label; every other int logs as "FOCUS_DOWN", while the
        // raw value still goes to origin unchanged.
        final String gestureValue = View.FOCUS_UP == gesture ? "FOCUS_UP" : "FOCUS_DOWN";
        ItvLog.d(TAG, String.format("onGesture (gesture: %s)", gestureValue));
        origin.onGesture(gesture);
    }
}
