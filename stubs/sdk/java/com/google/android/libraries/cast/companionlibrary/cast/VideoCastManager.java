// Stand-in for the Cast companion library's VideoCastManager (this app's fork): only what this app calls, plus one stand-in device.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.CastManagerMessageListener;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.CustomCommunicationChannel;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Publishes one stand-in cast device as a media route. Selecting that route (a click on the
 * MediaRouteButton) connects at once: consumers get onDeviceSelected, then onApplicationConnected
 * on the next main-loop turn. The stand-in receiver keeps the loaded MediaInfo and its play/pause
 * state, echoes every data message back through the CustomCommunicationChannel, asks for a session
 * update after a load, and stops playback on a "stop" message. Consumer and mini-controller
 * callbacks run on the main thread.
 */
public class VideoCastManager {

    /** [fork] Parental state of the cast media, shown by the mini controller. */
    public enum CastParentalStatus {
        LOCKED, UNLOCKED, LOADING
    }

    /** Keys of the "media" Bundle given to the target activity. */
    public static final String EXTRA_CONTENT_ID = "contentId";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CUSTOM_DATA = "customData";

    private static final String TAG = "VideoCastManager";
    private static final String DEVICE_ID = "standin-cast-device";
    private static final String DEVICE_NAME = "Stand-in Cast device";
    private static final String RESTRICTED_TITLE = "Restricted content";

    private static VideoCastManager sInstance;

    /** [fork] The app's message listener; read by CustomCommunicationChannel. */
    public WeakReference<CastManagerMessageListener> mListener = new WeakReference<>(null);

