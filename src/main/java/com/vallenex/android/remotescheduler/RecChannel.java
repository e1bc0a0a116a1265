/*
 * Represents a TV channel from the recording server as a Parcelable TvChannel. The JSON
 * constructor builds four delegate units (common info, playable, channel and parental), each
 * reading the same JSON through one shared key mapper. Most interface methods forward to one of
 * these units, and a few return fixed values. Identity comes from the URI, which the mapper takes
 * from the channelId key, so equals, hashCode and getUniqueId agree. Objects from the no-arg
 * constructor hold no units until all four setters are called, as the factory's channel copy does.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.TvChannelImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RecChannel extends ItvObject implements TvChannel, Parcelable
{
	/**
	 * Unparcelling goes through the parcel constructor, which calls no setters, so a recreated
	 * channel starts with all four units null.
	 */
	public static final Parcelable.Creator<RecChannel> CREATOR = new Parcelable.Creator<RecChannel>() {
		public RecChannel createFromParcel(Parcel in) {
			return new RecChannel(in);
		}
		
		public RecChannel[] newArray(int size) {
			return new RecChannel[size];
		}
	};
	
	/**
	 * One shared parental unit, created with TV_CHANNEL, serves every JSON-built channel;
	 * setParentallyRestrictedUnit replaces it for a single instance only.
	 */
	private static final ParentallyRestrictedUnit DEFAULT_PARENTAL = new ParentallyRestrictedImpl(ItvObjectType.TV_CHANNEL);

	// Maps unit fields to the keys of the recording server's channel JSON
	private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
		
		@Override
		public void initResponseMap(HashMap<String, String[]> responseMap) {
			// Each entry maps a unit field name to an array of JSON keys; channelId is listed for
			// both channel_id and CommonInfoUnit.uri, so the channel id and the URI used for
			// equality come from the same server value.
			responseMap.put("TvChannelUnit.call_sign", new String[] { "callSign" });
			responseMap.put("TvChannelUnit.channel_number", new String[] { "channelNumber" });
			responseMap.put("TvChannelUnit.channel_id", new String[] { "channelId" });
			responseMap.put("TvChannelUnit.ndvr_enabled", new String[] { "isDVREnabled" });
			responseMap.put("PlayableResource.playback_url", new String[] { "hlsUrl" });
			responseMap.put("CommonInfoUnit.uri", new String[] { "channelId" });
			responseMap.put("CommonInfoUnit.title", new String[] { "name" });
		}
	};

	/**
	 * All four units are null after the no-arg or parcel constructor and must be set before any
	 * forwarding method is called, or that call fails on null.
	 */
	private TvChannelUnit mTvChannel;
	private PlayableUnit mPlayable;
	private CommonInfoUnit mCommonInfo;
	private ParentallyRestrictedUnit mParental;

	/**
	 * Leaves every unit unset; the factory uses it and then assigns the units taken from an
	 * existing channel.
	 */
	public RecChannel()
	{
		super(null, null);
	}
	
	// Nothing is read from the parcel; writeToParcel writes nothing either
	public RecChannel(Parcel in)
	{
		super(null, null);
	}

	/**
	 * Each unit is built independently from the same parser and JSON through RESP_MAPPER, while
	 * mParental is the shared default rather than anything read from the JSON.
	 */
	public RecChannel(ItvJSONParser<RecChannel> parser, JSONObject json)
	{
		super(parser, json);
		mParental = DEFAULT_PARENTAL;
		mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, json);
		mPlayable = new PlayableImpl(RESP_MAPPER, parser, json);
		mTvChannel = new TvChannelImpl(RESP_MAPPER, parser, json);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{

	}

	/**
	 * The URI doubles as the unique id, matching equals and hashCode.
	 */
	@Override
	protected String getUniqueId()
	{
		return getUri();
	}

	/**
	 * Two channels are equal when their URIs match, whatever their other units hold; this object's
	 * URI must be non-null because equals is called on it, and objects that are not RecChannel
	 * never compare equal.
	 */
	@Override
	public boolean equals(Object object)
	{
		return (object instanceof RecChannel) ? getUri().equals(((RecChannel) object).getUri()) : false;
	}

	@Override
	public int hashCode()
	{
		// Hashed on the same URI as equals, so the URI must not change while the channel sits in a
		// hash-based collection.
		return getUri().hashCode();
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public TvChannelUnit getTvChannelUnit()
	{
		return mTvChannel;
	}

	@Override
	public void setTvChannelUnit(TvChannelUnit unit)
	{
		mTvChannel = unit;

	}

	@Override
	public PlayableUnit getPlayableUnit()
	{
		return mPlayable;
	}

	@Override
	public void setPlayableUnit(PlayableUnit unit)
	{
		mPlayable = unit;

	}

	@Override
	public CommonInfoUnit getCommonInfoUnit()
	{
		return mCommonInfo;
	}

	@Override
	public void setCommonInfo(CommonInfoUnit unit)
	{
		mCommonInfo = unit;
	}
	
	@Override
	public String getUri()
	{
		return mCommonInfo.getUri();
	}

	@Override
	public String getThumbnail()
	{
		return mCommonInfo.getThumbnail();
	}

	@Override
	public ItvCommonObject.Image getImage(ImageUsage usage)
	{
		return mCommonInfo.getImage(usage);
	}

	@Override
	public String getTitle()
	{
		return mCommonInfo.getTitle();
	}

	@Override
	public String getContentId()
	{
		return mCommonInfo.getContentId();
	}

	/**
	 * The channel logo is the image kind that getImage() and hasDefaultImage() use.
	 */
	@Override
	public ImageUsage getDefaultImageUsage()
	{
		return ImageUsage.CH_LOGO;
	}

	@Override
	public String getDescription()
	{
		return mCommonInfo.getDescription();
	}

	@Override
	public ItvCommonObject.Image getImage()
	{
		return mCommonInfo.getImage(getDefaultImageUsage());
	}

	@Override
	public boolean hasImage(ImageUsage usage)
	{
		return mCommonInfo.hasImage(usage);
	}

	@Override
	public boolean hasDefaultImage()
	{
		// True when a channel logo exists, otherwise when any thumbnail is set; for example, no
		// CH_LOGO image but a non-null thumbnail still gives true.
		return hasImage(getDefaultImageUsage()) || getThumbnail() != null;
	}

	@Override
	public String getChildren()
	{
		return mCommonInfo.getChildren();
	}

	@Override
	public String getAnalyticsSubObjectId()
	{
		return mCommonInfo.getAnalyticsSubObjectId();
	}

	@Override
	public ExternalSourceType getExternalSourceType()
	{
		// Every channel of this class reports BACKOFFICE, whatever its JSON holds.
		return ExternalSourceType.BACKOFFICE;
	}
	
	@Override
	public void setPosition(int position)
	{
		mPlayable.setPosition(position);
	}
	
	@Override
	public int getPosition()
	{
		return mPlayable.getPosition();
	}
	
	@Override
	public String getPlayableId()
	{
		return mPlayable.getPlayableId();
	}
	
	@Override
	public void setPlayable(Playable newPlayable)
	{
		mPlayable.setPlayable(newPlayable);
	}
	
	@Override
	public boolean isTrickplayAllowed()
	{
		return mPlayable.isTrickplayAllowed();
	}
	
	@Override
	public Playable clone()
	{
		// Returns an ItvPlayableObject built from this channel rather than a RecChannel.
		return new ItvPlayableObject(this);
	}
	
	@Override
	public String getAnalyticsObjectId()
	{
		return mPlayable.getAnalyticsObjectId();
	}
	
	@Override
	public boolean isBookmarkSupported()
	{
		// Bookmarks are never supported here, whatever the playable unit says.
		return false;
	}
	
	@Override
	public boolean isTechnicallyPlayable()
	{
		return mPlayable.isTechnicallyPlayable();
	}
	
	@Override
	public boolean isPlayableDirectly()
	{
		return mPlayable.isPlayableDirectly();
	}
	
	@Override
	public boolean isPlaybackDenied(PlayableUnit.DeniedPlatform platform)
	{
		return mPlayable.isPlaybackDenied(platform);
	}
	
	@Override
	public void setUri(String uri)
	{
		mCommonInfo.setUri(uri);
	}

	@Override
	public void setTitle(String title)
	{
		mCommonInfo.setTitle(title);
		
	}

	@Override
	public void setImages(List<ItvCommonObject.Image> images)
	{
		mCommonInfo.setImages(images);
	}

	@Override
	public List<ItvCommonObject.Image> getImages()
	{
		return mCommonInfo.getImages();
	}

	@Override
	public boolean isTranscoderAvailable()
	{
		return mCommonInfo.isTranscoderAvailable();
	}

	@Override
	public boolean isPlaybackDisabled()
	{
		return mCommonInfo.isPlaybackDisabled();
	}

	@Override
	public boolean isDecryptionDisabled()
	{
		return mCommonInfo.isDecryptionDisabled();
	}

	@Override
	public ParentallyRestrictedUnit getParentallyRestrictedUnit()
	{
		return mParental;
	}

	@Override
	public void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit)
	{
		mParental = unit;		
	}

	@Override
	public ParentalControlManager.AssetParentalData getRatingData()
	{
		return mParental.getRatingData();
	}

	@Override
	public ItvObjectType getType()
	{
		// The object type comes from the parental unit, which for JSON-built channels is the
		// shared default created with TV_CHANNEL.
		return mParental.getType();
	}

	@Override
	public ParentalControlManager.Response getParentalResponseObject()
	{
		return mParental.getParentalResponseObject();
	}

	@Override
	public boolean isRestricted()
	{
		return mParental.isRestricted();
	}

	@Override
	public int getAdult()
	{
		return mParental.getAdult();
	}

	@Override
	public boolean isMarkedAsRestricted()
	{
		return mParental.isMarkedAsRestricted();
	}

	@Override
	public String getRating()
	{
		return mParental.getRating();
	}
	
	@Override
	public int getChannelId()
	{
		// Channel fields come from mTvChannel, which the mapper fills from the callSign,
		// channelNumber, channelId and isDVREnabled keys.
		return mTvChannel.getChannelId();
	}

	@Override
	public String getCallSign()
	{
		return mTvChannel.getCallSign();
	}

	@Override
	public String getChannelNumber()
	{
		return mTvChannel.getChannelNumber();
	}

	@Override
	public int getChannelIntNumber()
	{
		return mTvChannel.getChannelIntNumber();
	}

	@Override
	public boolean isCatchupEnabled()
	{
		return mTvChannel.isCatchupEnabled();
	}

	@Override
	public boolean isNDVREnabled()
	{
		return mTvChannel.isNDVREnabled();
	}
	
	@Override
	public PlayableResource getDefaultPlayableResource()
	{
		// Playable resources come from mPlayable, whose playback URL the mapper takes from the
		// hlsUrl key.
		return mPlayable.getDefaultPlayableResource();
	}

	@Override
	public PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int encryptionFlag)
	{
		return mPlayable.getPlayableResource(protocol, encryptionFlag);
	}
	
	@Override
	public ArrayList<PlayableResource> getMultiplePlayableResources()
	{
		return mPlayable.getMultiplePlayableResources();
	}
}
