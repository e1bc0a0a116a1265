/*
 * Carries a VOD asset's trailer and episode title as a Parcelable. The JSON constructor reads only
 * the episode title, so the trailer stays null until setTrailerPlayable supplies one. The copy and
 * Parcel constructors carry both fields.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VodAssetUnit;

import org.json.JSONObject;

public class VodAssetImpl implements VodAssetUnit, Parcelable {

    /**
     * Null until set; writeParcelable and readParcelable carry a null trailer through as null.
     */
    private Playable mTrailer = null;
    private String mEpisodeTitle;

    public VodAssetImpl(VodAssetUnit vodAsset) {
        mTrailer = vodAsset.getTrailerPlayable();
        mEpisodeTitle = vodAsset.getEpisodeTitle();
    }

    public VodAssetImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject nodeRef) {
        mEpisodeTitle = dataMapper.valueFor(parser, nodeRef, "VodAssetUnit.episode_title", "");
    }

    protected VodAssetImpl(Parcel in) {
        // The trailer's class is found with ItvTrailerObject's class loader. The trailer is read
        // before the title to match writeToParcel.
        mTrailer = in.readParcelable(ItvTrailerObject.class.getClassLoader());
        mEpisodeTitle = in.readString();
    }

    @Override
    public Playable getTrailerPlayable() {
        return mTrailer;
    }

    @Override
    public void setTrailerPlayable(Playable trailer) {
        mTrailer = trailer;
    }

    @Override
    public String getEpisodeTitle() {
        return mEpisodeTitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Trailer first, then title; the Parcel constructor depends on this order.
        dest.writeParcelable(mTrailer, flags);
        dest.writeString(mEpisodeTitle);
    }

    public static final Creator<VodAssetImpl> CREATOR = new Creator<VodAssetImpl>() {
        @Override
        public VodAssetImpl createFromParcel(Parcel in) {
            return new VodAssetImpl(in);
        }

        @Override
        public VodAssetImpl[] newArray(int size) {
            return new VodAssetImpl[size];
        }
    };
}
