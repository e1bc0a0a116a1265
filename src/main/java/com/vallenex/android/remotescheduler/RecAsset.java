/*
 * Represents one DVR recording as a playable, parentally rated TV asset. It composes separate
 * units (common info, program, episodic, credits, genre, playable resources, recording state and
 * more) and forwards each interface method to the unit that owns the data. Instances come from a
 * JSON record through RESP_MAPPER, from another RecAsset by copy or by shared reference, or from a
 * Parcel whose read order mirrors writeToParcel. After parsing, setSchedule can swap most units
 * for those of the matching TvProgram, while mRSCommonInfo keeps the info parsed from the
 * recording record itself. Date parsing borrows SimpleDateFormat instances from small synchronized
 * pools.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvPlayableObject;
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
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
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
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most getters and setters act directly on the unit fields, so replacing a unit through a setter
 * or through setSchedule changes what every related getter returns.
 */
public class RecAsset extends ItvObject implements Parcelable, TvRecording, Playable {
    /**
     * Shared by every JSON-built instance. Each key names a unit and one of its attributes, and
     * the array lists the JSON field name or names that feed it. Keys given a transformation have
     * their raw JSON value converted before the unit stores it.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> responseMap) {
            responseMap.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
            responseMap.put("CommonInfoUnit.title", new String[] { "title" });
            responseMap.put("CommonInfoUnit.description", new String[] { "description" });
            responseMap.put("CommonInfoUnit.content_id", new String[] { "programId" });
            responseMap.put("CommonInfoUnit.analytics_sub_object_id", new String[] { "id" });
            // Both channel_id here and analytics_object_id below list two candidate field names,
            // scheduledChannelId and id.
            responseMap.put("TvProgramUnit.channel_id", new String[] { "scheduledChannelId", "id"});
            responseMap.put("Episodic.episode_title", new String[] { "epizodeTitle" });
            responseMap.put("TvRecordingsUnit.id", new String[] { "id" });
            responseMap.put("TvRecordingUnit.series_id", new String[] { "seriesId" });
            responseMap.put("TvRecordingsUnit.rec_schedule_id", new String[] { "recordScheduleID" });
            // series_info and additional_status_info both read the same additionalStatusInfo
            // field.
            responseMap.put("TvRecordingUnit.series_info", new String[] { "additionalStatusInfo" });
            responseMap.put("TvRecordingUnit.additional_status_info", new String[] { "additionalStatusInfo" });
            responseMap.put("TvRecordingUnit.enabled_state", new String[] { "state" });
            responseMap.put("TvRecordingUnit.status", new String[] { "writeStatus" });
            responseMap.put("TvRecordingUnit.srs_task_id", new String[] { "srsRecordTaskID" });
            responseMap.put("TvRecordingUnit.duration", new String[] { "recordedDuration" });
            responseMap.put("TvRecordingUnit.start_date_time", new String[] { "startTime" });
            responseMap.put("TvRecordingUnit.schedule_start_date_time", new String[] { "scheduledStartTime" });
            responseMap.put("TvRecordingUnit.uuid", new String[] { "memorizedEpgId" });
            responseMap.put("VideoDetailsUnit.year", new String[] { "year" });
            responseMap.put("PlayableUnit.position", new String[] { "lastPlaybackPosition" });
            responseMap.put("PlayableUnit.analytics_object_id", new String[] { "scheduledChannelId", "id" });
            responseMap.put("PlayableUnit.playable_id", new String[] { "id" });
            responseMap.put("PlayableUnit.multiple_playback_resources", new String[] { "resources" });
            responseMap.put("PlayableUnit.denied_platforms", new String[] { "playback_blocking_rule" });
            responseMap.put("PlayableResource.resource_encryption", new String[]{"encrypted"});
            responseMap.put("PlayableResource.resource_playback_url", new String[]{"url"});
            responseMap.put("PlayableResource.resource_protocol", new String[]{"protocolInfo"});
            responseMap.put("PlayableResource.resource_analytics_sub_object_id", new String[]{"relatedAssetId"});
            // Maps the JSON boolean encrypted to a string: true gives "Some" and false gives
            // "None".
            setTransformation("PlayableResource.resource_encryption", new ResponseDataMapper.ValueTransformation<Boolean, String>(false, "None") {
                @Override
                public String transform(Boolean o) {
                    return o ? "Some" : "None";
                }
            });
            // Derives a protocol name from the protocolInfo text by substring checks rather than
            // reading a protocol field directly.
            setTransformation("PlayableResource.resource_protocol", new ResponseDataMapper.ValueTransformation<String, String>("", "") {
                @Override
                public String transform(String protocolInfo) {
                    // Starts empty, so a null value, or text with no manifest or rtsp hint, yields
                    // "" rather than a protocol name.
                    String protocol = "";
                    if (protocolInfo != null) {
                        // Checks run in order, so text containing both ".m3u8" and "dash" is
                        // classed as HLS. For example, text ending in .mpd gives DASH, and text
                        // beginning with rtsp gives RTSP.
                        if (protocolInfo.contains(".m3u8") || protocolInfo.contains("vnd.apple.mpegurl")) {
                            protocol = PlayableResource.Protocol.HLS.name();
                        } else if (protocolInfo.contains(".mpd") || protocolInfo.contains("dash")) {
                            protocol = PlayableResource.Protocol.DASH.name();
                        } else if (protocolInfo.startsWith("rtsp")) {
                            protocol = PlayableResource.Protocol.RTSP.name();
                        }
                    }
                    return protocol;
                }
            });
            responseMap.put("PlayableResource.resource_playback_url", new String[] { "url" });
            // Converts an ISO 8601 text timestamp to epoch milliseconds. An empty string or a
            // parse failure leaves defaultValue as the result, and a failure is only logged.
            setTransformation("TvRecordingUnit.start_date_time", new ResponseDataMapper.ValueTransformation<String, Long>("", 0L) {
                @Override
                public Long transform(String s) {
                    Long result = defaultValue;
                    if (!s.isEmpty()) {
                        // Borrows a formatter from the pool so concurrent parses never share one
                        // SimpleDateFormat, which is not thread-safe. It is handed back once
                        // parsing ends, including after a ParseException.
                        DateFormat format = ISO8601_FORMAT.take();
                        try {
                            // Every "Z" is replaced with "+00:00" so the UTC designator is given
                            // as a numeric offset for the pattern's Z field. getTime() then yields
                            // milliseconds since the epoch.
                            result = format.parse(s.replace("Z", "+00:00")).getTime();
                        } catch (ParseException e) {
                            ItvLog.w(e.toString(), "failed to parse RecAsset date " + s, e);
                        }
                        ISO8601_FORMAT.recycle(format);
                    }
                    return result;
                }
            });
            // Same conversion as start_date_time, applied to the scheduled start time instead.
            setTransformation("TvRecordingUnit.schedule_start_date_time", new ResponseDataMapper.ValueTransformation<String, Long>("", 0L) {
                @Override
                public Long transform(String s) {
                    Long result = defaultValue;
                    if (!s.isEmpty()) {
                        DateFormat format = ISO8601_FORMAT.take();
                        try {
                            result = format.parse(s.replace("Z", "+00:00")).getTime();
                        } catch (ParseException e) {
                            ItvLog.w(e.toString(), "failed to parse RecAsset date " + s, e);
                        }
                        ISO8601_FORMAT.recycle(format);
                    }
                    return result;
                }
            });
            // Turns an "HH:mm:ss" bookmark into whole seconds. Because the borrowed formatter is
            // set to UTC, "01:02:03" parses to 3,723,000 ms and then to 3723 seconds. An
            // unparsable value keeps defaultValue.
            setTransformation("PlayableUnit.position", new ResponseDataMapper.ValueTransformation<String, Integer>("00:00:00", 0) {
                @Override
                public Integer transform(String o) {
                    Integer result = defaultValue;
                    DateFormat format = BOOKMARK_FORMAT.take();
                    try {
                        // Integer division by 1000 truncates any milliseconds, giving seconds.
                        result = (int) (format.parse(o).getTime() / 1000);
                    } catch (ParseException e) {
                        ItvLog.w(e.toString(), "failed to parse RecAsset bookmark " + o, e);
                    }
                    return result;
                }
            });
        }
    };

    /**
     * Common info used for title, description, images and content id; setSchedule may replace it
     * with the program's.
     */
    private CommonInfoUnit mCommonInfo;
    /**
     * Common info parsed from the recording record. The JSON constructor points it at the same
     * object as mCommonInfo, and setSchedule never replaces it, so it keeps the recording's own
     * data, which getAnalyticsSubObjectId reads for local recordings.
     */
    private CommonInfoUnit mRSCommonInfo;
    private ParentallyRestrictedUnit mParental;
    private TvProgramUnit mTvProgram;
    private EpisodicUnit mEpisodic;
    private VideoDetailsUnit mVideoDetails;
    private CreditsUnit mCredits;
    private GenreUnit mGenre;
    private PlayableUnit mPlayable;
    private TvAssetUnit mTvAsset;
    private TvRecordingUnit mTvRecording;
    /**
     * Program the recording was scheduled from; null until setSchedule runs, or until a copy or
     * Parcel supplies one.
     */
    private TvProgram mSchedule;

