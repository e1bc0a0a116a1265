// Stand-in for play-services-cast's ApplicationMetadata: only what this app and the CCL stand-in use.
package com.google.android.gms.cast;

/** Describes the receiver application that a session runs. */
public final class ApplicationMetadata {

    private final String mApplicationId;
    private final String mName;

    /** Stand-in constructor, used by the stand-in VideoCastManager. */
    public ApplicationMetadata(String applicationId, String name) {
        mApplicationId = applicationId;
        mName = name;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getName() {
        return mName;
    }
}
