/*
 * Models a video-on-demand bundle parsed from a backend JSON object. The JSON constructor hands
 * the same parser and JSON to seven capability units: parental, common info, video details, bundle
 * contents, purchase, credits and genre. Nearly every interface method forwards to one of those
 * units, so behaviour lives in the units and this class mostly routes calls. The static
 * RESP_MAPPER tells the five mapper-driven units which JSON keys feed which fields and converts
 * some raw values. Playable calls go through the playable held by the bundle unit, and parceling
 * writes and reads the seven units in one fixed order.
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
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.interfaces.VodBundleUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PurchasableImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;
import com.vallenex.android.interfaces.impl.VodBundleImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built by composition: each capability is a separate unit field. The JSON or Parcel constructor
 * sets the fields, and the unit setters below swap a whole unit at once.
 */
public class ItvVodBundleObject extends ItvObject implements Parcelable, Playable, Purchasable, VideoDetails, VodBundle {

    /**
     * The delegating methods dereference these fields directly, so each unit must be set before
     * any of its methods is called.
     */
    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private VideoDetailsUnit mVideoDetails;
    private CreditsUnit mCredits;
    private GenreUnit mGenre;
    private PurchasableUnit mPurchasable;
    private VodBundleUnit mVodBundle;

    /**
     * One mapper shared by every instance. Each key is "Unit.field" and each value lists JSON
     * keys; a two-element array such as {"resource", "rentId"} names a value nested under
     * "resource".
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

        @Override
        public void initResponseMap(HashMap<String, String[]> responseMap) {
            responseMap.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            responseMap.put("ParentalyRestricted.type", new String[]{"contentType"});

            responseMap.put("CommonInfoUnit.uri", new String[]{"uri"});
            // The raw value here is the whole "vods" array; the transformation further down
            // reduces it to a single string.
            responseMap.put("CommonInfoUnit.analytics_sub_object_id", new String[]{"vods"});
            responseMap.put("CommonInfoUnit.thumbnail", new String[]{"thumbnail"});
            responseMap.put("CommonInfoUnit.images", new String[]{"images", "image"});
            responseMap.put("CommonInfoUnit.title", new String[]{"title"});
            responseMap.put("CommonInfoUnit.content_id", new String[]{"contentId"});
            responseMap.put("CommonInfoUnit.reduced_description", new String[]{"reducedDescription"});
            responseMap.put("CommonInfoUnit.description", new String[]{"description"});
            responseMap.put("CommonInfoUnit.children", new String[]{"children"});
            // The raw "protocol" string becomes a boolean through the HLS transformation below, so
            // this field never holds the protocol name itself.
            responseMap.put("CommonInfoUnit.technically_playable", new String[]{"protocol"});

            responseMap.put("VideoDetailsUnit.year", new String[]{"releasedYear"});
            responseMap.put("VideoDetailsUnit.duration", new String[]{"runtime"});
            responseMap.put("VideoDetailsUnit.hd", new String[]{"hd"});
            responseMap.put("VideoDetailsUnit.cc", new String[]{"closedCaptioning"});
            responseMap.put("VideoDetailsUnit.trailer_uri", new String[]{"trailerUri"});

            responseMap.put("PurchasableUnit.price", new String[]{"price"});
            // Both purchased and due_date read from the nested "resource" object; purchased is
            // turned into a boolean by the rentId transformation below.
            responseMap.put("PurchasableUnit.purchased", new String[]{"resource", "rentId"});
            responseMap.put("PurchasableUnit.due_date", new String[]{"resource", "dueDate"});
            responseMap.put("PurchasableUnit.rent_time", new String[]{"rentTime"});
            // Playable id and content id both come from the same "contentId" key, so they start
            // out equal.
            responseMap.put("PurchasableUnit.playable_id", new String[]{"contentId"});

            // Only HLS bundles count as technically playable, as for assets
            setTransformation("CommonInfoUnit.technically_playable",
                    new ResponseDataMapper.ValueTransformation<String, Boolean>("", false) {
                @Override
                public Boolean transform(String val) {
                    // The comparison ignores case, so "hls" and "HLS" both give true; any other
                    // protocol string gives false.
                    return val.equalsIgnoreCase("HLS");
                }
            });

            setTransformation("PurchasableUnit.purchased",
                    new ResponseDataMapper.ValueTransformation<String, Boolean>("", false) {
                @Override
                public Boolean transform(String val) {
                    // Any non-empty rentId marks the bundle as purchased; for example "r42" gives
                    // true and "" gives false.
                    return !val.isEmpty();
                }
            });

            // Joins the non-empty resource ids of all vods with commas
            setTransformation("CommonInfoUnit.analytics_sub_object_id",
                    new ResponseDataMapper.ValueTransformation<JSONArray, String>(DEFAULT_JSON_ARRAY, "") {
                        @Override
                        public String transform(JSONArray val) {
                            // The builder stays null until the first usable id, which avoids a
                            // leading comma and lets the empty case be detected at the end.
                            StringBuilder builder = null;
                            final int len = val.length();
                            for (int i = 0; i < len; i++) {
                                // optJSONObject yields null for entries that are not objects, so
                                // those are skipped. optString yields "" for a missing key, so
                                // entries without a resourceId are skipped too.
                                JSONObject vod = val.optJSONObject(i);
                                if (vod != null) {
                                    String resId = vod.optString("resourceId");
                                    if (!resId.isEmpty()) {
                                        if (builder == null) {
                                            // Worked example: vods [{"resourceId":"a"}, {},
                                            // {"resourceId":"b"}] starts the builder with "a",
                                            // skips the empty entry, then appends ",b", giving
                                            // "a,b".
                                            builder = new StringBuilder(resId);
                                        } else {
                                            builder.append(",").append(resId);
                                        }
                                    }
                                }
                            }
                            // When no vod has a non-empty resourceId, the result is null rather
                            // than an empty string.
                            return builder != null ? builder.toString() : null;
                        }
                    });
        }
    };

    /**
     * Rebuilds instances through the Parcel constructor, which reads the units back in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<ItvVodBundleObject> CREATOR = new Parcelable.Creator<ItvVodBundleObject>() {
        @Override
        public ItvVodBundleObject createFromParcel(Parcel in) {
            return new ItvVodBundleObject(in);
        }

        @Override
        public ItvVodBundleObject[] newArray(int size) {
            return new ItvVodBundleObject[size];
        }
    };

    /**
     * The five Impl units receive the shared mapper along with the parser and JSON. Credits and
     * genre are built by their factories from only the parser and JSON.
     */
    public ItvVodBundleObject(ItvJSONParser<?> parser, JSONObject obj) {
        super(parser, obj);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, obj);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, obj);
        mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, parser, obj);
        mVodBundle = new VodBundleImpl(RESP_MAPPER, parser, obj);
        mPurchasable = new PurchasableImpl(RESP_MAPPER, parser, obj);
        mCredits = CreditsFactory.newUnit(parser, obj);
        mGenre = GenreFactory.newUnit(parser, obj);
    }

    /**
     * Reads units in exactly the order writeToParcel writes them. Reordering either side would
     * hand one unit's data to another unit's class loader.
     */
    protected ItvVodBundleObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedUnit.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoUnit.class.getClassLoader());
        mVideoDetails = in.readParcelable(VideoDetailsUnit.class.getClassLoader());
        mCredits = in.readParcelable(CreditsUnit.class.getClassLoader());
        mGenre = in.readParcelable(GenreUnit.class.getClassLoader());
        mPurchasable = in.readParcelable(PurchasableUnit.class.getClassLoader());
        mVodBundle = in.readParcelable(VodBundleUnit.class.getClassLoader());
    }

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mVideoDetails;
    }

    /**
     * Replacing a unit changes what all of its delegating getters return and what gets written to
     * a parcel.
     */
    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit vo) {
        mVideoDetails = vo;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    /**
     * Swaps the whole common-info unit, which also changes getUniqueId, because identity is
     * derived from its URI.
     */
    @Override
    public void setCommonInfo(CommonInfoUnit co) {
        mCommonInfo = co;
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
     * DETAILS is the usage that getImage() and hasDefaultImage() check, so changing it changes
     * both.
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

    @Override
    public boolean hasDefaultImage() {
        // A non-null thumbnail alone is enough for true, even when no DETAILS image is present.
        return hasImage(getDefaultImageUsage()) || getThumbnail() != null;

    }

    @Override
    public String getChildren() {
        return mCommonInfo.getChildren();
    }

    @Override
    public String getAnalyticsSubObjectId() {
        // Holds the comma-joined vod resource ids produced by the mapper transformation, or
        // whatever the unit stores when that transformation returns null.
        return mCommonInfo.getAnalyticsSubObjectId();
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        return mCommonInfo.getExternalSourceType();
    }

    @Override
    public boolean isTechnicallyPlayable() {
        // True only when the mapped protocol was HLS in any letter case, per the transformation
        // above.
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
     * Stuff relevant for {@link CreditsUnit} interface
     */
    @Override
    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    @Override
    public void setCreditsUnit(CreditsUnit units) {
        mCredits = units;
    }

    /**
     * The credit setters change the current credits unit in place, so the same object returned
     * earlier by getCreditsUnit sees the change.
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
    public void setCastString(String members) {
        mCredits.setCastString(members);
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

    /**
     * Stuff relevant for {@link GenreUnit} interface
     */
    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit unit) {
        mGenre = unit;
    }

    @Override
    public void setGenre(String genre) {
        // Changes the current genre unit in place rather than replacing it.
        mGenre.setGenre(genre);
    }

    @Override
    public String getGenre() {
        return mGenre.getGenre();
    }



    /**
     * Stuff relevant for {@link ParentallyRestrictedUnit} interface
     */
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
        // Answered entirely by the parental unit, which was built from the mapped "parentalLevel"
        // and "contentType" keys.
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
     * Stuff relevant for {@link PurchasableUnit} interface
     */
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

    @Override
    public boolean isPurchased() {
        // Reflects the rentId transformation: true when the nested resource carried a non-empty
        // rentId.
        return mPurchasable.isPurchased();
    }

    @Override
    public int getRentTime() {
        return mPurchasable.getRentTime();
    }

    @Override
    public long getDueDate() {
        // Mapped from the nested "resource.dueDate" key, next to rentId.
        return mPurchasable.getDueDate();
    }

    @Override
    public String getPlayableId() {
        // Mapped from "contentId", the same key as getContentId, unless a unit set later holds a
        // different value.
        return mPurchasable.getPlayableId();
    }

    /**
     * Stuff relevant for {@link VideoDetailsUnit} interface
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

    @Override
    public String getYear() {
        return mVideoDetails.getYear();
    }

    @Override
    public boolean hasTrailer() {
        // Answered by the video details unit, which was built from the mapped "trailerUri" key.
        return mVideoDetails.hasTrailer();
    }

    @Override
    public String getTrailer() {
        return mVideoDetails.getTrailer();
    }

    /**
     * Stuff relevant for {@link VodBundleUnit} interface
     */
    @Override
    public VodBundleUnit getVodBundleUnit() {
        return mVodBundle;
    }

    @Override
    public void setVodBundleUnit(VodBundleUnit unit) {
        mVodBundle = unit;
    }

    @Override
    public void setContents(List<CommonInfo> contents) {
        // Replaces the bundle's content list inside the bundle unit; this object keeps no copy of
        // its own.
        mVodBundle.setContents(contents);
    }

    @Override
    public List<CommonInfo> getContents() {
        return mVodBundle.getContents();
    }

    @Override
    public void setPlayable(Playable playable) {
        mVodBundle.setPlayable(playable);
    }

    /**
     * Every Playable method below routes through this inner playable, so the bundle unit must hold
     * one before playback calls are made.
     */
    @Override
    public Playable getPlayable() {
        return mVodBundle.getPlayable();
    }
    

    @Override
    protected String getUniqueId() {
        // Identity is the common-info URI, so mCommonInfo must be set before this is used.
        return getUri();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the Parcel constructor, which reads the units
        // back one after another in this order.
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mVideoDetails, flags);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mGenre, flags);
        dest.writeParcelable(mPurchasable, flags);
        dest.writeParcelable(mVodBundle, flags);
    }
    
    /**
     * Stuff relevant for Playable interface
     */

    @Override
    public PlayableUnit getPlayableUnit() {
        // Calls getPlayable() afresh on each call, so a playable set later through setPlayable is
        // used at once. A null playable throws NullPointerException here and in the methods that
        // follow.
        return getPlayable().getPlayableUnit();
    }

    @Override
    public void setPlayableUnit(PlayableUnit unit) {
        // Sets the unit on the inner playable, not on this bundle, so getPlayableUnit returns it
        // through the same path.
        getPlayable().setPlayableUnit(unit);
    }

    @Override
    public void setPosition(int pos) {
        getPlayable().setPosition(pos);
    }

    @Override
    public int getPosition() {
        return getPlayable().getPosition();
    }

    @Override
    public boolean isTrickplayAllowed() {
        return getPlayable().isTrickplayAllowed();
    }

    @Override
    public Playable clone() {
        // Returns a new ItvPlayableObject built from this bundle, not another ItvVodBundleObject;
        // callers get only the Playable type.
        return new ItvPlayableObject(this);
    }

    @Override
    public String getAnalyticsObjectId() {
        // Comes from the inner playable, whereas getAnalyticsSubObjectId comes from the mapped vod
        // resource ids in common info.
        return getPlayable().getAnalyticsObjectId();
    }

    @Override
    public boolean isBookmarkSupported() {
        return getPlayable().isBookmarkSupported();
    }

    @Override
    public boolean isPlayableDirectly() {
        // Decided by the inner playable alone; isTechnicallyPlayable answers separately from
        // common info, so the two can differ.
        return getPlayable().isPlayableDirectly();
    }

    @Override
    public boolean isPlaybackDenied(PlayableUnit.DeniedPlatform platform) {
        return getPlayable().isPlaybackDenied(platform);
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        return getPlayable().getDefaultPlayableResource();
    }

    @Override
    public PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int maxEncryptionStrength) {
        // Passes the protocol and maximum encryption strength through unchanged; choosing a
        // resource is left to the inner playable.
        return getPlayable().getPlayableResource(protocol, maxEncryptionStrength);
    }

    @Override
    public ArrayList<PlayableResource> getMultiplePlayableResources() {
        // Returns the inner playable's resource list as it comes back from that call.
        return getPlayable().getMultiplePlayableResources();
    }

}
