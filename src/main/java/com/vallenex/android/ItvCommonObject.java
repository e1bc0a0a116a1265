/*
 * Models a catalog item whose descriptive data (URI, title, images, description, content id,
 * children) lives in a CommonInfoUnit and whose parental data (type, rating, restriction) lives in
 * a ParentallyRestrictedUnit, and nearly every accessor forwards to one of the two. When an item
 * is built from JSON, both units read their fields through the shared RESP_MAPPER table of field
 * keys to JSON paths. Three static flags, set through the static setters, apply to every instance
 * at once and feed the playability checks. Thumbnail and image getters hide artwork while the
 * parental unit reports restriction, and equals, hashCode, the unique id and toString rest on the
 * URI alone. Instances and their nested Image records travel as Parcels, written and read in one
 * fixed field order.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.utils.ItvLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for system objects that share common info and parental restriction data.
 */
public class ItvCommonObject extends ItvObject
        implements CommonInfo, Cloneable, Parcelable {
    private static final String TAG = ItvCommonObject.class.getSimpleName();
    /**
     * Every object built with the no-argument constructor points at this one parental unit, while
     * the JSON and type constructors give each object its own.
     */
    private static final ParentallyRestrictedUnit DEFAULT_PARENTAL = new ParentallyRestrictedImpl();

    /**
     * These flags are process-wide and read by every instance. Playback starts out disabled, so
     * isTechnicallyPlayable reports true for all objects until setPlaybackDisabled(false) is
     * called.
     */
    public static boolean transcoderAvailable = false;
	public static boolean noPlayback = true;
    public static boolean noDecryption = false;

    /**
     * Maps each field key the two units ask for to the JSON path it is read from. The protocol
     * path serves both the playback protocol key and the technically playable key.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> responseMap) {
            responseMap.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            responseMap.put("ParentalyRestricted.type", new String[]{"contentType"});
            responseMap.put("CommonInfoUnit.uri", new String[]{"uri"});
            responseMap.put("CommonInfoUnit.thumbnail", new String[]{"thumbnail"});
            responseMap.put("CommonInfoUnit.images", new String[]{"images", "image"});
            responseMap.put("CommonInfoUnit.title", new String[]{"title"});
            responseMap.put("CommonInfoUnit.content_id", new String[]{"contentId"});
            responseMap.put("CommonInfoUnit.reduced_description", new String[]{"reducedDescription"});
            responseMap.put("CommonInfoUnit.description", new String[]{"description"});
            responseMap.put("CommonInfoUnit.children", new String[]{"children"});
            responseMap.put("CommonInfo.multiple_playback_resources", new String[]{"playbackResources", "resource"});
            responseMap.put("CommonInfo.multiple_playback_protocol", new String[]{"protocol"});
            responseMap.put("CommonInfoUnit.technically_playable", new String[]{"protocol"});

            // The technically playable flag is derived from the protocol string: "HLS" in any
            // letter case gives true and any other protocol gives false. For example, "hls" gives
            // true and "DASH" gives false.
            setTransformation("CommonInfoUnit.technically_playable", new ResponseDataMapper.ValueTransformation<String, Boolean>("", false) {
                @Override
                public Boolean transform(String val) {
                    return val.equalsIgnoreCase("HLS");
                }
            });
        }
    };

    public static void setTranscoderAvailable(final boolean transcoderAvailable) {
        ItvLog.d(TAG, "transcoder available " + transcoderAvailable);
        ItvCommonObject.transcoderAvailable = transcoderAvailable;
    }

    public static void setPlaybackDisabled(final boolean playbackDisabled) {
        ItvLog.d(TAG, "playback disabled " + playbackDisabled);
        ItvCommonObject.noPlayback = playbackDisabled;
    }

    public static void setDecryptionDisabled(final boolean decryptionDisabled) {
        ItvLog.d(TAG, "decryption disabled " + decryptionDisabled);
        ItvCommonObject.noDecryption = decryptionDisabled;
    }
	
	protected ItvObjectType type;
    protected ExternalSourceType externalSourceType;

    private CommonInfoUnit mCommonInfo;
    private ParentallyRestrictedUnit mParentallyRestricted;

    /**
     * Immutable record of one artwork entry. The JSON constructor normalizes the raw fields, and
     * the Parcel constructor restores them field by field.
     */
    public static class Image implements Parcelable {

        public final String prefix, suffix;
        public final String source;
        public final ImageUsage usage;
        public final boolean direct;
        public final String format;

        public Image(JSONObject obj) throws JSONException, IllegalArgumentException {
            if (obj == null) throw new JSONException("Can't generate image from null JSON");
            prefix = obj.getString("URLprefix");
            suffix = obj.getString("URLsuffix");
            // A non-empty url wins; otherwise the address is prefix plus suffix, so prefix "img/"
            // and suffix "a.png" give "img/a.png". Because optString yields an empty string for a
            // missing key, a missing url and an empty url both fall back.
            String source = obj.optString("url");
            if (!"".equals(source)) this.source = source;
            else this.source = prefix + suffix;
            // valueOf throws IllegalArgumentException for a usage name that is not an ImageUsage
            // constant. getString throws JSONException when URLprefix, URLsuffix, usage or
            // imageSource is absent.
            usage = ImageUsage.valueOf(obj.getString("usage"));
            // Only an imageSource of "default", in any letter case, marks the image as not direct,
            // and the JSON constructor of the outer class drops such images from categories.
            direct = !obj.getString("imageSource").equalsIgnoreCase("default");
            // The format falls back to png when absent, and bmp is reported as jpg.
            String formatOfImage = obj.optString("format", "png");

            if ("bmp".equalsIgnoreCase(formatOfImage)) {
                formatOfImage = "jpg";
            }
            format = formatOfImage;
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them. Usage travels as an
         * ordinal, so both sides need the same order of ImageUsage constants.
         */
        public Image(Parcel in) {
            prefix = in.readString();
            suffix = in.readString();
            source = in.readString();
            usage = ImageUsage.values()[in.readInt()];
            direct = in.readByte() != 0x00;
            format = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(prefix);
            dest.writeString(suffix);
            dest.writeString(source);
            dest.writeInt(usage.ordinal());
            dest.writeByte((byte) (direct ? 0x01 : 0x00));
            dest.writeString(format);
        }

        @Override
        public String toString() {
            return source;
        }

        public static final Creator<Image> CREATOR = new Creator<Image>() {
            @Override
            public Image createFromParcel(Parcel in) {
                return new Image(in);
            }

            @Override
            public Image[] newArray(int size) {
                return new Image[size];
            }
        };
    }

    /**
     * Creates a blank generic back-office object with an empty common info unit and the shared
     * default parental unit.
     */
    public ItvCommonObject() {
        super(null, null);
        type = ItvObjectType.GENERIC;
        externalSourceType = ExternalSourceType.BACKOFFICE;
        mCommonInfo = new CommonInfoImpl();
        mParentallyRestricted = DEFAULT_PARENTAL;
    }

    /**
     * Restores state in the order writeToParcel writes it: type, external source type, parental
     * unit, then common info unit.
     */
    protected ItvCommonObject(Parcel source) {
        super(null, null);
        type = ItvObjectType.values()[source.readInt()];
        externalSourceType = ExternalSourceType.values()[source.readInt()];
        mParentallyRestricted = source.readParcelable(ParentallyRestrictedUnit.class.getClassLoader());
        mCommonInfo = source.readParcelable(CommonInfoUnit.class.getClassLoader());
    }

    public ItvCommonObject(ItvJSONParser<?> parser, JSONObject src) {
        super(parser, src);
        type = ItvObjectType.GENERIC;
        externalSourceType = ExternalSourceType.BACKOFFICE;
        // Both units parse the same JSON through RESP_MAPPER. The parental unit has to exist
        // before the category check below, because getType reads from it rather than from the type
        // field.
        mParentallyRestricted = new ParentallyRestrictedImpl(RESP_MAPPER, parser, src);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, src);

        // Categories keep only directly sourced images
        if (getType() == ItvObjectType.CATEGORY) {
            // Non-direct images are removed through the iterator of the list that getImages
            // returns. For example, a category with one default and one direct image keeps only
            // the direct one.
            Iterator<Image> imgIt = getImages().iterator();
            while (imgIt.hasNext()) {
                Image img = imgIt.next();
                if (!img.direct) imgIt.remove();
            }
        }
    }

    /**
     * Starts from the no-argument defaults, then replaces the shared parental unit with one built
     * for the given type, so that getType reports that type.
     */
    public ItvCommonObject(ItvObjectType type) {
        this();
        this.type = type;
        mParentallyRestricted = new ParentallyRestrictedImpl(type);
    }

    @Override
    public final ParentalControlManager.Response getParentalResponseObject() {
        return mParentallyRestricted.getParentalResponseObject();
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
    public void setImages(List<Image> images) {
        mCommonInfo.setImages(images);
    }

    @Override
    public List<Image> getImages() {
        return mCommonInfo.getImages();
    }

    @Override
    public String getUri() {
        return mCommonInfo.getUri();
    }

    @Override
    public String getThumbnail() {
        // Artwork is withheld as null while the parental unit reports restriction; title, URI and
        // description are not filtered.
        return isRestricted() ? null : mCommonInfo.getThumbnail();
    }

    @Override
    public Image getImage(ImageUsage usage) {
        return isRestricted() ? null : mCommonInfo.getImage(usage);
    }
    @Override
    public Image getImage() {
        return getImage(getDefaultImageUsage());
    }

    @Override
    public String getTitle() {
        return mCommonInfo.getTitle();
    }

    @Override
    public String getContentId() {
        return mCommonInfo.getContentId();
    }

    @Override
    public String getChildren() {
        return mCommonInfo.getChildren();
    }

    @Override
    public String toString() {
        return mCommonInfo.getUri();
    }

    @Override
    public String getDescription() {
        return mCommonInfo.getDescription();
    }

    @Override
    public int hashCode() {
        // Hash and equality follow the URI only. Two objects with the same non-null URI are equal
        // and hash alike whatever their other fields, and a null URI hashes to 0.
        String uri = getUri();
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItvCommonObject && getUri() != null ? getUri().equals(((ItvCommonObject) obj).getUri()) : false;
    }

    /**
     * Get type of this object
     *
     * @return value of {@link com.vallenex.android.constants.ItvObjectType type}
     */
    @Override
    public ItvObjectType getType() {
        // The type comes from the parental unit, not from the type field, which this class itself
        // only writes to the Parcel.
        return mParentallyRestricted.getType();
    }

    /**
     * @return adult content value of the parental unit
     */
    @Override
    public int getAdult() {
        return mParentallyRestricted.getAdult();
    }

    /**
     * @return true if object should be parental filtered
     */
    @Override
    public final boolean isRestricted() {
        return mParentallyRestricted.isRestricted();
    }

    @Override
    public final boolean isMarkedAsRestricted() {
        return mParentallyRestricted.isMarkedAsRestricted();
    }

    /**
     * Get parental level.
     *
     * @return string representation of parental rating
     */
    @Override
    public String getRating() {
        return mParentallyRestricted.getRating();
    }

    /**
     * Parental rating of this asset.
     *
     * @return parsed {@link com.vallenex.android.ParentalControlManager.AssetParentalData}
     */
    @Override
    public final ParentalControlManager.AssetParentalData getRatingData() {
        return mParentallyRestricted.getRatingData();
    }

    @Override
    public final boolean isTranscoderAvailable() {
        return transcoderAvailable;
    }

	@Override
	public final boolean isPlaybackDisabled() {
		return noPlayback;
	}

    @Override
    public boolean isDecryptionDisabled() {
        return noDecryption;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        // Non-assets count as playable, and so does every object while playback is disabled. Only
        // an asset with playback enabled asks the common info unit, whose value comes from the HLS
        // protocol check in RESP_MAPPER.
        if (getType() != ItvObjectType.ASSET || isPlaybackDisabled()) return true;
        return mCommonInfo.isTechnicallyPlayable();
    }


    @Override
    public ExternalSourceType getExternalSourceType() {
        return externalSourceType;
    }

    public void setExternalSourceType(ExternalSourceType externalSource) {
        externalSourceType = externalSource;
    }

    @Override
    public boolean hasImage(ImageUsage usage) {
        return mCommonInfo.hasImage(usage);
    }

    @Override
    public boolean hasDefaultImage() {
        Image img = getImage(getDefaultImageUsage());
        // Because && binds before ||, this is true when the default-usage image exists and is
        // direct, or when a thumbnail exists. A restricted object gets null from both getters and
        // so reports false.
        return img != null && img.direct || getThumbnail() != null;
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        // Overriding this changes which usage getImage() and hasDefaultImage() look up.
        return ImageUsage.DETAILS;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit ci) {
        this.mCommonInfo = ci;
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParentallyRestricted;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit pru) {
        this.mParentallyRestricted = pru;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor, and both enums are stored by
        // ordinal.
        dest.writeInt(type.ordinal());
        dest.writeInt(externalSourceType.ordinal());
        dest.writeParcelable(mParentallyRestricted, flags);
        dest.writeParcelable(mCommonInfo, flags);
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return mCommonInfo.getAnalyticsSubObjectId();
    }

    /**
     * This creator always produces base-class instances.
     */
    public static final Creator<ItvCommonObject> CREATOR = new Creator<ItvCommonObject>() {
        @Override
        public ItvCommonObject createFromParcel(Parcel source) {
            return new ItvCommonObject(source);
        }

        @Override
        public ItvCommonObject[] newArray(int size) {
            return new ItvCommonObject[size];
        }
    };

}
