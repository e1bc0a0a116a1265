/*
 * Represents a video-on-demand asset read from a back-office JSON object by composing eight units:
 * parental restriction, common info, video details, purchase state, playback, VOD-specific data,
 * genre and credits. The JSON constructor builds most units through the shared response mapper,
 * which maps unit field names to JSON key paths and converts some values; genre and credits come
 * from their factories. Almost every interface method forwards to the unit that owns that data, so
 * replacing a unit through its setter changes what every later call on that interface returns. The
 * object can also be copied unit by unit and passed through an Android Parcel, whose read and
 * write order must match.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.Credits;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodAssetUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PurchasableImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;
import com.vallenex.android.interfaces.impl.VodAssetImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ItvVodAssetObject extends ItvObject implements ParentalyRestricted, CommonInfo, VideoDetails,
        Purchasable, Playable, VodAsset, Parcelable, Genre, Credits {

    /**
     * Shared by every instance, so the key table and transformations are set up once for the class
     * rather than per parsed asset. Each key names a unit field as UnitName.field; its array gives
     * the JSON key names read for that field, with two names where the value sits under a nested
     * object such as resource.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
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
            responseMap.put("CommonInfoUnit.technically_playable", new String[]{"protocol"});

            responseMap.put("VideoDetailsUnit.year", new String[]{"releasedYear"});
            responseMap.put("VideoDetailsUnit.duration", new String[]{"runtime"});
            responseMap.put("VideoDetailsUnit.hd", new String[]{"hd"});
            responseMap.put("VideoDetailsUnit.cc", new String[]{"closedCaptioning"});
            responseMap.put("VideoDetailsUnit.trailer_uri", new String[]{"trailerUri"});

            responseMap.put("PurchasableUnit.price", new String[]{"price"});
            responseMap.put("PurchasableUnit.purchased", new String[]{"resource", "rentId"});
            responseMap.put("PurchasableUnit.due_date", new String[]{"resource", "dueDate"});
            responseMap.put("PurchasableUnit.rent_time", new String[]{"rentTime"});
            responseMap.put("PurchasableUnit.playable_id", new String[]{"contentId"});

            responseMap.put("PlayableUnit.playable_id", new String[]{"contentId"});
            responseMap.put("PlayableUnit.bookmark_position", new String[]{"bookmarkPosition"});
            // The bookmark value is read from two places: bookmark_position at the top level,
            // position under resource.
            responseMap.put("PlayableUnit.position", new String[]{"resource", "bookmarkPosition"});
            responseMap.put("PlayableUnit.analytics_object_id", new String[]{"resourceId"});
            responseMap.put("PlayableUnit.trickplay_allowed", new String[]{"trickPlay"});
            responseMap.put("PlayableUnit.multiple_playback_resources", new String[]{"playbackResources", "resource"});
            responseMap.put("PlayableUnit.denied_platforms", new String[]{"playback_blocking_rule"});

            responseMap.put("PlayableResource.playback_url", new String[]{"resource", "vsFile"});
            responseMap.put("PlayableResource.resource_encrypted", new String[]{"resource", "encrypted"});
            responseMap.put("PlayableResource.resource_encryption", new String[]{"encryption"});
            responseMap.put("PlayableResource.resource_protocol", new String[]{"protocol"});
            responseMap.put("PlayableResource.resource_playback_url", new String[]{"url"});

            responseMap.put("VodAssetUnit.episode_title", new String[]{"episodeTitle"});

            // Only HLS assets count as technically playable
            this.setTransformation("CommonInfoUnit.technically_playable", new ValueTransformation<String, Boolean>("", false) {
                @Override
                public Boolean transform(final String value) {
                    // Called with the raw protocol string; equalsIgnoreCase is invoked on it, so
                    // the value must not be null here.
                    return value.equalsIgnoreCase("HLS");
                }
            });

            // A non-empty rent id means the asset has been purchased
            this.setTransformation("PurchasableUnit.purchased", new ValueTransformation<String, Boolean>("", false) {
                @Override
                public Boolean transform(final String value) {
                    return !value.isEmpty();
                }
            });
        }
    };

    /**
     * Each unit field is set by every constructor and is replaced only by its matching setter; the
     * delegating methods below dereference them without null checks.
     */
    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private VideoDetailsUnit mVideoDetails;
    private PurchasableUnit mPurchasable;
    private PlayableUnit mPlayable;
    private VodAssetUnit mVodAsset;
    private GenreUnit mGenre;
    private CreditsUnit mCredits;

    /**
     * Copy constructor: wraps each unit of origin in the copy constructor of its implementation
     * class, so origin and all eight of its units must be non-null. The base part is built with a
     * null parser and JSON object.
     */
    public ItvVodAssetObject(ItvVodAssetObject origin) {
        super(null, null);
        mParental = new ParentallyRestrictedImpl(origin.getParentallyRestrictedUnit());
        mCommonInfo = new CommonInfoImpl(origin.getCommonInfoUnit());
        mVideoDetails = new VideoDetailsImpl(origin.getVideoDetailsUnit());
        mPurchasable = new PurchasableImpl(origin.getPurchasableUnit());
        mPlayable = new PlayableImpl(origin.getPlayableUnit());
        mVodAsset = new VodAssetImpl(origin.getVodAssetUnit());
        mGenre = new GenreImpl(origin.getGenreUnit());
        mCredits = new CreditsImpl(origin.getCreditsUnit());
    }

    /**
     * Every mapper-based unit reads the same JSON object through the shared RESP_MAPPER. Genre and
     * credits go through their factories instead, which pick the unit from the parser and JSON.
     */
    public ItvVodAssetObject(ItvJSONParser<?> parser, JSONObject aJsonObject) {

        super(parser, aJsonObject);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, aJsonObject);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, aJsonObject);
        mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, parser, aJsonObject);
        mPurchasable = new PurchasableImpl(RESP_MAPPER, parser, aJsonObject);
        mPlayable = new PlayableImpl(RESP_MAPPER, parser, aJsonObject);
        mVodAsset = new VodAssetImpl(RESP_MAPPER, parser, aJsonObject);
        mGenre = GenreFactory.newUnit(parser, aJsonObject);
        mCredits = CreditsFactory.newUnit(parser, aJsonObject);
    }

    /**
     * Reads the units in exactly the order writeToParcel writes them; changing either order alone
     * would put a unit's data into the wrong field or fail to unparcel.
     */
    protected ItvVodAssetObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mVideoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
        mPurchasable = in.readParcelable(PurchasableImpl.class.getClassLoader());
        mPlayable = in.readParcelable(PlayableImpl.class.getClassLoader());
        mVodAsset = in.readParcelable(VodAssetImpl.class.getClassLoader());
        // The genre unit is read with the GenreImpl class loader even though the JSON constructor
        // gets its unit from GenreFactory.
        mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
        mCredits = in.readParcelable(CreditsImpl.class.getClassLoader());
    }

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mVideoDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit unit) {
        mVideoDetails = unit;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit unit) {
        mCommonInfo = unit;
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
    public ItvCommonObject.Image getImage(final ImageUsage anUsage) {
        return mCommonInfo.getImage(anUsage);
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
     * DETAILS is the usage this asset treats as its default for image lookup.
     */
    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
    }

    @Override
    public String getDescription() {
        return mCommonInfo.getDescription();
    }

    /**
     * Equivalent to getImage(ImageUsage.DETAILS), since getDefaultImageUsage always returns
     * DETAILS.
     */
    @Override
    public ItvCommonObject.Image getImage() {
        return getImage(getDefaultImageUsage());
    }

    @Override
    public boolean hasImage(ImageUsage anUsage) {
        return mCommonInfo.hasImage(anUsage);
    }

    /**
     * True when a DETAILS image exists, or else when any thumbnail string is set, so a null
     * DETAILS image with a thumbnail still counts as a default image.
     */
    @Override
    public boolean hasDefaultImage() {
        return hasImage(getDefaultImageUsage()) || (getThumbnail() != null);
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
    public void setPosition(int position) {
        mPlayable.setPosition(position);
    }

    @Override
    public int getPosition() {
        return mPlayable.getPosition();
    }

    @Override
    public void setPlayable(Playable aItem) {
        mPlayable.setPlayable(aItem);
    }

    @Override
    public boolean isTrickplayAllowed() {
        return mPlayable.isTrickplayAllowed();
    }

    /**
     * Returns an ItvPlayableObject built from this asset, not another ItvVodAssetObject, so
     * callers get only the Playable view.
     */
    @Override
    public Playable clone() {
        return new ItvPlayableObject(this);
    }

    @Override
    public String getAnalyticsObjectId() {
        return mPlayable.getAnalyticsObjectId();
    }

    @Override
    public boolean isBookmarkSupported() {
        return mPlayable.isBookmarkSupported();
    }

    /**
     * The second part depends on purchase state: a purchased asset asks the playable unit, while
     * an unpurchased one uses the common info flag, which the mapper sets true only for protocol
     * HLS.
     */
    @Override
    public boolean isTechnicallyPlayable() {
        return isPlaybackDisabled() || (isPurchased() ? mPlayable.isTechnicallyPlayable() : mCommonInfo.isTechnicallyPlayable());
    }

    @Override
    public boolean isPlayableDirectly() {
        return mPlayable.isPlayableDirectly();
    }

    @Override
    public boolean isPlaybackDenied(PlayableUnit.DeniedPlatform platform) {
        return mPlayable.isPlaybackDenied(platform);
    }

    @Override
    public void setUri(String aUri) {
        mCommonInfo.setUri(aUri);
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

    /**
     * Comes from the common info unit, not from the playable unit.
     */
    @Override
    public boolean isPlaybackDisabled() {
        return mCommonInfo.isPlaybackDisabled();
    }

    @Override
    public boolean isDecryptionDisabled() {
        return mCommonInfo.isDecryptionDisabled();
    }

    @Override
    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    @Override
    public void setCreditsUnit(CreditsUnit unit) {
        mCredits = unit;
    }

    /**
     * The credit setters below change the current credits unit in place; a unit swapped in later
     * by setCreditsUnit does not keep these values.
     */
    @Override
    public void setHosts(List<ItvPersonObject> hosts) {
        mCredits.setHosts(hosts);
    }

    @Override
    public void setDirectors(List<ItvPersonObject> directors) {
        mCredits.setDirectors(directors);
    }

    @Override
    public void setActors(List<ItvPersonObject> actors) {
        mCredits.setActors(actors);
    }

    @Override
    public void setCastString(String cast) {
        mCredits.setCastString(cast);
    }

    @Override
    public void setActorString(String actors) {
        mCredits.setActorString(actors);
    }

    @Override
    public void setHostString(String hosts) {
        mCredits.setHostString(hosts);
    }

    @Override
    public void setDirectorString(String directors) {
        mCredits.setDirectorString(directors);
    }

    @Override
    public String getDirector() {
        return mCredits.getDirector();
    }

    @Override
    public String getCast() {
        return mCredits.getCast();
    }

    @Override
    public String getActors() {
        return mCredits.getActors();
    }

    @Override
    public String getHosts() {
        return mCredits.getHosts();
    }

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit unit) {
        mGenre = unit;
    }

    /**
     * Writes into the current genre unit rather than replacing it.
     */
    @Override
    public void setGenre(String genre) {
        mGenre.setGenre(genre);
    }

    public String getGenre() {
        return mGenre.getGenre();
    }

    /**
     * Zero means the parcel content holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each unit is written as a Parcelable with the caller's flags; the Parcel constructor depends
     * on this order: parental, common info, video details, purchasable, playable, VOD asset,
     * genre, credits.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mVideoDetails, flags);
        dest.writeParcelable(mPurchasable, flags);
        dest.writeParcelable(mPlayable, flags);
        dest.writeParcelable(mVodAsset, flags);
        dest.writeParcelable(mGenre, flags);
        dest.writeParcelable(mCredits, flags);
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the protected Parcel constructor.
     */
    public static final Creator<ItvVodAssetObject> CREATOR = new Creator<ItvVodAssetObject>() {
        @Override
        public ItvVodAssetObject createFromParcel(Parcel in) {
            return new ItvVodAssetObject(in);
        }

        @Override
        public ItvVodAssetObject[] newArray(int size) {
            return new ItvVodAssetObject[size];
        }
    };

    @Override
    public PlayableUnit getPlayableUnit() {
        return mPlayable;
    }

    @Override
    public void setPlayableUnit(PlayableUnit unit) {
        mPlayable = unit;
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit) {
        mParental = unit;
    }

    @Override
    public ParentalControlManager.AssetParentalData getRatingData() {
        return mParental.getRatingData();
    }

    /**
     * The item type comes from the parental unit, which the mapper fills from contentType.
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

    /**
     * Forwards to the parental unit's own flag; isRestricted above is a separate call on the same
     * unit.
     */
    @Override
    public boolean isMarkedAsRestricted() {
        return mParental.isMarkedAsRestricted();
    }

    @Override
    public String getRating() {
        return mParental.getRating();
    }


    @Override
    public PurchasableUnit getPurchasableUnit() {
        return mPurchasable;
    }

    @Override
    public void setPurchasableUnit(PurchasableUnit unit) {
        mPurchasable = unit;
    }

    @Override
    public double getPrice() {
        return mPurchasable.getPrice();
    }

    @Override
    public boolean isFree() {
        return mPurchasable.isFree();
    }

    /**
     * Reflects the mapper transformation on resource rentId: true only when that string is
     * non-empty.
     */
    @Override
    public boolean isPurchased() {
        return mPurchasable.isPurchased();
    }

    @Override
    public int getRentTime() {
        return mPurchasable.getRentTime();
    }

    @Override
    public long getDueDate() {
        return mPurchasable.getDueDate();
    }

    /**
     * Read from the playable unit; the purchasable unit is mapped from the same contentId key but
     * is not used here.
     */
    @Override
    public String getPlayableId() {
        return mPlayable.getPlayableId();
    }

    @Override
    public VodAssetUnit getVodAssetUnit() {
        return mVodAsset;
    }

    @Override
    public void setVodAssetUnit(VodAssetUnit unit) {
        mVodAsset = unit;
    }

    /**
     * Mapped from the runtime key; the unit is not shown, so the unit of the number is set there.
     */
    @Override
    public int getDuration() {
        return mVideoDetails.getDuration();
    }

    @Override
    public boolean isHD() {
        return mVideoDetails.isHD();
    }

    @Override
    public boolean isCC() {
        return mVideoDetails.isCC();
    }

    /**
     * Returned as a String, mapped from releasedYear.
     */
    @Override
    public String getYear() {
        return mVideoDetails.getYear();
    }

    @Override
    public boolean hasTrailer() {
        return mVideoDetails.hasTrailer();
    }

    @Override
    public String getTrailer() {
        return mVideoDetails.getTrailer();
    }

    /**
     * Held by the VOD asset unit, while the trailer URI and hasTrailer come from video details;
     * setTrailerPlayable changes only the former.
     */
    @Override
    public Playable getTrailerPlayable() {
        return mVodAsset.getTrailerPlayable();
    }

    @Override
    public void setTrailerPlayable(Playable trailer) {
        mVodAsset.setTrailerPlayable(trailer);
    }

    @Override
    public String getEpisodeTitle() {
        return mVodAsset.getEpisodeTitle();
    }


    /**
     * The URI serves as this object's unique id in ItvObject, so two assets with the same URI
     * share an id.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    /**
     * Resource choice by protocol and subtitle preference is left entirely to the playable unit.
     */
    @Override
    public PlayableResource getPlayableResource(PlayableResource.Protocol protocolPreference, int subsFlagPreference) {
        return mPlayable.getPlayableResource(protocolPreference, subsFlagPreference);
    }

    @Override
    public ArrayList<PlayableResource> getMultiplePlayableResources() {
        return mPlayable.getMultiplePlayableResources();
    }

    /**
     * Also chosen by the playable unit, with no preference passed from here.
     */
    @Override
    public PlayableResource getDefaultPlayableResource() {
        return mPlayable.getDefaultPlayableResource();
    }
}
