// Stand-in for VisualOn OSMP+ VOOSMPInitParam: the init parameters the app sets.
package com.visualon.OSMPPlayer;

import android.content.Context;

/** Parameters for {@link VOCommonPlayer#init}. */
public class VOOSMPInitParam {

    private Context context;
    private String libraryPath;

    public void setContext(Context context) {
        this.context = context;
    }

    /** The directory holding the player's native libraries; the stand-in loads none. */
    public void setLibraryPath(String libraryPath) {
        this.libraryPath = libraryPath;
    }
}
