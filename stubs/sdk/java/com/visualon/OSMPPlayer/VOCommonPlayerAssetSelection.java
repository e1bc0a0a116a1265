// Stand-in for VisualOn OSMP+ VOCommonPlayerAssetSelection: the audio/subtitle track calls the app makes.
package com.visualon.OSMPPlayer;

import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

/** Lists the open source's audio and subtitle tracks and selects among them. */
public interface VOCommonPlayerAssetSelection {

    int getAudioCount();

    int getSubtitleCount();

    /** Never null; a track that does not exist has no properties. */
    VOOSMPAssetProperty getAudioProperty(int index);

    /** Never null; a track that does not exist has no properties. */
    VOOSMPAssetProperty getSubtitleProperty(int index);

    /** Never null; -1 for a kind of track that is not playing. */
    VOOSMPAssetIndex getPlayingAsset();

    VO_OSMP_RETURN_CODE selectAudio(int index);

    VO_OSMP_RETURN_CODE selectSubtitle(int index);

    VO_OSMP_RETURN_CODE commitSelection();

    /** A track's properties; value 1 is its language code (a String). */
    interface VOOSMPAssetProperty {
        int getPropertyCount();

        Object getValue(int index);
    }

    /** The indexes of the playing tracks. */
    interface VOOSMPAssetIndex {
        int getAudioIndex();

        int getSubtitleIndex();
    }
}
