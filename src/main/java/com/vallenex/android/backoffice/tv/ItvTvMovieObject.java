/*
 * Builds a full movie record from a backoffice JSON object by composing seven units and forwarding
 * each interface method to the unit that owns it: parental data, common info, available sources,
 * playable sources, video details, credits and genre. Five of these units parse through the shared
 * RESP_MAPPER, while credits and genre come from their factories. The constructor has one ordering
 * need: common info is parsed before the sources unit receives its title and images. Objects can
 * also travel through a Parcel, where the seven units are written and read back in one fixed
 * order.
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
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleAvailableSourcesUnit;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.MultipleSourcesUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.MultipleAvailableSourcesImpl;
import com.vallenex.android.interfaces.impl.MultipleSourcesImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ItvTvMovieObject extends ItvObject implements CommonInfo, MultipleSources, VideoDetails, Parcelable {
	
	private static final String TAG = ItvTvMovieObject.class.getSimpleName();

    /**
     * Shared by all instances. Beyond the parental and common info keys, it adds keys for
     * available sources (the main source's channel id and start time), for playable sources and
     * for video details such as duration and production year.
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

            // Both source units are pointed at the same sources/source names, so available sources
            // and playable sources are parsed from the same JSON keys.
            responseMap.put("MultipleAvailableSourcesUnit.sources", new String[]{"sources", "source"});
            responseMap.put("MultipleAvailableSourcesUnit.main_source_channel_id", new String[]{"channelId"});
            responseMap.put("MultipleAvailableSourcesUnit.main_source_start_time", new String[]{"startDateTime"});

            responseMap.put("MultipleSourcesUnit.sources", new String[]{"sources", "source"});

            responseMap.put("VideoDetailsUnit.duration", new String[]{"duration"});
            // The year is read from productionYear rather than from a key named year, and
            // getYear() hands it back as a String.
            responseMap.put("VideoDetailsUnit.year", new String[]{"productionYear"});
        }
    };

    /**
     * Each unit field below is the sole backing store for its interface, and each has a setter
     * that swaps it whole. The forwarding methods always read whichever unit is current.
     */
    private ParentallyRestrictedUnit mParental;

    private CommonInfoUnit mCommonInfo;
    /**
     * Lists which sources exist and which one is the main source. getSources falls back to this
     * list when the caller passes none.
     */
    private MultipleAvailableSourcesUnit mAvailableSources;
    /**
     * Builds the sourced program objects. It receives the movie's title and images through
     * setCommonSourcesFields.
     */
    private MultipleSourcesUnit mSources;

    private VideoDetailsUnit mVideoDetails;

    /**
     * Created by factories rather than configured by RESP_MAPPER, so the JSON keys they read are
     * not set in this class.
     */
    private CreditsUnit mCredits;
    private GenreUnit mGenre;


    /**
     * Units are built one after another from the same parser and JSON object. Only the sources
     * unit depends on another unit being ready first.
     */
    public ItvTvMovieObject(ItvJSONParser<?> jsonParser, JSONObject jsonObject) {
		super(jsonParser, jsonObject);

        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, jsonParser, jsonObject);

        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, jsonParser, jsonObject);
        mAvailableSources = new MultipleAvailableSourcesImpl(RESP_MAPPER, jsonParser, jsonObject);
        mSources = new MultipleSourcesImpl(RESP_MAPPER, jsonParser, jsonObject);
        // Must run after mCommonInfo is built, because it reads the parsed title and images from
        // it. Moving this line above that assignment would dereference a null field.
        mSources.setCommonSourcesFields(mCommonInfo.getTitle(), mCommonInfo.getImages());

        mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, jsonParser, jsonObject);

		mCredits = CreditsFactory.newUnit(jsonParser, jsonObject);

		mGenre = GenreFactory.newUnit(jsonParser, jsonObject);
	}


    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mVideoDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit videoDetailsUnit) {
        this.mVideoDetails = videoDetailsUnit;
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
     * Full records use the details image, unlike the browse usage of the item type. So getImage()
     * and hasDefaultImage() look up ImageUsage.DETAILS.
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
     * True when a details image exists, or otherwise when a thumbnail is set. A record with only a
     * browse image and no thumbnail reports false.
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
     * Always reports BACKOFFICE without consulting mCommonInfo, unlike the other common info
     * getters, which all forward.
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
    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    @Override
    public void setCreditsUnit(CreditsUnit creditsUnit) {
        this.mCredits = creditsUnit;
    }

    /**
     * Credit setters change mCredits in place. After setCreditsUnit they act on the new unit, not
     * the one the factory built.
     */
    @Override
    public void setHosts(List<ItvPersonObject> list) {
        mCredits.setHosts(list);
    }

    @Override
    public void setDirectors(List<ItvPersonObject> list) {
        mCredits.setDirectors(list);
    }

    @Override
    public void setActors(List<ItvPersonObject> list) {
        mCredits.setActors(list);
    }

    @Override
    public void setCastString(String castString) {
        mCredits.setCastString(castString);
    }

    @Override
    public void setActorString(String actorString) {
        mCredits.setActorString(actorString);
    }

    @Override
    public void setHostString(String hostString) {
        mCredits.setHostString(hostString);
    }

    @Override
    public void setDirectorString(String directorString) {
        mCredits.setDirectorString(directorString);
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
    public void setGenreUnit(GenreUnit genreUnit) {
        this.mGenre = genreUnit;
    }

    /**
     * Changes the current genre unit in place. getGenre reads back from the same unit.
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
    public MultipleSourcesUnit getMultipleSourcesUnit() {
        return mSources;
    }

    /**
     * The replacement unit does not receive the title and images passed during construction. It
     * gets them only if setCommonSourcesFields is called on it.
     */
    @Override
    public void setMultipleSourcesUnit(MultipleSourcesUnit multipleSources) {
        this.mSources = multipleSources;
    }

    @Override
    public MultipleAvailableSourcesUnit getMultipleAvailableSourcesUnit() {
        return mAvailableSources;
    }

    @Override
    public void setMultipleAvailableSourcesUnit(MultipleAvailableSourcesUnit multipleAvailableSources) {
        this.mAvailableSources = multipleAvailableSources;
    }
	
	@Override
	public ItvSourcedProgramObject[] getSources(MultipleAvailableSources.Source... sources) {
        // A null or empty varargs call, such as getSources(), is widened to every source from
        // getAvailableSources(). Passing one Source limits the lookup to that one.
        if (sources == null || sources.length == 0) {
            sources = getAvailableSources();
        }

        return mSources.getSources(sources);
    }

    /**
     * Forwards only to mSources, so mCommonInfo keeps its own title and images, and later changes
     * to either side are not mirrored to the other.
     */
    @Override
    public void setCommonSourcesFields(String title, List<ItvCommonObject.Image> images) {
        mSources.setCommonSourcesFields(title, images);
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

    /**
     * Duration, HD, CC, year and trailer all come from mVideoDetails, which RESP_MAPPER fills from
     * the duration and productionYear keys.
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
        return mVideoDetails.hasTrailer();
    }

    @Override
    public String getTrailer() {
        return mVideoDetails.getTrailer();
    }

    /**
     * Supplies the default set that getSources uses when called with no sources.
     */
    @Override
    public MultipleAvailableSources.Source[] getAvailableSources() {
        return mAvailableSources.getAvailableSources();
    }

    @Override
    public MultipleAvailableSources.MainSource getMainSource() {
        return mAvailableSources.getMainSource();
    }

    /**
     * The URI serves as the identity ItvObject asks for, so two records with the same uri yield
     * the same unique id.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    /**
     * Reads the units in exactly the order writeToParcel writes them; changing one order without
     * the other would hand each field the wrong unit. Each unit is restored with the class loader
     * of its interface type.
     */
    protected ItvTvMovieObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedUnit.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoUnit.class.getClassLoader());
        mAvailableSources = in.readParcelable(MultipleAvailableSourcesUnit.class.getClassLoader());
        mSources = in.readParcelable(MultipleSourcesUnit.class.getClassLoader());
        mVideoDetails = in.readParcelable(VideoDetailsUnit.class.getClassLoader());
        mCredits = in.readParcelable(CreditsUnit.class.getClassLoader());
        mGenre = in.readParcelable(GenreUnit.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes each unit as a Parcelable in a fixed order: parental, common info, available sources,
     * sources, video details, credits, genre. The Parcel constructor depends on this sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mAvailableSources, flags);
        dest.writeParcelable(mSources, flags);
        dest.writeParcelable(mVideoDetails, flags);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mGenre, flags);
    }

    /**
     * Required by Parcelable. createFromParcel goes to the protected Parcel constructor, and
     * newArray only allocates an array of the requested size.
     */
    public static final Creator<ItvTvMovieObject> CREATOR = new Creator<ItvTvMovieObject>() {
        @Override
        public ItvTvMovieObject createFromParcel(Parcel in) {
            return new ItvTvMovieObject(in);
        }

        @Override
        public ItvTvMovieObject[] newArray(int size) {
            return new ItvTvMovieObject[size];
        }
    };
}
