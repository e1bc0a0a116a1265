// Stand-in for VisualOn OSMP+ VOCommonPlayerListener: the player's event callback and its event enums.
package com.visualon.OSMPPlayer;

import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

/**
 * Receives the player's events. The stand-in calls {@link #onVOEvent} on the main thread and never
 * raises sync events.
 */
public interface VOCommonPlayerListener {

    VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj);

    VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID id, int param1, int param2, Object obj);

    /** Asynchronous events. Values are the stand-in's own; they only need to be distinct. */
    enum VO_OSMP_CB_EVENT_ID {
        VO_OSMP_CB_ERROR(1),
        VO_OSMP_CB_PLAY_COMPLETE(2),
        VO_OSMP_CB_SEEK_COMPLETE(3),
        VO_OSMP_CB_VIDEO_RENDER_START(4),
        VO_OSMP_CB_AUDIO_RENDER_START(5),
        VO_OSMP_CB_VIDEO_START_BUFFER(6),
        VO_OSMP_CB_VIDEO_STOP_BUFFER(7),
        VO_OSMP_CB_AUDIO_START_BUFFER(8),
        VO_OSMP_CB_AUDIO_STOP_BUFFER(9),
        VO_OSMP_CB_CODEC_NOT_SUPPORT(10),
        VO_OSMP_CB_LICENSE_FAIL(11),
        VO_OSMP_SRC_CB_OPEN_FINISHED(101),
        VO_OSMP_SRC_CB_CONNECTION_FAIL(102),
        VO_OSMP_SRC_CB_CONNECTION_REJECTED(103),
        VO_OSMP_SRC_CB_DOWNLOAD_FAIL(104),
        VO_OSMP_SRC_CB_DOWNLOAD_FAIL_WAITING_RECOVER(105),
        VO_OSMP_SRC_CB_DOWNLOAD_FAIL_RECOVER_SUCCESS(106),
        VO_OSMP_SRC_CB_DRM_FAIL(107),
        VO_OSMP_SRC_CB_DRM_NOT_SECURE(108),
        VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL(109),
        VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR(110),
        VO_OSMP_SRC_CB_PROGRAM_CHANGED(111),
        VO_OSMP_SRC_CB_BA_HAPPENED(112),
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO(113),
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR(114),
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING(115);

        private final int value;

        VO_OSMP_CB_EVENT_ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Synchronous events; the app only passes them on, and the stand-in raises none. */
    enum VO_OSMP_CB_SYNC_EVENT_ID {
    }

    /** param1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO. */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE(1),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE(2),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_UNKNOWN(-1);

        private final int value;

        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT(int value) {
            this.value = value;
        }

        /** Never null: an unknown value gives ..._UNKNOWN (the app switches on the result). */
        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT valueOf(int value) {
            for (VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT e : values()) {
                if (e.value == value) {
                    return e;
                }
            }
            return VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_UNKNOWN;
        }
    }

    /** param1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR; the app only prints it. */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_UNKNOWN;

        /** Never null; the stand-in knows no specific error events. */
        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT valueOf(int value) {
            return VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_UNKNOWN;
        }
    }

    /** param1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING; the app only prints it. */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_UNKNOWN;

        /** Never null; the stand-in knows no specific warning events. */
        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT valueOf(int value) {
            return VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_UNKNOWN;
        }
    }

    /** param2 of a MEDIATYPE_CHANGE info event. */
    enum VO_OSMP_AVAILABLE_TRACK_TYPE {
        VO_OSMP_AVAILABLE_PUREAUDIO(1),
        VO_OSMP_AVAILABLE_PUREVIDEO(2),
        VO_OSMP_AVAILABLE_AUDIOVIDEO(3),
        VO_OSMP_AVAILABLE_UNKNOWN(-1);

        private final int value;

        VO_OSMP_AVAILABLE_TRACK_TYPE(int value) {
            this.value = value;
        }

        /** Never null: an unknown value gives VO_OSMP_AVAILABLE_UNKNOWN (the app switches on the result). */
        public static VO_OSMP_AVAILABLE_TRACK_TYPE valueOf(int value) {
            for (VO_OSMP_AVAILABLE_TRACK_TYPE t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            return VO_OSMP_AVAILABLE_UNKNOWN;
        }
    }
}
