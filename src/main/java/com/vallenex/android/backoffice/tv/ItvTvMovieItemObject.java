/*
 * Builds a movie item from a JSON object by giving the same parser and object to two units, one
 * for parental-control data and one for common display info. Nearly every getter and setter then
 * forwards to one of those units. Both units read their fields through the shared RESP_MAPPER,
 * which maps unit field keys to JSON key names. The type makes only a few choices of its own: the
 * browse image usage as default, the URI as unique id, and a thumbnail fallback in
 * hasDefaultImage.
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
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ItvTvMovieItemObject extends ItvObject implements CommonInfo, Parcelable {

    /**
     * Static and shared by every instance, so the key table is built once. Each entry maps a unit
     * field key to the array of JSON names that unit reads; for example, the common info title
     * comes from "title".
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> responseMap) {
            responseMap.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            responseMap.put("ParentalyRestricted.type", new String[]{"contentType"});

            responseMap.put("CommonInfoUnit.uri", new String[]{"uri"});
            responseMap.put("CommonInfoUnit.thumbnail", new String[]{"thumbnail"});
            // Unlike the other entries, this one carries two names, images and image. The array is
            // passed unchanged to the unit that reads it, and that unit decides how the names are
            // used.
            responseMap.put("CommonInfoUnit.images", new String[]{"images", "image"});
            responseMap.put("CommonInfoUnit.title", new String[]{"title"});
            responseMap.put("CommonInfoUnit.content_id", new String[]{"contentId"});
            responseMap.put("CommonInfoUnit.reduced_description", new String[]{"reducedDescription"});
            responseMap.put("CommonInfoUnit.description", new String[]{"description"});
        }
    };

    /**
     * Parental-control data parsed from the same JSON object. It can be replaced through
     * setParentallyRestrictedUnit, and every parental getter below reads from whatever unit is
     * current at call time.
     */
    private ParentallyRestrictedUnit mParental;

    /**
     * Holds the URI, title, images and other display fields. All CommonInfo getters and setters
     * forward here, so swapping it through setCommonInfo changes what every one of them returns.
     */
    private CommonInfoUnit mCommonInfo;

    public static final Creator<ItvTvMovieItemObject> CREATOR = new Creator<ItvTvMovieItemObject>() {
        @Override
        public ItvTvMovieItemObject createFromParcel(Parcel in) {
            return new ItvTvMovieItemObject(in);
        }

        @Override
        public ItvTvMovieItemObject[] newArray(int size) {
            return new ItvTvMovieItemObject[size];
        }
    };

    @SuppressWarnings("unused")
    public ItvTvMovieItemObject(Parcel in){
        super(null, null);
    }

    /**
     * The super call must come first. Each unit then parses its own fields from the same
     * jsonObject using RESP_MAPPER, so both units see identical input.
     */
    public ItvTvMovieItemObject(ItvJSONParser<?> jsonParser, JSONObject jsonObject) {
        super(jsonParser, jsonObject);

        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, jsonParser, jsonObject);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, jsonParser, jsonObject);
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit commonInfo) {
        this.mCommonInfo = commonInfo;
    }

    @Override
    public String getUri() {
        return mCommonInfo.getUri();
    }

    @Override
    public String getThumbnail() {
        return mCommonInfo.getThumbnail();
    }

    @Override
    public ItvCommonObject.Image getImage(ImageUsage imageUsage) {
        return mCommonInfo.getImage(imageUsage);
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
     * Items use the browse image, so getImage() and hasDefaultImage() both look up
     * ImageUsage.BROWSE.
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
     * True when a browse image exists, or otherwise when any thumbnail is set. For example, an
     * item with no browse image but a thumbnail still reports true; getImage() is not consulted
     * here.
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

    @Override
    public ExternalSourceType getExternalSourceType() {
        return mCommonInfo.getExternalSourceType();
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

    /**
     * The URI serves as the identity ItvObject asks for, so two items with the same uri yield the
     * same unique id.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parental) {
        this.mParental = parental;
    }

    @Override
    public ParentalControlManager.AssetParentalData getRatingData() {
        return mParental.getRatingData();
    }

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
}
