/*
 * Holds a standalone playable copy of another Playable: setPlayable copies its URI, position,
 * type, title, analytics ids and flags, plus the default resource's URL and encryption. It also
 * times playback: startPlayback stamps a wall-clock start, and stopPlayback adds the elapsed
 * milliseconds to duration, which the getter reports in whole seconds. Its resource list is built
 * on first request as one HLS resource from playbackUrl. from() copies any Playable through the
 * copy constructor of its concrete class.
 */
package com.vallenex.android;

import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The ItvPlayableObject class implements the Playable interface.
 */
public class ItvPlayableObject extends ItvCommonObject implements PlayableCopy, Cloneable {

    /**
     * Playback position, compared by bookmarkEquals within BOOKMARK_THRESHOLD.
     */
    private int position;
    private boolean trickplay;
    private String playableId;
    /**
     * Filled lazily by getMultiplePlayableResources; once non-empty it no longer follows
     * playbackUrl or encrypted.
     */
    private ArrayList<PlayableResource> mMultipleResources = new ArrayList<PlayableResource>();
    private String playbackUrl;
    private String title;
    private String analyticsObjectId;
    private String analyticsSubObjectId;
    /**
     * Wall-clock millis of the current start; a value not above zero means no playback is running.
     */
    private long startTime;
    /**
     * Accumulated playback time in milliseconds, while the PlayableCopy getter reports seconds.
     */
    private int duration;
    private boolean encrypted;
    private boolean bookmarkSupported;

    /**
     * Maximum position difference for two bookmarks to be considered equal.
     */
    private static final int BOOKMARK_THRESHOLD = 5;

    public ItvPlayableObject(ItvJSONParser<?> parser, JSONObject obj) {
        super(parser, obj);
    }

    public ItvPlayableObject(ItvObjectType type) {
        super(type);
    }

    /**
     * startTime and duration at -1 mark no run and no recorded time; -1 / 1000 makes
     * getPlaybackDuration report 0.
     */
    public ItvPlayableObject(String uri, int position) {
        this.setUri(uri);
        this.position = position;
        this.trickplay = true;
        this.playableId = null;
        this.type = ItvObjectType.GENERIC;
        this.startTime = -1;
        this.duration = -1;
        this.analyticsObjectId = null;
        this.analyticsSubObjectId = null;
    }

    public ItvPlayableObject(Playable playable) {
        setPlayable(playable);
    }

    /**
     * Compares two bookmarks allowing a small difference in position.
     *
     * @param one first of the two bookmarks to be compared
     * @param other second of the two bookmarks to be compared
     * @return true if both bookmarks are null, or both are non-null, have their positions
     * differing by less than {@code BOOKMARK_THRESHOLD} and have the same URIs.
     */
    public static boolean bookmarkEquals(Playable one, Playable other) {
        boolean result = true;
        if (one == null && other == null) {
            return result;
        }
        result = (one != null) && (other != null);
        // If either bookmark is null, result is already false and && stops before getPosition is
        // called. Example: positions 100 and 104 differ by 4 and count as equal, while 100 and 105
        // do not.
        result = result && Math.abs(one.getPosition() - other.getPosition()) < BOOKMARK_THRESHOLD;
        result = result && one.getUri().equals(other.getUri());
        return result;
    }

