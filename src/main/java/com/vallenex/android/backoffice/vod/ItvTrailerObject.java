/*
 * Represents a trailer item read from a backoffice JSON object. Every query about common info,
 * playback, video details, credits, genre and parental rating is forwarded to one of six unit
 * objects held in fields. The JSON constructor gives the shared RESP_MAPPER, the parser and the
 * object to each Impl unit, while credits and genre come from their factories. writeToParcel and
 * the Parcel constructor move the six units in the same fixed order, so the two must change
 * together. The no-arg constructor sets only the parental unit, so the other units must be set
 * through their setters before their delegating methods are used.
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
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A helper class representing a movie trailer object
 */
public class ItvTrailerObject extends ItvObject implements CommonInfo, Playable, VideoDetails, Parcelable {
    /**
     * One static mapper is shared by every instance. Each key names a field, prefixed by the unit
     * it belongs to, and maps to the array of JSON key names the units are given when they read
     * the object.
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
            // Multiple playback resources are mapped under both CommonInfo and PlayableUnit with
            // the same keys, so both units are pointed at the same resource data.
            responseMap.put("CommonInfo.multiple_playback_resources", new String[]{"playbackResources", "resource"});
            responseMap.put("CommonInfo.multiple_playback_protocol", new String[]{"protocol"});
            // The playable flag is mapped to the same "protocol" key as the playback protocol; the
            // transformation set below turns that string into a Boolean.
            responseMap.put("CommonInfoUnit.technically_playable", new String[]{"protocol"});

            responseMap.put("PlayableUnit.analytics_object_id", new String[]{"contentId"});
            responseMap.put("PlayableUnit.trickplay_allowed", new String[]{"trickPlay"});
            responseMap.put("PlayableUnit.multiple_playback_resources", new String[]{"playbackResources", "resource"});
            responseMap.put("PlayableUnit.denied_platforms", new String[]{"playback_blocking_rule"});

            responseMap.put("PlayableResource.playback_url", new String[]{"resource", "vsFile"});
            responseMap.put("PlayableResource.resource_encryption", new String[]{"encryption"});
            responseMap.put("PlayableResource.resource_protocol", new String[]{"protocol"});
            responseMap.put("PlayableResource.resource_playback_url", new String[]{"url"});


            // Compares the protocol string to "HLS" ignoring case, so "hls" gives true and "DASH"
            // gives false.
            setTransformation("CommonInfoUnit.technically_playable", new ValueTransformation<String, Boolean>("", false) {
                @Override
                public Boolean transform(String data) {
                    return data.equalsIgnoreCase("HLS");
                }
            });
        }
    };

    /**
     * Each unit field holds one slice of the trailer's data, and the interface methods below
     * forward to it.
     */
    private ParentallyRestrictedUnit mParental;

    private CommonInfoUnit mCommonInfo;

    private PlayableUnit mPlayable;

    private VideoDetailsUnit mDetails;

    private CreditsUnit mCredits;

    private GenreUnit mGenre;

    /**
     * Seeds only the parental unit, with type TRAILER; the other five fields stay null until their
     * setters are called.
     */
    public ItvTrailerObject() {
        mParental = new ParentallyRestrictedImpl(ItvObjectType.TRAILER);
    }

