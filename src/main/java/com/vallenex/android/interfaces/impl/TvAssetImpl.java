/*
 * Holds a TV asset's series id, schedule type, season and metadata objects and network-DVR flag.
 * It is built by copying another TvAssetUnit, from a mapped JSON response, or from a Parcel. The
 * metadata object is usually not set at construction: getMetadataObject builds it on first call
 * from the metadata id and schedule type, then caches it in the field. writeToParcel and the
 * Parcel constructor share one field order: series id, schedule ordinal, season, metadata id,
 * metadata object, NDVR byte.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvAssetUnit;

import org.json.JSONObject;

public class TvAssetImpl implements TvAssetUnit, Parcelable {

    private final TvAssetUnit.ScheduleType mScheduleType;

    private final CommonInfo mSeasonObject;

    private final String mSeriesId;

    /**
     * Used only to build the metadata URI; a copy from a TvAssetUnit that is not a TvAssetImpl
     * leaves it null.
     */
    private String mMetadataId;

    private CommonInfo mMetadataObject;

    private final boolean mNdvrEnabled;

    public TvAssetImpl(TvAssetUnit tvAsset) {
        mSeriesId = tvAsset.getSeriesId();
        mScheduleType = tvAsset.getScheduleType();
        mSeasonObject = tvAsset.getSeasonObject();
        // If the source is a TvAssetImpl, this getter call may first make the source build and
        // cache its own metadata object.
        mMetadataObject = tvAsset.getMetadataObject();
        if (tvAsset instanceof TvAssetImpl) {
            mMetadataId = ((TvAssetImpl) tvAsset).mMetadataId;
        }
        mNdvrEnabled = tvAsset.isNdvrEnabled();
    }

    public TvAssetImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject result) {
        final boolean episodic = dataMapper.valueFor(parser, result, "TvAssetUnit.episodic", false);

        // The series id is read only for episodic assets; every other asset gets an empty id.
        if (episodic) {
            mSeriesId = dataMapper.valueFor(parser, result, "TvAssetUnit.series_id", "");
        } else {
            mSeriesId = "";
        }

        mScheduleType = TvAssetUnit.ScheduleType.from(dataMapper.valueFor(parser, result, "TvAssetUnit.schedule_type", ""));

        final String seasonUri = dataMapper.valueFor(parser, result, "TvAssetUnit.season_uri", "");
        // A season object exists only when a non-empty season URI is given; otherwise the field is
        // null.
        if (!seasonUri.isEmpty()) {
            mSeasonObject = new ItvCommonObject(ItvObjectType.SEASON);
            mSeasonObject.setUri(seasonUri);
        } else {
            mSeasonObject = null;
        }

        // Unlike episodic, the NDVR flag defaults to enabled when the key is missing.
        mNdvrEnabled = dataMapper.valueFor(parser, result, "TvAssetUnit.ndvr_enabled", true);

        mMetadataId = dataMapper.valueFor(parser, result, "TvAssetUnit.metadata_id", "");
    }

    protected TvAssetImpl(Parcel in) {
        mSeriesId = in.readString();
        // The ordinal must index ScheduleType.values() in the same order used when the value was
        // written.
        mScheduleType = ScheduleType.values()[in.readInt()];
        mSeasonObject = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mMetadataId = in.readString();
        mMetadataObject = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mNdvrEnabled = in.readByte() != 0;
    }

    @Override
    public String getSeriesId() {
        return mSeriesId;
    }

    @Override
    public TvAssetUnit.ScheduleType getScheduleType() {
        return mScheduleType;
    }

    @Override
    public CommonInfo getSeasonObject() {
        return mSeasonObject;
    }

    @Override
    public boolean isNdvrEnabled() {
        return mNdvrEnabled;
    }

    @Override
    public CommonInfo getMetadataObject() {
        // The object is built only when nothing is cached and the API level is at least 4; below
        // that level the result stays null. For example, metadata id "123" on a series schedule
        // gives "/api/content/item/episode/123", and on any other schedule gives
        // "/api/content/item/movie/123".
        if (mMetadataObject == null && ItvEdgeManager.getApiLevel() >= 4) {
            if (mScheduleType.isSeries()) {
                mMetadataObject = new ItvCommonObject(ItvObjectType.EPISODE);
                mMetadataObject.setUri("/api/content/item/episode/" + mMetadataId);
            } else {
                mMetadataObject = new ItvCommonObject(ItvObjectType.MOVIE);
                mMetadataObject.setUri("/api/content/item/movie/" + mMetadataId);
            }
        }

        return mMetadataObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSeriesId);
        dest.writeInt(mScheduleType.ordinal());
        dest.writeParcelable(mSeasonObject, flags);
        dest.writeString(mMetadataId);
        dest.writeParcelable(mMetadataObject, flags);
        dest.writeByte((byte) (mNdvrEnabled ? 1 : 0));
    }

    public static final Parcelable.Creator<TvAssetImpl> CREATOR = new Parcelable.Creator<TvAssetImpl>() {
        @Override
        public TvAssetImpl createFromParcel(Parcel in) {
            return new TvAssetImpl(in);
        }

        @Override
        public TvAssetImpl[] newArray(int size) {
            return new TvAssetImpl[size];
        }
    };
}
