// Stand-in for the Cast companion library's VideoCastConsumer: only the callbacks this app overrides or calls.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;

/** Told by VideoCastManager about the cast session, on the main thread. */
public interface VideoCastConsumer {

    /** resourceId is a string resource id, or 0 when there is none. */
    void onFailed(int resourceId, int statusCode);

    void onDeviceSelected(CastDevice device, MediaRouter.RouteInfo routeInfo);

    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

    void onDisconnected();

    void onConnectionSuspended(int cause);

    void onConnectivityRecovered();

    void onCastDeviceDetected(MediaRouter.RouteInfo info);

    /** A raw message received on the app's custom data channel. */
    void onDataMessageReceived(String message);
}
