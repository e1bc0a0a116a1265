/*
 * Describes how a content item can be played: a list of PlayableResource entries, a set of denied
 * platforms, a position, an id, a trickplay flag and an analytics id. The JSON constructor fills
 * the list either from a multiple_playback_resources array or from a single playback URL on the
 * object. That URL is accepted only when it contains ".m3u8", and it is then stored as an HLS
 * resource. The static getPlayableResource picks a resource by protocol and encryption, scanning
 * the list in order. The default resource is the HLS one, with encrypted preferred, and it is
 * cached on first successful lookup. Everything except that cache goes through a Parcel in a fixed
 * field order.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The basic implementation of a Playable interface.
 */
public class PlayableImpl implements PlayableUnit {

    private final static String TAG = PlayableImpl.class.getSimpleName();

    public static final Parcelable.Creator<PlayableImpl> CREATOR = new Parcelable.Creator<PlayableImpl>() {
        @Override
        public PlayableImpl createFromParcel(Parcel source) {
            return new PlayableImpl(source);
        }

        @Override
        public PlayableImpl[] newArray(int size) {
            return new PlayableImpl[size];
        }
    };

    private ArrayList<PlayableResource> mPlayableResources = new ArrayList<PlayableResource>();
    private Set<DeniedPlatform> mDeniedPlatforms = new HashSet<DeniedPlatform>();
    /**
     * Filled lazily by getDefaultPlayableResource. It is neither parcelled nor copied, and null
     * means it is not computed yet or no HLS resource was found.
     */
    private PlayableResource mDefaultPlaybackResource;//cached
    private int mPosition;
    private String mPlayableId;
    private boolean mTrickplayAllowed;
    private String mAnalyticsObjectId;
    private long mPlaybackStartTime;
    private int mPlaybackDuration;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Resource count and platform
     * count each come before their entries.
     */
    public PlayableImpl(final Parcel in) {
        mPosition = in.readInt();
        mPlayableId = in.readString();
        mTrickplayAllowed = in.readByte() != 0;
        mPlaybackStartTime = in.readLong();
        mPlaybackDuration = in.readInt();
        mAnalyticsObjectId = in.readString();
        int multiplePlaybackResCount = in.readInt();
        for (int i = 0; i < multiplePlaybackResCount; i++) {
            PlayableResource unit = in.readParcelable(PlayableResourceImpl.class.getClassLoader());
            mPlayableResources.add(unit);
        }
        int deniedPlatformsCount = in.readInt();
        for (int i = 0; i < deniedPlatformsCount; i++) {
            try {
                // A platform name that no longer matches a DeniedPlatform constant is logged and
                // dropped, and reading goes on with the next string.
                mDeniedPlatforms.add(DeniedPlatform.valueOf(in.readString()));
            } catch (IllegalArgumentException ex) {
                ItvLog.d(TAG, "Ignore unsupported DeniedPlatform", ex);
            }
        }
    }

    /**
     * Simple shallow copy constructor
     *
     * @param copied PlayableUnit to be copied.
     */
    public PlayableImpl(PlayableUnit copied) {
        this.mPosition = copied.getPosition();
        this.mPlayableId = copied.getPlayableId();
        this.mTrickplayAllowed = copied.isTrickplayAllowed();
        this.mAnalyticsObjectId = copied.getAnalyticsObjectId();
        // The resource list and denied platforms come across only from another PlayableImpl. Other
        // implementations give a copy with empty collections.
        if (copied instanceof PlayableImpl) {
            PlayableImpl playable = (PlayableImpl) copied;
            // The list is copied into a new ArrayList, but the PlayableResource elements are the
            // same objects.
            this.mPlayableResources = new ArrayList<PlayableResource>(playable.mPlayableResources);
            // The same Set instance is shared, so a platform added through either object shows in
            // both.
            this.mDeniedPlatforms = playable.mDeniedPlatforms;
        }
    }

