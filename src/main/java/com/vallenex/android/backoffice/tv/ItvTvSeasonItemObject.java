/*
 * Wraps one season entry from a backoffice JSON response as a parcelable item that reports its
 * number, common metadata and parental rating. The constructor hands the same parser, response and
 * static field mapper to three helper units. Nearly every public method forwards to one of those
 * units, so the units hold all of the object's state. Setters and unit swaps act on that shared
 * state, so a changed URI also changes the unique id. The parcel path writes and reads the three
 * units in one fixed order, and CREATOR rebuilds an instance from that stream.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A season of TV episodes.
 */
public class ItvTvSeasonItemObject extends ItvObject implements CommonInfo, NumberedItem, Parcelable {

    /**
     * Static and built once, so every instance shares one table that pairs unit-qualified keys
     * with arrays of response field names. The images key carries two names and every other key
     * carries one. Each unit created in the JSON constructor receives this same mapper.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override public void initResponseMap(HashMap<String, String[]> responseMap) {
            responseMap.put("ParentalyRestricted.rating_data", new String[]{ "parentalLevel" });
            responseMap.put("ParentalyRestricted.type", new String[]{ "contentType" });
            responseMap.put("CommonInfoUnit.uri", new String[]{ "uri" });
            responseMap.put("CommonInfoUnit.thumbnail", new String[]{ "thumbnail" });
            responseMap.put("CommonInfoUnit.images", new String[]{ "images", "image" });
            responseMap.put("CommonInfoUnit.title", new String[]{ "title" });
            responseMap.put("CommonInfoUnit.content_id", new String[]{ "contentId" });
            responseMap.put("CommonInfoUnit.reduced_description", new String[]{ "reducedDescription" });
            responseMap.put("CommonInfoUnit.description", new String[]{ "description" });
            responseMap.put("CommonInfoUnit.children", new String[]{ "children" });
            responseMap.put("NumberedItemUnit.number", new String[]{ "number" });
        }
    };

    /**
     * These three units are set by either constructor. The public setters can replace any of them
     * later, and from then on every forwarding method reads the new unit.
     */
    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private NumberedItemUnit mNumberedItem;

