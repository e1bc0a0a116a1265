/*
 * Callback contract a player uses to report errors, finish, stop, start, pause and seek, each with
 * the playable copy and PlayMode, plus a separate gesture call. The int constants are named as
 * error codes, alongside onError's errorCode parameter.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import com.vallenex.android.interfaces.PlayableCopy;

public interface PlayerListener {

    int ERROR_DEVICE_NOT_IN_WHITE_LIST = 35;
    int ERROR_ASSET_NOT_ALLOWED_ON_DEVICE = 48;
    int ERROR_DEVICE_ROOTED = 47;
    int ERROR_CODEC_NOT_SUPPORT = 99990;

    void onError(PlayableCopy itvObject, MinervaPlayer.PlayMode playMode, int errorCode);

    void onFinish(PlayableCopy itvObject, MinervaPlayer.PlayMode playMode);

    void onStop(PlayableCopy itvObject, MinervaPlayer.PlayMode playMode, boolean byParentalControl, boolean playbackChanged);

    void onStartPlayback(PlayableCopy itvObject, MinervaPlayer.PlayMode playMode);

    void onPause(PlayableCopy itvObject, MinervaPlayer.PlayMode playMode);

    void onSeek(PlayableCopy itvObject, MinervaPlayer.PlayMode playMode, boolean forward, int duration);

    /**
     * Takes a raw int; LoggablePlayerListener compares it with View.FOCUS_UP.
     */
    void onGesture(int gesture);
}
