/*
 * Represents a TV channel by delegating every TvChannel call to four component units: common info,
 * playable, TV channel and parental restriction. The units can be built from a backoffice JSON
 * response, read back from a Parcel, or rebuilt from another channel. With JSON, each unit
 * receives the same static response mapper, parser and JSON object, and the mapper tells the unit
 * which JSON names feed each attribute. writeToParcel and the Parcel constructor must handle the
 * units in the same order. A few answers are fixed here instead of delegated: the logo image
 * usage, the backoffice source type, and false for bookmarks, transcoding, disabled playback and
 * disabled decryption.
 */
package com.vallenex.android.backoffice.tv;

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

public class ItvChannelObject extends ItvObject implements TvChannel {
	@SuppressWarnings("hiding")
	private static final String TAG = ItvChannelObject.class.getSimpleName();
	/**
	 * Each key is a unit name and attribute joined by a dot, and its value is the array of JSON
	 * names used for that attribute. The JSON constructor passes this one mapper to all four
	 * units, so renaming a key here affects every unit that looks it up.
	 */
	private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

		@Override
		public void initResponseMap(HashMap<String, String[]> map) {
			map.put("ParentalyRestricted.rating_data",
					new String[] { "parentalLevel" });
			map.put("ParentalyRestricted.adult",
					new String[] { "adult" });
			map.put("ParentalyRestricted.type",
					new String[] { "contentType" });
			map.put("CommonInfoUnit.uri",
					new String[] { "uri" });
			map.put("CommonInfoUnit.thumbnail",
					new String[] { "thumbnail" });
			map.put("CommonInfoUnit.images",
					new String[] { "images", "image" });
			map.put("CommonInfoUnit.title",
					new String[] { "title" });
			map.put("CommonInfoUnit.content_id",
					new String[] { "contentId" });
			map.put("CommonInfoUnit"
					+ ".reduced_description", new String[] {
					"reducedDescription", });
			map.put("CommonInfoUnit.description",
					new String[] { "description" });
			map.put("CommonInfoUnit.children",
					new String[] { "children" });
			// The playable id, the analytics object id and the channel id all come from the same
			// contentId name as the common content id, so these four values start out identical
			// for a parsed channel.
			map.put("PlayableUnit.playable_id",
					new String[] { "contentId" });
			map.put("PlayableUnit"
					+ ".analytics_object_id", new String[] { "contentId" });
			// This is one of several two-name entries, along with images and the channelRules
			// flags below. Each keeps both names in one array rather than using a single JSON
			// name.
			map.put("PlayableUnit"
					+ ".multiple_playback_resources", new String[] {
					"playbackResources", "resource" });
			map.put("PlayableUnit.denied_platforms",
					new String[] { "playback_blocking_rule" });
			map.put("PlayableResource"
					+ ".playback_url", new String[] { "hlsUrl" });
			map.put("PlayableResource"
					+ ".resource_encrypted", new String[] { "encrypted" });
			map.put("PlayableResource"
					+ ".resource_encryption", new String[] { "encryption" });
			map.put("PlayableResource"
					+ ".resource_protocol", new String[] { "protocol" });
			map.put("PlayableResource"
					+ ".resource_playback_url", new String[] { "url" });
			map.put("TvChannelUnit"
					+ ".channel_dot_number", new String[] {
					"channelDotNumber", });
			map.put("TvChannelUnit.channel_number",
					new String[] { "number", });
			map.put("TvChannelUnit.channel_id",
					new String[] { "contentId", });
			map.put("TvChannelUnit.call_sign",
					new String[] { "callSign" });
			map.put("TvChannelUnit.catchup_enabled",
					new String[] { "channelRules", "catchupTv" });
			map.put("TvChannelUnit.ndvr_enabled",
					new String[] { "channelRules", "networkRecordable" });
		}
	};
	/**
	 * This is one static instance typed TV_CHANNEL, shared by every channel that never receives
	 * its own parental unit.
	 */
	private static final ParentallyRestrictedUnit DEFAULT_PARENTAL = new ParentallyRestrictedImpl(
			ItvObjectType.TV_CHANNEL);

	/**
	 * The no-argument constructor keeps this shared default but leaves the other three units null.
	 * Their setters must run before any method that delegates to them, or those methods throw
	 * NullPointerException.
	 */
	private ParentallyRestrictedUnit mParental = DEFAULT_PARENTAL;
	private CommonInfoUnit mCommonInfo;
	private PlayableUnit mPlayable;
	private TvChannelUnit mTvChannel;

	public ItvChannelObject() {
		super(null, null);
	}

	/**
	 * The units are read in the order common info, playable, TV channel, parental, which is the
	 * exact order writeToParcel writes them. Reordering one side without the other assigns each
	 * Parcelable to the wrong field. The base class gets nulls, so no base-class state is restored
	 * from the parcel.
	 */
	public ItvChannelObject(Parcel in) {
		super(null, null);
		mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
		mPlayable = in.readParcelable(PlayableImpl.class.getClassLoader());
		mTvChannel = in
				.readParcelable(TvChannelImpl.class.getClassLoader());
		mParental = in.readParcelable(ParentallyRestrictedImpl.class
				.getClassLoader());
	}

	/**
	 * The base class also gets the parser and JSON. The parental unit built here replaces the
	 * shared default, so parsed channels never share parental state.
	 */
	public ItvChannelObject(ItvJSONParser<?> parser, JSONObject json) {
		super(parser, json);
		mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, json);
		mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, json);
		mPlayable = new PlayableImpl(RESP_MAPPER, parser, json);
		mTvChannel = new TvChannelImpl(RESP_MAPPER, parser, json);
	}

	/**
	 * Wraps each of origin's units in a new impl instance instead of reusing origin's references.
	 * A later set...Unit call on either object therefore leaves the other untouched. The base
	 * class receives nulls, so nothing from origin's base state carries over.
	 */
	public ItvChannelObject(ItvChannelObject origin) {
		super(null, null);
		mParental = new ParentallyRestrictedImpl(
				origin.getParentallyRestrictedUnit());
		mCommonInfo = new CommonInfoImpl(origin.getCommonInfoUnit());
		mPlayable = new PlayableImpl(origin.getPlayableUnit());
		mTvChannel = new TvChannelImpl(origin.getTvChannelUnit());
	}

	/********* CommonInfo implementation start *********/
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
		// Channels use the logo as their default image. getImage() and hasDefaultImage both read
		// this value.
		return ImageUsage.CH_LOGO;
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
		// Falls back to the thumbnail. For example, with no logo image but a non-null thumbnail
		// string, the result is true even though getImage() would find no logo.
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

	/********* CommonInfo implementation end *********/

	/********* External source type implementation start *********/

	@Override
	public ExternalSourceType getExternalSourceType() {
		return ExternalSourceType.BACKOFFICE;
	}

	/********* External source type implementation end *********/

	/********* PlayableUnit implementation start *********/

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
	public void setPlayable(Playable newPlayable) {
	}

	@Override
	public boolean isTrickplayAllowed() {
		return mPlayable.isTrickplayAllowed();
	}

	@Override
	public Playable clone() {
		// The copy is an ItvPlayableObject built from this channel, not another ItvChannelObject.
		return new ItvPlayableObject(this);
	}

	@Override
	public String getAnalyticsObjectId() {
		return mPlayable.getAnalyticsObjectId();
	}

    @Override
    public boolean isBookmarkSupported() {
        // Bookmarks are not supported for channels regardless of what the playable unit holds.
        return false;
    }

	@Override
	public boolean isTechnicallyPlayable() {
		return mPlayable.isTechnicallyPlayable();
	}

	@Override
	public boolean isPlayableDirectly() {
		return mPlayable.isPlayableDirectly();
	}

	@Override
	public boolean isPlaybackDenied(PlayableUnit.DeniedPlatform platform) {
		return mPlayable.isPlaybackDenied(platform);
	}

	/********* PlayableUnit implementation end *********/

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

	/**
	 * This method and the next two return fixed values and ignore the units entirely.
	 */
	@Override
	public boolean isTranscoderAvailable() {
		return false;
	}

	@Override
	public boolean isPlaybackDisabled() {
		return false;
	}

	@Override
	public boolean isDecryptionDisabled() {
		return false;
	}

	@Override
	public int getChannelId() {
		return mTvChannel.getChannelId();
	}

	@Override
	public String getCallSign() {
		return mTvChannel.getCallSign();
	}

	@Override
	public String getChannelNumber() {
		return mTvChannel.getChannelNumber();
	}

	@Override
	public int getChannelIntNumber() {
		return mTvChannel.getChannelIntNumber();
	}

	@Override
	public boolean isCatchupEnabled() {
		return mTvChannel.isCatchupEnabled();
	}

    @Override
    public boolean isNDVREnabled() {
        return mTvChannel.isNDVREnabled();
    }

	/**********ParentAware implementation start**************/
	@Override
	public ParentalControlManager.AssetParentalData getRatingData() {
		// This reads from the shared DEFAULT_PARENTAL instance whenever no parental unit was
		// parsed, copied, read from a parcel or set.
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

	/**********ParentAware implementation end**************/

	/**********TvChannel implementation start**************/

	@Override
	public TvChannelUnit getTvChannelUnit() {
		// Returns the live unit, so changes made through it show up in this channel's delegated
		// getters.
		return mTvChannel;
	}

	@Override
	public void setTvChannelUnit(TvChannelUnit channelUnit) {
		// Replaces the unit wholesale. All TvChannelUnit getters on this object then answer from
		// the new unit.
		mTvChannel = channelUnit;
	}

	@Override
	public PlayableUnit getPlayableUnit() {
		return mPlayable;
	}

	@Override
	public void setPlayableUnit(PlayableUnit playableUnit) {
		mPlayable = playableUnit;
	}

	@Override
	public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
		return mParental;
	}

	@Override
	public void setParentallyRestrictedUnit(
			ParentallyRestrictedUnit parentalUnit) {
		mParental = parentalUnit;
	}

	@Override
	public CommonInfoUnit getCommonInfoUnit() {
		return mCommonInfo;
	}

	@Override
	public void setCommonInfo(CommonInfoUnit commonInfo) {
		mCommonInfo = commonInfo;
	}

	/*********** TvChannel implementation end ***************/

	public static final Parcelable.Creator<ItvChannelObject> CREATOR = new Parcelable.Creator<ItvChannelObject>() {
		@Override
		public ItvChannelObject createFromParcel(Parcel in) {
			return new ItvChannelObject(in);
		}

		@Override
		public ItvChannelObject[] newArray(int size) {
			return new ItvChannelObject[size];
		}
	};

	/**
	 * The unique id is the URI from the common info unit, so two channels with the same URI share
	 * an id.
	 */
	@Override
	protected String getUniqueId() {
		return getUri();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the units in the same order the Parcel constructor reads them. Each nested unit's
		// own writeToParcel decides what is stored for it.
		dest.writeParcelable(mCommonInfo, flags);
		dest.writeParcelable(mPlayable, flags);
		dest.writeParcelable(mTvChannel, flags);
		dest.writeParcelable(mParental, flags);
	}

	@Override
	public PlayableResource getPlayableResource(PlayableResource.Protocol protocolType,
			int encryptionField) {
		return mPlayable.getPlayableResource(protocolType, encryptionField);
	}

	@Override
	public PlayableResource getDefaultPlayableResource() {
		return mPlayable.getDefaultPlayableResource();
	}

	@Override
	public ArrayList<PlayableResource> getMultiplePlayableResources() {
		return mPlayable.getMultiplePlayableResources();
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
