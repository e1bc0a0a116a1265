package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.constants.Task;

/**
 * The schedule data of an EPG program. Times are in ms, the duration is in seconds. Implemented by
 * {@link com.vallenex.android.interfaces.impl.TvProgramImpl}.
 */
public interface TvProgramUnit extends Parcelable
{
    long getStartDateTime();

    /**
     * @return the duration in seconds
     */
    int getDuration();

    long getEndDateTime();

    boolean isCurrentlyRunning();

    int getChannelId();

    TvChannel getChannel();

    void setChannel(TvChannel channel);

    boolean isHD();

    boolean isCC();

    String getYear();

    /**
     * Marks the program with its recording state.
     * @param task the recording mark
     */
    void scheduleForRecording(Task task);

    /**
     * @return the recording mark set by {@link #scheduleForRecording(Task)}
     */
    Task isScheduled();

    boolean isRestartEnabled();

    /**
     * @param currentTimeMillis the current time
     * @return true if catchup is enabled and the program has not expired yet
     */
    boolean isCatchupEnabled(long currentTimeMillis);

    long getExpiresDateTime();

    String getExpiresDateTimeString();

    boolean isExpired(long currentTimeMillis);
}
