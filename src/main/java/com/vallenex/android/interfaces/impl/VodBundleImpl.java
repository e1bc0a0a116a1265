package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VodBundleUnit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * VOD bundle data: the bundled items and the playable used for the bundle itself.
 */
public class VodBundleImpl implements VodBundleUnit, Parcelable {

    private List<CommonInfo> mContents = new ArrayList<CommonInfo>();
    private Playable mPlayable = null;

    public VodBundleImpl(VodBundleUnit vodBundle) {
        mContents = new ArrayList<CommonInfo>(vodBundle.getContents());
        mPlayable = vodBundle.getPlayable();
    }

    public VodBundleImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject nodeRef) {
        // Neither value is in the feed node. The contents stay empty and the playable null until
        // setContents and setPlayable are called.
    }

    protected VodBundleImpl(Parcel in) {
        mContents = in.readArrayList(CommonInfo.class.getClassLoader());
        mPlayable = in.readParcelable(Playable.class.getClassLoader());
    }

    @Override
    public List<CommonInfo> getContents() {
        return mContents;
    }

    @Override
    public void setContents(List<CommonInfo> contents) {
        mContents = contents;
    }

    @Override
    public Playable getPlayable() {
        return mPlayable;
    }

    @Override
    public void setPlayable(Playable playable) {
        mPlayable = playable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Contents first, then the playable. The Parcel constructor reads them in this order.
        dest.writeList(mContents);
        dest.writeParcelable(mPlayable, flags);
    }

    public static final Creator<VodBundleImpl> CREATOR = new Creator<VodBundleImpl>() {
        @Override
        public VodBundleImpl createFromParcel(Parcel in) {
            return new VodBundleImpl(in);
        }

        @Override
        public VodBundleImpl[] newArray(int size) {
            return new VodBundleImpl[size];
        }
    };
}