    public void setPlaybackUrl(String newUrl) {
        this.playbackUrl = newUrl;
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public String getPlayableId() {
        return this.playableId;
    }

    /**
     * Final, so the call from the Playable constructor always runs this version.
     */
    @Override
    public final void setPlayable(Playable playable) {
        this.setUri(playable.getUri());
        // On a source that is an ItvPlayableObject, this call may add an HLS resource to the
        // source's own list.
        final PlayableResource defaultResource = playable.getDefaultPlayableResource();
        this.position = playable.getPosition();
        this.trickplay = playable.isTrickplayAllowed();
        this.playableId = playable.getPlayableId();
        this.type = playable.getType();
        this.setTitle(playable.getTitle());
        this.analyticsObjectId = playable.getAnalyticsObjectId();
        this.analyticsSubObjectId = playable.getAnalyticsSubObjectId();

        // Note: We need a default PlayableResource to obtain the playbackUrl
        // and encryption status.
        if (defaultResource != null) {
            // When defaultResource is null, playbackUrl and encrypted keep their prior values
            // (null and false on a fresh object).
            this.playbackUrl = defaultResource.getPlaybackUrl();
            this.encrypted = defaultResource.isEncrypted();
        }

        this.bookmarkSupported = playable.isBookmarkSupported();
        this.setExternalSourceType(playable.getExternalSourceType());

        // extra in case original object supports PlayableCopy
        if (playable instanceof PlayableCopy) {
            PlayableCopy copy = (PlayableCopy) playable;
            this.startTime = copy.getPlaybackStartTime();
            // The source reports seconds, stored here as milliseconds, so 12 becomes 12000; other
            // Playables leave startTime and duration untouched.
            this.duration = copy.getPlaybackDuration() * 1000;
        }
    }

    @Override
    public boolean isTrickplayAllowed() {
        return this.trickplay;
    }

    @Override
    public void setPosition(int position) {
        ItvLog.d("Anal Playable", "Object set position to " + position);
        this.position = position;
    }

    @Override
    public ItvObjectType getType() {
        return this.type;
    }

    @Override
    public ItvPlayableObject clone() {
        // Copies through setPlayable, so the clone starts with an empty resource list and rebuilds
        // it from the copied URL and encryption flag.
        return new ItvPlayableObject(this);
    }

    @Override
    public long getPlaybackStartTime() {
        return this.startTime;
    }

    @Override
    public int getPlaybackDuration() {
        // Integer division drops partial seconds: 3500 ms reads as 3.
        return this.duration / 1000;
    }

    @Override
    public void startPlayback() {
        // Calling again before stop restarts the timer and drops the time since the earlier start.
        this.startTime = System.currentTimeMillis();
        ItvLog.d("Anal_playable stop playback", "start called");
    }

    @Override
    public void stopPlayback() {
        // Ignores a stop with no running start, whether startTime is the -1 set by stop or a
        // constructor, or the 0 left by the parser constructor.
        if (this.startTime > 0) {
            long stopTime = System.currentTimeMillis();
            // Example: started at 10000 and stopped at 13500 adds 3500 ms; resetting startTime to
            // -1 keeps a second stop from adding the interval again.
            duration += (int) (stopTime - startTime);
            this.startTime = -1;
            ItvLog.d("Anal_playable stop playback", "stop called " + duration);

        } else {
            ItvLog.d("Anal_playable stop playback", "stop called without start");
        }
    }

    public boolean hasPlaybackUrl() {
        // An empty string counts as no URL.
        return playbackUrl != null && !playbackUrl.equals("");
    }

    @Override
    public String getAnalyticsObjectId() {
        return this.analyticsObjectId;
    }

    @Override
    public boolean isBookmarkSupported() {
        return (bookmarkSupported);
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return this.analyticsSubObjectId;
    }

    /**
     * Always true for this class.
     */
    @Override
    public boolean isTechnicallyPlayable() {
        return true;
    }

    /**
     * @return always false for this class.
     */
    @Override
    public boolean isPlaybackDenied(PlayableUnit.DeniedPlatform service) {
        return false;
    }

    @Override
    public boolean isPlayableDirectly() {
        return true;
    }

    @Override
    public PlayableUnit getPlayableUnit() {
        return null;
    }

    /**
     * Ignores the argument, so getPlayableUnit keeps returning null.
     */
    @Override
    public void setPlayableUnit(PlayableUnit playableUnit) {
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        // Goes through getMultiplePlayableResources, so asking for the default resource creates
        // the lazy HLS entry.
        return PlayableImpl.getDefaultPlayableResource(getMultiplePlayableResources());
    }

    @Override
    public PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int encryptionType) {
        return PlayableImpl.getPlayableResource(protocol, getMultiplePlayableResources(), encryptionType);
    }

    /**
     * Creates a single HLS resource from the playback URL if no resources exist yet.
     */
    @Override
    public ArrayList<PlayableResource> getMultiplePlayableResources() {
        if (mMultipleResources.size() == 0) {
            // Example: with playbackUrl "u" and encrypted false, this adds one unencrypted HLS
            // resource for "u" carrying the sub-object id; a later setPlaybackUrl does not change
            // it.
            mMultipleResources.add(new PlayableResourceImpl(encrypted, PlayableResource.Protocol.HLS, playbackUrl,
                    this.analyticsSubObjectId));
        }
        return mMultipleResources;
    }

    /**
     * Creates a copy of the given playable using the copy constructor of its concrete type.
     *
     * @param original original media content
     * @return copy of this content
     */
    public static Playable from(Playable original) {
        // Uses the copy constructor of the first matching class; anything else becomes a plain
        // ItvPlayableObject holding only the fields setPlayable copies.
        if (original instanceof ItvChannelObject) {
            return new ItvChannelObject((ItvChannelObject) original);
        } else if (original instanceof ItvTvAssetObject) {
            return new ItvTvAssetObject((ItvTvAssetObject) original);
        } else if (original instanceof ItvVodAssetObject) {
            return new ItvVodAssetObject((ItvVodAssetObject) original);
        } else if (original instanceof RecAsset) {
            return new RecAsset((RecAsset) original);
        } else {
            return new ItvPlayableObject(original);
        }
    }

    /**
     * Affects only resources not yet built; an existing lazy HLS resource keeps its earlier flag.
     */
    public void setEncription(boolean encrypted) {
        this.encrypted = encrypted;
    }

}