    @Override
    public PlayableUnit getPlayableUnit() {
        return mPlayable;
    }

    @Override
    public void setPlayableUnit(PlayableUnit obj) {
        mPlayable = obj;
    }

    /**
     * Identity is the recording URI from the recording unit, so two objects with the same
     * recording URI get the same unique id.
     */
    @Override
    protected String getUniqueId () {return getUri();}

    /**
     * Builds a fresh impl for each unit from the matching unit of rhs. When rhs has a schedule,
     * setSchedule then replaces the parental, common info and program units, and any episodic,
     * credits, asset, video details and genre units the schedule offers. In that case only
     * mRSCommonInfo, mTvRecording and mPlayable keep the impls built here.
     */
    public RecAsset(RecAsset rhs) {
        // No parser or JSON goes to the base class because every unit is taken from rhs.
        super(null, null);
        mParental = new ParentallyRestrictedImpl(rhs.getParentallyRestrictedUnit());
        mCommonInfo = new CommonInfoImpl(rhs.getCommonInfoUnit());
        mRSCommonInfo = new CommonInfoImpl(rhs.getRSCommonInfoUnit());
        mTvProgram = new TvProgramImpl(rhs.getTvProgramUnit());
        mEpisodic = new EpisodicImpl(rhs.getEpisodicUnit());
        mTvAsset = new TvAssetImpl(rhs.getTvAssetUnit());
        mVideoDetails = new VideoDetailsImpl(rhs.getVideoDetailsUnit());
        mTvRecording = new TvRecordingImpl(rhs.getTvRecordingUnit());
        mCredits = new CreditsImpl(rhs.getCreditsUnit());
        mGenre = new GenreImpl(rhs.getGenreUnit());
        mPlayable = new PlayableImpl(rhs.getPlayableUnit());
        
        // Going through setSchedule rather than assigning mSchedule makes the units match the
        // schedule the same way they do in rhs.
        final TvProgram schedule = rhs.getSchedule();
        if (schedule != null) {
            setSchedule(schedule);
        }
    }

