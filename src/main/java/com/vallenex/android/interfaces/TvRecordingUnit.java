package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.constants.ScheduleStatus;

/**
 * The Remote Scheduler data of a recording task or recorded asset. Implemented by
 * {@link com.vallenex.android.interfaces.impl.TvRecordingImpl}.
 */
public interface TvRecordingUnit extends Parcelable
{
    /**
     * The kind of a recording: a recorded asset or a recording task.
     */
    enum Type
    {
        ASSET,
        TASK
    }

    /**
     * Attaches the recording to its recorder, which sets the device name, id and uri.
     * @param recorder the recorder, may be {@code null}
     */
    void setRecorder(Recorder recorder);

    String getDeviceName();

    boolean isTask();

    boolean isNetworkDVR();

    String getId();

    String getSeriesId();

    String getRecScheduleId();

    String getDeviceId();

    ScheduleStatus getStatus();

    void setStatus(ScheduleStatus status);

    String getAdditionalStatusInfo();

    /**
     * @return the recording uri, "[deviceId]id"
     */
    String getRecordingUri();

    String getSrsRecordTaskId();

    boolean isSeries();

    boolean isEnabled();

    /**
     * @param type the expected kind
     * @return true if the status is a valid status of that kind
     */
    boolean isValid(Type type);

    TvProgram getSchedule();

    void setSchedule(TvProgram schedule);

    long getScheduleStartDateTime();

    long getStartDateTime();

    int getDuration();

    long getEndDateTime();

    String getUuid();
}
