/*
 * Holds one playable stream's protocol, playback URL, analytics sub-object id and a tri-state
 * encryption flag, built from direct values, a mapped JSON response or a Parcel. writeToParcel and
 * the Parcel constructor share one field order: encryption byte, protocol ordinal, URL, sub-object
 * id. isEncrypted uses the stored flag when it is set, and otherwise the ItvEdgeManager settings
 * for the protocol.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

public class PlayableResourceImpl implements PlayableResource {

    private String mAnalyticsSubobjectId;

    private String mPlaybackUrl;

    /**
     * Null means the response did not say, and isEncrypted then falls back on the protocol.
     */
    private Boolean mEncrypted;

    private Protocol mProtocol;

    public PlayableResourceImpl(Boolean encrypted, Protocol protocol, String playbackUrl, String analyticsSubObjectId) {
        mEncrypted = encrypted;
        mProtocol = protocol;
        mPlaybackUrl = playbackUrl;
        mAnalyticsSubobjectId = analyticsSubObjectId;
    }

    public PlayableResourceImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject result) {
        mProtocol = PlayableResource.Protocol.from(dataMapper.valueFor(parser, result, "PlayableResource.resource_protocol", ""));

        // With the key present, "None" gives false and any other value gives true; an absent key
        // leaves the flag null.
        if (dataMapper.has(parser, result, "PlayableResource.resource_encryption")) {
            mEncrypted = !dataMapper.valueFor(parser, result, "PlayableResource.resource_encryption", "None").equals("None");
        } else {
            mEncrypted = null;
        }

        mPlaybackUrl = dataMapper.valueFor(parser, result, "PlayableResource.resource_playback_url", "");
        mAnalyticsSubobjectId = dataMapper.valueFor(parser, result, "PlayableResource.resource_analytics_sub_object_id", "");
    }

    protected PlayableResourceImpl(Parcel in) {
        byte encryptedByte = in.readByte();
        // -128 is the null marker written by writeToParcel, and any other nonzero byte reads as
        // true.
        mEncrypted = encryptedByte == -128 ? null : encryptedByte != 0;
        // The ordinal indexes Protocol.values(), so the reader and the writer must share one enum
        // order.
        mProtocol = PlayableResource.Protocol.values()[in.readInt()];
        mPlaybackUrl = in.readString();
        mAnalyticsSubobjectId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One byte holds three states: 1 for true, 0 for false, -128 for null.
        dest.writeByte(mEncrypted != null ? ((mEncrypted.booleanValue() ? (byte) 1 : (byte) 0)) : -128);
        dest.writeInt(mProtocol.ordinal());
        dest.writeString(mPlaybackUrl);
        dest.writeString(mAnalyticsSubobjectId);
    }

    public static final Parcelable.Creator<PlayableResourceImpl> CREATOR = new Parcelable.Creator<PlayableResourceImpl>() {
        @Override
        public PlayableResourceImpl createFromParcel(Parcel in) {
            return new PlayableResourceImpl(in);
        }

        @Override
        public PlayableResourceImpl[] newArray(int size) {
            return new PlayableResourceImpl[size];
        }
    };

    @Override
    public String getAnalyticsSubObjectId() {
        // A null id, which a parcel can return, is reported as an empty string.
        return mAnalyticsSubobjectId != null ? mAnalyticsSubobjectId : "";
    }

    @Override
    public String getPlaybackUrl() {
        return mPlaybackUrl;
    }

    @Override
    public boolean isEncrypted() {
        boolean encrypted = true;

        // With no explicit flag, DASH counts as encrypted when a Widevine base URL is configured,
        // and every other protocol counts as encrypted when a CAS server is configured.
        if (mEncrypted != null) {
            encrypted = mEncrypted;
        } else {
            switch (getPlayableProtocol()) {
                case DASH :
                    encrypted = ItvEdgeManager.WIDEVINE_BASE_URL != null;
                    break;
                default:
                    encrypted = ItvEdgeManager.CAS_SERVER != null;
                    break;
            }
        }

        return encrypted;
    }

    @Override
    public Protocol getPlayableProtocol() {
        return mProtocol;
    }

    @Override
    public boolean hasPlaybackUrl() {
        // An empty string, the JSON default for a missing URL, means no URL.
        return !mPlaybackUrl.isEmpty();
    }

    @Override
    public Boolean getEncrypted() {
        return mEncrypted;
    }
}
