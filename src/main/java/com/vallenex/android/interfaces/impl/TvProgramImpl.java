/*
 * Holds one scheduled TV programme: its timing, channel, quality flags, recording task, and
 * catch-up and restart availability. It is passed between Android components as a Parcelable. An
 * instance is built by copying another TvProgramUnit, from a JSON node through a
 * ResponseDataMapper, or from a Parcel. The JSON path turns second-based values into millisecond
 * end and expiry times, and allows restart and catch-up only when the session supports them. The
 * JSON path never sets the channel object, so it stays null until setChannel is called.
 * scheduleForRecording can change the task later.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgramUnit;
import com.vallenex.android.utils.UIUtils;

import java.util.Date;

import org.json.JSONObject;

public class TvProgramImpl implements TvProgramUnit {

    /**
     * Milliseconds on the same scale as System.currentTimeMillis, which isCurrentlyRunning
     * compares it against.
     */
    private long mStartDateTime;
    /**
     * Seconds: the JSON constructor multiplies it by 1000 before adding it to the millisecond
     * start time.
     */
    private int mDuration;
    private long mEndDateTime;
    private int mChannelId;
    private TvChannel mChannel;
    private boolean mHD;
    private boolean mCC;
    private String mYear;
    private Task mTask;
    /**
     * Absolute expiry in milliseconds. It stays 0 when catch-up is off or no expiry was sent, so
     * isExpired is then true for any positive current time.
     */
    private long mExpiresDateTime;
    private boolean mRestartEnabled;
    private boolean mCatchupEnabled;

    public TvProgramImpl() {
        mStartDateTime = 0L;
        mDuration = 0;
        mEndDateTime = 0L;
        mChannelId = -1;
        mChannel = null;
        mHD = false;
        mCC = false;
        mYear = "";
        mTask = Task.UNSCHEDULED;
        mExpiresDateTime = 0L;
        mRestartEnabled = false;
        mCatchupEnabled = false;
    }

    public TvProgramImpl(TvProgramUnit program) {
        mStartDateTime = program.getStartDateTime();
        mDuration = program.getDuration();
        mEndDateTime = program.getEndDateTime();

        mChannelId = program.getChannelId();
        mChannel = program.getChannel();

        mHD = program.isHD();
        mCC = program.isCC();

        mYear = program.getYear();

        mTask = program.isScheduled();

        mExpiresDateTime = program.getExpiresDateTime();

        mRestartEnabled = program.isRestartEnabled();
        // Passing -1 as the current time makes this class's isExpired false whenever the expiry is
        // -1 or later, so the source's catch-up flag is copied without a real expiry check.
        mCatchupEnabled = program.isCatchupEnabled(-1);
    }

    public TvProgramImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject nodeRef) {
        mStartDateTime = dataMapper.valueFor(parser, nodeRef, "TvProgramUnit.start_date_time", 0L);
        mDuration = dataMapper.valueFor(parser, nodeRef, "TvProgramUnit.duration", 0);
        // -1 is a sentinel for "no end time sent", so the next step can tell a missing value from
        // a real one.
        mEndDateTime = dataMapper.valueFor(parser, nodeRef, "TvProgramUnit.end_date_time", -1L);
        // Example: start 1,000,000 ms and duration 1800 s give an end of 1,000,000 + 1,800,000 =
        // 2,800,000 ms. The 1000L literal makes the product long, so large durations cannot
        // overflow int.
        if (mEndDateTime == -1L) {
            // no explicit end time: derive it from the duration in seconds
            mEndDateTime = mStartDateTime + mDuration * 1000L;
        }

        mChannelId = dataMapper.valueFor(parser, nodeRef, "TvProgramUnit.channel_id", -1);

        mHD = dataMapper.valueFor(parser, nodeRef, "TvProgramUnit.hd", false);
        mCC = dataMapper.valueFor(parser, nodeRef, "TvProgramUnit.cc", false);

        mYear = dataMapper.valueFor(parser, nodeRef, "TvProgramUnit.year", "");

        mTask = Task.UNSCHEDULED;

        // Unlike the other times, this is an offset in seconds from the start, not an absolute
        // time; -1 means none was sent.
        long expiresAfterSeconds = dataMapper.valueFor(parser, nodeRef, "TvProgramUnit.expires_date_time", -1L);
        boolean restartEnabled = dataMapper.valueFor(parser, nodeRef, "TvProgramUnit.restart_enabled", false);
        boolean catchupEnabled = dataMapper.valueFor(parser, nodeRef, "TvProgramUnit.catchup_enabled", false);
        // Restart and catch-up each need both the session capability and the programme's own flag,
        // so a programme flagged true still reports false when the session lacks the feature.
        SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
        mRestartEnabled = sessionData.hasRestartTv() && restartEnabled;
        mCatchupEnabled = sessionData.hasCatchupTV() && catchupEnabled;
        // Example: start 1,000,000 ms with an offset of 3600 s expires at 1,000,000 + 3,600,000 =
        // 4,600,000 ms.
        if (mCatchupEnabled && expiresAfterSeconds != -1L) {
            mExpiresDateTime = mStartDateTime + expiresAfterSeconds * 1000L;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The task is read last.
     */
    protected TvProgramImpl(Parcel in) {
        mStartDateTime = in.readLong();
        mDuration = in.readInt();
        mEndDateTime = in.readLong();
        mChannelId = in.readInt();
        // readParcelable uses ItvChannelObject's class loader to find the channel's class; a
        // channel written as null reads back as null.
        mChannel = in.readParcelable(ItvChannelObject.class.getClassLoader());
        mHD = in.readByte() != 0;
        mCC = in.readByte() != 0;
        mYear = in.readString();
        mExpiresDateTime = in.readLong();
        mRestartEnabled = in.readByte() != 0;
        mCatchupEnabled = in.readByte() != 0;
        mTask = (Task) in.readSerializable();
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
    public boolean isCurrentlyRunning() {
        // The window is half-open. With start 1000 and end 2000, this is true at 1000 and at 1999
        // but false at 2000.
        long now = System.currentTimeMillis();
        return now >= mStartDateTime && now < mEndDateTime;
    }

    @Override
    public int getChannelId() {
        return mChannelId;
    }

    @Override
    public TvChannel getChannel() {
        return mChannel;
    }

    @Override
    public void setChannel(TvChannel channel) {
        mChannel = channel;
    }

    @Override
    public boolean isHD() {
        return mHD;
    }

    @Override
    public boolean isCC() {
        return mCC;
    }

    @Override
    public void scheduleForRecording(Task task) {
        mTask = task;
    }

    @Override
    public boolean isRestartEnabled() {
        return mRestartEnabled;
    }

    @Override
    public boolean isCatchupEnabled( long currentTimeMillis) {
        // Catch-up counts only while the flag is set and the given time has not passed the expiry.
        // A programme whose expiry stayed 0 therefore reports false for any positive time.
        return mCatchupEnabled && !isExpired(currentTimeMillis);
    }

    @Override
    public Task isScheduled() {
        return mTask;
    }

    @Override
    public long getExpiresDateTime() {
        return mExpiresDateTime;
    }

    @Override
    public String getExpiresDateTimeString() {
        // Wraps the expiry milliseconds in a Date and formats it with the format
        // UIUtils.createOtherYearDateFormat returns.
        return UIUtils.createOtherYearDateFormat().format(new Date(mExpiresDateTime));
    }

    @Override
    public boolean isExpired(long currentTimeMillis) {
        // The test is strict, so at exactly the expiry millisecond the programme is not yet
        // expired.
        return currentTimeMillis > mExpiresDateTime;
    }

    @Override
    public String getYear() {
        return mYear;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format the Parcel constructor reads back, so adding or moving a field
     * means changing both together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mStartDateTime);
        dest.writeInt(mDuration);
        dest.writeLong(mEndDateTime);
        dest.writeInt(mChannelId);
        dest.writeParcelable(mChannel, flags);
        // Booleans go as single bytes, 1 or 0, and the reader takes any non-zero byte as true.
        dest.writeByte((byte) (mHD ? 1 : 0));
        dest.writeByte((byte) (mCC ? 1 : 0));
        dest.writeString(mYear);
        dest.writeLong(mExpiresDateTime);
        dest.writeByte((byte) (mRestartEnabled ? 1 : 0));
        dest.writeByte((byte) (mCatchupEnabled ? 1 : 0));
        // The task enum is written through Java serialization rather than as an ordinal.
        dest.writeSerializable(mTask);
    }

    /**
     * Android's Parcelable mechanism looks up this public static field named CREATOR to rebuild
     * single instances and arrays.
     */
    public static final Parcelable.Creator<TvProgramImpl> CREATOR = new Parcelable.Creator<TvProgramImpl>() {
        @Override
        public TvProgramImpl createFromParcel(Parcel in) {
            return new TvProgramImpl(in);
        }

        @Override
        public TvProgramImpl[] newArray(int size) {
            return new TvProgramImpl[size];
        }
    };
}
