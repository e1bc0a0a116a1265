/*
 * Turns one TV schedule entry from a JSON response into a playable, episodic TV asset. The JSON
 * constructor passes the same parser and JSON object to a set of unit objects (parental, common
 * info, TV program, episodic, TV asset, playable, video details, genre, credits). The first seven
 * of those units read their fields through the shared RESP_MAPPER key table. Almost every
 * interface method then forwards to one of these units, so the object mostly routes calls and
 * holds little data of its own. At construction it also sorts the entry into past, running or
 * future against the current clock. When the response has no usable playback resources, it takes a
 * single HLS catch-up URL from the schedule's catch-up data instead.
 */
package com.vallenex.android.backoffice.tv;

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
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvAssetUnit;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgramUnit;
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
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItvTvAssetObject extends ItvObject implements Playable, TvAsset, Episodic, Parcelable {
    /**
     * Fallback parental unit typed as a TV schedule; mParental starts with it and keeps it only
     * when a constructor does not replace it.
     */
    private static final ParentallyRestrictedUnit DEFAULT_PARENTAL = new ParentallyRestrictedImpl(ItvObjectType.TV_SCHEDULE);
    /**
     * Shared by all instances and filled once: each logical key "Unit.field" maps to the JSON key
     * names the units look up. Several JSON fields feed more than one unit: contentId is both
     * content_id and playable_id, programId is both analytics_sub_object_id and metadata_id,
     * channelId is both channel_id and analytics_object_id, and duration, hd and closedCaptioning
     * are read by both the TV program and video details units.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
		
		@Override
		public void initResponseMap(HashMap<String, String[]> mResponseMap) {
			// parental
			mResponseMap.put("ParentalyRestricted.rating_data",new String[]{"parentalLevel"});
			mResponseMap.put("ParentalyRestricted.type",new String[]{"contentType"});
			// commoninfo
			mResponseMap.put("CommonInfoUnit.uri",new String[]{"uri"});	
			mResponseMap.put("CommonInfoUnit.thumbnail",new String[]{"thumbnail"});				
			mResponseMap.put("CommonInfoUnit.images",new String[]{"images","image"});
			mResponseMap.put("CommonInfoUnit.title",new String[]{"title"});
			mResponseMap.put("CommonInfoUnit.content_id",new String[]{"contentId"});
			mResponseMap.put("CommonInfoUnit.reduced_description",new String[]{"reducedDescription"});
			mResponseMap.put("CommonInfoUnit.description",new String[]{"description"});
			mResponseMap.put("CommonInfoUnit.analytics_sub_object_id",new String[]{"programId"});
			// tv program
			mResponseMap.put("TvProgramUnit.channel_id",new String[]{"channelId"});
			mResponseMap.put("TvProgramUnit.start_date_time",new String[]{"startDateTime"});
			mResponseMap.put("TvProgramUnit.duration",new String[]{"duration"});
			mResponseMap.put("TvProgramUnit.end_date_time",new String[]{"endDateTime"});
			mResponseMap.put("TvProgramUnit.catchup_enabled",new String[]{"catchupTv"});
			mResponseMap.put("TvProgramUnit.restart_enabled",new String[]{"restartTV"});
			mResponseMap.put("TvProgramUnit.expires_date_time",new String[]{"catchupTvExpire"});
			mResponseMap.put("TvProgramUnit.hd",new String[]{"hd"});
			mResponseMap.put("TvProgramUnit.cc",new String[]{"closedCaptioning"});
			// episodic
			mResponseMap.put("Episodic.episode_title",new String[]{"episodeTitle"});
			mResponseMap.put("Episodic.episode_number",new String[]{"episodeNumber"});
			mResponseMap.put("Episodic.season_number",new String[]{"seasonNumber"});
			// TvAsset 
			mResponseMap.put("TvAssetUnit.episodic",new String[]{"episodic"});
			mResponseMap.put("TvAssetUnit.schedule_type",new String[]{"showType"});
			mResponseMap.put("TvAssetUnit.season_uri",new String[]{"seasonUri"});
			mResponseMap.put("TvAssetUnit.series_id",new String[]{"seriesId"});
			mResponseMap.put("TvAssetUnit.metadata_id",new String[]{"programId"});
			mResponseMap.put("TvAssetUnit.ndvr_enabled",new String[]{"ndvrAllowed"});
			// playable Unit
			mResponseMap.put("PlayableUnit.analytics_object_id",new String[]{"channelId"});
			mResponseMap.put("PlayableUnit.position",new String[]{"bookmarkPosition"});
			mResponseMap.put("PlayableUnit.playable_id",new String[]{"contentId"});
			mResponseMap.put("PlayableUnit.multiple_playback_resources",new String[]{"playbackResources","resource"});
			mResponseMap.put("PlayableUnit.denied_platforms",new String[]{"playback_blocking_rule"});
			// playable resource 
			mResponseMap.put("PlayableResource.playback_url",new String[]{"cuTvUrl"});
			mResponseMap.put("PlayableResource.resource_encrypted",new String[]{"encrypted"});
			mResponseMap.put("PlayableResource.resource_encryption",new String[]{"encryption"});
			mResponseMap.put("PlayableResource.resource_protocol",new String[]{"protocol"});
			mResponseMap.put("PlayableResource.resource_playback_url",new String[]{"url"});
			//ParentalyRestricted						
			mResponseMap.put("ParentalyRestricted.adult",new String[]{"adult"});
			//Video Details
			mResponseMap.put("VideoDetailsUnit.cc",new String[]{"closedCaptioning"});
			mResponseMap.put("VideoDetailsUnit.duration",new String[]{"duration"});
			mResponseMap.put("VideoDetailsUnit.hd",new String[]{"hd"});
			mResponseMap.put("VideoDetailsUnit.year",new String[]{"releasedYear"});
		}
	};
	 
	/**
	 * Where the entry sits in time relative to the clock reading taken in the JSON constructor.
	 */
	public enum ScheduleTiming {
		PAST,
		CURRENTLY_RUNNING,
		FUTURE
	};
	
	/**
	 * Replaced in both the JSON and copy constructors.
	 */
	private ParentallyRestrictedUnit mParental = DEFAULT_PARENTAL;
	private CommonInfoUnit mCommonInfo;
	private TvProgramUnit mTvProgram;
	private EpisodicUnit mEpisodic;
	private TvAssetUnit mTvAsset;
	private PlayableUnit mPlayable;
	private VideoDetailsUnit mVideoDetails;
	private GenreUnit mGenre;
	private CreditsUnit mCredits;
	/**
	 * Assigned only by the JSON constructor, from a single clock reading, so it is not refreshed
	 * as time passes.
	 */
	private ScheduleTiming scheduleTiming;
	/**
	 * Returned by isTrickplayAllowed; the JSON constructor sets it to true.
	 */
	private boolean trickplay;
	
	public ItvTvAssetObject(Parcel in) {
		super(null, null);
	}
	
	/**
	 * Every unit is built from the same aParser and aJSONData, so each one picks out only the
	 * fields it needs. The units must exist before the timing and fallback steps below, because
	 * those steps read start and end times and playability through mTvProgram and mPlayable.
	 */
	public ItvTvAssetObject(ItvJSONParser<?> aParser, JSONObject aJSONData) {
		super(aParser, aJSONData);
		mParental = new ParentallyRestrictedImpl(RESP_MAPPER, aParser, aJSONData);
 		mCommonInfo = new CommonInfoImpl(RESP_MAPPER,aParser,aJSONData);
		mTvProgram = new TvProgramImpl(RESP_MAPPER,aParser,aJSONData);
		mEpisodic = new EpisodicImpl(RESP_MAPPER,aParser,aJSONData);
		mTvAsset = new TvAssetImpl(RESP_MAPPER,aParser,aJSONData);
		mPlayable = new PlayableImpl(RESP_MAPPER,aParser,aJSONData);
		mVideoDetails = new VideoDetailsImpl(RESP_MAPPER,aParser,aJSONData);
		mGenre = GenreFactory.newUnit(aParser, aJSONData);
		mCredits = CreditsFactory.newUnit(aParser, aJSONData);
		// With start 1000 and end 2000: now 999 gives FUTURE, now 1000 and 1999 give
		// CURRENTLY_RUNNING, and now 2000 gives PAST, because the end bound is exclusive.
		long now = System.currentTimeMillis();
        if (now < getStartDateTime()) {
            scheduleTiming = ScheduleTiming.FUTURE;
        } else if (now >= getEndDateTime()) {
            scheduleTiming = ScheduleTiming.PAST;
        } else {
            scheduleTiming = ScheduleTiming.CURRENTLY_RUNNING;
        }
        if (scheduleTiming == ScheduleTiming.CURRENTLY_RUNNING) {
        }
        trickplay = true;
        
        // Without playback resources, fall back to the catch-up TV source
        if(!(RESP_MAPPER.has(aParser, aJSONData, "PlayableUnit.multiple_playback_resources")) && 
        		!mPlayable.isTechnicallyPlayable() && aParser.has(aJSONData, "tvScheduleCuTvData")){
        	JSONArray resourceArray = null;
        	// Reads the catchupTvAsset array under tvScheduleCuTvData; parseSinglePlaybackUrl adds
        	// at most one resource from it.
        	resourceArray = aParser.getJSONArray(aJSONData, "tvScheduleCuTvData", "catchupTvAsset");
        	parseSinglePlaybackUrl(resourceArray);
        }
        
        
	}

	/**
	 * Wraps each of the origin's nine units in a new impl instance. Base-class state is passed as
	 * null, as in the Parcel constructor.
	 */
	public ItvTvAssetObject(ItvTvAssetObject origin) {
		super(null, null);
		this.mParental = new ParentallyRestrictedImpl(origin.getParentallyRestrictedUnit());
		this.mCommonInfo = new CommonInfoImpl(origin.getCommonInfoUnit());
		this.mTvProgram = new TvProgramImpl(origin.getTvProgramUnit());
		this.mEpisodic = new EpisodicImpl(origin.getEpisodicUnit());
		this.mTvAsset = new TvAssetImpl(origin.getTvAssetUnit());
		this.mPlayable = new PlayableImpl(origin.getPlayableUnit());
		this.mVideoDetails = new VideoDetailsImpl(origin.getVideoDetailsUnit());
		this.mGenre = new GenreImpl(origin.getGenreUnit());
		this.mCredits = new CreditsImpl(origin.getCreditsUnit());
	}

	@Override
	public EpisodicUnit getEpisodicUnit() {
		return mEpisodic;
	}

	@Override
	public void setEpisodicUnit(EpisodicUnit aEpisodic) {
		mEpisodic = aEpisodic;
	}

	@Override
	public PlayableUnit getPlayableUnit() {
		return mPlayable;
	}

	@Override
	public void setPlayableUnit(PlayableUnit aPlayable) {
		mPlayable = aPlayable;
	}

	@Override
	public TvAssetUnit getTvAssetUnit() {
		return mTvAsset;
	}

	@Override
	public void setTvAssetUnit(TvAssetUnit aTvAsset) {
		mTvAsset = aTvAsset;
	}

	@Override
	public TvProgramUnit getTvProgramUnit() {
		return mTvProgram;
	}

	@Override
	public void setTvProgramUnit(TvProgramUnit aTvProgram) {
		mTvProgram = aTvProgram;
	}

	@Override
	public VideoDetailsUnit getVideoDetailsUnit() {
		return mVideoDetails;
	}

	@Override
	public void setVideoDetailsUnit(VideoDetailsUnit aVideoDetails) {
		mVideoDetails = aVideoDetails;
	}

	@Override
	public CommonInfoUnit getCommonInfoUnit() {
		return mCommonInfo;
	}

	@Override
	public void setCommonInfo(CommonInfoUnit aCommonInfo) {
		mCommonInfo = aCommonInfo;
	}

	@Override
	public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
		return mParental;
	}

	@Override
	public void setParentallyRestrictedUnit(ParentallyRestrictedUnit aParentalyRestricted) {
		mParental = aParentalyRestricted;
	}
	
	@Override
	public CreditsUnit getCreditsUnit() {
		return mCredits;
	}

	@Override
	public void setCreditsUnit(CreditsUnit aCredits) {
		mCredits = aCredits;
	}

	@Override
	public GenreUnit getGenreUnit() {
		return mGenre; 
	}

	@Override
	public void setGenreUnit(GenreUnit aGenre) {
		mGenre = aGenre;
	}
	
	/**
	 * The URI from common info serves as this object's identity key in the base class.
	 */
	@Override
	protected String getUniqueId() {
		return getUri();
	}

	@Override
	public String getSeasonEpisodeString(Context aCtx) {
		return mEpisodic.getSeasonEpisodeString(aCtx);
	}

	@Override
	public String getEpisodeTitle() {
		return mEpisodic.getEpisodeTitle();
	}

	@Override
	public void setEpisodeTitle(String title) {
		mEpisodic.setEpisodeTitle(title);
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
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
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
	
	/**
	 * Unlike isMarkedAsRestricted, which reads the flag from the parental unit, this asks the
	 * session's parental manager for its permissions on this object and reports restricted
	 * whenever they are not allowed.
	 */
	@Override
	public boolean isRestricted() {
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
	public String getSeriesId() {
		return mTvAsset.getSeriesId();
	}

	@Override
	public TvAssetUnit.ScheduleType getScheduleType() {
		return mTvAsset.getScheduleType();
	}

	/**
	 * Changes the returned object in place: its title becomes this asset's title, and its parental
	 * unit is rebuilt from its own type combined with this asset's parental data. When the TV
	 * asset unit has no season object, the method returns null unchanged.
	 */
	@Override
	public CommonInfo getSeasonObject() {
		CommonInfo info = mTvAsset.getSeasonObject();
		if (info != null) {
			info.setTitle(getTitle());
			info.setParentallyRestrictedUnit(new ParentallyRestrictedImpl(info.getType(), getParentallyRestrictedUnit()));
		}
		return info;
	}

	/**
	 * Gives the metadata object this asset's parental data, then a title. The episode title is
	 * used when it is non-empty, otherwise the main title; for example an empty episode title with
	 * title "News" gives "News". The code calls isEmpty on getEpisodeTitle, so that value must not
	 * be null.
	 */
	@Override
	public CommonInfo getMetadataObject() {
		CommonInfo info = mTvAsset.getMetadataObject();
		if (info != null) {
			info.setParentallyRestrictedUnit(new ParentallyRestrictedImpl(info.getType(), getParentallyRestrictedUnit()));
			if (!getEpisodeTitle().isEmpty()) {
				info.setTitle(getEpisodeTitle());
			} else {
				info.setTitle(getTitle());
			}
		}
		return info;
	}

	@Override
	public long getStartDateTime() {
		return mTvProgram.getStartDateTime();
	}

	/**
	 * Read from the video details unit, although the TV program unit is mapped to the same
	 * duration field.
	 */
	@Override
	public int getDuration() {
		return mVideoDetails.getDuration();
	}

	@Override
	public long getEndDateTime() {
		return mTvProgram.getEndDateTime();
	}

	/**
	 * Asks the TV program unit at call time, so the answer can differ from the scheduleTiming
	 * value fixed at construction.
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

	@Override
	public void scheduleForRecording(Task task) {
		mTvProgram.scheduleForRecording(task);
	}

	@Override
	public boolean isRestartEnabled() {
		return mTvProgram.isRestartEnabled();
	}

	@Override
	public boolean isNdvrEnabled() {
		return mTvAsset.isNdvrEnabled();
	}

	@Override
	public boolean isCatchupEnabled(long aTimeMillis) {
		return mTvProgram.isCatchupEnabled(aTimeMillis);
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
	public boolean isExpired(long aTimeMillis) {
		return mTvProgram.isExpired(aTimeMillis);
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
	public ItvCommonObject.Image getImage(ImageUsage aUsage) {
		return mCommonInfo.getImage(aUsage);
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
	 * DETAILS is the usage behind getImage() and hasDefaultImage().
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
	public boolean hasImage(ImageUsage aUsage) {
		return mCommonInfo.hasImage(aUsage);
	}

	/**
	 * True when a DETAILS image exists, or otherwise when any thumbnail is set.
	 */
	@Override
	public boolean hasDefaultImage() {
		return hasImage(getDefaultImageUsage())
                || getThumbnail() != null;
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
	 * Fixed: these assets always come from the back office source.
	 */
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
	public void setPlayable(Playable playable) {
		mPlayable.setPlayable(playable);
	}

	@Override
	public boolean isTrickplayAllowed() {
		return trickplay;
	}

	/**
	 * Returns an ItvPlayableObject built from this asset, not an ItvTvAssetObject, so callers get
	 * only the Playable view.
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
	 * Decided by isPlayableDirectly. The constructor's fallback check instead asks the playable
	 * unit directly.
	 */
	@Override
	public boolean isTechnicallyPlayable() {
		return isPlayableDirectly();
	}
	
	private boolean isPlaybackServiceEnabled(){
        boolean result = true;
        long now = System.currentTimeMillis();

        if(now >= getEndDateTime()) {    // Event is expired. For playing event Catch up tv is needed
            result = ItvSession.getInstance().getSessionData().hasCatchupTV();
        }else if (now <= getEndDateTime() && (now >= getStartDateTime())) {   // Event is on going, For playing event Restart tv is needed
            result = ItvSession.getInstance().getSessionData().hasRestartTv();
        }
        return result;
    }
	

	/**
	 * When the entry has not ended yet and a channel is attached, the channel's own playability
	 * decides. Otherwise, for an ended entry or one with no channel, the result is
	 * isPlaybackDisabled() OR'ed with the playable unit's answer. For example, with end in the
	 * future and a channel set, a playable channel gives true whatever the unit holds.
	 */
	@Override
	 public boolean isPlayableDirectly() {
		 return getEndDateTime() > System.currentTimeMillis() && getChannel() != null
			 	? getChannel().isTechnicallyPlayable()
			 	: isPlaybackDisabled() || mPlayable.isTechnicallyPlayable();
	}

	@Override
	public boolean isPlaybackDenied(PlayableUnit.DeniedPlatform platform) {
		return mPlayable.isPlaybackDenied(platform);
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
	public String getGenre() {
		return mGenre.getGenre();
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
	 * Scans the array in order and turns the first entry whose cuTvUrl contains ".m3u8" into an
	 * HLS resource. After that one resource it stops. A null array adds nothing and returns false.
	 */
	private boolean parseSinglePlaybackUrl(JSONArray resourceArray){
		boolean result = false;
		
		if (resourceArray != null) {
            int len = resourceArray.length();
            for(int i = 0; i < len ; i++) {
                JSONObject object = null;
                // An entry that cannot be read as a JSON object is skipped, and the scan moves on
                // to the next index.
                try {
                    object = resourceArray.getJSONObject(i);
                    if(object.has("cuTvUrl")){
                    	
                    	String playbackUrl = object.optString("cuTvUrl");
                    	if(playbackUrl.contains(".m3u8")){
                    		
                    		// Left null when the key is absent, so the resource can tell "not
                    		// stated" apart from an explicit false.
                    		Boolean encrypted = null;
                    		if(object.has("encrypted")){
                    			encrypted = object.optBoolean("encrypted");
                    		}
                    		
                    		PlayableResource resource = new PlayableResourceImpl(encrypted, PlayableResource.Protocol.HLS, playbackUrl, "");
                    		// Appends to the list returned by the playable unit;
                    		// getMultiplePlayableResources returns that same list.
                    		mPlayable.getMultiplePlayableResources().add(resource);
                    		
                    		result = true;
                    		break;
                    	}
                    }
                    
                }catch(JSONException e){
                	
                }
            }
        }
		
		return result;
		
	}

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
	public PlayableResource getDefaultPlayableResource() {
		return mPlayable.getDefaultPlayableResource();
	}

	@Override
	public PlayableResource getPlayableResource(PlayableResource.Protocol aProtocol, int aEncryptionFlag) {
		return mPlayable.getPlayableResource(aProtocol, aEncryptionFlag);
	}

	@Override
	public ArrayList<PlayableResource> getMultiplePlayableResources() {
		return mPlayable.getMultiplePlayableResources();
	}
	
	/**
	 * Builds instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator<ItvTvAssetObject> CREATOR = new Parcelable.Creator<ItvTvAssetObject>() {
		public ItvTvAssetObject createFromParcel(Parcel in) {
			return new ItvTvAssetObject(in);
		}

		public ItvTvAssetObject[] newArray(int size) {
			return new ItvTvAssetObject[size];
		}
	};
	
}
