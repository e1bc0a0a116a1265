/*
 * Builds a TV program object from a backoffice JSON object by giving the same parser and JSON to
 * five units: parental restriction, common info, episodic, TV program and genre. The first four
 * read their fields through RESP_MAPPER, which pairs a unit-qualified key with backoffice JSON
 * field names, while genre comes from GenreFactory. Most public methods delegate to one of these
 * units, so replacing a unit through its setter changes what the matching getters return.
 * Parceling writes the five units in a fixed order, and the Parcel constructor must read them back
 * in that same order.
 */
package com.vallenex.android.backoffice.tv;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvProgramUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.TvProgramImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Backoffice based implementation of program object
 */
public class ItvProgramObject extends ItvObject implements Genre, Episodic,
        Parcelable, TvProgram {

    @SuppressWarnings("unused")
    private static final String TAG = ItvProgramObject.class.getSimpleName();

    private static final ParentallyRestrictedUnit DEFAULT_PARENTAL = new ParentallyRestrictedImpl(ItvObjectType.TV_SCHEDULE);

    /**
     * Shared by every instance and passed to four of the unit constructors. Each key names the
     * unit and the field it fills, and the array holds the backoffice JSON name or names read for
     * it.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

        @Override
        public void initResponseMap(HashMap<String, String[]> responseMap) {
            // Parental
            responseMap.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
            // These two keys begin with the exact string ParentalyRestricted, unlike the other
            // prefixes, so a key must be copied character for character when an entry is changed.
            responseMap.put("ParentalyRestricted.type", new String[] { "contentType" });

            // Common info
            responseMap.put("CommonInfoUnit.uri", new String[] { "uri" });
            responseMap.put("CommonInfoUnit.thumbnail", new String[] { "thumbnail" });
            // This is the only entry in the map that lists two JSON names rather than one.
            responseMap.put("CommonInfoUnit.images", new String[] { "images", "image" });
            responseMap.put("CommonInfoUnit.title", new String[] { "title" });
            responseMap.put("CommonInfoUnit.content_id", new String[] { "contentId" });
            responseMap.put("CommonInfoUnit.reduced_description", new String[] { "reducedDescription" });
            responseMap.put("CommonInfoUnit.description", new String[] { "description" });

            // Tv program
            responseMap.put("TvProgramUnit.channel_id", new String[] { "channelId" });
            responseMap.put("TvProgramUnit.start_date_time", new String[] { "startDateTime" });
            responseMap.put("TvProgramUnit.end_date_time", new String[] { "endDateTime" });
            responseMap.put("TvProgramUnit.catchup_enabled", new String[] { "catchupTv" });
            responseMap.put("TvProgramUnit.restart_enabled", new String[] { "restartTV" });
            // The expiry time comes from catchupTvExpire, so getExpiresDateTime and isExpired
            // describe the catch-up window that is read beside catchupTv.
            responseMap.put("TvProgramUnit.expires_date_time", new String[] { "catchupTvExpire" });
            responseMap.put("TvProgramUnit.duration", new String[] { "duration" });
            responseMap.put("TvProgramUnit.hd", new String[] { "hd" });
            responseMap.put("TvProgramUnit.cc", new String[] { "closedCaptioning" });
            // The released year is mapped under the TV program unit, which is why getYear
            // delegates to mTvProgram and not to common info.
            responseMap.put("TvProgramUnit.year", new String[] { "releasedYear" });

            // Episodic
            responseMap.put("Episodic.episode_title", new String[] { "episodeTitle" });
            responseMap.put("Episodic.episode_number", new String[] { "episodeNumber" });
            responseMap.put("Episodic.season_number", new String[] { "seasonNumber" });
        }
    };

    /**
     * CREATOR object, for reconstructing a parcelable
     */
    public static final Parcelable.Creator<ItvProgramObject> CREATOR = new Parcelable.Creator<ItvProgramObject>() {

        @Override
        public ItvProgramObject createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which must consume exactly what writeToParcel
            // produced, in the same order.
            return new ItvProgramObject(in);
        }

        @Override
        public ItvProgramObject[] newArray(int size) {
            return new ItvProgramObject[size];
        }
    };

    private ParentallyRestrictedUnit mParental = DEFAULT_PARENTAL;
    private CommonInfoUnit mCommonInfo;
    private EpisodicUnit mEpisodic;
    private TvProgramUnit mTvProgram;
    private GenreUnit mGenre;

    /**
     * Gives empty units with no JSON behind them. Unlike DEFAULT_PARENTAL, the parental unit here
     * is built with no ItvObjectType argument.
     */
    protected ItvProgramObject() {
        super();
        mCommonInfo = new CommonInfoImpl();
        mParental = new ParentallyRestrictedImpl();
        mEpisodic = new EpisodicImpl();
        mTvProgram = new TvProgramImpl();
        mGenre = new GenreImpl();
    }

    /**
     * Constructor for parcelable
     *
     * @param in an instance of Parcel containing the data defining this object
     */
    protected ItvProgramObject(Parcel in) {
        // Reads common info, parental, episodic, TV program and genre in that order, which mirrors
        // writeToParcel. Swapping any two reads would hand a unit the wrong bytes.
        super();
        mCommonInfo = in.readParcelable(CommonInfoUnit.class.getClassLoader());
        mParental = in.readParcelable(ParentallyRestrictedUnit.class.getClassLoader());
        mEpisodic = in.readParcelable(EpisodicUnit.class.getClassLoader());
        mTvProgram = in.readParcelable(TvProgramUnit.class.getClassLoader());
        mGenre = in.readParcelable(GenreUnit.class.getClassLoader());
    }

    /**
     * Create a program from a JSON object
     *
     * @param parser parser
     * @param json JSON object
     */
    public ItvProgramObject(ItvJSONParser<?> parser, JSONObject json) {
        // The base class receives the parser and JSON first; each unit then parses the same JSON
        // object on its own, using only the keys it needs.
        super(parser, json);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, json);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, json);
        mEpisodic = new EpisodicImpl(RESP_MAPPER, parser, json);
        mTvProgram = new TvProgramImpl(RESP_MAPPER, parser, json);
        // Genre has no entries in RESP_MAPPER, because GenreFactory builds its unit straight from
        // the parser and JSON.
        mGenre = GenreFactory.newUnit(parser, json);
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

    @Override
    public ImageUsage getDefaultImageUsage() {
        // DETAILS is the usage that both getImage() and hasDefaultImage fall back on.
        return ImageUsage.DETAILS;
    }

    @Override
    public String getDescription() {
        return mCommonInfo.getDescription();
    }

    @Override
    public ItvCommonObject.Image getImage() {
        return mCommonInfo.getImage(getDefaultImageUsage());
    }

    @Override
    public boolean hasImage(ImageUsage usage) {
        return mCommonInfo.hasImage(usage);
    }

    @Override
    public boolean hasDefaultImage() {
        // True when a DETAILS image exists or a thumbnail is set; for example, a program with no
        // DETAILS image but a non-null thumbnail still reports a default image.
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
        // Fixed value: every program built by this class reports the backoffice as its source.
        return ExternalSourceType.BACKOFFICE;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        // Returns true whatever the units hold; separate checks such as isPlaybackDisabled come
        // from common info.
        return true;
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
    public String getSeasonEpisodeString(Context context) {
        return mEpisodic.getSeasonEpisodeString(context);
    }

    @Override
    public String getEpisodeTitle() {
        return mEpisodic.getEpisodeTitle();
    }

    @Override
    public void setEpisodeTitle(String episodeTitle) {
        mEpisodic.setEpisodeTitle(episodeTitle);
    }

    @Override
    public int getEpisodeNumber() {
        return mEpisodic.getEpisodeNumber();
    }

    @Override
    public int getSeasonNumber() {
        return mEpisodic.getSeasonNumber();
    }

    @Override
    public ParentalControlManager.AssetParentalData getRatingData() {
        return mParental.getRatingData();
    }

    @Override
    public ItvObjectType getType() {
        // The type comes from the parental unit, so it follows whatever unit was built or set,
        // rather than a constant of this class.
        return mParental.getType();
    }

    @Override
    public ParentalControlManager.Response getParentalResponseObject() {
        return mParental.getParentalResponseObject();
    }

    @Override
    public boolean isRestricted() {
        // Asks the session-wide parental manager for permissions on this object at each call, so
        // the answer can change when session parental settings change even though the object
        // itself stays the same. isMarkedAsRestricted, by contrast, only reads the unit's own
        // flag.
        return !ItvSession.getInstance().getParental().getPermissions(this).isAllowed();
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
    public long getStartDateTime() {
        return mTvProgram.getStartDateTime();
    }

    @Override
    public int getDuration() {
        return mTvProgram.getDuration();
    }

    @Override
    public long getEndDateTime() {
        return mTvProgram.getEndDateTime();
    }

    @Override
    public boolean isCurrentlyRunning() {
        return mTvProgram.isCurrentlyRunning();
    }

    @Override
    public int getChannelId() {
        return mTvProgram.getChannelId();
    }

    @Override
    public TvChannel getChannel() {
        return mTvProgram.getChannel();
    }

    @Override
    public void setChannel(TvChannel channel) {
        mTvProgram.setChannel(channel);
    }

    @Override
    public boolean isHD() {
        return mTvProgram.isHD();
    }

    @Override
    public boolean isCC() {
        return mTvProgram.isCC();
    }

    @Override
    public void scheduleForRecording(Task task) {
        mTvProgram.scheduleForRecording(task);
    }

    @Override
    public boolean isRestartEnabled() {
        return mTvProgram.isRestartEnabled();
    }

    @Override
    public boolean isCatchupEnabled(long currentTimeMillis) {
        // The current time is supplied by the caller, as in isExpired, so one clock reading can be
        // used for both checks.
        return mTvProgram.isCatchupEnabled(currentTimeMillis);
    }

    @Override
    public Task isScheduled() {
        return mTvProgram.isScheduled();
    }

    @Override
    public long getExpiresDateTime() {
        return mTvProgram.getExpiresDateTime();
    }

    @Override
    public String getExpiresDateTimeString() {
        return mTvProgram.getExpiresDateTimeString();
    }

    @Override
    public boolean isExpired(long currentTimeMillis) {
        return mTvProgram.isExpired(currentTimeMillis);
    }

    @Override
    public TvProgramUnit getTvProgramUnit() {
        // Returns the live unit, so changes made to it are seen by this object's delegating
        // getters.
        return mTvProgram;
    }

    @Override
    public void setTvProgramUnit(TvProgramUnit unit) {
        // Replaces the whole unit that all TV program getters delegate to; passing null makes
        // those getters throw NullPointerException.
        mTvProgram = unit;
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
    public EpisodicUnit getEpisodicUnit() {
        return mEpisodic;
    }

    @Override
    public void setEpisodicUnit(EpisodicUnit unit) {
        mEpisodic = unit;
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
    protected String getUniqueId() {
        // The object's identity is its common info URI, so setUri or setCommonInfo can change it.
        return getUri();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes common info, parental, episodic, TV program and genre in this order;
        // ItvSourcedProgramObject appends its source ordinal after them, so new fields here would
        // shift what that subclass reads.
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mEpisodic, flags);
        dest.writeParcelable(mTvProgram, flags);
        dest.writeParcelable(mGenre, flags);
    }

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
        // Writes through the field directly, while getGenre reads through getGenreUnit(); here
        // both reach the same unit.
        mGenre.setGenre(genre);
    }

    @Override
    public String getGenre() {
        return getGenreUnit().getGenre();
    }

    @Override
    public String getYear() {
        return mTvProgram.getYear();
    }
}
