package com.vallenex.android.interfaces;

/**
 * The copy of a {@link Playable} held by the player and analytics, which tracks the playback time.
 */
public interface PlayableCopy extends Playable
{
    /**
     * @return the time the playback started, in ms
     */
    long getPlaybackStartTime();

    /**
     * @return the duration of the playback so far
     */
    int getPlaybackDuration();

    void startPlayback();

    void stopPlayback();
}
