package com.vallenex.android.interfaces;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.vallenex.android.utils.ItvLog;

/**
 * Describe an object be able to return a {@link String} as an identifier for playback (i.e. a URL, URN,
 * etc), together with its {@link Protocol}.
 */
public interface PlayableResource extends Parcelable
{
    /**
     * These keys describe a single resource. Their text is close to the MULTIPLE_RESOURCES keys
     * below, so keep the two sets distinct or their Bundle entries will overwrite each other.
     */
    String SINGLE_RESOURCE_PLAYBACK_URL = "PlayableResource.playback_url";
    String SINGLE_RESOURCE_ENCRYPTED = "PlayableResource.resource_encrypted";
    String RESOURCES_ANALYTICS_SUB_OBJECT_ID = "PlayableResource.resource_analytics_sub_object_id";

    String MULTIPLE_RESOURCES_PLAYBACK_URL = "PlayableResource.resource_playback_url";
    String MULTIPLE_RESOURCES_ENCRYPTION = "PlayableResource.resource_encryption";
    String MULTIPLE_RESOURCES_PROTOCOL = "PlayableResource.resource_protocol";

    /**
     * Possible connection protocol
     */
    enum Protocol
    {
        RTSP ("application/x-rtsp"),
        HLS ("application/x-mpegurl"),
        DASH ("application/dash+xml"),
        /**
         * IGMP, IGMPv3 and UNKNOWN all share the same MIME type, so getMimeType cannot be used to
         * tell them apart.
         */
        IGMP ("application/octet-stream"),
        IGMPv3 ("application/octet-stream"),
        UNKNOWN ("application/octet-stream");

        private final static String TAG = "PlayableResource.Protocol";

        private final String mimeType;

        Protocol(String mimeType)
        {
            this.mimeType = mimeType;
        }

        /**
         * Get protocol from string value, safely
         * @param value The string matching the name of a protocol enum.
         * @return Protocol with the same name as the string, or {@link #UNKNOWN}
         */
        public static Protocol from(String value)
        {
            try
            {
                // valueOf matches the constant names exactly and is case-sensitive. For example
                // "HLS" gives HLS, but "hls" or "application/x-mpegurl" gives UNKNOWN. A null
                // value throws NullPointerException, which this catch does not handle.
                return Protocol.valueOf(value);
            }
            catch(IllegalArgumentException e)
            {
                // Any name that is not recognised is logged and falls back to UNKNOWN, so callers
                // never get IllegalArgumentException from this method.
                ItvLog.e(TAG, "Unknown value for Protocol: " + value);
                return UNKNOWN;
            }
        }

        @NonNull
        public String getMimeType() {
            return mimeType;
        }
    }

    /**
     * Check if the resource has an URL
     * @return true if it has URL, false otherwise
     */
    boolean hasPlaybackUrl();

    /**
     * Gets playback url of the resource
     * @return playback URL
     */
    String getPlaybackUrl();

    /**
     * Gets playback {@link com.vallenex.android.interfaces.PlayableResource.Protocol} of this resource
     * @return Playback protocol
     */
    Protocol getPlayableProtocol();

    /**
     * Is the resource returns encrypted url for playback
     * @return {@code true} if encrypted, {@code false} otherwise or if the information cannot be retrieved
     */
    boolean isEncrypted();

    /**
     * The returned value may be {@code null}, meaning there's no information present in regard
     * to encryption
     *
     * @return {@code true} if playable url is encrypted, {@code false} if not and {@code null} if not sure
     */
    Boolean getEncrypted();

    /**
     * The id used for analytics, if it's different than the main id,
     * @return Analytic sub-object id, or {@code null}
     */
    String getAnalyticsSubObjectId();
}
