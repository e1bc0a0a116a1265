// Stand-in for VisualOn OSMP+ VOOSMPType: the enums the app's player code (voplayer.HlsPlayer) uses.
package com.visualon.OSMPPlayer;

/** Holds the player's enum types. Only the constants the app uses, plus the codes the stand-in returns. */
public final class VOOSMPType {

    private VOOSMPType() {
    }

    /** Result of a player call. ERR_NONE is 0, the param1 of a successful open. */
    public enum VO_OSMP_RETURN_CODE {
        VO_OSMP_ERR_NONE(0),
        /** The call is not valid in the player's current state (not initialised, destroyed, nothing open). */
        VO_OSMP_ERR_STATUS(1),
        /** An argument is missing or out of range. */
        VO_OSMP_ERR_ARGUMENT(2),
        /** The licence could not be verified; param1 of VO_OSMP_CB_LICENSE_FAIL. */
        VO_OSMP_ERR_LICENSE(3);

        private final int value;

        VO_OSMP_RETURN_CODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum VO_OSMP_ASPECT_RATIO {
        VO_OSMP_RATIO_AUTO
    }

    /** Decoder choices, OR-ed together into the open parameter; distinct bit flags. */
    public enum VO_OSMP_DECODER_TYPE {
        VO_OSMP_DEC_VIDEO_SW(0x01),
        VO_OSMP_DEC_VIDEO_IOMX(0x02),
        VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED(0x04),
        VO_OSMP_DEC_AUDIO_SW(0x10),
        VO_OSMP_DEC_AUDIO_MEDIACODEC(0x20);

        private final int value;

        VO_OSMP_DECODER_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum VO_OSMP_MODULE_TYPE {
        VO_OSMP_MODULE_TYPE_SDK,
        VO_OSMP_MODULE_TYPE_DRM_VENDOR_A
    }

    public enum VO_OSMP_PLAYER_ENGINE {
        VO_OSMP_VOME2_PLAYER
    }

    public enum VO_OSMP_SRC_FLAG {
        VO_OSMP_FLAG_SRC_OPEN_ASYNC
    }

    public enum VO_OSMP_SRC_FORMAT {
        VO_OSMP_SRC_AUTO_DETECT
    }
}
