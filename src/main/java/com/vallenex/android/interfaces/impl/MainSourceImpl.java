/*
 * Holds an immutable pair of a channel id and a start time that identifies a main source, and
 * carries it through a Parcel. Both fields are final and set once by one of the three
 * constructors. The Parcel layout is an int followed by a long.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.interfaces.MultipleAvailableSources;

public class MainSourceImpl implements MultipleAvailableSources.MainSource, Parcelable {

    public MainSourceImpl(MultipleAvailableSources.MainSource src) {
        this.mChannelId = src.getChannelId();
        this.mStartDateTime = src.getStartDateTime();
    }

    /**
     * MultipleAvailableSourcesImpl uses this with -1 and 0 when the JSON has no main-source
     * values.
     */
    public MainSourceImpl(int channelId, long startDataTime) {
        this.mChannelId = channelId;
        this.mStartDateTime = startDataTime;
    }

    /**
     * Reads the int channel id, then the long start time, matching writeToParcel.
     */
    protected MainSourceImpl(Parcel in) {
        mChannelId = in.readInt();
        mStartDateTime = in.readLong();
    }

    @Override
    public int getChannelId() {
        return mChannelId;
    }

    @Override
    public long getStartDateTime() {
        return mStartDateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mChannelId);
        dest.writeLong(mStartDateTime);
    }

    @SuppressWarnings("unused")
    public static final Creator<MainSourceImpl> CREATOR = new Creator<MainSourceImpl>() {
        @Override
        public MainSourceImpl createFromParcel(Parcel in) {
            return new MainSourceImpl(in);
        }

        @Override
        public MainSourceImpl[] newArray(int size) {
            return new MainSourceImpl[size];
        }
    };

    private final int mChannelId;
    private final long mStartDateTime;
}
