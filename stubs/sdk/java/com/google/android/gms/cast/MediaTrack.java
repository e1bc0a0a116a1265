// Stand-in for play-services-cast's MediaTrack: only the type, for MediaInfo.Builder.setMediaTracks.
package com.google.android.gms.cast;

public final class MediaTrack {

    private MediaTrack() {
    }
}