    /**
     * Creates an instance for the PlayableUnit interface.
     *
     * @param mapper   the ResponseDataMapper instance used to extract the data from the JSON.
     * @param builder  the ItvJSONParser instance which should be used to extract the data.
     * @param jsonData the source JSONObject instance.
     */
    public PlayableImpl(ResponseDataMapper mapper, ItvJSONParser<?> builder, JSONObject jsonData) {
        // A bookmark of 0 counts as missing. For example, bookmark_position 0 with position 120
        // gives mPosition 120.
        mPosition = mapper.valueFor(builder, jsonData, "PlayableUnit.bookmark_position", 0);
        if (mPosition == 0) { //-- fall back to the plain position
            mPosition = mapper.valueFor(builder, jsonData, "PlayableUnit.position", 0);
        }
        mPlayableId = mapper.valueFor(builder, jsonData, "PlayableUnit.playable_id", "");
        // Trickplay is allowed unless the JSON says otherwise.
        mTrickplayAllowed = mapper.valueFor(builder, jsonData, "PlayableUnit.trickplay_allowed", true);
        mAnalyticsObjectId = mapper.valueFor(builder, jsonData, "PlayableUnit.analytics_object_id", "");
        if (mapper.has(builder, jsonData, "PlayableUnit.multiple_playback_resources")) {
            JSONArray multipleResources = mapper.valueFor(builder, jsonData, "PlayableUnit.multiple_playback_resources",
                    ResponseDataMapper.DEFAULT_JSON_ARRAY);
            for (int i = 0, length = multipleResources.length(); i < length; i++) {
                try {
                    // An entry that is not a JSON object, or whose type PlayableResourceImpl
                    // rejects, is logged and skipped, so the list may be shorter than the array.
                    mPlayableResources.add(new PlayableResourceImpl(mapper, builder, multipleResources.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    ItvLog.w(TAG, "unknown playable type " + e.toString());
                }
            }
        } else {
            // single HLS resource described directly on the object

            String playableUrl = mapper.valueFor(builder, jsonData, "PlayableResource.playback_url", "");
            // A URL without ".m3u8" leaves the list empty. The early return also skips the
            // denied_platforms parsing below.
            if (!playableUrl.contains(".m3u8")) {
                return;
            }
            // The encryption flag stays null when the key is absent, which is not the same as an
            // explicit false.
            Boolean encrypted = null;
            if (mapper.has(builder, jsonData, "PlayableResource.resource_encrypted")) {
                encrypted = mapper.valueFor(builder, jsonData, "PlayableResource.resource_encrypted", false);
            }
            String analyticsSubObjectId = "";
            if (mapper.has(builder, jsonData, "PlayableResource.resource_analytics_sub_object_id")) {
                analyticsSubObjectId = mapper.valueFor(builder, jsonData, "PlayableResource.resource_analytics_sub_object_id", "");
            }

            mPlayableResources.add(new PlayableResourceImpl(encrypted, PlayableResource.Protocol.HLS, playableUrl, analyticsSubObjectId));
        }

        if (mapper.has(builder, jsonData, "PlayableUnit.denied_platforms")) {
            JSONArray platforms = mapper.valueFor(builder, jsonData, "PlayableUnit.denied_platforms", ResponseDataMapper.DEFAULT_JSON_ARRAY);
            for (int i = 0; i < platforms.length(); i++) {
                try {
                    // Each entry is expected to be an object carrying a device_type name. Unknown
                    // names and malformed entries are logged and skipped, and the HashSet drops
                    // duplicates.
                    String platform = platforms.getJSONObject(i).getString("device_type");
                    mDeniedPlatforms.add(DeniedPlatform.valueOf(platform));
                } catch (IllegalArgumentException ex) {
                    ItvLog.d(TAG, "Ignore unsupported DeniedPlatform", ex);
                } catch (JSONException e) {
                    ItvLog.e(TAG, "Error parsing playback_blocking_rule", e);
                }
            }
        }
    }

    @Override
    public void setPosition(int position) {
        mPosition = position;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public String getPlayableId() {
        return mPlayableId;
    }

    @Override
    public void setPlayable(Playable playable) {

    }

    @Override
    public boolean isTrickplayAllowed() {
        return mTrickplayAllowed;
    }

    @Override
    @Deprecated
    public Playable clone() {
        return null;
    }

    @Override
    public String getAnalyticsObjectId() {
        return mAnalyticsObjectId;
    }

    @Override
    @Deprecated
    public boolean isBookmarkSupported() {
        return false;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        // True only when an HLS resource exists, whatever its encryption.
        return getDefaultPlayableResource() != null;
    }

    @Override
    public boolean isPlayableDirectly() {
        return getDefaultPlayableResource() != null && getDefaultPlayableResource().hasPlaybackUrl();
    }

    @Override
    public boolean isPlaybackDenied(DeniedPlatform platform) {
        return mDeniedPlatforms.contains(platform);
    }

    //============================================ Multiple playback resources

    @Override
    public ArrayList<PlayableResource> getMultiplePlayableResources() {
        // Returns the live list. After getDefaultPlayableResource has cached a result, changes
        // made through this list do not update that cache.
        return mPlayableResources;
    }

    /**
     * @return the cached HLS resource, an encrypted one preferred over a clear one
     */
    @Override
    public PlayableResource getDefaultPlayableResource() {
        // A null result is not cached, so the lookup runs again on each call until it finds a
        // resource.
        if (mDefaultPlaybackResource == null) {
            mDefaultPlaybackResource = getDefaultPlayableResource(mPlayableResources);
        }
        return mDefaultPlaybackResource;
    }

    public static PlayableResource getDefaultPlayableResource(ArrayList<PlayableResource> playableResources) {
        return getPlayableResource(PlayableResource.Protocol.HLS, playableResources, PREFER_ENCRYPTED);
    }

    // encryptionType: 1 = encrypted, 2 = clear, 3 = either (encrypted preferred)
    public static PlayableResource getPlayableResource(PlayableResource.Protocol protocol, ArrayList<PlayableResource> playableResources, int encryptionType) {
        // A null or empty list gives null for every protocol and encryption type.
        if (playableResources == null || playableResources.size() == 0) {
            return null;
        }
        //with either encryption, first look for an encrypted resource, then for a clear one
        if (encryptionType == PREFER_ENCRYPTED) {
            // With PREFER_ENCRYPTED the method first searches for an encrypted match, then repeats
            // with CLEAR. Example: given [clear HLS, encrypted HLS], it returns the second entry,
            // and with only the clear one present it returns the first.
            PlayableResource playableResource = getPlayableResource(protocol, playableResources, ENCRYPTED);
            if (playableResource != null) {
                return playableResource;
            }
            encryptionType = CLEAR;
        }

        // The first matching resource in list order wins. Each resource reads as either ENCRYPTED
        // or CLEAR, so any other encryptionType value finds nothing.
        for (PlayableResource playableResource : playableResources) {
            if (playableResource.getPlayableProtocol() == protocol) {
                int readEncryption = (playableResource.isEncrypted() ? ENCRYPTED : CLEAR);
                if (readEncryption == encryptionType) {
                    return playableResource;
                }
            }
        }
        return null;
    }

    //Picks a DASH resource for casting, falling back to a clear HLS one
    public static PlayableResource getCastPlayableResource(Playable playable) {
        // DASH may be encrypted only when WIDEVINE_BASE_URL is set. Otherwise only clear DASH is
        // accepted.
        int encryption = (ItvEdgeManager.WIDEVINE_BASE_URL != null) ? PREFER_ENCRYPTED : CLEAR;
        PlayableResource unit = playable.getPlayableResource(PlayableResource.Protocol.DASH, encryption);
        if (unit == null) {
            // If there is no matching DASH resource, a clear HLS one is the fallback. Encrypted
            // HLS is never chosen for casting.
            unit = playable.getPlayableResource(PlayableResource.Protocol.HLS, CLEAR);
        }
        return unit;
    }

    @Override
    public PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int encryptionType) {
        return getPlayableResource(protocol, mPlayableResources, encryptionType);
    }

    //============================================ Multiple playback resources

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the one the Parcel constructor reads back, and the cached default resource
        // is not written.
        dest.writeInt(mPosition);
        dest.writeString(mPlayableId);
        dest.writeByte(mTrickplayAllowed ? (byte) 1 : (byte) 0);
        dest.writeLong(mPlaybackStartTime);
        dest.writeInt(mPlaybackDuration);
        dest.writeString(mAnalyticsObjectId);
        Collection<PlayableResource> available = mPlayableResources;
        dest.writeInt(available.size());
        for (PlayableResource resource : available) {
            dest.writeParcelable(resource, 0);
        }

        // Each platform is written as a string and read back through DeniedPlatform.valueOf, which
        // drops any name that does not match.
        dest.writeInt(mDeniedPlatforms.size());
        for (DeniedPlatform platform : mDeniedPlatforms) {
            dest.writeString(platform.toString());
        }
    }
}
