/*
 * Wraps a full season record from a backoffice JSON response as a parcelable object. It exposes
 * common metadata, season number, episode list, video details, credits, genre and parental rating.
 * The constructor builds seven helper units from the same parser and response: five take the
 * shared static field mapper, while credits and genre come from factories that receive only the
 * parser and response. Nearly every public method forwards to one unit, so the units are the
 * object's whole state, and each can be swapped through its setter. Parceling writes and reads the
 * seven units in one fixed order.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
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
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.TvSeasonUnit;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.TvSeasonImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A season of TV episodes.
 */
public class ItvTvSeasonObject extends ItvObject implements CommonInfo, NumberedItem, TvSeason, VideoDetails, Credits, Parcelable {

    /**
     * A shared table, built once, that pairs unit-qualified keys with response field names. Beyond
     * the item-level entries it adds two season keys. The episodes key carries two names. The
     * season title key names the same title field that the common-info title key uses.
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
            responseMap.put("TvSeasonUnit.episodes", new String[]{ "episodes", "episode" });
            responseMap.put("TvSeasonUnit.title", new String[]{ "title" });
        }
    };

    /**
     * Seven units hold all parsed data. Either constructor fills them, and each one has a setter
     * that replaces it wholesale.
     */
    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private NumberedItemUnit mNumberedItem;
    private VideoDetailsUnit mVideoDetails;
    private GenreUnit mGenre;
    private CreditsUnit mCredits;
    private TvSeasonUnit mTvSeason;

    public ItvTvSeasonObject(ItvJSONParser<?> parser, JSONObject response) {
        super(parser, response);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, response);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, response);
        mNumberedItem = new NumberedItemImpl(RESP_MAPPER, parser, response);
        mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, parser, response);
        mTvSeason = new TvSeasonImpl(RESP_MAPPER, parser, response);
        // Credits and genre are created through factories that take no mapper, unlike the five
        // units above.
        mCredits = CreditsFactory.newUnit(parser, response);
        mGenre = GenreFactory.newUnit(parser, response);
    }

    /**
     * The unique id equals the URI from the common-info unit, so replacing that unit or calling
     * setUri changes it.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public NumberedItem[] getEpisodes() {
        return mTvSeason.getEpisodes();
    }

    /**
     * The season unit does the whole lookup from an episode number to a result, and it also
     * supplies getEpisodes. No check happens here.
     */
    @Override
    public int indexOfEpisode(int episodeNumber) {
        return mTvSeason.indexOfEpisode(episodeNumber);
    }

    @Override
    public int getDuration() {
        return mVideoDetails.getDuration();
    }

    /**
     * Genre is read from and written to the factory-built genre unit, which is separate from the
     * credits unit.
     */
    @Override
    public String getGenre() {
        return mGenre.getGenre();
    }

    @Override
    public String getDirector() {
        return mCredits.getDirector();
    }

    /**
     * Cast and actors are read through separate credits methods, and setCastString and
     * setActorString each pass through to their own counterpart.
     */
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
    public boolean isHD() {
        return mVideoDetails.isHD();
    }

    @Override
    public boolean isCC() {
        return mVideoDetails.isCC();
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
     * The list setters and the string setters below all reach the same credits unit. How the two
     * forms relate is decided inside that unit.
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
    public void setGenre(String genre) {
        mGenre.setGenre(genre);
    }

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mVideoDetails;
    }

    /**
     * Replacing the unit changes what getDuration, isHD, isCC, getYear, hasTrailer and getTrailer
     * return. A null argument is stored as it is, and those calls would then throw
     * NullPointerException.
     */
    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit videoDetails) {
        this.mVideoDetails = videoDetails;
    }

    @Override
    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    @Override
    public void setCreditsUnit(CreditsUnit credits) {
        this.mCredits = credits;
    }

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit genre) {
        this.mGenre = genre;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit commonInfo) {
        this.mCommonInfo = commonInfo;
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
     * Fixed at BROWSE, so getImage() and hasDefaultImage look up the browse image.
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
     * A BROWSE image, or any non-null thumbnail even if empty, makes this true. Only when both are
     * missing is the result false.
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
     * Constant: every instance reports the backoffice as its source, whatever the response holds.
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
    public TvSeasonUnit getTvSeasonUnit() {
        return mTvSeason;
    }

    /**
     * Swapping the season unit changes both getEpisodes and indexOfEpisode at once.
     */
    @Override
    public void setTvSeasonUnit(TvSeasonUnit tvSeason) {
        this.mTvSeason = tvSeason;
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
    public int getNumber() {
        return mNumberedItem.getNumber();
    }

    @Override
    public String getNumberAsString(String prefix, int numberOfDigits) {
        return mNumberedItem.getNumberAsString(prefix, numberOfDigits);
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
    public int describeContents() {
        return 0;
    }

    /**
     * The order is parental, common info, numbered item, video details, genre, credits, season.
     * Genre precedes credits here, unlike in the constructor. The Parcel constructor must mirror
     * this write order exactly, because Parcel data is read sequentially.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mNumberedItem, flags);
        dest.writeParcelable(mVideoDetails, flags);
        dest.writeParcelable(mGenre, flags);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mTvSeason, flags);
    }

    /**
     * Reads the seven units back in write order. Each read uses its interface's class loader to
     * find the concrete class recorded in the stream.
     */
    protected ItvTvSeasonObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedUnit.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoUnit.class.getClassLoader());
        mNumberedItem = in.readParcelable(NumberedItemUnit.class.getClassLoader());
        mVideoDetails = in.readParcelable(VideoDetailsUnit.class.getClassLoader());
        mGenre = in.readParcelable(GenreUnit.class.getClassLoader());
        mCredits = in.readParcelable(CreditsUnit.class.getClassLoader());
        mTvSeason = in.readParcelable(TvSeasonUnit.class.getClassLoader());
    }

    /**
     * Android's unparceling looks up this public static field. newArray returns a null-filled
     * array of the requested size.
     */
    public static final Creator<ItvTvSeasonObject> CREATOR = new Creator<ItvTvSeasonObject>() {
        @Override
        public ItvTvSeasonObject createFromParcel(Parcel source) {
            return new ItvTvSeasonObject(source);
        }

        @Override
        public ItvTvSeasonObject[] newArray(int size) {
            return new ItvTvSeasonObject[size];
        }
    };

}
