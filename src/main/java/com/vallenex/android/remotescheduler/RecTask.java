/*
 * Represents one recording task built from a JSON object and shows it as a recording, a program
 * and an asset. The JSON constructor builds one unit object per aspect (parental, common info,
 * program, episodes, asset, video details, recording, credits, genre), all reading the same JSON
 * through RESP_MAPPER. Almost every interface method forwards to one of those units, so a call
 * works only while its unit is set. setSchedule later swaps most units for those of a TvProgram.
 * The recording unit stays in place, so identity, status and times still come from the recording.
 * Parcelling carries six of the units and the schedule.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvAssetUnit;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvProgramUnit;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.TvRecordingUnit;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.TvAssetImpl;
import com.vallenex.android.interfaces.impl.TvProgramImpl;
import com.vallenex.android.interfaces.impl.TvRecordingImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;
import com.vallenex.android.utils.ItvLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class RecTask extends ItvObject implements Parcelable,TvRecording  {

    /**
     * Tag for the debug messages written by setSchedule.
     */
    private static final String TAG = RecTask.class.getSimpleName();

    // SimpleDateFormat is not thread-safe, so instances are pooled and reused
    private static class DateFormatPool extends ArrayList<DateFormat> {
        /**
         * Reuses the most recently recycled format, or creates one when the pool is empty. The
         * pattern ends in a numeric zone offset, and Locale.ROOT keeps parsing independent of the
         * device locale. Both methods lock the pool itself, so a format is handed to only one
         * caller until that caller recycles it.
         */
        public synchronized DateFormat take() {
            int size = size();
            return (size == 0) ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT) : remove(size - 1);
        }
        /**
         * The caller must not touch the format after this call, because another thread may take it
         * at once.
         */
        public synchronized void recycle(DateFormat df) {
            add(df);
        }
    }
    /**
     * One static pool, shared by the two date transformations in RESP_MAPPER, so parsing never
     * needs a format of its own per object.
     */
    private static DateFormatPool ISO8601Format = new DateFormatPool();

    /**
     * Shared by every unit that the JSON constructor builds. Each key names a unit field, and its
     * array lists the JSON field names read for it.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> responseMap) {
            // Several keys read the same JSON name. Both series_info and additional_status_info
            // read "additionalStatusInfo", and both enabled_state and status read "state".
            // Changing one JSON name can therefore move more than one unit field.
            responseMap.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            responseMap.put("CommonInfoUnit.title", new String[]{"title"});
            responseMap.put("CommonInfoUnit.description", new String[]{"description"});
            responseMap.put("CommonInfoUnit.content_id", new String[]{"programId"});
            responseMap.put("TvProgramUnit.channel_id", new String[]{"taskChannelId"});
            responseMap.put("Episodic.episode_title", new String[]{"epizodeTitle"});
            responseMap.put("TvRecordingsUnit.id", new String[]{"id"});
            responseMap.put("TvRecordingUnit.series_id", new String[]{"seriesId"});
            responseMap.put("TvRecordingsUnit.rec_schedule_id", new String[]{"recordScheduleID"});
            responseMap.put("TvRecordingUnit.series_info", new String[]{"additionalStatusInfo"});
            responseMap.put("TvRecordingUnit.additional_status_info", new String[]{"additionalStatusInfo"});
            responseMap.put("TvRecordingUnit.enabled_state", new String[]{"state"});
            responseMap.put("TvRecordingUnit.status", new String[]{"state"});
            responseMap.put("TvRecordingUnit.duration", new String[]{"taskDuration"});
            responseMap.put("TvRecordingUnit.start_date_time", new String[]{"taskStartDateTime"});
            responseMap.put("TvRecordingUnit.schedule_start_date_time", new String[]{"scheduledStartTime"});
            responseMap.put("VideoDetailsUnit.year", new String[]{"year"});

            // Integer division by 1000 that drops the remainder. For example, 5400000 becomes 5400
            // and 999 becomes 0.
            setTransformation("TvRecordingUnit.duration", new ValueTransformation<Integer, Integer>(0, 0) {
                @Override
                public Integer transform(Integer value) {
                    return value/1000;
                }
            });

            // An empty string returns defaultValue without touching the pool. Any "Z" in the text
            // is replaced by "+00:00" before parsing, so a value that ends in that UTC letter is
            // read as a zero offset. The result is epoch milliseconds from Date.getTime().
            setTransformation("TvRecordingUnit.start_date_time", new ValueTransformation<String, Long>("", 0L) {
                @Override
                public Long transform(String value) {
                    Long date = defaultValue;
                    if (!value.isEmpty()) {
                        DateFormat fmt = ISO8601Format.take();
                        try {
                            // A ParseException leaves date at defaultValue. The warning is logged
                            // and the method returns normally, so one bad field does not stop the
                            // rest of the object from parsing.
                            date = fmt.parse(value.replace("Z", "+00:00")).getTime();
                        } catch (ParseException e) {
                            ItvLog.w(e.toString(), "failed to parse RecTask date " + value, e);
                        }
                        // Sits after the try/catch, so the format goes back to the pool both after
                        // a successful parse and after a caught ParseException.
                        ISO8601Format.recycle(fmt);
                    }
                    return date;
                }
            });
            // Same parsing as start_date_time, for the scheduled start field. Both use the shared
            // pool and fall back to defaultValue on empty or unparseable text.
            setTransformation("TvRecordingUnit.schedule_start_date_time", new ValueTransformation<String, Long>("", 0L) {
                @Override
                public Long transform(String value) {
                    Long date = defaultValue;
                    if (!value.isEmpty()) {
                        DateFormat fmt = ISO8601Format.take();
                        try {
                            date = fmt.parse(value.replace("Z", "+00:00")).getTime();
                        } catch (ParseException e) {
                            ItvLog.w(e.toString(), "failed to parse RecTask date " + value, e);
                        }
                        ISO8601Format.recycle(fmt);
                    }
                    return date;
                }
            });
        }
    };

    @Override
    protected String getUniqueId() {
        // Identity comes from the recording unit's URI. Two tasks with the same recording URI
        // therefore count as the same object, and mTvRecording must be set before this is called.
        return getUri();
    }

    /**
     * Reads the units in exactly the order writeToParcel writes them, so the two methods must
     * change together. Only these six units are restored. mTvAsset, mVideoDetails, mCredits and
     * mGenre stay null in the new object.
     */
    protected RecTask(Parcel in) {
        // If a unit was written as null, it comes back as null here.
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mTvProgram = in.readParcelable(TvProgramImpl.class.getClassLoader());
        mEpisodic= in.readParcelable(EpisodicImpl.class.getClassLoader());
        mTvRecording = in.readParcelable(TvRecordingImpl.class.getClassLoader());


        mSchedule = in.readParcelable(TvProgramImpl.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each unit is written at a fixed position. A unit added or moved here needs the matching
        // read at the same position in the Parcel constructor, or every later read picks up the
        // wrong object.
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo,flags);
        dest.writeParcelable(mTvProgram,flags);
        dest.writeParcelable(mEpisodic,flags);
        dest.writeParcelable(mTvRecording,flags);

        dest.writeParcelable(mSchedule,flags);
    }

    /**
     * Android uses this to rebuild tasks and arrays of tasks from a Parcel. Each task goes through
     * the Parcel constructor.
     */
    public static final Creator<RecTask> CREATOR = new Creator<RecTask>() {
        @Override
        public RecTask createFromParcel(Parcel in) {
            return new RecTask(in);
        }

        @Override
        public RecTask[] newArray(int size) {
            return new RecTask[size];
        }
    };

    @Override
    public TvRecordingUnit getTvRecordingUnit() {
        return mTvRecording;
    }

    @Override
    public void setTvRecordingUnit(TvRecordingUnit tvRecordingUnit) {
        mTvRecording = tvRecordingUnit;
    }

    @Override
    public TvAssetUnit getTvAssetUnit() {
        return mTvAsset;
    }

    @Override
    public void setTvAssetUnit(TvAssetUnit tvAssetUnit) {
        mTvAsset = tvAssetUnit;
    }

    @Override
    public TvProgramUnit getTvProgramUnit() {
        return mTvProgram;
    }

    @Override
    public void setTvProgramUnit(TvProgramUnit tvProgramUnit) {
        mTvProgram = tvProgramUnit;
    }

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mVideoDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit videoDetailsUnit) {
        mVideoDetails = videoDetailsUnit;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit commonInfo) {
        mCommonInfo = commonInfo;
    }

    @Override
    public String getUri() {
        // Same value as getRecordingUri, so the URI always follows whatever recording unit is set
        // at the time.
        return mTvRecording.getRecordingUri();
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
        // Checks for an image for the DETAILS usage first. The thumbnail is looked at only when no
        // DETAILS image exists, and either one is enough to return true.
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
        // Picks the source type from the recording unit's network flag alone. True gives
        // NETWORK_RECORDING and false gives LOCAL_RECORDING.
        return mTvRecording.isNetworkDVR() ?
                ExternalSourceType.NETWORK_RECORDING : ExternalSourceType.LOCAL_RECORDING;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return mCommonInfo.isTechnicallyPlayable();
    }

    @Override
    @Deprecated
    public void setUri(String uri) {
        // ignore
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
    public void setCreditsUnit(CreditsUnit credits) {
        mCredits = credits;
    }

    @Override
    public void setHosts(List<ItvPersonObject> hosts) {
        // This method and the credit methods below it forward to mCredits, so they need a credits
        // unit. The JSON constructor, setCreditsUnit or setSchedule with a TvAsset provide one.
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
    public EpisodicUnit getEpisodicUnit() {
        return mEpisodic;
    }

    @Override
    public void setEpisodicUnit(EpisodicUnit episodic) {
        mEpisodic = episodic;
    }

    @Override
    public String getSeasonEpisodeString(Context context) {
        // The episode methods need mEpisodic to be set. The JSON constructor and the Parcel
        // constructor set it, and setSchedule replaces it only when the program is Episodic.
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
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit genre) {
        mGenre = genre;
    }

    @Override
    public void setGenre(String genre) {
        // The genre methods forward to mGenre. It is set by the JSON constructor, setGenreUnit, or
        // setSchedule with a Genre program.
        mGenre.setGenre(genre);
    }

    @Override
    public String getGenre() {
        return mGenre.getGenre();
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentallyRestrictedUnit) {
        mParental = parentallyRestrictedUnit;
    }

    @Override
    public ParentalControlManager.AssetParentalData getRatingData() {
        return mParental.getRatingData();
    }

    @Override
    public ItvObjectType getType() {
        return ItvObjectType.RECORDING;
    }

    @Override
    public ParentalControlManager.Response getParentalResponseObject() {
        return mParental.getParentalResponseObject();
    }

    @Override
    public boolean isRestricted() {
        // Unlike isMarkedAsRestricted, which only reads the unit's flag, this asks the
        // session-wide parental manager to judge this object. The method returns the negation of
        // isAllowed.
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
    public boolean isSeries() {
        return mTvRecording.isSeries();
    }

    @Override
    public boolean isEnabled() {
        return mTvRecording.isEnabled();
    }

    @Override
    public boolean isValid(TvRecordingUnit.Type dataType) {
        return mTvRecording.isValid(dataType);
    }

    @Override
    public boolean isTask() {
        // Always true, which separates scheduled recording tasks from other TvRecording objects.
        return true;
    }

    @Override
    public boolean isNetworkDVR() {
        return this.mTvRecording.isNetworkDVR();
    }

    @Override
    public String getId() {
        return this.mTvRecording.getId();
    }

    @Override
    public String getSeriesId() {
        return this.mTvRecording.getSeriesId();
    }

    @Override
    public String getRecScheduleId() {
        return this.mTvRecording.getRecScheduleId();
    }

    @Override
    public String getDeviceId() {
        return this.mTvRecording.getDeviceId();
    }

    @Override
    public String getDeviceName() {
        return this.mTvRecording.getDeviceName();
    }

    @Override
    public ScheduleStatus getStatus() {
        return this.mTvRecording.getStatus();
    }

    @Override
    public void setStatus(ScheduleStatus status) {
        this.mTvRecording.setStatus(status);
    }

    @Override
    public String getAdditionalStatusInfo() {
        return this.mTvRecording.getAdditionalStatusInfo();
    }

    @Override
    public String getRecordingUri() {
        return this.mTvRecording.getRecordingUri();
    }

    /**
     * @return always an empty string
     */
    @Override
    public String getSrsRecordTaskId() {
        return "";
    }

    @Override
    public void setRecorder(Recorder recorder) {
        this.mTvRecording.setRecorder(recorder);
    }

    @Override
    public TvProgram getSchedule() {
        return mSchedule;
    }

    /**
     * mTvRecording is left alone, so status, URI and times stay the recording's own. The title in
     * the first log line is the one from before the replacement.
     */
    @Override
    public void setSchedule(TvProgram tvProgram) {
        ItvLog.d(TAG, "setting schedule TvProgram for " + getTitle());
        mSchedule = tvProgram;
        // Parental, common-info and program units are always replaced, so tvProgram must not be
        // null. The units handled below are replaced only when tvProgram implements the matching
        // interface; otherwise the earlier units stay. For example, a program that is Episodic but
        // not a TvAsset keeps the old credits, asset and video-details units.
        setParentallyRestrictedUnit(tvProgram.getParentallyRestrictedUnit());
        setCommonInfo(tvProgram.getCommonInfoUnit());
        setTvProgramUnit(tvProgram.getTvProgramUnit());
        if (tvProgram instanceof  Episodic) {
            setEpisodicUnit(((Episodic)tvProgram).getEpisodicUnit());
        }
        if (tvProgram instanceof TvAsset) {
            ItvLog.d(TAG, "setting schedule TvAsset for " + getTitle());
            TvAsset tvAsset = (TvAsset) tvProgram;
            setCreditsUnit(tvAsset.getCreditsUnit());
            setTvAssetUnit(tvAsset.getTvAssetUnit());
            setVideoDetailsUnit(tvAsset.getVideoDetailsUnit());
        }
        if (tvProgram instanceof  Genre) {
            setGenreUnit(((Genre)tvProgram).getGenreUnit());
        }
    }

    @Override
    public long getScheduleStartDateTime() {
        // Read from the recording unit, not from mSchedule, so it reflects the recording data even
        // after setSchedule.
        return mTvRecording.getScheduleStartDateTime();
    }

    @Override
    public TvAssetUnit.ScheduleType getScheduleType() {
        // This and the two methods below need mTvAsset. It is set by the JSON constructor,
        // setTvAssetUnit, or setSchedule with a TvAsset.
        return mTvAsset.getScheduleType();
    }

    @Override
    public CommonInfo getSeasonObject() {
        return mTvAsset.getSeasonObject();
    }

    @Override
    public CommonInfo getMetadataObject() {
        return mTvAsset.getMetadataObject();
    }

    @Override
    public long getStartDateTime() {
        return this.mTvRecording.getStartDateTime();
    }

    @Override
    public int getDuration() {
        return this.mTvRecording.getDuration();
    }

    @Override
    public long getEndDateTime() {
        return this.mTvRecording.getEndDateTime();
    }

    @Override
    public String getUuid() {
        return this.mTvRecording.getUuid();
    }

    @Override
    public boolean isCurrentlyRunning() {
        // Program timing and channel come from mTvProgram, which setSchedule replaces.
        // getChannelId can therefore change after setSchedule, while start and end times come from
        // the recording unit and do not.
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
        // The video-detail methods forward to mVideoDetails, which must be set. The JSON
        // constructor, setVideoDetailsUnit, or setSchedule with a TvAsset provide it.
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

    @Override
    public boolean isCatchupEnabled(long currentTimeMillis) {
        return mTvProgram.isCatchupEnabled(currentTimeMillis);
    }

    @Override
    public void scheduleForRecording(Task task) {

    }

    @Override
    public boolean isRestartEnabled() {
        // This and the methods below return fixed values: restart and nDVR off, UNSCHEDULED, never
        // expired, an expiry time of -1 and an empty expiry string.
        return false;
    }

    @Override
    public boolean isNdvrEnabled() {
        return false;
    }

    @Override
    public Task isScheduled() {
        return Task.UNSCHEDULED;
    }

    @Override
    public boolean isExpired(long currentTime) {
        return false;
    }

    @Override
    public long getExpiresDateTime() {
        return -1;
    }

    @Override
    public String getExpiresDateTimeString() {
        return "";
    }

    /**
     * Every interface call is answered by one of these units. Each field is set only by the
     * constructors, the unit setters and setSchedule.
     */
    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private TvProgramUnit mTvProgram;
    private EpisodicUnit mEpisodic;
    private TvRecordingUnit mTvRecording;
    private TvAssetUnit mTvAsset;
    private VideoDetailsUnit mVideoDetails;
    private CreditsUnit mCredits;
    private GenreUnit mGenre;
    /**
     * The program last passed to setSchedule. It is null after the JSON constructor until
     * setSchedule runs.
     */
    private TvProgram mSchedule;

    RecTask(TvRecording task) {
        // The base object gets no owner and no JSON, so only the unit fields carry data in the
        // copy.
        super(null, null);
        // Only another RecTask is accepted; any other TvRecording throws IllegalArgumentException.
        // RecTask's getters return its fields directly, so the copy holds the same unit objects. A
        // setter that goes through a unit, such as setTitle, therefore changes the source task as
        // well.
        if (task instanceof RecTask) {
            mParental = task.getParentallyRestrictedUnit();
            mCommonInfo = task.getCommonInfoUnit();
            mTvProgram = task.getTvProgramUnit();
            mEpisodic = task.getEpisodicUnit();
            mTvAsset = task.getTvAssetUnit();
            mVideoDetails = task.getVideoDetailsUnit();
            mTvRecording = task.getTvRecordingUnit();
            mCredits = task.getCreditsUnit();
            mGenre = task.getGenreUnit();
            mSchedule = task.getSchedule();

        } else {
            throw new IllegalArgumentException("copy constructor should be with the same type");
        }
    }

	public  RecTask(ItvJSONParser<?> owner, JSONObject json) {
        // Each unit is built from the same JSON object and owner. The first seven units share
        // RESP_MAPPER, so a key added to the map can reach any of those units. Credits and genre
        // come from their factories without the mapper.
        super(owner, json);
        mParental = new ParentallyRestrictedImpl(ItvObjectType.RECORDING, RESP_MAPPER, owner, json);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, owner, json);
        mTvProgram = new TvProgramImpl(RESP_MAPPER, owner, json);
        mEpisodic = new EpisodicImpl(RESP_MAPPER,owner,json);
        mTvAsset = new TvAssetImpl(RESP_MAPPER, owner, json);
        mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, owner, json);
        mTvRecording = new TvRecordingImpl(RESP_MAPPER, owner, json);
        mCredits = CreditsFactory.newUnit(owner, json);
        mGenre = GenreFactory.newUnit(owner, json);
	}
}