    /**
     * The superclass handles obj first. Then each unit reads obj on its own, four of them through
     * RESP_MAPPER and two through their factories.
     */
    public ItvTrailerObject(ItvJSONParser<?> parser, JSONObject obj) {
        super(parser, obj);

        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, obj);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, obj);
        mPlayable = new PlayableImpl(RESP_MAPPER, parser, obj);
        mDetails = new VideoDetailsImpl(RESP_MAPPER, parser, obj);
        mCredits = CreditsFactory.newUnit(parser, obj);
        mGenre = GenreFactory.newUnit(parser, obj);
    }

    /**
     * The fields are read in the order writeToParcel writes them; reordering either side would
     * hand a unit the wrong bytes. Only these six units are restored, matching exactly what
     * writeToParcel writes.
     */
    protected ItvTrailerObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedUnit.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoUnit.class.getClassLoader());
        mPlayable = in.readParcelable(PlayableUnit.class.getClassLoader());
        mDetails = in.readParcelable(VideoDetailsUnit.class.getClassLoader());
        mCredits = in.readParcelable(CreditsUnit.class.getClassLoader());
        mGenre = in.readParcelable(GenreUnit.class.getClassLoader());
    }

    /**
     * The URI from the common-info unit serves as the unique id, so two trailers with the same URI
     * get the same id.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit unit) {
        this.mDetails = new VideoDetailsImpl(unit);
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit unit) {
        this.mCommonInfo = new CommonInfoImpl(unit);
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
     * DETAILS is the image usage that getImage() and hasDefaultImage() fall back to.
     */
    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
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
     * True when a DETAILS image exists, or failing that when any thumbnail is set; for example, no
     * DETAILS image but a non-null thumbnail still gives true.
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
        return ExternalSourceType.BACKOFFICE;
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
    public String getPlayableId() {
        return mPlayable.getPlayableId();
    }

    @Override
    public void setPlayable(Playable pe) {
        mPlayable.setPlayable(pe);
    }

    @Override
    public boolean isTrickplayAllowed() {
        return mPlayable.isTrickplayAllowed();
    }

    /**
     * Returns a new ItvPlayableObject built from this trailer, not an ItvTrailerObject, so the
     * copy has a different concrete class.
     */
    @Override
    public Playable clone() {
        return new ItvPlayableObject(this);
    }

    @Override
    public String getAnalyticsObjectId() {
        return mPlayable.getAnalyticsObjectId();
    }

    /**
     * Trailers report no bookmark support, whatever their playable unit holds.
     */
    @Override
    public boolean isBookmarkSupported() {
        return false;
    }

    /**
     * Direct playability short-circuits; only when it is false is the playable unit's own
     * technical flag consulted.
     */
    @Override
    public boolean isTechnicallyPlayable() {
        return isPlayableDirectly() || mPlayable.isTechnicallyPlayable();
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
    public void setUri(String uri) {
        this.mCommonInfo.setUri(uri);
    }

    @Override
    public void setTitle(String title) {
        this.mCommonInfo.setTitle(title);
    }

    @Override
    public void setImages(List<ItvCommonObject.Image> images) {
        this.mCommonInfo.setImages(images);
    }

    @Override
    public List<ItvCommonObject.Image> getImages() {
        return this.mCommonInfo.getImages();
    }

    @Override
    public boolean isTranscoderAvailable() {
        return this.mCommonInfo.isTranscoderAvailable();
    }

    @Override
    public boolean isPlaybackDisabled() {
        return this.mCommonInfo.isPlaybackDisabled();
    }

    @Override
    public boolean isDecryptionDisabled() {
        return this.mCommonInfo.isDecryptionDisabled();
    }

    @Override
    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    @Override
    public void setCreditsUnit(CreditsUnit unit) {
        // A new CreditsImpl is built from the given unit instead of storing it as is; the other
        // unit setters do the same with their own Impl types.
        this.mCredits = new CreditsImpl(unit);
    }

    /**
     * The credit setters and getters below all forward to mCredits and need it to be non-null.
     */
    @Override
    public void setHosts(List<ItvPersonObject> value) {
        this.mCredits.setHosts(value);
    }

    @Override
    public void setDirectors(List<ItvPersonObject> value) {
        this.mCredits.setDirectors(value);
    }

    @Override
    public void setActors(List<ItvPersonObject> value) {
        this.mCredits.setActors(value);
    }

    @Override
    public void setCastString(String value) {
        this.mCredits.setCastString(value);
    }

    @Override
    public void setActorString(String value) {
        this.mCredits.setActorString(value);
    }

    @Override
    public void setHostString(String value) {
        this.mCredits.setHostString(value);
    }

    @Override
    public void setDirectorString(String value) {
        this.mCredits.setDirectorString(value);
    }

    @Override
    public String getDirector() {
        return this.mCredits.getDirector();
    }

    @Override
    public String getCast() {
        return this.mCredits.getCast();
    }

    @Override
    public String getActors() {
        return this.mCredits.getActors();
    }

    @Override
    public String getHosts() {
        return this.mCredits.getHosts();
    }

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit unit) {
        this.mGenre = new GenreImpl(unit);
    }

    /**
     * The genre setter and getter forward to mGenre.
     */
    @Override
    public void setGenre(String genre) {
        mGenre.setGenre(genre);
    }

    @Override
    public String getGenre() {
        return mGenre.getGenre();
    }

    @Override
    public PlayableUnit getPlayableUnit() {
        return mPlayable;
    }

    /**
     * Like the other unit setters, the given unit goes to a new PlayableImpl constructor instead
     * of being stored directly.
     */
    @Override
    public void setPlayableUnit(PlayableUnit unit) {
        this.mPlayable = new PlayableImpl(unit);
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit) {
        this.mParental = new ParentallyRestrictedImpl(unit);
    }

    @Override
    public ParentalControlManager.AssetParentalData getRatingData() {
        return mParental.getRatingData();
    }

    /**
     * The type comes from the parental unit: the no-arg constructor fixes it to TRAILER, and for
     * JSON the mapper entry "ParentalyRestricted.type" names the contentType key.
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
     * The duration, HD, CC and year values all come from the video-details unit.
     */
    @Override
    public int getDuration() {
        return mDetails.getDuration();
    }

    @Override
    public boolean isHD() {
        return mDetails.isHD();
    }

    @Override
    public boolean isCC() {
        return mDetails.isCC();
    }

    @Override
    public String getYear() {
        return mDetails.getYear();
    }

    /**
     * A trailer never has a trailer of its own, so this is always false and getTrailer returns
     * null.
     */
    @Override
    public boolean hasTrailer() {
        return false;
    }

    @Override
    public String getTrailer() {
        return null;
    }

    /**
     * Returns 0 because none of the flattened fields hold special contents such as file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the units in a fixed order: parental, common info, playable, details, credits, genre.
     * The Parcel constructor reads them back in that order. The same flags are passed on to each
     * unit.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mPlayable, flags);
        dest.writeParcelable(mDetails, flags);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mGenre, flags);
    }

    /**
     * Android builds ItvTrailerObject instances from a Parcel through this CREATOR, which calls
     * the protected Parcel constructor.
     */
    public static final Creator<ItvTrailerObject> CREATOR = new Creator<ItvTrailerObject>() {
        @Override
        public ItvTrailerObject createFromParcel(Parcel in) {
            return new ItvTrailerObject(in);
        }

        @Override
        public ItvTrailerObject[] newArray(int size) {
            return new ItvTrailerObject[size];
        }
    };

    @Override
    public PlayableResource getDefaultPlayableResource() {
        return mPlayable.getDefaultPlayableResource();
    }

    /**
     * The playable unit picks the resource that matches both the requested protocol and the
     * encryption flag.
     */
    @Override
    public PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int encryptFlag) {
        return mPlayable.getPlayableResource(protocol, encryptFlag);
    }

    /**
     * Returns the resource list held by the playable unit, which the mapper points at the same
     * keys as the common-info resources.
     */
    @Override
    public ArrayList<PlayableResource> getMultiplePlayableResources() {
        return mPlayable.getMultiplePlayableResources();
    }
}
