/*
 * Pairs a TV channel with a TvProgram schedule and presents the pair as a TvChannel itself. Nearly
 * every TvChannel method, setters included, forwards to the wrapped channel. Mutating this wrapper
 * therefore mutates the wrapped channel, which getChannel also exposes. The schedule is stored as
 * given and is only returned by getSchedule. The unique id is the wrapped channel's URI, so the
 * wrapper and its channel share an id.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ChannelScheduleCarrier;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;

import java.util.ArrayList;
import java.util.List;

public class ItvChannelWithSchedule extends ItvObject implements TvChannel, ChannelScheduleCarrier {
	/**
	 * All TvChannel behaviour comes from this reference. It is set once in the constructor and
	 * never replaced.
	 */
	private TvChannel mChannel;
	private TvProgram mSchedule;

	/**
	 * Neither argument is checked. A null channel makes every forwarding method throw
	 * NullPointerException, while a null schedule only makes getSchedule return null.
	 */
	public ItvChannelWithSchedule(TvChannel channel, TvProgram schedule) {
		super(null, null);
		this.mChannel = channel;
		this.mSchedule = schedule;
	}

	@Override
	public int getChannelId() {
		return mChannel.getChannelId();
	}

	@Override
	public String getUri() {
		return mChannel.getUri();
	}

	@Override
	public String getThumbnail() {
		return mChannel.getThumbnail();
	}

	@Override
	public ItvCommonObject.Image getImage(ImageUsage usage) {
		return mChannel.getImage(usage);
	}

	@Override
	public String getTitle() {
		return mChannel.getTitle();
	}

	@Override
	public String getDescription() {
		return mChannel.getDescription();
	}

	@Override
	public ItvObjectType getType() {
		// The type comes from the wrapped channel, so an ItvChannelObject without parsed parental
		// data reports TV_CHANNEL from its shared default.
		return mChannel.getType();
	}

	@Override
	public ParentalControlManager.Response getParentalResponseObject() {
		return mChannel.getParentalResponseObject();
	}

	@Override
	public boolean isRestricted() {
		return mChannel.isRestricted();
	}

	@Override
	public int getAdult() {
		return mChannel.getAdult();
	}

	@Override
	public String getContentId() {
		return mChannel.getContentId();
	}

	@Override
	public ImageUsage getDefaultImageUsage() {
		return mChannel.getDefaultImageUsage();
	}

	@Override
	public ItvCommonObject.Image getImage() {
		return mChannel.getImage();
	}

	@Override
	public boolean hasImage(ImageUsage usage) {
		return mChannel.hasImage(usage);
	}

	@Override
	public boolean hasDefaultImage() {
		return mChannel.hasDefaultImage();
	}

	@Override
	public String getChildren() {
		return mChannel.getChildren();
	}

	@Override
	public String getAnalyticsSubObjectId() {
		return mChannel.getAnalyticsSubObjectId();
	}

	@Override
	public String getCallSign() {
		return mChannel.getCallSign();
	}

	@Override
	public String getChannelNumber() {
		return mChannel.getChannelNumber();
	}

	@Override
	public int getChannelIntNumber() {
		return mChannel.getChannelIntNumber();
	}

	@Override
	public ParentalControlManager.AssetParentalData getRatingData() {
		return mChannel.getRatingData();
	}

	@Override
	public boolean isCatchupEnabled() {
		return mChannel.isCatchupEnabled();
	}

    @Override
    public boolean isNDVREnabled() {
        return mChannel.isNDVREnabled();
    }

	@Override
	public void setPosition(int position) {
		// The position is stored on the wrapped channel, not on this wrapper, so getPosition on
		// either object returns the same value.
		mChannel.setPosition(position);
	}

	@Override
	public int getPosition() {
		return mChannel.getPosition();
	}

	@Override
	public String getPlayableId() {
		return mChannel.getPlayableId();
	}

	@Override
	public void setPlayable(Playable playable) {
		// This forwards even when the wrapped channel ignores the call.
		mChannel.setPlayable(playable);
	}

	@Override
	public boolean isTrickplayAllowed() {
		return mChannel.isTrickplayAllowed();
	}

	@Override
	public Playable clone() {
		// This casts the channel to PlayableUnit and throws ClassCastException if it does not
		// implement that interface. When the channel is an ItvChannelObject, the result is an
		// ItvPlayableObject, so the schedule is not part of the copy.
		return ((PlayableUnit) mChannel).clone();
	}

	@Override
	public String getAnalyticsObjectId() {
		return mChannel.getAnalyticsObjectId();
	}

	@Override
	public ExternalSourceType getExternalSourceType() {
		return mChannel.getExternalSourceType();
	}

    @Override
    public boolean isBookmarkSupported() {
        return mChannel.isBookmarkSupported();
    }

	@Override
	public boolean isTechnicallyPlayable() {
		return mChannel.isTechnicallyPlayable();
	}

	@Override
	public boolean isMarkedAsRestricted() {
		return mChannel.isMarkedAsRestricted();
	}

	@Override
	public String getRating() {
		return mChannel.getRating();
	}

	@Override
	public void setUri(String uri) {
		mChannel.setUri(uri);
	}

	@Override
	public void setTitle(String title) {
		mChannel.setTitle(title);
	}

	@Override
	public void setImages(List<ItvCommonObject.Image> images) {
		mChannel.setImages(images);
	}

	@Override
	public List<ItvCommonObject.Image> getImages() {
		return mChannel.getImages();
	}

	@Override
	public boolean isTranscoderAvailable() {
		return mChannel.isTranscoderAvailable();
	}

	@Override
	public boolean isPlaybackDisabled() {
		return mChannel.isPlaybackDisabled();
	}

	@Override
	public boolean isDecryptionDisabled() {
		return mChannel.isDecryptionDisabled();
	}

	@Override
	public boolean isPlayableDirectly() {
		return mChannel.isPlayableDirectly();
	}

	@Override
	public boolean isPlaybackDenied(PlayableUnit.DeniedPlatform platform) {
		return mChannel.isPlaybackDenied(platform);
	}

	@Override
	public TvProgram getSchedule() {
		// Returns the schedule exactly as passed to the constructor. Nothing here refreshes or
		// validates it.
		return mSchedule;
	}

	@Override
	public TvChannel getChannel() {
		// Returns the same wrapped instance, not a copy, so changes made through this wrapper are
		// visible on it.
		return mChannel;
	}

	@Override
	public TvChannelUnit getTvChannelUnit() {
		return mChannel.getTvChannelUnit();
	}

	@Override
	public void setTvChannelUnit(TvChannelUnit channelUnit) {
		// This and the other unit setters replace units on the wrapped channel itself, so every
		// holder of that channel sees the new unit.
		mChannel.setTvChannelUnit(channelUnit);
	}

	@Override
	public PlayableUnit getPlayableUnit() {
		return mChannel.getPlayableUnit();
	}

	@Override
	public void setPlayableUnit(PlayableUnit playableUnit) {
		mChannel.setPlayableUnit(playableUnit);
	}

	@Override
	public CommonInfoUnit getCommonInfoUnit() {
		return mChannel.getCommonInfoUnit();
	}

	@Override
	public void setCommonInfo(CommonInfoUnit commonInfo) {
		mChannel.setCommonInfo(commonInfo);
	}

	@Override
	public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
		return mChannel.getParentallyRestrictedUnit();
	}

	@Override
	public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentalUnit) {
		mChannel.setParentallyRestrictedUnit(parentalUnit);
	}

	@Override
	protected String getUniqueId() {
		// This reads the wrapped channel's URI through getUri, so setUri on either object changes
		// the id of both.
		return getUri();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	@Override
	public PlayableResource getDefaultPlayableResource() {
		return mChannel.getDefaultPlayableResource();
	}

	@Override
	public PlayableResource getPlayableResource(PlayableResource.Protocol protocolType, int encryptionField) {
		return mChannel.getPlayableResource(protocolType, encryptionField);
	}

	@Override
	public ArrayList<PlayableResource> getMultiplePlayableResources() {
		return mChannel.getMultiplePlayableResources();
	}

}
