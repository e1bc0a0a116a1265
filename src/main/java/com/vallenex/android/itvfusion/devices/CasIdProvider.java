package com.vallenex.android.itvfusion.devices;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;
import com.vallenex.android.utils.ItvLog;
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_SYNC_EVENT_ID;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

/**
 * The DRM glue of the VisualOn player: which DRM library the player loads and how the CAS
 * (Verimatrix) is set up. With DRM set up at playback start, the player hands the CAS server
 * (ItvEdgeManager.CAS_SERVER) to the DRM as its verification string before each open; otherwise
 * it sets the session's client CAS id once, as the DRM unique identifier.
 */
public final class CasIdProvider {

    private static final String TAG = CasIdProvider.class.getSimpleName();

    /** The Verimatrix client library, shipped as lib&lt;name&gt;.so in the native library path. */
    private static final String DRM_SO_NAME = "ViewRightWebClient";
    /** The VisualOn DRM adapter for Verimatrix and its entry point. */
    private static final String DRM_LIBRARY_NAME = "voDRM_Verimatrix_AES128";
    private static final String DRM_LIBRARY_API_NAME = "voGetDRMAPI";

    private CasIdProvider() {
    }

    /**
     * @return the DRM client library name without the "lib" prefix and the ".so" suffix; the
     * player loads it when the file exists
     */
    public static String getDRMLibrarySOName() {
        return DRM_SO_NAME;
    }

    public static String getDRMLibraryName() {
        return DRM_LIBRARY_NAME;
    }

    public static String getDRMLibraryAPIName() {
        return DRM_LIBRARY_API_NAME;
    }

    /**
     * @return true: the DRM is set up for each playback with the CAS server as verification
     * string
     */
    public static boolean shouldInitDRMOnStart() {
        return true;
    }

    /**
     * Answers the player's synchronous events. The DRM needs nothing from the app for them, so
     * every event is acknowledged.
     */
    public static VO_OSMP_RETURN_CODE onVOSyncEvent(HlsPlayer player, VO_OSMP_CB_SYNC_EVENT_ID id,
                                                    int param1, int param2, Object obj,
                                                    ItvPlayableObject playing) {
        ItvLog.d(TAG, "sync event " + id + " (" + param1 + ", " + param2 + ") while playing "
                + (playing != null ? playing.getUri() : null));
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }
}
