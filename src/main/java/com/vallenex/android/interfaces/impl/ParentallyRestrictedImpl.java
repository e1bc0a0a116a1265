/*
 * Holds the parental-control data for one asset: an object type, the asset's rating data, a
 * ParentalControlManager.Response and a three-state adult flag. These are built from defaults,
 * from another unit, from JSON through a ResponseDataMapper, or from a Parcel. isRestricted asks
 * the session's parental manager at call time. isMarkedAsRestricted and getRating read only the
 * stored rating data. Every constructor sets the response to a new Response(false, -1L), except
 * the Parcel constructor, which restores the parcelled response.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

/**
 * Basic impl of the ParentallyRestrictedUnit.
 *
 */
public class ParentallyRestrictedImpl implements ParentallyRestrictedUnit {

    public static final Parcelable.Creator<ParentallyRestrictedImpl> CREATOR = new Parcelable.Creator<ParentallyRestrictedImpl>() {
        @Override
        public ParentallyRestrictedImpl createFromParcel(Parcel source) {
            return new ParentallyRestrictedImpl(source);
        }

        @Override
        public ParentallyRestrictedImpl[] newArray(int size) {
            return new ParentallyRestrictedImpl[size];
        }
    };

    private final ItvObjectType mType;
    private final ParentalControlManager.AssetParentalData mParentalData;
    private final ParentalControlManager.Response mResponse;
    /**
     * Holds IS_ADULT, NON_ADULT or UNKNOWN.
     */
    private final Integer mAdult;

    public ParentallyRestrictedImpl() {
        this(ItvObjectType.GENERIC);
    }

    public ParentallyRestrictedImpl(ParentallyRestrictedUnit copied) {
        this(copied.getType(), copied);
    }

    /**
     * The rating data object is shared with the copied unit, not duplicated. The response is not
     * copied but starts out fresh.
     */
    public ParentallyRestrictedImpl(ItvObjectType type, ParentallyRestrictedUnit copied) {
        mType = type;
        mParentalData = copied.getRatingData();
        mResponse = new ParentalControlManager.Response(false, -1L);
        mAdult = copied.getAdult();
    }

    public ParentallyRestrictedImpl(ItvObjectType type) {
        mType = type;
        // Rating data is built from a null JSONObject, and the adult state stays UNKNOWN.
        mParentalData = new ParentalControlManager.AssetParentalData((JSONObject) null);
        mResponse = new ParentalControlManager.Response(false, -1L);
        mAdult = UNKNOWN;
    }

    public ParentallyRestrictedImpl(ResponseDataMapper mapper, ItvJSONParser<?> builder, JSONObject jsonData) {
        // The type name falls back to "GENERIC" when the key is absent, and valueOfOpt then
        // resolves the string.
        this(ItvObjectType.valueOfOpt(mapper.valueFor(builder, jsonData, "ParentalyRestricted.type", "GENERIC")), mapper, builder, jsonData);
    }

    public ParentallyRestrictedImpl(ItvObjectType type, ResponseDataMapper mapper, ItvJSONParser<?> builder, JSONObject jsonData) {
        mType = type;
        // When rating_data is missing, the default JSON object is passed on to AssetParentalData.
        JSONObject parental = mapper.valueFor(builder, jsonData, "ParentalyRestricted.rating_data", ResponseDataMapper.DEFAULT_JSON_OBJECT);
        mParentalData = new ParentalControlManager.AssetParentalData(parental);
        // 1 = adult, 2 = not adult, 3 = unknown
        if (mapper.has(builder, jsonData, "ParentalyRestricted.adult")) {
            boolean isAdult = mapper.valueFor(builder, jsonData, "ParentalyRestricted.adult", false);
            mAdult = isAdult ? IS_ADULT : NON_ADULT;
        } else {
            mAdult = UNKNOWN;
        }
        mResponse = new ParentalControlManager.Response(false, -1L);
    }

    protected ParentallyRestrictedImpl(Parcel in) {
        // The read order must match writeToParcel: type name, rating data, response, then adult
        // state.
        mType = ItvObjectType.valueOfOpt(in.readString());
        mParentalData = in.readParcelable(ParentalControlManager.AssetParentalData.class.getClassLoader());
        mResponse = in.readParcelable(ParentalControlManager.Response.class.getClassLoader());
        mAdult = in.readInt();
    }

    @Override
    public ParentalControlManager.AssetParentalData getRatingData() {
        return mParentalData;
    }

    @Override
    public ItvObjectType getType() {
        return mType;
    }

    @Override
    public ParentalControlManager.Response getParentalResponseObject() {
        return mResponse;
    }

    @Override
    public boolean isRestricted() {
        // The answer comes from the session's current parental permissions for this unit, so it
        // can change between calls even though the stored fields do not.
        return !ItvSession.getInstance().getParental().getPermissions(this).isAllowed();
    }

    @Override
    public int getAdult() {
        return mAdult;
    }

    @Override
    public boolean isMarkedAsRestricted() {
        // Only the asset's own rating data is consulted, and the session permissions used by
        // isRestricted play no part.
        return mParentalData.isRestricted();
    }

    @Override
    public String getRating() {
        return mParentalData.getRating();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type is written by name and read back through valueOfOpt.
        dest.writeString(mType.name());
        dest.writeParcelable(mParentalData, flags);
        dest.writeParcelable(mResponse, flags);
        dest.writeInt(mAdult);
    }
}
