package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.constants.ItvScreenType;

import java.util.ArrayList;

public interface PlayableUnit extends Parcelable
{
    String PLAYABLE_ID = "PlayableUnit.playable_id";
    /**
     * These two bookmark keys have different texts and are read separately. Merging them changes
     * which stored position is found.
     */
    String BOOKMARK_POSITION = "PlayableUnit.position";
    String BOOKMARK_POSITION_NEW = "PlayableUnit.bookmark_position";
    String TRICKPLAY_ALLOWED = "PlayableUnit.trickplay_allowed";
    String DENIED_PLATFORMS = "PlayableUnit.denied_platforms";
    String MULTIPLE_RESOURCES = "PlayableUnit.multiple_playback_resources";
    String ANALYTICS_OBJECT_ID = "PlayableUnit.analytics_object_id";

    /**
     * These are the allowed values for the encryptionType argument of getPlayableResource.
     */
    int ENCRYPTED = 1;
    int CLEAR = 2;
    int PREFER_ENCRYPTED = 3;

    enum DeniedPlatform
    {
        /**
         * The constant names are mixed case. Renaming one changes what name() and valueOf() give
         * for it.
         */
        cloud_client,
        phone,
        STB,
        tablet;

        /**
         * Phones and tablets from both platforms collapse into phone and tablet, and STB maps to
         * STB. This method never returns cloud_client. A null screenType throws
         * NullPointerException from the switch.
         */
        public static DeniedPlatform getByScreenType (ItvScreenType screenType)
        {
            DeniedPlatform result = null;
            switch (screenType)
            {
                case ANDROID_PHONE:
                case IPHONE:
                    result = DeniedPlatform.phone;
                    break;
                case ANDROID_TABLET:
                case IPAD:
                    result = DeniedPlatform.tablet;
                    break;
                case STB:
                    result = DeniedPlatform.STB;
                    break;
                default:
                    // Any screen type without a matching platform gives null, so callers receive
                    // null rather than a platform.
                    result = null;
                    break;
            }
            return result;
        }
    }

    /**
     * Retrieve playable id used for that play operation.
     * @return String playable id for this object
     */
    String getPlayableId ();

    /**
     * Is the playable considered technically playable. Basically the idea is convey if, for any reason, a playable
     * technically cannot be played directly, eg: PPV.
     * @return true if the asset can be played technically, false otherwise
     */
    boolean isTechnicallyPlayable();

    /**
     * Sets the {@link Playable} associated with this playable object.
     * @param playable The playable object
     */
    void setPlayable(Playable playable);

    /**
     * Retrieve playable position, the numeric representation of the playback progress for this
     * playable object.
     * @return A int
     */
    int getPosition();

    /**
     * Checks whether current {@link Playable} is supports direct playback.
     * @return Returns true if current {@link Playable} supports direct playback, false otherwise
     */
    boolean isPlayableDirectly ();

    /**
     * Checks is trickplay allowed for current {@link Playable}.
     * @return Checks is trickplay allowed
     */
    boolean isTrickplayAllowed ();

    /**
     * Checks whether current {@link Playable} is playback denied for platform input.
     * @param deniedPlatform input denied platform
     * @return Is current {@link Playable} playback denied
     */
    boolean isPlaybackDenied (DeniedPlatform deniedPlatform);

    /**
     * Set position for playable object.
     * @param position Position will be used to initialize video player
     */
    void setPosition (int position);

    /**
     * Whether playable object supports bookmark feature.
     * @return boolean
     */
    boolean isBookmarkSupported();

    /**
     * Retrieve {@link PlayableResource} which matches the protocol and encryption type
     * @param protocol The expected protocol
     * @param encryptionType Expected status of the playable URL. See {@link #ENCRYPTED}, {@link #CLEAR}
     *                       and {@link #PREFER_ENCRYPTED}
     * @return The playable, or {@code null}
     */
    PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int encryptionType);

    PlayableResource getDefaultPlayableResource();

    /**
     * Declaring clone here makes it public on implementations, since Object.clone is protected.
     * Note that it returns a Playable, not a PlayableUnit.
     */
    Playable clone();

    ArrayList<PlayableResource> getMultiplePlayableResources();

    /**
     * The analytics object id, if it's different than the main id. This should be used to report to analytics,
     * if it does exist
     * @return An analytics object, or {@code null} if none set
     */
    String getAnalyticsObjectId();
}
