/*
 * Describes one recording or recording task: its status, enablement, series membership,
 * identifiers, recorder device and timing. It is passed between components as a Parcelable. The
 * JSON constructor fills identifiers, status and times from a ResponseDataMapper. It leaves the
 * device fields and the linked programme unset until setRecorder and setSchedule are called.
 * setRecorder also builds the recording URI from the device id and recording id. The status drives
 * the task flag, the series flag and isValid. writeToParcel and the Parcel constructor share one
 * field order.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecordingUnit;

import org.json.JSONObject;

public class TvRecordingImpl implements TvRecordingUnit, Parcelable {

    private String mDeviceName;
    private ScheduleStatus mScheduleStatus;
    /**
     * Final fields are fixed at construction, while status, device fields and schedule can change
     * afterwards through setters.
     */
    private final boolean mEnabled;
    private final boolean mSeries;
    private final boolean mTask;
    private boolean mNDVR;
    /**
     * Linked programme: null after the JSON constructor until setSchedule is called.
     */
    private TvProgram mSchedule;

    private final String mId;
    private final String mRecScheduleId;
    private final String mSeriesId;

    private final String mAdditionalStatusInfo;
    private String mRecUri;
    private String mDeviceId;
    private String mSrsRecordTaskId;

    private long mStartDateTime;
    /**
     * Falls back to the start time when the source gives 0 or nothing.
     */
    private long mScheduleStartDateTime;
    private int mDuration;
    private long mEndDateTime;
    private String mUuid;

    public TvRecordingImpl(TvRecordingUnit rec) {
        mDeviceName = rec.getDeviceName();
        mScheduleStatus = rec.getStatus();
        mEnabled = rec.isEnabled();
        mSeries = rec.isSeries();
        mTask = rec.isTask();
        mNDVR = rec.isNetworkDVR();
        mSchedule = rec.getSchedule();
        mId = rec.getId();
        mRecScheduleId = rec.getRecScheduleId();
        mSeriesId = rec.getSeriesId();
        mAdditionalStatusInfo = rec.getAdditionalStatusInfo();
        mRecUri = rec.getRecordingUri();
        mDeviceId = rec.getDeviceId();
        mSrsRecordTaskId = rec.getSrsRecordTaskId();
        mStartDateTime = rec.getStartDateTime();
        mScheduleStartDateTime = rec.getScheduleStartDateTime();
        mDuration = rec.getDuration();
        mEndDateTime = rec.getEndDateTime();
        mUuid = rec.getUuid();
    }

    public TvRecordingImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject nodeRef) {
        mScheduleStatus = ScheduleStatus.parse(dataMapper.valueFor(parser, nodeRef, "TvRecordingUnit.status", ""));
        // Enabled unless the enabled state is exactly IDLE.ATRISK. A missing value reads as empty
        // and so counts as enabled.
        mEnabled = !dataMapper.valueFor(parser, nodeRef, "TvRecordingUnit.enabled_state", "").equals("IDLE.ATRISK");
        // The status must be parsed first, because the task flag, and through it the series flag,
        // depend on it.
        mTask = mScheduleStatus.isTaskStatus();
        // Series is true only when the status is a task status and the series info is exactly
        // SERIES_PROGRAM.
        mSeries = mTask && dataMapper.valueFor(parser, nodeRef, "TvRecordingUnit.series_info", "").equals("SERIES_PROGRAM");
        mId = dataMapper.valueFor(parser, nodeRef, "TvRecordingsUnit.id", "");
        mRecScheduleId = dataMapper.valueFor(parser, nodeRef, "TvRecordingsUnit.rec_schedule_id", "");
        mSeriesId = dataMapper.valueFor(parser, nodeRef, "TvRecordingUnit.series_id", "");
        mAdditionalStatusInfo = dataMapper.valueFor(parser, nodeRef, "TvRecordingUnit.additional_status_info", "");
        mSrsRecordTaskId = dataMapper.valueFor(parser, nodeRef, "TvRecordingUnit.srs_task_id", "");
        mStartDateTime = dataMapper.valueFor(parser, nodeRef, "TvRecordingUnit.start_date_time", 0L);
        mScheduleStartDateTime = dataMapper.valueFor(parser, nodeRef, "TvRecordingUnit.schedule_start_date_time", 0L);
        // Example: a schedule start of 0 with a start of 5,000 ms leaves both at 5,000.
        if (mScheduleStartDateTime == 0L) {
            mScheduleStartDateTime = mStartDateTime;
        }
        mDuration = dataMapper.valueFor(parser, nodeRef, "TvRecordingUnit.duration", 0);
        // No end time is read; here it is always start plus duration in seconds. For example,
        // 5,000 ms + 60 s = 65,000 ms, with 1000L keeping the product long.
        mEndDateTime = mStartDateTime + mDuration * 1000L;
        mUuid = dataMapper.valueFor(parser, nodeRef, "TvRecordingUnit.uuid", "");
    }

    protected TvRecordingImpl(Parcel in) {
        mDeviceName = in.readString();
        // Status travels as its enum ordinal, so ScheduleStatus constants must keep the same order
        // on both sides. An out-of-range ordinal throws ArrayIndexOutOfBoundsException.
        mScheduleStatus = ScheduleStatus.values()[in.readInt()];
        mEnabled = in.readByte() != 0;
        mSeries = in.readByte() != 0;
        mTask = in.readByte() != 0;
        mNDVR = in.readByte() != 0;
        // The schedule's class is found with TvProgram's class loader; a null schedule written
        // earlier reads back as null.
        mSchedule = in.readParcelable(TvProgram.class.getClassLoader());
        mId = in.readString();
        mRecScheduleId = in.readString();
        mSeriesId = in.readString();
        mAdditionalStatusInfo = in.readString();
        mRecUri = in.readString();
        mDeviceId = in.readString();
        mSrsRecordTaskId = in.readString();
        mStartDateTime = in.readLong();
        mScheduleStartDateTime = in.readLong();
        mDuration = in.readInt();
        mEndDateTime = in.readLong();
        mUuid = in.readString();
    }

    @Override
    public void setRecorder(Recorder recorder) {
        // A null recorder resets the device name and id to empty strings and turns network DVR
        // off, instead of keeping the old values.
        mDeviceName = recorder != null ? recorder.getName() : "";
        mNDVR = recorder != null && recorder.isNDVR();
        mDeviceId = recorder != null ? recorder.getRSDeviceId() : "";
        // The URI is the device id in brackets followed by the recording id. Device rs1 and id 42
        // give [rs1]42, and a null recorder gives []42.
        mRecUri = "[" + mDeviceId + "]" + mId;
    }

    @Override
    public String getDeviceName() {
        return mDeviceName;
    }

    @Override
    public boolean isTask() {
        return mTask;
    }

    @Override
    public boolean isNetworkDVR() {
        return mNDVR;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getSeriesId() {
        return mSeriesId;
    }

    @Override
    public String getRecScheduleId() {
        return mRecScheduleId;
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public ScheduleStatus getStatus() {
        return mScheduleStatus;
    }

    @Override
    public void setStatus(ScheduleStatus newStatus) {
        mScheduleStatus = newStatus;
    }

    @Override
    public String getAdditionalStatusInfo() {
        return mAdditionalStatusInfo;
    }

    @Override
    public String getRecordingUri() {
        return mRecUri;
    }

    @Override
    public String getSrsRecordTaskId() {
        return mSrsRecordTaskId;
    }

    @Override
    public boolean isSeries() {
        return mSeries;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean isValid(Type recType) {
        // A null type throws NullPointerException at the switch. Any constant other than ASSET or
        // TASK throws IllegalArgumentException.
        switch (recType) {
            case ASSET:
                return mScheduleStatus.isAssetStatus();
            case TASK:
                return mScheduleStatus.isTaskStatus();
            default:
                throw new IllegalArgumentException("unknown type");
        }
    }

    @Override
    public TvProgram getSchedule() {
        return mSchedule;
    }

    @Override
    public void setSchedule(TvProgram newSchedule) {
        mSchedule = newSchedule;
    }

    @Override
    public long getScheduleStartDateTime() {
        return mScheduleStartDateTime;
    }

    @Override
    public long getStartDateTime() {
        return mStartDateTime;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public long getEndDateTime() {
        return mEndDateTime;
    }

    @Override
    public String getUuid() {
        return mUuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceName);
        // Needs a non-null status, because its ordinal is written. The Parcel constructor reads
        // fields back in exactly this order.
        dest.writeInt(mScheduleStatus.ordinal());
        dest.writeByte((byte) (mEnabled ? 1 : 0));
        dest.writeByte((byte) (mSeries ? 1 : 0));
        dest.writeByte((byte) (mTask ? 1 : 0));
        dest.writeByte((byte) (mNDVR ? 1 : 0));
        dest.writeParcelable(mSchedule, flags);
        dest.writeString(mId);
        dest.writeString(mRecScheduleId);
        dest.writeString(mSeriesId);
        dest.writeString(mAdditionalStatusInfo);
        dest.writeString(mRecUri);
        dest.writeString(mDeviceId);
        dest.writeString(mSrsRecordTaskId);
        dest.writeLong(mStartDateTime);
        dest.writeLong(mScheduleStartDateTime);
        dest.writeInt(mDuration);
        dest.writeLong(mEndDateTime);
        dest.writeString(mUuid);
    }

    /**
     * Rebuilds recordings from a Parcel through the protected constructor.
     */
    public static final Creator<TvRecordingImpl> CREATOR = new Creator<TvRecordingImpl>() {
        @Override
        public TvRecordingImpl createFromParcel(Parcel in) {
            return new TvRecordingImpl(in);
        }

        @Override
        public TvRecordingImpl[] newArray(int size) {
            return new TvRecordingImpl[size];
        }
    };
}