    private final Context mContext;
    private final CastConfiguration mConfiguration;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final MediaRouter mRouter;
    private final MediaRouter.RouteInfo mRoute;
    private final Set<VideoCastConsumer> mVideoConsumers = new CopyOnWriteArraySet<>();
    private final Set<MiniController> mMiniControllers = new CopyOnWriteArraySet<>();
    private final MediaRouter.Callback mRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route == mRoute) {
                onDeviceSelected(route);
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route == mRoute) {
                tearDown();
            }
        }
    };

    private int mUiCounter;
    private int mSessionCount;
    private volatile boolean mConnecting;
    private volatile boolean mConnected;
    private volatile CastDevice mDevice;
    private volatile CustomCommunicationChannel mDataChannel;
    private volatile MediaInfo mRemoteMedia;
    private volatile boolean mPlaying;
    private volatile boolean mMarkedAsRestricted;
    private volatile CastParentalStatus mParentalStatus = CastParentalStatus.UNLOCKED;

    private VideoCastManager(Context context, CastConfiguration configuration) {
        mContext = context;
        mConfiguration = configuration;
        mRouter = MediaRouter.getInstance(context);
        Bundle extras = new Bundle();
        new CastDevice(DEVICE_ID, DEVICE_NAME).putInBundle(extras);
        mRoute = mRouter.addRoute(DEVICE_ID, DEVICE_NAME, extras);
        mRouter.addCallback(mRouterCallback);
    }

    /** @throws IllegalArgumentException when the configuration has no application id */
    public static synchronized VideoCastManager initialize(Context context, CastConfiguration configuration) {
        if (configuration == null || configuration.getApplicationId() == null
                || configuration.getApplicationId().trim().isEmpty()) {
            throw new IllegalArgumentException("The cast application id must not be empty");
        }
        if (sInstance == null) {
            Context app = context.getApplicationContext();
            sInstance = new VideoCastManager(app != null ? app : context, configuration);
        }
        return sInstance;
    }

    /** Null until {@link #initialize} and after {@link #clearInstance}. */
    public static VideoCastManager getInstance() {
        return sInstance;
    }

    /** The stand-in needs no Play services. */
    public static boolean checkGooglePlayServices(Activity activity) {
        return true;
    }

    /** [fork] Null-safe: false when the manager is not initialised. */
    public static boolean isCastConnected() {
        VideoCastManager manager = sInstance;
        return manager != null && manager.isConnected();
    }

    /** [fork] */
    public void setCastListener(CastManagerMessageListener listener) {
        mListener = new WeakReference<>(listener);
    }

    /** [fork] Forgets this manager; the app disconnects first. */
    public void clearInstance() {
        mRouter.removeCallback(mRouterCallback);
        mConnected = false;
        mConnecting = false;
        mDataChannel = null;
        mRemoteMedia = null;
        if (mRouter.getSelectedRoute() == mRoute) {
            mRouter.selectRoute(mRouter.getDefaultRoute());
        }
        mVideoConsumers.clear();
        mMiniControllers.clear();
        synchronized (VideoCastManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    public void addVideoCastConsumer(VideoCastConsumer consumer) {
        if (consumer != null) {
            mVideoConsumers.add(consumer);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumer consumer) {
        if (consumer != null) {
            mVideoConsumers.remove(consumer);
        }
    }

    public synchronized void incrementUiCounter() {
        mUiCounter++;
    }

    public synchronized void decrementUiCounter() {
        if (mUiCounter > 0) {
            mUiCounter--;
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public void disconnect() {
        tearDown();
        if (mRouter.getSelectedRoute() == mRoute) {
            mRouter.selectRoute(mRouter.getDefaultRoute());
        }
    }

    /**
     * Returns the item, giving it a MediaRouteButton action view when its action provider has not
     * made one, so the caller can cast the action view.
     *
     * @throws IllegalArgumentException when the menu has no such item
     */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            throw new IllegalArgumentException("No menu item with id " + menuResourceId);
        }
        if (!(item.getActionView() instanceof MediaRouteButton)) {
            item.setActionView(new MediaRouteButton(mContext));
        }
        return item;
    }

    /** [fork] */
    public void setIsMarkedAsRestricted(boolean restricted) {
        mMarkedAsRestricted = restricted;
    }

    /** [fork] Whether the media marked last is restricted (adult). */
    public boolean isAdult() {
        return mMarkedAsRestricted;
    }

    /** [fork] Shows the status on the mini controllers. */
    public void onParentalStatusUpdated(CastParentalStatus status) {
        if (status != null) {
            mParentalStatus = status;
            updateMiniControllers();
        }
    }

    /**
     * The stand-in receiver keeps the media and reports it playing (or paused without autoPlay).
     * Media marked as restricted is shown LOCKED, other media UNLOCKED.
     */
    public void loadMedia(MediaInfo media, boolean autoPlay, int position, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (media == null) {
            throw new IllegalArgumentException("media must not be null");
        }
        mRemoteMedia = media;
        mPlaying = autoPlay;
        mParentalStatus = mMarkedAsRestricted ? CastParentalStatus.LOCKED : CastParentalStatus.UNLOCKED;
        updateMiniControllers();
        // As the receiver does after a load: ask the sender for the session's parental data.
        deliverFromReceiver("{\"" + CustomCommunicationChannel.MESSAGE_TYPE + "\":\""
                + CustomCommunicationChannel.MessageTypes.requestSessionUpdate.getType() + "\"}");
    }

    /** The loaded media, or null when none is loaded. */
    public MediaInfo getRemoteMediaInformation()
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mRemoteMedia;
    }

    public void play() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (mRemoteMedia != null) {
            mPlaying = true;
            updateMiniControllers();
        }
    }

    public void pause() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (mRemoteMedia != null) {
            mPlaying = false;
            updateMiniControllers();
        }
    }

    /** Unloads the media; the mini controllers hide. */
    public void stop() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        mRemoteMedia = null;
        mPlaying = false;
        updateMiniControllers();
    }

    public void togglePlayback() throws TransientNetworkDisconnectionException, NoConnectionException {
        if (mPlaying) {
            pause();
        } else {
            play();
        }
    }

    public boolean isRemoteMediaLoaded() {
        return mConnected && mRemoteMedia != null;
    }

    public boolean isRemoteMediaPlaying() {
        return isRemoteMediaLoaded() && mPlaying;
    }

    /**
     * Sends a message on the app's data channel. The stand-in receiver stops playback on a "stop"
     * message and echoes every message back to the channel's callback.
     */
    public void sendDataMessage(String message)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (message == null) {
            throw new IllegalArgumentException("message must not be null");
        }
        if (CustomCommunicationChannel.MessageTypes.stop.getType().equals(typeOf(message))) {
            mRemoteMedia = null;
            mPlaying = false;
            updateMiniControllers();
        }
        deliverFromReceiver(message);
    }

    /** Called by MiniController: registers it and shows the current state on it. */
    public void addMiniController(final MiniController miniController) {
        if (miniController != null && mMiniControllers.add(miniController)) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    updateMiniController(miniController);
                }
            });
        }
    }

    public void removeMiniController(MiniController miniController) {
        mMiniControllers.remove(miniController);
    }

    /** Called by MiniController on a click: opens the configured target activity for the media. */
    public void startTargetActivity(Context context) {
        Class<?> target = mConfiguration.getTargetActivity();
        MediaInfo media = mRemoteMedia;
        if (target == null || media == null || context == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_CONTENT_ID, media.getContentId());
        bundle.putString(EXTRA_TITLE, titleOf(media));
        if (media.getCustomData() != null) {
            bundle.putString(EXTRA_CUSTOM_DATA, media.getCustomData().toString());
        }
        Intent intent = new Intent(context, target).putExtra("media", bundle);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Target activity not declared: " + target.getName());
        }
    }

    private void onDeviceSelected(MediaRouter.RouteInfo route) {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mDevice = CastDevice.getFromBundle(route.getExtras());
        for (VideoCastConsumer consumer : mVideoConsumers) {
            consumer.onDeviceSelected(mDevice, route);
        }
        // The stand-in device launches the receiver application at once.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                mConnected = true;
                mDataChannel = new CustomCommunicationChannel(mVideoConsumers);
                String sessionId = "standin-session-" + (++mSessionCount);
                ApplicationMetadata metadata =
                        new ApplicationMetadata(mConfiguration.getApplicationId(), "Stand-in receiver");
                for (VideoCastConsumer consumer : mVideoConsumers) {
                    consumer.onApplicationConnected(metadata, sessionId, true);
                }
                updateMiniControllers();
            }
        });
    }

    private void tearDown() {
        if (!mConnected && !mConnecting) {
            return;
        }
        mConnected = false;
        mConnecting = false;
        mDataChannel = null;
        mDevice = null;
        mRemoteMedia = null;
        mPlaying = false;
        mMarkedAsRestricted = false;
        mParentalStatus = CastParentalStatus.UNLOCKED;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (VideoCastConsumer consumer : mVideoConsumers) {
                    consumer.onDisconnected();
                }
            }
        });
        updateMiniControllers();
    }

    private void checkConnectivity() throws TransientNetworkDisconnectionException, NoConnectionException {
        if (mConnecting) {
            throw new TransientNetworkDisconnectionException("The cast session is still being set up");
        }
        if (!mConnected) {
            throw new NoConnectionException("Not connected to a cast device");
        }
    }

    /** Hands a message "from the receiver" to the data channel on the main thread. */
    private void deliverFromReceiver(final String message) {
        final CustomCommunicationChannel channel = mDataChannel;
        final CastDevice device = mDevice;
        final String namespace = mConfiguration.getNamespaces().isEmpty()
                ? null : mConfiguration.getNamespaces().get(0);
        if (channel == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDataChannel == channel) {
                    channel.onMessageReceived(device, namespace, message);
                }
            }
        });
    }

    private static String typeOf(String message) {
        try {
            return new JSONObject(message).optString(CustomCommunicationChannel.MESSAGE_TYPE, null);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String titleOf(MediaInfo media) {
        MediaMetadata metadata = media.getMetadata();
        String title = null;
        if (metadata != null) {
            title = metadata.getString(MediaMetadata.KEY_TITLE);
            if (title == null) {
                title = metadata.getString(MediaMetadata.KEY_SERIES_TITLE);
            }
        }
        return title != null ? title : "";
    }

    private void updateMiniControllers() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (MiniController miniController : mMiniControllers) {
                    updateMiniController(miniController);
                }
            }
        });
    }

    private void updateMiniController(MiniController miniController) {
        MediaInfo media = mRemoteMedia;
        if (!mConnected || media == null) {
            miniController.setVisibility(View.GONE);
            return;
        }
        CastParentalStatus status = mParentalStatus;
        String subtitle = "";
        String title = RESTRICTED_TITLE;
        if (status != CastParentalStatus.LOCKED) {
            title = titleOf(media);
            MediaMetadata metadata = media.getMetadata();
            if (metadata != null && metadata.getString(MediaMetadata.KEY_SUBTITLE) != null) {
                subtitle = metadata.getString(MediaMetadata.KEY_SUBTITLE);
            }
        }
        miniController.setSubtitle(subtitle);
        miniController.setTitle(title, status);
        miniController.setPlaying(mPlaying);
        miniController.setVisibility(View.VISIBLE);
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }
}
