/*
 * Holds one TV channel's id, call sign, display number, integer number, and catch-up and
 * network-DVR flags. It is copied from another TvChannelUnit, read from a mapped JSON response, or
 * restored from a Parcel. The JSON constructor derives the integer number from the leading digits
 * of the display number, while the copy and Parcel constructors take it as stored. writeToParcel
 * and the Parcel constructor must keep the same field order.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannelUnit;

import org.json.JSONObject;

public class TvChannelImpl implements TvChannelUnit {

    /**
     * Set to -1 when the JSON response has no channel id.
     */
    private int mChannelId;

    private String mCallSign;

    private String mChannelNumber;

    private int mChannelIntNumber;

    private boolean mCatchupEnabled;

    private boolean mNDVREnabled;

    /**
     * Copies through the getters, so the integer number is taken from the source rather than
     * recomputed.
     */
    public TvChannelImpl(TvChannelUnit tvChannel) {
        mChannelId = tvChannel.getChannelId();
        mCallSign = tvChannel.getCallSign();
        mChannelNumber = tvChannel.getChannelNumber();
        mChannelIntNumber = tvChannel.getChannelIntNumber();
        mCatchupEnabled = tvChannel.isCatchupEnabled();
        mNDVREnabled = tvChannel.isNDVREnabled();
    }

    public TvChannelImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject result) {
        mChannelId = dataMapper.valueFor(parser, result, "TvChannelUnit.channel_id", -1);
        mCallSign = dataMapper.valueFor(parser, result, "TvChannelUnit.call_sign", "");
        // The dotted number is preferred, and the plain channel number is read only when the
        // dotted one is missing or empty.
        mChannelNumber = dataMapper.valueFor(parser, result, "TvChannelUnit.channel_dot_number", "");

        if (mChannelNumber.isEmpty()) {
            mChannelNumber = dataMapper.valueFor(parser, result, "TvChannelUnit.channel_number", "");
        }

        // The integer channel number is formed by the leading digits
        final int length = mChannelNumber.length();
        // Starts at the full length so that an all-digit string keeps every digit; the loop cuts
        // it at the first non-digit.
        int intEndPos = length;
        for (int i = 0; i < length; i++) {
            char ch = mChannelNumber.charAt(i);
            if (ch < '0' || ch > '9') {
                intEndPos = i;
                break;
            }
        }
        // Examples: "12.1" gives 12, "7HD" gives 7, "105" gives 105. A number without a leading
        // digit gives -1; the digits must fit in an int, or Integer.valueOf throws NumberFormatException.
        mChannelIntNumber = intEndPos > 0 ? Integer.valueOf(mChannelNumber.substring(0, intEndPos)) : -1;

        // Both flags default to disabled when the response lacks them.
        mCatchupEnabled = dataMapper.valueFor(parser, result, "TvChannelUnit.catchup_enabled", false);
        mNDVREnabled = dataMapper.valueFor(parser, result, "TvChannelUnit.ndvr_enabled", false);
    }

    /**
     * Reads in exactly the order writeToParcel writes, with any nonzero byte read as true.
     */
    public TvChannelImpl(Parcel in) {
        mChannelId = in.readInt();
        mCallSign = in.readString();
        mChannelNumber = in.readString();
        // The integer number is restored as written, not re-derived from the text.
        mChannelIntNumber = in.readInt();
        mCatchupEnabled = in.readByte() != 0;
        mNDVREnabled = in.readByte() != 0;
    }

    @Override
    public int getChannelId() {
        return mChannelId;
    }

    @Override
    public String getCallSign() {
        return mCallSign;
    }

    @Override
    public String getChannelNumber() {
        return mChannelNumber;
    }

    @Override
    public int getChannelIntNumber() {
        return mChannelIntNumber;
    }

    @Override
    public boolean isCatchupEnabled() {
        return mCatchupEnabled;
    }

    @Override
    public boolean isNDVREnabled() {
        return mNDVREnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mChannelId);
        dest.writeString(mCallSign);
        dest.writeString(mChannelNumber);
        dest.writeInt(mChannelIntNumber);
        dest.writeByte((byte) (mCatchupEnabled ? 1 : 0));
        dest.writeByte((byte) (mNDVREnabled ? 1 : 0));
    }

    public static final Parcelable.Creator<TvChannelImpl> CREATOR = new Parcelable.Creator<TvChannelImpl>() {
        @Override
        public TvChannelImpl createFromParcel(Parcel in) {
            return new TvChannelImpl(in);
        }

        @Override
        public TvChannelImpl[] newArray(int size) {
            return new TvChannelImpl[size];
        }
    };
}
