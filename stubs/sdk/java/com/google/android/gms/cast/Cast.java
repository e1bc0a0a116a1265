// Stand-in for play-services-cast's Cast: only what this app implements.
package com.google.android.gms.cast;

public final class Cast {

    private Cast() {
    }

    /** Receives the messages of a custom namespace. */
    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