    public ItvTvSeasonItemObject(ItvJSONParser<?> parser, JSONObject response) {
        super(parser, response);
        // Each unit gets the shared mapper plus the parser and raw response. super(parser,
        // response) runs first, as Java requires.
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, response);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, response);
        mNumberedItem = new NumberedItemImpl(RESP_MAPPER, parser, response);
    }

    /**
     * The unique id is whatever the common-info unit reports as the URI, so setUri or
     * setCommonInfo changes it too.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public int getNumber() {
        return mNumberedItem.getNumber();
    }

    @Override
    public String getNumberAsString(String prefix, int numberOfDigits) {
        return mNumberedItem.getNumberAsString(prefix, numberOfDigits);
    }

    /**
     * @return the URI identifying this season in the backoffice; also used as its unique id.
     */
    @Override
    public String getUri() {
        return mCommonInfo.getUri();
    }

    @Override
    public String getThumbnail() {
        return mCommonInfo.getThumbnail();
    }

    @Override
    public ItvCommonObject.Image getImage(ImageUsage usage) {
        return mCommonInfo.getImage(usage);
    }

    @Override
    public String getTitle() {
        return mCommonInfo.getTitle();
    }

    @Override
    public String getContentId() {
        return mCommonInfo.getContentId();
    }

    /**
     * Fixed at BROWSE whatever the response holds, so the no-argument getImage and hasDefaultImage
     * both look up the browse image.
     */
    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.BROWSE;
    }

    @Override
    public String getDescription() {
        return mCommonInfo.getDescription();
    }

    @Override
    public ItvCommonObject.Image getImage() {
        return getImage(getDefaultImageUsage());
    }

    @Override
    public boolean hasImage(ImageUsage usage) {
        return mCommonInfo.hasImage(usage);
    }

    /**
     * True if the unit has a BROWSE image, otherwise it falls back to the thumbnail. With no
     * browse image but a non-null thumbnail, even an empty string, the result is true. With
     * neither, it is false.
     */
    @Override
    public boolean hasDefaultImage() {
        return hasImage(getDefaultImageUsage()) || getThumbnail() != null;
    }

    @Override
    public String getChildren() {
        return mCommonInfo.getChildren();
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return mCommonInfo.getAnalyticsSubObjectId();
    }

    /**
     * Constant: every instance reports the backoffice as its source, regardless of the response
     * data.
     */
    @Override
    public ExternalSourceType getExternalSourceType() {
        return ExternalSourceType.BACKOFFICE;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return mCommonInfo.isTechnicallyPlayable();
    }

    @Override
    public void setUri(String uri) {
        mCommonInfo.setUri(uri);
    }

    @Override
    public void setTitle(String title) {
        mCommonInfo.setTitle(title);
    }

    @Override
    public void setImages(List<ItvCommonObject.Image> images) {
        mCommonInfo.setImages(images);
    }

    @Override
    public List<ItvCommonObject.Image> getImages() {
        return mCommonInfo.getImages();
    }

    @Override
    public boolean isTranscoderAvailable() {
        return mCommonInfo.isTranscoderAvailable();
    }

    @Override
    public boolean isPlaybackDisabled() {
        return mCommonInfo.isPlaybackDisabled();
    }

    @Override
    public boolean isDecryptionDisabled() {
        return mCommonInfo.isDecryptionDisabled();
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    /**
     * Replaces the unit outright, and every CommonInfo getter, getUri and getUniqueId then read
     * from the new one. A null argument is stored as it is, and later forwarding calls would then
     * throw NullPointerException.
     */
    @Override
    public void setCommonInfo(CommonInfoUnit commonInfo) {
        this.mCommonInfo = commonInfo;
    }

    @Override
    public NumberedItemUnit getNumberedItemUnit() {
        return mNumberedItem;
    }

    @Override
    public void setNumberedItemUnit(NumberedItemUnit numberedItem) {
        this.mNumberedItem = numberedItem;
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentallyRestricted) {
        this.mParental = parentallyRestricted;
    }

    @Override
    public ParentalControlManager.AssetParentalData getRatingData() {
        return mParental.getRatingData();
    }

    /**
     * The content type comes from the parental unit, not the common-info unit. The mapper pairs
     * ParentalyRestricted.type with the contentType field.
     */
    @Override
    public ItvObjectType getType() {
        return mParental.getType();
    }

    @Override
    public ParentalControlManager.Response getParentalResponseObject() {
        return mParental.getParentalResponseObject();
    }

    @Override
    public boolean isRestricted() {
        return mParental.isRestricted();
    }

    @Override
    public int getAdult() {
        return mParental.getAdult();
    }

    @Override
    public boolean isMarkedAsRestricted() {
        return mParental.isMarkedAsRestricted();
    }

    @Override
    public String getRating() {
        return mParental.getRating();
    }

    /**
     * Zero means the parcel carries no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the units in the order parental, common info, numbered item. A Parcel is read
     * sequentially, so the Parcel constructor must read them back in exactly this order or data
     * would land in the wrong unit.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mNumberedItem, flags);
    }

    /**
     * Restores the three units in write order. Each readParcelable uses the interface's class
     * loader to find the concrete unit class recorded in the stream.
     */
    protected ItvTvSeasonItemObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedUnit.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoUnit.class.getClassLoader());
        mNumberedItem = in.readParcelable(NumberedItemUnit.class.getClassLoader());
    }

    /**
     * Android looks up this public static field by name when unparceling. newArray returns an
     * array of nulls of the given size.
     */
    public static final Creator<ItvTvSeasonItemObject> CREATOR = new Creator<ItvTvSeasonItemObject>() {
        @Override
        public ItvTvSeasonItemObject createFromParcel(Parcel source) {
            return new ItvTvSeasonItemObject(source);
        }

        @Override
        public ItvTvSeasonItemObject[] newArray(int size) {
            return new ItvTvSeasonItemObject[size];
        }
    };

}