    /**
     * Package-private shallow copy: the new object shares every unit instance and the schedule
     * with rhs, so a change made through a shared unit's setter shows in both. Only a RecAsset is
     * accepted; any other TvRecording raises IllegalArgumentException.
     */
    RecAsset(TvRecording rhs) {
        super(null, null);
        if (rhs instanceof RecAsset) {
            mParental = rhs.getParentallyRestrictedUnit();
            mCommonInfo = rhs.getCommonInfoUnit();
            mRSCommonInfo = ((RecAsset)rhs).getRSCommonInfoUnit();
            mTvProgram = rhs.getTvProgramUnit();
            mEpisodic = rhs.getEpisodicUnit();
            mTvAsset = rhs.getTvAssetUnit();
            mVideoDetails = rhs.getVideoDetailsUnit();
            mTvRecording = rhs.getTvRecordingUnit();
            mCredits = rhs.getCreditsUnit();
            mGenre = rhs.getGenreUnit();
            mSchedule = rhs.getSchedule();
            mPlayable = ((RecAsset)rhs).getPlayableUnit();
        } else {
            throw new IllegalArgumentException("copy constructor should be with the same type");
        }
    }
    
    /**
     * Parses every unit from the same JSON object through RESP_MAPPER, then normalizes HLS
     * resources and sets the status from whether any playback URL exists.
     */
    public RecAsset(ItvJSONParser<?> p, JSONObject src) throws ParseException, InstantiationException {
        super(p, src);
        mParental = new ParentallyRestrictedImpl(ItvObjectType.RECORDING, RESP_MAPPER, p, src);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, p, src);
        // Both fields start as the same object; mCommonInfo may later be replaced by setSchedule
        // while this one stays.
        mRSCommonInfo = mCommonInfo;
        mTvProgram = new TvProgramImpl(RESP_MAPPER, p, src);
        mEpisodic = new EpisodicImpl(RESP_MAPPER, p, src);
        mTvAsset = new TvAssetImpl(RESP_MAPPER, p, src);
        mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, p, src);
        mTvRecording = new TvRecordingImpl(RESP_MAPPER, p, src);
        mPlayable = new PlayableImpl(RESP_MAPPER, p, src);
        // Credits and genre units come from factories, which take the parser and source but not
        // RESP_MAPPER.
        mCredits = CreditsFactory.newUnit(p, src);
        mGenre = GenreFactory.newUnit(p, src);
        // A RemoteScheduler must exist in the session. The check runs after the units are parsed,
        // so a missing scheduler discards that work by throwing InstantiationException.
        final RemoteScheduler rs = ItvSession.getInstance().getRemoteScheduler();
        if (rs == null) throw new InstantiationException("Can't parse RecAsset without RemoteScheduler");
        // Resource post-processing and the status override happen only when the JSON has a
        // resources key; otherwise the status stays as mapped from writeStatus.
        if (p.has(src, "resources")) {
            JSONArray resources = p.getJSONArray(src, "resources");
            // The array read here is used only for this log line; the loop works on the resources
            // already parsed into mPlayable.
            ItvLog.d(TAG, "got " + resources.length());
            boolean hasAtLeastOneUrl = false;
            // Edits the list returned by mPlayable in place, so the reordering below is what later
            // resource lookups see.
            ArrayList<PlayableResource> all = mPlayable.getMultiplePlayableResources();
            ArrayList<PlayableResource> hls = null;
            // The explicit iterator lets entries be removed during the scan. HLS replacements are
            // collected separately and appended after the loop, because adding to an ArrayList
            // mid-iteration would make the iterator throw ConcurrentModificationException.
            for (Iterator<PlayableResource> iter = all.iterator(); iter.hasNext(); ) {
                PlayableResource resource = iter.next();
                if (resource.hasPlaybackUrl()) {
                    hasAtLeastOneUrl = true;
                    // A URL containing .m3u8 whose protocol is not HLS gets moved: it is removed
                    // here and re-added as an HLS copy with the same encryption, URL and
                    // sub-object id. For example, [A (DASH, .m3u8 URL), B (HLS)] ends as [B, A
                    // copied as HLS].
                    if (resource.getPlaybackUrl().contains(".m3u8") && resource.getPlayableProtocol() != PlayableResource.Protocol.HLS) {
                        iter.remove();
                        if (hls == null) {
                            hls = new ArrayList<>();
                        }
                        final PlayableResource dup = new PlayableResourceImpl(resource.isEncrypted(), PlayableResource.Protocol.HLS, resource.getPlaybackUrl(), resource.getAnalyticsSubObjectId());
                        hls.add(dup);
                    }
                }
            }
            if (hls != null) {
                all.addAll(hls);
            }
            // One resource with a URL is enough to mark the asset ingested. If none has one,
            // including when the list is empty, the asset is marked failed.
            if (hasAtLeastOneUrl) {
                setStatus(ScheduleStatus.ASSET_INGESTED);
            } else {
                setStatus(ScheduleStatus.ASSET_FAILED);
            }
        }
    }
    
    /**
     * Status lives on the recording unit, so this changes what getStatus returns.
     */
    @Override
    public void setStatus(ScheduleStatus status) {
        mTvRecording.setStatus(status);
    }

    /**
     * Parcelable factory that rebuilds a RecAsset through the Parcel constructor.
     */
    public static final Creator<RecAsset> CREATOR = new Creator<RecAsset>() {
        @Override
        public RecAsset createFromParcel(final Parcel in) {
            return new RecAsset(in);
        }

        @Override
        public RecAsset[] newArray(final int size) {
            return new RecAsset[size];
        }
    };

    /**
     * Reads the units in exactly the order writeToParcel writes them; changing either method alone
     * would give each field another unit's data. The schedule is read with TvProgram's class
     * loader.
     */
    protected RecAsset(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mRSCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mTvProgram = in.readParcelable(TvProgramImpl.class.getClassLoader());
        mEpisodic = in.readParcelable(EpisodicImpl.class.getClassLoader());
        mVideoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
        mCredits = in.readParcelable(CreditsImpl.class.getClassLoader());
        mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
        mPlayable = in.readParcelable(PlayableImpl.class.getClassLoader());
        mTvAsset = in.readParcelable(TvAssetImpl.class.getClassLoader());
        mTvRecording = in.readParcelable(TvRecordingImpl.class.getClassLoader());
        mSchedule = in.readParcelable(TvProgram.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all twelve fields, including a possibly null mSchedule, in the order the Parcel
     * constructor reads them back. mCommonInfo and mRSCommonInfo are written separately, so after
     * unparcelling they are two distinct objects even if they were one before.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mRSCommonInfo, flags);
        dest.writeParcelable(mTvProgram, flags);
        dest.writeParcelable(mEpisodic, flags);
        dest.writeParcelable(mVideoDetails, flags);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mGenre, flags);
        dest.writeParcelable(mPlayable, flags);
        dest.writeParcelable(mTvAsset, flags);
        dest.writeParcelable(mTvRecording, flags);
        dest.writeParcelable(mSchedule, flags);
    }

    // Recording Unit
    @Override
    public TvRecordingUnit getTvRecordingUnit() {
        return mTvRecording;
    }

    /**
     * Replacing the recording unit also changes getUri, getUniqueId, getStatus and
     * getExternalSourceType, which all read it.
     */
    @Override
    public void setTvRecordingUnit(TvRecordingUnit obj) {
        mTvRecording = obj;
    }

    // TvAsset Unit
    @Override
    public TvAssetUnit getTvAssetUnit() {
        return mTvAsset;
    }

    @Override
    public void setTvAssetUnit(TvAssetUnit obj) {
        mTvAsset = obj;
    }

    // Program Unit
    @Override
    public TvProgramUnit getTvProgramUnit() {
        return mTvProgram;
    }

    @Override
    public void setTvProgramUnit(TvProgramUnit obj) {
        mTvProgram = obj;
    }

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mVideoDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit obj) {
        mVideoDetails = obj;
    }

    public CommonInfoUnit getRSCommonInfoUnit() {
        return mRSCommonInfo;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    /**
     * Replaces only the common info used for display; mRSCommonInfo is left as it was.
     */
    @Override
    public void setCommonInfo(CommonInfoUnit info) {
        mCommonInfo = info;
    }

    /**
     * The URI always comes from the recording unit; setUri has no effect on it.
     */
    @Override
    public String getUri() {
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

    /**
     * Default image size used by getImage() and hasDefaultImage().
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
     * @return the image of the default size corresponding to {@link #getDefaultImageUsage()}
     */
    @Override
    public ItvCommonObject.Image getImage() {
        return getImage(getDefaultImageUsage());
    }

    /**
     * @return whether the image of the exact size {@code usage} is defined
     */
    @Override
    public boolean hasImage(ImageUsage usage) {
        return mCommonInfo.hasImage(usage);
    }

    /**
     * @return whether at least the image of the default or some other size is defined
     */
    @Override
    public boolean hasDefaultImage() {
        // A thumbnail alone makes this true when no DETAILS image exists.
        return hasImage(getDefaultImageUsage()) ||
                getThumbnail() != null;
    }

    @Override
    public String getChildren() {
        return mCommonInfo.getChildren();
    }

    /**
     * @return id of the related asset
     */
    @Override
    public String getAnalyticsSubObjectId() {
        // Local recordings take the id from the recording's own common info. Network recordings
        // take it from the default playable resource, or get an empty string when there is none.
        return (getExternalSourceType() == ExternalSourceType.LOCAL_RECORDING)
                ? mRSCommonInfo.getAnalyticsSubObjectId()
                : (mPlayable.getDefaultPlayableResource() != null)
                        ? mPlayable.getDefaultPlayableResource().getAnalyticsSubObjectId()
                        : "";
    }

    /**
     * Retrieve the default playback URL and the corresponding parameters to use for playing Asset
     *
     * @return the default {@link PlayableResource} object
     */
    public PlayableResource getDefaultPlayableResource() {
        // Forwarded to the playable unit. After JSON parsing, its list may already have had
        // non-HLS .m3u8 entries rewritten as HLS and moved to the end.
        return mPlayable.getDefaultPlayableResource();
    }

    /**
     * Retrieves the list of all Playback URL's and the corresponding parameters to use for playing Asset
     *
     * @return {@link PlayableResource} object list
     */
    public ArrayList<PlayableResource> getMultiplePlayableResources() {
        return mPlayable.getMultiplePlayableResources();
    }

    /**
     * Retrieves the Playback URL and the corresponding parameters to use for playing Asset
     * matching the protocol and encryption mode specified
     *
     * @param transport protocol to use for playback
     * @param encrypted encryption flag
     * @return PlayableResource object matching criteria
     */
    public PlayableResource getPlayableResource(PlayableResource.Protocol transport, int encrypted) {
        return mPlayable.getPlayableResource(transport, encrypted);
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        // Derived only from the recording unit's network DVR flag: true gives NETWORK_RECORDING,
        // and false gives LOCAL_RECORDING.
        return (mTvRecording.isNetworkDVR() ? ExternalSourceType.NETWORK_RECORDING : ExternalSourceType.LOCAL_RECORDING);
    }

    /**
     * set last bookmark position for the AssetContent
     * @param position in seconds
     */
    @Override
    public void setPosition(final int position) {
        mPlayable.setPosition(position);
    }

    /**
     * get last bookmark position for a user
     * @return bookmark position in seconds
     */
    @Override
    public int getPosition() {
        // Seconds, as produced from an HH:mm:ss bookmark by the PlayableUnit.position
        // transformation when parsed from JSON.
        return mPlayable.getPosition();
    }

    /**
     * Returns PlayableId for info GET request
     */
    @Override
    public String getPlayableId() {
        return mPlayable.getPlayableId();
    }

    /**
     * Hands the new playable to the existing playable unit rather than replacing mPlayable.
     */
    @Override
    public void setPlayable (final Playable newPlayable) {
        mPlayable.setPlayable(newPlayable);
    }

    /**
     *
     * @return true by default
     */
    @Override
    public boolean isTrickplayAllowed() {
        return true;
    }

    /**
     * Returns a new ItvPlayableObject built from this object, not a RecAsset.
     */
    public Playable clone() {
        return new ItvPlayableObject(this);
    }


    public String getAnalyticsObjectId() {
        return mPlayable.getAnalyticsObjectId();
    }

    /**
     *
     * @return true if last bookmark playback position support is available
     */
    @Override
    public boolean isBookmarkSupported() {
        return true;
    }

    /**
     * Checks if the asset content can be played on device
     * Availability of playable resources are checked
     *
     * @return true if asset playback resources are available otherwise false
     */
    @Override
    public boolean isTechnicallyPlayable() {
        return mPlayable.isTechnicallyPlayable();
    }

    /**
     * Helper method to check if playback is denied or allowed
     *
     * @return true if playback is allowed otherwise false
     */
    @Override
    public boolean isPlayableDirectly() {
        return mPlayable.isPlayableDirectly();
    }

    /**
     * Helper method to check if playback is denied
     *
     * @param platform platform to check
     * @return true if playback is denied otherwise false
     */
    @Override
    public boolean isPlaybackDenied(PlayableUnit.DeniedPlatform platform) {
        return mPlayable.isPlaybackDenied(platform);
    }

    /**
     * Does nothing; the URI is always read from the recording unit.
     */
    @Override
    @Deprecated
    public void setUri(final String uri) {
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

    // Credits Unit
    @Override
    public CreditsUnit getCreditsUnit() { return mCredits; }

    /**
     * Replacing the credits unit redirects all the credit setters and getters below to the new
     * unit.
     */
    @Override
    public void setCreditsUnit(CreditsUnit obj) {
        mCredits = obj;
    }

    @Override
    public void setHosts(List<ItvPersonObject> hosts) { mCredits.setHosts(hosts); }

    @Override
    public void setDirectors(List<ItvPersonObject> directors) {
        mCredits.setDirectors(directors);
    }

    @Override
    public void setActors(List<ItvPersonObject> actors) {
        mCredits.setActors(actors);
    }

    @Override
    public void setCastString(String actors) {
        mCredits.setCastString(actors);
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
    public String getDirector() { return mCredits.getDirector(); }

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

    // Episodic Unit
    @Override
    public EpisodicUnit getEpisodicUnit() { return mEpisodic; }

    @Override
    public void setEpisodicUnit(EpisodicUnit obj) {
        mEpisodic = obj;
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

    //Genre Unit
    @Override
    public GenreUnit getGenreUnit() { return mGenre; }

    @Override
    public void setGenreUnit(GenreUnit obj) { mGenre = obj; }

    @Override
    public void setGenre(String genre) {
        mGenre.setGenre(genre);
    }

    @Override
    public String getGenre() {
        return mGenre.getGenre();
    }

    // Parental Unit
    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit obj) {
        mParental = obj;
    }

    
    @Override
    public ParentalControlManager.AssetParentalData getRatingData() {
        return mParental.getRatingData();
    }
    
    /**
     * Fixed to RECORDING; setSchedule also passes this type when wrapping the schedule's parental
     * unit.
     */
    @Override
    public ItvObjectType getType() {
        return ItvObjectType.RECORDING;
    }

    @Override
    public ParentalControlManager.Response getParentalResponseObject() {
        return mParental.getParentalResponseObject();
    }
    
    /**
     * Asks the session's parental manager on every call, so the answer follows the permissions it
     * reports at that moment.
     */
    @Override
    public boolean isRestricted() {
        return !ItvSession.getInstance().getParental().getPermissions (this).isAllowed();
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

    // TvRecording Unit
    @Override
    public boolean isSeries() {
        return mTvRecording.isSeries();
    }

    @Override
    public boolean isEnabled() {
        return mTvRecording.isEnabled();
    }

    @Override
    public boolean isValid(TvRecordingUnit.Type type) {
        return mTvRecording.isValid(type);
    }

    /**
     * A recording is never reported as a task.
     */
    @Override
    public boolean isTask() {
        return false;
    }

    @Override
    public boolean isNetworkDVR() {
        return mTvRecording.isNetworkDVR();
    }

    @Override
    public String getId() {
        return mTvRecording.getId();
    }

    @Override
    public String getSeriesId() {
        return mTvRecording.getSeriesId();
    }

    @Override
    public String getRecScheduleId() {
        return mTvRecording.getRecScheduleId();
    }

    @Override
    public String getDeviceId() {
        return mTvRecording.getDeviceId();
    }

    @Override
    public String getDeviceName() {
        return mTvRecording.getDeviceName();
    }

    @Override
    public ScheduleStatus getStatus() {
        return mTvRecording.getStatus();
    }

    @Override
    public String getAdditionalStatusInfo() {
        return mTvRecording.getAdditionalStatusInfo();
    }

    @Override
    public String getRecordingUri() {
        return mTvRecording.getRecordingUri();
    }

    @Override
    public String getSrsRecordTaskId() {
        return mTvRecording.getSrsRecordTaskId();
    }

    @Override
    public void setRecorder(Recorder obj) {
        mTvRecording.setRecorder(obj);
    }

    @Override
    public TvProgram getSchedule() {
        return mSchedule;
    }

    /**
     * Requires a non-null schedule, since its units are read without a check. Afterwards the
     * recording shows the program's metadata, while recording state, playable resources and
     * mRSCommonInfo stay as they were.
     */
    @Override
    public void setSchedule(TvProgram schedule) {
        // Logged before the common info is swapped, so the title shown is the one in place before
        // this call.
        ItvLog.d(TAG, "setting schedule TvProgram for " + getTitle());
        mSchedule = schedule;
        // The schedule's parental unit is wrapped in a new impl tagged with this object's
        // RECORDING type rather than shared directly.
        setParentallyRestrictedUnit(new ParentallyRestrictedImpl(getType(), schedule.getParentallyRestrictedUnit()));
        setCommonInfo(schedule.getCommonInfoUnit());
        setTvProgramUnit(schedule.getTvProgramUnit());
        // The episodic unit, the asset units (credits, asset, video details) and the genre unit
        // are replaced only when the schedule implements the matching interface; otherwise the
        // current units stay.
        if (schedule instanceof Episodic) {
            setEpisodicUnit(((Episodic)schedule).getEpisodicUnit());
        }
        if (schedule instanceof TvAsset) {
            ItvLog.d(TAG, "setting schedule TvAsset for " + getTitle());
            TvAsset tvAsset = (TvAsset) schedule;
            setCreditsUnit(tvAsset.getCreditsUnit());
            setTvAssetUnit(tvAsset.getTvAssetUnit());
            setVideoDetailsUnit(tvAsset.getVideoDetailsUnit());
        }
        if (schedule instanceof Genre) {
            setGenreUnit(((Genre)schedule).getGenreUnit());
        }
    }

    @Override
    public long getScheduleStartDateTime() {
        return mTvRecording.getScheduleStartDateTime();
    }

    /**
     * Schedule type comes from the asset unit, which setSchedule may have taken from the program.
     */
    @Override
    public TvAssetUnit.ScheduleType getScheduleType() {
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
        // Start, duration, end and uuid come from the recording unit. When parsed from JSON, the
        // start was converted from ISO 8601 to epoch milliseconds by RESP_MAPPER, falling back to
        // its default when the field was empty or unparsable.
        return mTvRecording.getStartDateTime();
    }

    @Override
    public int getDuration() {
        return mTvRecording.getDuration();
    }

    @Override
    public long getEndDateTime() {
        return mTvRecording.getEndDateTime();
    }

    @Override
    public String getUuid() {
        return mTvRecording.getUuid();
    }

    /**
     * Running state, channel and catch-up answers come from the program unit rather than the
     * recording unit.
     */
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
     * Does nothing for a recording; scheduling requests are not acted on here.
     */
    @Override
    public void scheduleForRecording(Task task) {
    }

    /**
     * Restart, nDVR, scheduling and expiry report fixed values: restart and nDVR are disabled,
     * scheduling reports UNSCHEDULED, expiry is -1 with an empty string, and the recording is
     * never expired.
     */
    @Override
    public boolean isRestartEnabled() {
        return false;
    }

    @Override
    public boolean isNdvrEnabled() {
        return false;
    }

    @Override
    public boolean isCatchupEnabled(long absoluteOffset) {
        return mTvProgram.isCatchupEnabled(absoluteOffset);
    }

    @Override
    public Task isScheduled() {
        return Task.UNSCHEDULED;
    }

    @Override
    public long getExpiresDateTime() {
        return -1;
    }

    @Override
    public String getExpiresDateTimeString() {
        return "";
    }

    @Override
    public boolean isExpired(long currentTime) {
        return false;
    }

    /**
     * Locale.ROOT keeps the pattern's digits and symbols independent of the device locale;
     * formatters are handed out by take() and returned by recycle().
     */
    private static DateFormatPool ISO8601_FORMAT = new DateFormatPool("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
    /**
     * Bookmark pool using the device's default locale. Each borrowed formatter is set to UTC so a
     * time of day parses to an offset from midnight without a local time-zone shift.
     */
    private static DateFormatPool BOOKMARK_FORMAT = new DateFormatPool("HH:mm:ss") {
        // One UTC zone object, set on every formatter this pool hands out.
        private TimeZone utc = TimeZone.getTimeZone("UTC");
        @Override
        public synchronized DateFormat take() {
            DateFormat format = super.take();
            format.setTimeZone(utc);
            return format;
        }
    };
    /**
     * A list of idle formatters used as a stack: take() pops the last one, or creates one when the
     * list is empty, and recycle() pushes one back. Both methods are synchronized on the pool, so
     * two threads never change the list at once. A borrowed formatter is out of the list and is
     * not handed to anyone else until recycled.
     */
    private static class DateFormatPool extends ArrayList<DateFormat> {
        private final String mFormat;
        private final Locale mLocale;

        private DateFormatPool(String format) {
            this(format, Locale.getDefault());
        }

        private DateFormatPool(String format, Locale locale) {
            mFormat = format;
            mLocale = locale;
        }

        public synchronized DateFormat take() {
            int size = size();
            // An empty pool creates a new formatter instead of blocking; taking from the end
            // avoids shifting the rest of the list.
            return size == 0 ? new SimpleDateFormat(mFormat, mLocale) : remove(size - 1);
        }

        public synchronized void recycle(DateFormat format) {
            add(format);
        }
    }

    /**
     * Log tag shared by the constructor, setSchedule and the mapper's warnings.
     */
    private static final String TAG = RecAsset.class.getSimpleName();
}
