/*
 * Holds a video's duration, HD and closed-caption flags, year, and trailer availability and URI,
 * and moves them between components as a Parcelable. Values come from the field defaults, another
 * VideoDetailsUnit, a JSON node read through a ResponseDataMapper, or a Parcel whose field order
 * matches writeToParcel.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetailsUnit;

import org.json.JSONObject;

public class VideoDetailsImpl implements VideoDetailsUnit, Parcelable {

    /**
     * These initial values are what the no-argument constructor leaves in place.
     */
    private int mDuration = 0;
    private boolean mHD = false;
    private boolean mCC = false;
    private String mYear = "";

    private boolean mTrailerAvailable = false;
    private String mTrailerUri = "";

    public VideoDetailsImpl() {

    }

    public VideoDetailsImpl(VideoDetailsUnit other) {
        mDuration = other.getDuration();
        mHD = other.isHD();
        mCC = other.isCC();
        mYear = other.getYear();
        mTrailerAvailable = other.hasTrailer();
        mTrailerUri = other.getTrailer();
    }

    public VideoDetailsImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject nodeRef) {
        mDuration = dataMapper.valueFor(parser, nodeRef, "VideoDetailsUnit.duration", 0);

        mHD = dataMapper.valueFor(parser, nodeRef, "VideoDetailsUnit.hd", false);

        mCC = dataMapper.valueFor(parser, nodeRef, "VideoDetailsUnit.cc", false);

        mYear = dataMapper.valueFor(parser, nodeRef, "VideoDetailsUnit.year", "");

        // Availability follows has() on the trailer key. It is checked separately from the URI
        // read next, so the flag does not depend on whether that URI is empty.
        mTrailerAvailable = dataMapper.has(parser, nodeRef, "VideoDetailsUnit.trailer_uri");
        mTrailerUri = dataMapper.valueFor(parser, nodeRef, "VideoDetailsUnit.trailer_uri", "");
    }

    /**
     * Must read in the same order writeToParcel writes, or every later field is misread.
     */
    protected VideoDetailsImpl(Parcel in) {
        mDuration = in.readInt();
        mHD = in.readByte() != 0;
        mCC = in.readByte() != 0;
        mYear = in.readString();
        mTrailerAvailable = in.readByte() != 0;
        mTrailerUri = in.readString();
    }

    @Override
    public int getDuration() {
        return mDuration;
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
    public String getYear() {
        return mYear;
    }

    @Override
    public boolean hasTrailer() {
        return mTrailerAvailable;
    }

    @Override
    public String getTrailer() {
        return mTrailerUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDuration);
        // Booleans are single bytes, 1 or 0, and the reader treats any non-zero byte as true.
        dest.writeByte((byte) (mHD ? 1 : 0));
        dest.writeByte((byte) (mCC ? 1 : 0));
        dest.writeString(mYear);
        dest.writeByte((byte) (mTrailerAvailable ? 1 : 0));
        dest.writeString(mTrailerUri);
    }

    public static final Creator<VideoDetailsImpl> CREATOR = new Creator<VideoDetailsImpl>() {
        @Override
        public VideoDetailsImpl createFromParcel(Parcel in) {
            return new VideoDetailsImpl(in);
        }

        @Override
        public VideoDetailsImpl[] newArray(int size) {
            return new VideoDetailsImpl[size];
        }
    };
}
