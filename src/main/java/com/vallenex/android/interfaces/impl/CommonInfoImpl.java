/*
 * Holds the shared descriptive fields of a content item (URI, ids, title, description, thumbnail,
 * images and a playability flag) and carries them through a Parcel. An instance is built in one of
 * four ways: copied from another CommonInfoUnit, set to empty defaults, read from a JSON object
 * through a ResponseDataMapper using "CommonInfoUnit.*" and "CommonInfo.*" keys, or rebuilt from a
 * Parcel. writeToParcel and the Parcel constructor must handle the fields in the same order. The
 * transcoder, playback and decryption flags are read from static ItvCommonObject fields, so every
 * instance reports the same values.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonInfoImpl implements CommonInfoUnit {

    /**
     * Takes each value exactly as the source's getters return it and creates no new list, so
     * mImages is whatever list the source's getImages() hands back.
     */
    public CommonInfoImpl(CommonInfoUnit info) {
        this.mAnalyticsSubObjectId = info.getAnalyticsSubObjectId();
        this.mChildren = info.getChildren();
        this.mContentId = info.getContentId();
        this.mDescription = info.getDescription();
        this.mImages = info.getImages();
        this.mThumbnail = info.getThumbnail();
        this.mTitle = info.getTitle();
        this.mUri = info.getUri();
        this.mTechnicallyPlayable = info.isTechnicallyPlayable();
    }

    /**
     * The analytics id and thumbnail start as null and the strings as empty. mTechnicallyPlayable
     * is not assigned here, so it keeps Java's default of false.
     */
    public CommonInfoImpl() {
        this.mAnalyticsSubObjectId = null;
        this.mChildren = "";
        this.mContentId = "";
        this.mDescription = "";
        this.mImages = new ArrayList<ItvCommonObject.Image>();
        this.mThumbnail = null;
        this.mTitle = "";
        this.mUri = "";
    }

    /**
     * Each lookup passes its own default. The analytics id falls back to "" here, while the no-arg
     * constructor uses null.
     */
    public CommonInfoImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject object) {
        mUri = mapper.valueFor(parser, object, "CommonInfoUnit.uri", "");
        mAnalyticsSubObjectId = mapper.valueFor(parser, object, "CommonInfoUnit.analytics_sub_object_id", "");
        mChildren = mapper.valueFor(parser, object, "CommonInfoUnit.children", "");
        mContentId = mapper.valueFor(parser, object, "CommonInfoUnit.content_id", "");

        // An empty full description falls back to the reduced one. For example, description "" and
        // reduced_description "Short text" gives "Short text". If both are empty the result is "".
        String description = mapper.valueFor(parser, object, "CommonInfoUnit.description", "");
        if (description.isEmpty()) {
            description = mapper.valueFor(parser, object, "CommonInfoUnit.reduced_description", "");
        }
        mDescription = description;

        // Empty and "/default" placeholder thumbnails are treated as missing
        String thumbnail = mapper.valueFor(parser, object, "CommonInfoUnit.thumbnail", "");
        // A value such as "/img/default.png" contains "/default" and becomes null, and so does "".
        // getThumbnail therefore never returns an empty string for objects built here.
        if (thumbnail.isEmpty() || thumbnail.contains("/default")) {
            thumbnail = null;
        }
        mThumbnail = thumbnail;

        mTitle = mapper.valueFor(parser, object, "CommonInfoUnit.title", "");

        // The list is always created, so getImages() is non-null after this constructor even when
        // the JSON has no images.
        mImages = new ArrayList<ItvCommonObject.Image>();
        if (mapper.has(parser, object, "CommonInfoUnit.images")) {
            JSONArray images = mapper.valueFor(parser, object, "CommonInfoUnit.images", ResponseDataMapper.DEFAULT_JSON_ARRAY);
            // This is a reference comparison. When the shared DEFAULT_JSON_ARRAY instance itself
            // comes back, the loop is skipped.
            if (images != ResponseDataMapper.DEFAULT_JSON_ARRAY) {
                for (int index = 0; index < images.length(); ++index) {
                    try {
                        ItvCommonObject.Image image = new ItvCommonObject.Image(images.getJSONObject(index));
                        // Only images whose direct flag is set are kept. A malformed entry is
                        // logged and skipped, so it does not stop the remaining entries from being
                        // parsed.
                        if (image.direct) {
                            mImages.add(image);
                        }
                    } catch (JSONException ex) {
                        ItvLog.w(getClass().getSimpleName(), "Invalid image JSON: " + ex.toString());
                    } catch (IllegalArgumentException ex) {
                        ItvLog.w(getClass().getSimpleName(), "Invalid image usage: " + ex.toString());
                    }
                }
            }
        }

        // When the multiple-resources key is present, it decides playability and the
        // technically_playable key is ignored. The flag starts false, so an empty array leaves the
        // item not playable.
        if (mapper.has(parser, object, "CommonInfo.multiple_playback_resources")) {
            mTechnicallyPlayable = false;
            JSONArray entries = mapper.valueFor(parser, object, "CommonInfo.multiple_playback_resources", ResponseDataMapper.DEFAULT_JSON_ARRAY);
            int entryCount = entries.length();
            if (entryCount > 0) {
                // Playable as soon as one resource offers HLS
                for (int index = 0; index < entryCount; ++index) {
                    try {
                        JSONObject entry = entries.getJSONObject(index);
                        // An entry that is not an object, or whose protocol cannot be mapped, is
                        // logged at debug level and skipped.
                        PlayableResource.Protocol protocol = PlayableResource.Protocol.from(mapper.valueFor(parser, entry, "CommonInfo.multiple_playback_protocol", ""));
                        if (protocol == PlayableResource.Protocol.HLS) {
                            mTechnicallyPlayable = true;
                            // Returning here ends the constructor early. This only works because
                            // every field is already assigned above, so any field added later must
                            // be set before this block.
                            return;
                        }
                    } catch (JSONException ex) {
                        ItvLog.d(TAG, ex.toString());
                    } catch (IllegalArgumentException ex) {
                        ItvLog.d(TAG, ex.toString());
                    }
                }
            }
        } else {
            // Without the multiple-resources key, a missing technically_playable value counts as
            // playable (default true).
            mTechnicallyPlayable = mapper.valueFor(parser, object, "CommonInfoUnit.technically_playable", true).booleanValue();
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes. Images come back as a typed list through
     * Image.CREATOR.
     */
    protected CommonInfoImpl(Parcel in) {
        mAnalyticsSubObjectId = in.readString();
        mChildren = in.readString();
        mContentId = in.readString();
        mDescription = in.readString();
        mImages = in.createTypedArrayList(ItvCommonObject.Image.CREATOR);
        mThumbnail = in.readString();
        mTitle = in.readString();
        mUri = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false.
        mTechnicallyPlayable = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor, or every later field would be
        // read from the wrong slot.
        dest.writeString(mAnalyticsSubObjectId);
        dest.writeString(mChildren);
        dest.writeString(mContentId);
        dest.writeString(mDescription);
        dest.writeTypedList(mImages);
        dest.writeString(mThumbnail);
        dest.writeString(mTitle);
        dest.writeString(mUri);
        dest.writeByte((byte) (mTechnicallyPlayable ? 1 : 0));
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<CommonInfoImpl> CREATOR = new Parcelable.Creator<CommonInfoImpl>() {
        @Override
        public CommonInfoImpl createFromParcel(Parcel in) {
            return new CommonInfoImpl(in);
        }

        @Override
        public CommonInfoImpl[] newArray(int size) {
            return new CommonInfoImpl[size];
        }
    };

    @Override
    public String getUri() {
        return mUri;
    }

    /**
     * Always returns null. getImage() and hasDefaultImage() likewise return fixed values (null and
     * false) instead of reading any field.
     */
    @Override
    @Deprecated
    public ImageUsage getDefaultImageUsage() {
        return null;
    }

    @Override
    public String getThumbnail() {
        return mThumbnail;
    }

    /**
     * Scans mImages in order and returns the first image whose usage matches, or null if none
     * does. hasImage relies on this null result.
     */
    @Override
    public ItvCommonObject.Image getImage(ImageUsage usage) {
        for (ItvCommonObject.Image image : mImages) {
            if (image.usage == usage) {
                return image;
            }
        }
        return null;
    }

    @Override
    @Deprecated
    public ItvCommonObject.Image getImage() {
        return null;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getContentId() {
        return mContentId;
    }

    @Override
    public boolean hasImage(ImageUsage usage) {
        return getImage(usage) != null;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    /**
     * Always reports BACKOFFICE, whatever data the object was built from.
     */
    @Override
    public ExternalSourceType getExternalSourceType() {
        return ExternalSourceType.BACKOFFICE;
    }

    @Override
    @Deprecated
    public boolean hasDefaultImage() {
        return false;
    }

    @Override
    public String getChildren() {
        return mChildren;
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return mAnalyticsSubObjectId;
    }

    @Override
    public void setUri(String value) {
        this.mUri = value;
    }

    @Override
    public void setTitle(String value) {
        this.mTitle = value;
    }

    @Override
    public void setImages(List<ItvCommonObject.Image> images) {
        // Stores the list itself. It must not be null, because getImage and hasImage iterate it.
        this.mImages = images;
    }

    @Override
    public List<ItvCommonObject.Image> getImages() {
        return mImages;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return mTechnicallyPlayable;
    }

    @Override
    public boolean isTranscoderAvailable() {
        // Static ItvCommonObject flags are read on every call, so all instances share these three
        // values.
        return ItvCommonObject.transcoderAvailable;
    }

    @Override
    public boolean isPlaybackDisabled() {
        return ItvCommonObject.noPlayback;
    }

    @Override
    public boolean isDecryptionDisabled() {
        return ItvCommonObject.noDecryption;
    }

    private String mAnalyticsSubObjectId;
    final private String mChildren;
    final private String mContentId;
    final private String mDescription;
    private List<ItvCommonObject.Image> mImages;
    final private String mThumbnail;
    private String mTitle;
    private String mUri;
    private boolean mTechnicallyPlayable;

    private static final String TAG = CommonInfoImpl.class.getSimpleName();
}
