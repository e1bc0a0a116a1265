/*
 * Base activity that sends a chosen item to one of three places and keeps the parental lock,
 * stream limits and menus in step with that choice: the local HlsPlayer, a connected Cast
 * receiver, or a companion screen reached through StbManager. onCreate validates the session and
 * builds THIS_SCREEN and the Cast manager. onResume recreates the StbManager and
 * TrackingDataManager that onPause releases, and onDestroy shuts the session down unless release()
 * ran or the configuration is changing. Start, stop, analytics, deferred locking and parental
 * rechecks travel as messages through the static PlaybackHandler, whose commandList records
 * resolved pull command ids so each outcome is reported once. companionDevice, mPlayer and
 * currentPlayable are shared by the routing, parental and status paths, AbsPlayerManager adds
 * full-screen switching and command-status toasts, and NFC messages carry the current item between
 * devices.
 */
package com.vallenex.android.itvfusion.devices.shared;

import android.animation.TimeInterpolator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.CastManagerDataListener;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.CastManagerMessageListener;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.CustomCommunicationChannel;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.mediaroutebutton.MediaRouteActionProviderConnectable;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.AbsPlaybackHandler;
import com.vallenex.android.DataUpdate;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.Initializer;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.handlers.DetailsHandler;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.AccountChooserLogin;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;
import com.vallenex.android.itvfusion.devices.shared.runnables.CastParentalCheckRunnable;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.MediaMetadataFactory;
import com.vallenex.android.itvfusion.devices.shared.utils.RecordingsUtils;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.ItvAndroidPhoneDevice;
import com.vallenex.android.multiscreen.ItvAndroidTabDevice;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.EmergencyReleaseException;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SharedMain extends MinervaActivity implements TrackingDataManager.StreamStatusListener, NfcAdapter.CreateNdefMessageCallback, ConnectionListener {
    /**
     * Action of the local broadcast sent after a bookmark for an ASSET has been stored through
     * setBookmark, so listeners in this process can refresh bookmark-dependent views.
     */
    public static final String ACTION_VOD_BOOKMARK_SET = "com.vallenex.action.VOD_BOOKMARK_SET";
    /**
     * Intent extra key set to true by logout when the account chooser is enabled on a tablet and
     * stored credentials are kept.
     */
    public static final String SWITCHING_ACCOUNTS = "SWITCHING_ACCOUNTS";
    private static final String TAG = SharedMain.class.getSimpleName();
    /**
     * True below API 16. The system UI visibility listener then shows or hides the action bar
     * itself, because on those versions FLAGS_FULLSCREEN holds only the low-profile flag.
     */
    private static final boolean PRE_JELLY_BEAN = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN; // Build.VERSION_CODES.JELLY_BEAN = 16
    private static final int FLAGS_SYSTEM_UI_VISIBLE;
    private static final int FLAGS_FULLSCREEN;
    static {
        // The two flag sets are computed once per process from the running API level and are then
        // combined by showStatusBar and hideStatusBar.
        int tempSystemUiVisible = 0;
        int tempFullscreen = 0;
        // From API 16 the visible set lays content out behind the status and navigation bars with
        // stable insets, so hiding the bars later does not resize the layout; the full-screen set
        // hides both bars.
        if (Build.VERSION.SDK_INT >= 16) /* Build.VERSION_CODES.JELLY_BEAN */ {
            tempSystemUiVisible |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            tempFullscreen |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            // Below API 16 only the low-profile flag is available, so "full screen" merely dims
            // the bars and FLAGS_SYSTEM_UI_VISIBLE stays 0.
            tempFullscreen = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        if (Build.VERSION.SDK_INT >= 19 /* Build.VERSION_CODES.KITKAT */) {
            // Sticky immersive mode is part of the visible set, and because hideStatusBar ORs the
            // two sets, it also applies while the bars are hidden, from API 19 on.
            tempSystemUiVisible |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        FLAGS_SYSTEM_UI_VISIBLE = tempSystemUiVisible;
        FLAGS_FULLSCREEN = tempFullscreen;
    }
    /**
     * Read from the session in onCreate. When false, the settings menu item is removed and logout
     * restores the default media decoder.
     */
    protected boolean enableDecoderPreferenceSetting;
    /**
     * Starts false; in this class it is only read, through isFragmentFullscreen.
     */
    protected boolean fragmentFullScreen = false;
    protected boolean isTablet;
    protected final TimeInterpolator interpolator = new AccelerateInterpolator();
    protected NfcAdapter mAdapter;
    /**
     * Set true when the Cast application connects or when onResume finds the manager connected,
     * and false on device selection or disconnect; addCastButton uses it to mark a newly created
     * action provider as connected.
     */
    private boolean mCastApplicationConnected;
    protected VideoCastConsumer mCastConsumer;
    protected VideoCastManager mCastManager;
    /**
     * Bundle taken from the "media" extra of an intent delivered to onNewIntent.
     */
    protected Bundle mCastMedia = null;
    /**
     * Target for user-started playback: null means no target, which makes startPlaybackOf ignore
     * such requests; THIS_SCREEN means local; any other device receives a push command.
     */
    protected ItvScreenDevice companionDevice;
    @Nullable
    protected HlsPlayer mPlayer;
    /**
     * Set by the first release() call; it blocks further release() calls and stops onDestroy from
     * shutting the session down a second time.
     */
    protected boolean emergencyRelease;
    /**
     * Item last started on the local player by play(); cleared by the stop message, and used for
     * titles, stream-limit alerts and the parental lock check.
     */
    protected CommonInfo currentPlayable;
    /**
     * Last ASSET whose position passed the recommendations threshold in showRecommendations.
     */
    protected ItvPlayableObject currentAssetPlayable;
    /**
     * Item to resume: captured from the player in onPause, or built from a matching NFC message in
     * onNewIntent.
     */
    protected ItvPlayableObject resumePlayable;
    /**
     * Deferred lock request: set when a forced lock arrives during active full-screen playback,
     * then consumed by checkIfShouldLockAndProceed.
     */
    protected boolean shouldLock = false;
    protected boolean isLoginChooserEnabled;
    protected Drawable abBackgroundDefault;
    protected Drawable abBackgroundFullscreen;
    /**
     * This device as a screen target, created in onCreate only when the session has playback;
     * routing compares it by identity with companionDevice.
     */
    protected ItvScreenDevice THIS_SCREEN;
    // nfc
    protected IntentFilter[] intentFiltersArray;
    protected PendingIntent pendingIntent;
    protected String[][] techListsArray;
    private MediaRouteActionProviderConnectable mCastActionProvider;
    /**
     * Menu used by the menu update helpers; every access checks it for null.
     */
    protected Menu menuHandle;
    protected PlayerListener playerListener;
    /**
     * Static, so it outlives any one activity instance. It starts unbound (null activity) and
     * onCreate replaces it with a handler bound to the new instance; onDestroy removes all of its
     * pending messages.
     */
    protected static PlaybackHandler playbackHandler = new PlaybackHandler(null);
    /**
     * Last playable for which a bookmark request was started; setBookmark skips a request that
     * bookmarkEquals this one.
     */
    private Playable lastBookmark;

    @Override
    public void onBackPressed() {
        // Pop the back stack, or send the app to the home screen when there is nothing to pop
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Not calling super when nothing is popped means the activity is moved behind the home
        // screen instead of being finished.
        if (!fragmentManager.popBackStackImmediate()) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items return true; any other id falls through to the superclass.
        if (item.getItemId() == R.id.menu_switch_cast_mse) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.continue_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switchCastAndMse();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setMessage(isCastChosen() ? R.string.confirmation_mse : R.string.confirmation_cast)
                    .setTitle(R.string.warning);
            alertDialog.create().show();
        }else if(item.getItemId() ==R.id.menu_settings){
            showSettings();
        }else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * A missing preference counts as Cast chosen, because the default passed to getBoolean is
     * true.
     */
    protected boolean isCastChosen() {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return appPrefs.getBoolean("castEnabled", true);
    }

    /**
     * Stops the active Cast or STB service first, flips the stored mode, then calls release(),
     * which opens the login screen and finishes this activity so the next session starts in the
     * new mode. Example: with no stored value, true is read and false is written.
     */
    private void switchCastAndMse() {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = appPrefs.edit();
        stopChromecastOrMseService();
        editor.putBoolean("castEnabled", !appPrefs.getBoolean("castEnabled", true));
        editor.apply();
        release();
    }

    @CallSuper
    protected void notifyPlaybackChanged() throws FragmentDetachedException {
        getCurrentFragment().notifyPlaybackChanged(currentPlayable);
    }

    /**
     * A private preferences file named after the login class; validate writes LOGGED_IN as YES
     * there and logout writes NO.
     */
    protected SharedPreferences getLoginPreferences() {
        return getSharedPreferences(SharedLogin.getLoginClassName(), Context.MODE_PRIVATE);
    }

    /**
     * Full screen is not stored anywhere: it is inferred from goFullScreen having made the
     * fragment holder INVISIBLE. A missing holder view reads as not full screen.
     */
    protected boolean isPlayerFullscreen() {
        View playerViewHolder = findViewById(R.id.main_fragment_holder);
        return playerViewHolder != null && playerViewHolder.getVisibility() == View.INVISIBLE;
    }

    public boolean isFragmentFullscreen() {
        return fragmentFullScreen;
    }

    public MinervaPlayer getPlayer() {
        return mPlayer;
    }

    @SuppressWarnings("deprecation")
    private void setSystemUiVisibility(int newUiOptions) {
        View decorView = getWindow().getDecorView();
        ItvLog.d(TAG, "Toggle SystemUIVisibility from " + decorView.getSystemUiVisibility() + " to " + newUiOptions);
        decorView.setSystemUiVisibility(newUiOptions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ItvLog.d(TAG, "onCreate() saveInstanceState: " + savedInstanceState);
        super.onCreate(null);
        isLoginChooserEnabled = getResources().getBoolean(R.bool.login_chooser_enabled);
        isTablet = getResources().getBoolean(R.bool.tablet);
        // this gate-keeping call will work only if user if logged in and has all needed
        // managers instantiated (so that they can be released)
        try {
            // Gatekeeper for the rest of onCreate: validate() throws when the session is not
            // usable, and then release() sends the user to login and onCreate returns before any
            // view, handler binding or Cast setup happens.
            validate();
        } catch (EmergencyReleaseException e) {
            // if user session is not valid then there is no playback service to be started
            // all managers should already be null, so no damage is expected from manager.shutdown(),
            // however this will make sure that sessionDataManager is released
            release();
            return;
        }

        // Rebinds the shared handler to this instance, so queued start, stop and parental messages
        // act on the live activity.
        playbackHandler = new PlaybackHandler(this);
        setSystemUiVisibility(FLAGS_SYSTEM_UI_VISIBLE);

        // Without playback, THIS_SCREEN and companionDevice stay null, so user-started playback is
        // ignored until a companion device is set.
        if (sessionDataManager.hasPlayback()) {
            THIS_SCREEN = createCurrentDevice();
            setCompanionDevice(THIS_SCREEN);
        }
        final Resources res = getResources();
        abBackgroundDefault = ResourcesCompat.getDrawable(res, R.drawable.ab_transparent_minerva, null);
        abBackgroundFullscreen = ResourcesCompat.getDrawable(res, R.drawable.actionbar_bg_gradient_light, null);
        enableDecoderPreferenceSetting = ItvSession.getInstance().isDecoderPreferenceEnabled();
        final SessionDataManager session = ItvSession.getInstance().getSessionData();
        setContentView(R.layout.main);

        // Cast is set up only when the session includes Cast integration; otherwise mCastManager
        // stays null and every Cast branch below is skipped.
        if (session.hasCastIntegration()) {
            String namespace = getString(R.string.cast_data_namespace);
            String applicationId = getString(R.string.cast_app_id);

            if (TextUtils.isEmpty(applicationId)) {
                // Google Cast SDK will throw an exception if an empty string is passed as
                // application ID in VideoCastManager.initialize()
                applicationId = ServicePackage.Feature.CAST.getParameter();
            }

            // Configures the companion library: the data namespace used for the custom JSON
            // messages sent through sendDataMessage, auto reconnect, captions, lock screen,
            // notifications, and CastControllerActivity as the target of the expanded controller.
            CastConfiguration.Builder castConfigurationBuilder = new CastConfiguration.Builder(applicationId)
                    .addNamespace(namespace)
                    .addNotificationAction(4, true)
                    .addNotificationAction(1, true)
                    .enableAutoReconnect()
                    .enableCaptionManagement()
                    .enableLockScreen()
                    .enableNotification()
                    .setCastControllerImmersive(false)
                    .setLaunchOptions(false, Locale.getDefault())
                    .setNextPrevVisibilityPolicy(2)
                    .setTargetActivity(CastControllerActivity.class);

            try {
                // initialize must run before getInstance. The message listener receives receiver
                // updates that trigger parental checks, and mCastManager is assigned only after
                // these calls succeed.
                VideoCastManager.initialize(getApplicationContext(), castConfigurationBuilder.build());
                VideoCastManager.getInstance().setCastListener(mCastManagerMessageListener);
                VideoCastManager.checkGooglePlayServices(this);
                mCastManager = VideoCastManager.getInstance();

                // Consumer registered in onResume and removed in onPause. Its playableOfPlayer
                // carries local playback over to the receiver: a device selection stores the
                // player's copy with its position, and the application connection replays it.
                // Failure, suspension or disconnect discard it.
                mCastConsumer = new VideoCastConsumerImpl() {

                    private Playable playableOfPlayer = null;

                    @Override
                    public void onFailed(int resourceId, int statusCode) {
                        playableOfPlayer = null;
                        String reason = "Not Available";
                        // A resource id of 0 or less has no message, so the fixed text is logged
                        // instead.
                        if (resourceId > 0) {
                            reason = getString(resourceId);
                        }
                        Log.e(TAG, "Action failed, reason:  " + reason + ", status code: " + statusCode);
                    }

                    @Override
                    public void onDeviceSelected(CastDevice device, MediaRouter.RouteInfo routeInfo) {
                        super.onDeviceSelected(device, routeInfo);
                        // A newly selected device is not yet running the receiver application, so
                        // the connected flag drops until onApplicationConnected and the menu is
                        // rebuilt.
                        mCastApplicationConnected = false;
                        invalidateOptionsMenu();
                        if (device != null)
                            ItvLog.i(TAG, "Cast device ID : " + device.getDeviceId());

                        // Only an active player is captured: its copy gets the current position
                        // before the player stops, so the cast can resume at that point.
                        if (mPlayer != null) {
                            final MinervaPlayer player = mPlayer;
                            if (player.isActive()) {
                                Playable playable = player.getPlaybackCopy();
                                if (playable != null) {
                                    playable.setPosition(player.getPosition());
                                    playableOfPlayer = playable;
                                }
                                player.stop();
                            }
                        }

                        // Called with true on every device selection, after any local playback has
                        // stopped.
                        expandFragment(true);
                    }

                    @Override
                    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
                                                       boolean wasLaunched) {
                        mCastApplicationConnected = true;
                        if (mCastActionProvider != null) {
                            mCastActionProvider.onApplicationConnected();
                        }
                        try {
                            // Tells the receiver which device is casting, as a JSON message whose
                            // type is the deviceId message type and which carries the session's
                            // device id under the same key. Any failure is swallowed, so the menu
                            // refresh and the playback carry-over below still happen.
                            JSONObject deviceIdOJSONObject = new JSONObject();
                            deviceIdOJSONObject.put("type", CustomCommunicationChannel.MessageTypes.deviceId.name());
                            deviceIdOJSONObject.put(CustomCommunicationChannel.MessageTypes.deviceId.name(), sessionDataManager.getDeviceId());

                            mCastManager.sendDataMessage(deviceIdOJSONObject.toString());

                        } catch (Exception e) {
                        }
                        invalidateOptionsMenu();
                        // Restarts the carried-over item at its saved position through the normal
                        // start path, where play() finds the Cast connection and casts it instead
                        // of playing locally; the item is then dropped so it is not replayed
                        // again.
                        if (mPlayer != null && playableOfPlayer != null) {
                            startPlaybackOf(playableOfPlayer, false, playableOfPlayer.getPosition());
                            playableOfPlayer = null;
                        }
                    }

                    @Override
                    public void onDisconnected() {
                        mCastApplicationConnected = false;
                        playableOfPlayer = null;
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        playableOfPlayer = null;
                        Log.d(TAG, "onConnectionSuspended() was called with cause: " + cause);
                    }

                    @Override
                    public void onConnectivityRecovered() {
                    }

                    @Override
                    public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
                    }
                };

                // Add a Cast Mini Controller at the bottom
                ViewStub miniCastControllerStub = (ViewStub) findViewById(R.id.cast_controller);
                // The mini controller stub is inflated only when Cast setup got this far, so
                // without Cast the stub stays uninflated.
                miniCastControllerStub.setLayoutResource(R.layout.mini_cast_controller);
                miniCastControllerStub.inflate();
            } catch (IllegalArgumentException iae) {
                // Cast device provisioning error!
                // In such cases SDK will throw IllegalArgumentException when initializing VideoCastManager
                session.removeCastFeature();
            }
        }
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                    /* Note that system bars will only be "visible" if none of the
                     * LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                     */
                        ItvLog.d(TAG, "SystemUIVisibility changed to " + visibility);
                        ActionBar actionBar = getSupportActionBar();
                        // SYSTEM_UI_FLAG_VISIBLE is 0, so the bars count as visible only when the
                        // reported value has no flags set at all.
                        final boolean isSystemUiVisible = visibility == View.SYSTEM_UI_FLAG_VISIBLE;
                        if (isSystemUiVisible && mPlayer != null) {
                            // When the bars come back over a full-screen player, its controller is
                            // shown unless the MSE scroller is already up; outside full screen the
                            // scroller is hidden.
                            if (isPlayerFullscreen()) {
                                if (!mPlayer.isMseScrollerShown()) {
                                    mPlayer.showController();
                                }
                            } else {
                                mPlayer.hideMseScroller();
                            }
                            if (PRE_JELLY_BEAN) {
                                actionBar.show();
                            }
                        } else if (PRE_JELLY_BEAN && !isSystemUiVisible) {
                            actionBar.hide();
                        } else if (visibility == 5) {
                            setSystemUiVisibility(FLAGS_SYSTEM_UI_VISIBLE);
                        }
                    }
                });
    }

    @Override
    protected void onPause() {
        AbsDataManager.setDataUpdateListener(null);
        if (mCastManager != null) {
            mCastManager.decrementUiCounter();
            mCastManager.removeVideoCastConsumer(mCastConsumer);
        }
        ItvLog.d(TAG, "onPause() called");
        if (mAdapter != null) {
            mAdapter.disableForegroundDispatch(this);
        }
        // Drops any scheduled parental recheck (what = Integer.MAX_VALUE); a new start after
        // resume is checked again anyway.
        playbackHandler.removeMessages(Integer.MAX_VALUE);
        if (isFinishing()) {
            // The parental relock timeout is dropped only when finishing, so an unlock still
            // expires if the activity merely goes to the background.
            playbackHandler.removeMessages(PlaybackHandler.MESSAGE_PARENTAL);
        }
        if (mPlayer != null) {
            // The item is pulled from the player before it stops, so it can be resumed later.
            resumePlayable = mPlayer.pullPlayable();
            mPlayer.stopForGoingInBackground();
        } else {
            // no player means no resume playable
            resumePlayable = null;
        }

        if (recordingsDataManager != null) {
            recordingsDataManager.pause();
        }
        analyticsDataManager.pause();
        // The isInstantiated check keeps getInstance from throwing; the listener is detached
        // before the manager is released.
        if (TrackingDataManager.isInstantiated()) {
            try {
                TrackingDataManager.getInstance().detachListener(this);
            } catch (InstantiationException ignore) {
            }
        }
        TrackingDataManager.release();
        StbManager.release();
        ((ItvFusionApp) getApplication()).releaseWakeLock();
        super.onPause();
    }

    @Override
    protected void onResume() {
        ItvLog.d(TAG, "onResume() called");
        super.onResume();
        ActionBar actionBar = getSupportActionBar();
        // Hiding and showing the action bar leaves it shown when the activity returns, whatever
        // state full screen left it in.
        actionBar.hide();
        actionBar.show();

        // Recreates the managers released in onPause. The tracking manager is created only when a
        // player exists, because it needs the player's tracking provider.
        ensureStbManager();
        ensureTrackingDataManager();
        if (sessionDataManager.hasCastIntegration()) {
            // The Cast instance is read again and null-checked before the consumer is
            // re-registered and the UI counter raised, which balances onPause.
            mCastManager = VideoCastManager.getInstance();
            if (null != mCastManager) {
                mCastManager.addVideoCastConsumer(mCastConsumer);
                mCastManager.incrementUiCounter();
                if (mCastManager.isConnected()) {
                    mCastApplicationConnected = true;

                    // While the lock is on and the receiver plays adult content, the receiver is
                    // told again that it is locked.
                    if (parentalControlManager.isLocked() && mCastManager.isAdult()) {
                        //updating receiver that needed lock
                        mCastManager.onParentalStatusUpdated(VideoCastManager.CastParentalStatus.LOCKED);
                    }
                }
            }
        }

        // With no network on return, switchUsers logs out while keeping stored credentials.
        if (!AppUtils.isConnectedOrConnectingToInternet(this)) {
            switchUsers();
        }
    }

    @Override
    public void onDestroy() {
        ItvLog.d(TAG, "onDestroy() called");
        if (mPlayer != null) {
            mPlayer.cleanup();
            mPlayer = null;
        }
        companionDevice = null;
        if (!emergencyRelease && !isChangingConfigurations()) {
            ItvLog.d(TAG, "onDestroy() releasing managers");
            ItvSession.getInstance().shutdown();
        }
        // Clears every pending message of the static handler, including parental timeouts and
        // rechecks, so none reaches this destroyed instance.
        playbackHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        ItvLog.d(TAG, "onDestroy() finished");
    }

    @Override
    public CompanionScreenType getCompanionScreenType() {
        return companionDevice == null ? CompanionScreenType.UNAVAILABLE : (companionDevice == THIS_SCREEN ? CompanionScreenType.LOCAL : CompanionScreenType.COMPANION);
    }

    @Override
    public ItvScreenDevice getCompanionDevice() {
        return companionDevice;
    }

    /**
     * A remote control is offered only when the target device reports the REMOTE capability and
     * the session includes the soft remote.
     */
    protected boolean hasRemoteControlledCompanion() {
        return companionDevice != null
                && companionDevice.hasCapability(ItvScreenDevice.ItvScreenCapability.REMOTE)
                && sessionDataManager.hasSoftRemote();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        final MenuItem manageDevices = menu.findItem(R.id.menu_manage_devices);
        if (manageDevices != null) {
            boolean enabled = !"".equals(getString(R.string.url_manage_devices));
            setMenuItemEnabled(manageDevices, enabled);
            manageDevices.setVisible(enabled);
        }
        if (mCastManager != null) {
            mCastActionProvider = addCastButton(menu, null);
        }
        /*Hide settings when the decoder preference can't be changed*/
        if (!enableDecoderPreferenceSetting) {
            menu.removeItem(R.id.menu_settings);
        }
        return true;
    }

    // show a menu item that would allow user to switch between cast and MSE mode
    protected void initSwitchCastMse(final MenuItem switchCastOrMse) {
        if (switchCastOrMse != null) {
            // The switch item is shown only when the session has both Cast and MSE. Otherwise it
            // is removed, but only once menuHandle is set; before that the item is left as it is.
            boolean isSwitchCastAndMseEnabled = sessionDataManager.hasBothCastAndMse();

            if (isSwitchCastAndMseEnabled) {
                switchCastOrMse.setVisible(true);
                // The title offers the mode that is not active: with Cast integration it offers
                // MSE.
                switchCastOrMse.setTitle(sessionDataManager.hasCastIntegration() ? R.string.menu_switch_to_mse : R.string.menu_switch_to_cast);
            } else {
                if (menuHandle != null) {
                    menuHandle.removeItem(switchCastOrMse.getItemId());
                }
            }
        }
    }

    public MediaRouteActionProviderConnectable addCastButton(Menu menu,
                                                             DialogInterface.OnCancelListener chooserCancelListener) {
        getMenuInflater().inflate(R.menu.cast_menu, menu);
        MenuItem castItem = menu.findItem(R.id.media_route_menu_item);
        MediaRouteActionProviderConnectable provider = new MediaRouteActionProviderConnectable(getThemedContext());
        if (mCastApplicationConnected) {
            provider.onApplicationConnected();
        }
        MenuItemCompat.setActionProvider(castItem, provider);
        MenuItem mediaRouteMenuItem = mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        ((MediaRouteButton) mediaRouteMenuItem.getActionView())
                .setDialogFactory(new ThemedMediaRouteDialogFactory(chooserCancelListener));
        return provider;
    }

    public void linkOut(MenuItem item) {
        // Only the manage-devices and manage-account items map to a URL; any other item passes a
        // null URI to goToExternalUrl.
        int id = item.getItemId();
        String uri = null;
        switch (id) {
            case R.id.menu_manage_devices:
                uri = getString(R.string.url_manage_devices);
                break;
            case R.id.menu_manage_account:
                uri = getString(R.string.url_manage_account);
                break;
            default:
                break;
        }
        AppUtils.goToExternalUrl(this, uri, getThemedContext());
    }

    @Override
    protected final void playbackNonExistent(final MseBundle mseBundle) {
        ItvLog.i(TAG, "Could not get playable");
        if (mseBundle.commandSource != null && mseBundle.commandId != null) {
            if (playbackHandler.invalidatePullCommand(mseBundle.commandId)) {
                getPlayerManager().onNotificationReceived(THIS_SCREEN, mseBundle.commandId, PlayStatus.UNKNOWN_ERROR);
                sendStatusUpdate(mseBundle, PlayStatus.OK);
            } else {
                sendStatusUpdate(mseBundle, PlayStatus.UNKNOWN_ERROR);
            }
        }
    }

    @Override
    protected final void requestTranscoding(Playable playable, ParentalyRestricted parentalyRestricted) {
        try {
            List<ItvScreenDevice> devices = StbManager.getInstance()
                    .getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.TRANSCODING);
            if (devices != null && !devices.isEmpty()) {
                ItvScreenDevice transcoder = devices.get(0);
                ItvLog.d(TAG, "found available transcoder " + transcoder.getName());
                StbManager.getInstance().sendTranscodeCommand(transcoder,
                        playable.getUri(), playable.getExternalSourceType());
            }
        } catch (InstantiationException | StbManager.DeviceNotFoundException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    protected final void playbackTechnicallyUnavailable(MseBundle mseBundle) {
        displayNonHls(mseBundle.playback.getType());
        statusUpdate(mseBundle, PlayStatus.UNKNOWN_ERROR);
    }

    @Override
    protected final void playbackNotPurchased(MseBundle mseBundle) {
        statusUpdate(mseBundle, PlayStatus.NOT_PURCHASED);
    }

    @Override
    protected final void playbackNoEncryptionInfo(MseBundle mseBundle) {
        // A title of 0 tells showAlert to leave the dialog without a title.
        showAlert(0, R.string.playback_error);
    }

    /**
     * Same reporting rule as playbackNonExistent, but with a chosen status. Example: a pull
     * command whose id was recorded gets NOT_PURCHASED shown here and OK sent to the sender; an
     * unrecorded one sends NOT_PURCHASED to the sender. Local starts carry no source and report
     * nothing.
     */
    private void statusUpdate(MseBundle mseBundle, PlayStatus status) {
        if (mseBundle.commandSource != null && mseBundle.commandId != null) {
            if (playbackHandler.invalidatePullCommand(mseBundle.commandId)) {
                getPlayerManager().onNotificationReceived(THIS_SCREEN, mseBundle.commandId, status);
                sendStatusUpdate(mseBundle, PlayStatus.OK);
            } else {
                sendStatusUpdate(mseBundle, status);
            }
        }
    }

    @Override
    protected final void playbackRestricted(MseBundle mseBundle, boolean deviceTypeDenied) {
        if (mseBundle.commandSource != null && mseBundle.commandSource != THIS_SCREEN
                && mseBundle.commandId != null) {
            final PlayStatus status =
                    deviceTypeDenied ? PlayStatus.DEVICE_TYPE_DENIED : PlayStatus.PARENTAL;
            if (playbackHandler.invalidatePullCommand(mseBundle.commandId)) {
                getPlayerManager().onNotificationReceived(THIS_SCREEN, mseBundle.commandId, status);
                sendStatusUpdate(mseBundle, PlayStatus.OK);
            } else {
                sendStatusUpdate(mseBundle, status);
            }
        }
    }

    /**
     * Touches views, so it must run on the UI thread; stopRestrictedPlayback posts it there when
     * called from a background runnable.
     */
    private void stopLocalRestrictedPlayback() {
        ItvLog.d(TAG, "Stopping player due to parental control");
        if (mPlayer != null) {
            mPlayer.stop(true);
        }
        displayParentalAlert();
    }

    @Override
    protected final void scheduleParentalRecheck(long when, Playable playable) {
        ItvLog.i(TAG, "Scheduling parental control for " + when);
        final MseBundle bundle =
                new MseBundle(playable, 0, null, Integer.MAX_VALUE);
        playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(Integer.MAX_VALUE, bundle),
                when - System.currentTimeMillis());
    }

    @Override
    protected final CommonInfo setPlaybackDetails(CommonInfo commonInfo) {
        return setDisplayedDetails(commonInfo);
    }

    /**
     * Returns -1 when no player exists; otherwise the player's current playback time in
     * milliseconds.
     */
    public long getCurrentPlaybackDateTime() {
        long currentTime = -1;
        if (mPlayer != null) {
            currentTime = mPlayer.getCurrentPlaybackTimeMillis();
        }
        return currentTime;
    }

    /**
     * The dialog can be cancelled by back or by a touch outside.
     */
    private void showAlert(int title, int messageId) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getThemedContext());
        dialogBuilder.setMessage(messageId);
        dialogBuilder.setPositiveButton(R.string.ok, null);
        if (title != 0) {
            dialogBuilder.setTitle(title);
        }
        dialogBuilder.setCancelable(true);
        dialogBuilder.show().setCanceledOnTouchOutside(true);
    }

    private void displayNonHls(ItvObjectType type) {
        int title = R.string.error;
        int message = R.string.video_error;
        // Channels get their own unplayable title and text; every other type gets the generic
        // video error.
        if (type == ItvObjectType.TV_CHANNEL) {
            title = R.string.unplayable_channel_dialog_title;
            message = R.string.unplayable_channel_dialog_text;
        }
        showAlert(title, message);
    }

    private void displayParentalAlert() {
        // Adds the overlay only if none is present yet, so repeated stops show a single overlay;
        // startPlaybackLocally removes it again.
        if (findViewById(R.id.parental_alert_view) == null) {
            RelativeLayout.LayoutParams locationParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            locationParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            ((RelativeLayout) findViewById(R.id.main_player_holder))
                    .addView(LayoutInflater.from(this)
                            .inflate(R.layout.parental_overlay, null), locationParams);
        }
    }

    protected final void showMseCommandStatus(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onScheduleSwitch(PlayableCopy playbackCopy, CommonInfo oldSchedule, CommonInfo newSchedule) {
        final MinervaActivity.AnalyticsBundle oldBundle =
                new MinervaActivity.AnalyticsBundle(playbackCopy, oldSchedule, MinervaPlayer.PlayMode.LIVE.ordinal());
        Message msg = playbackHandler.obtainMessage(PlaybackHandler.MESSAGE_STOP_PLAYBACK_INTERNAL, oldBundle);
        playbackHandler.sendMessage(msg);
        final MinervaActivity.AnalyticsBundle newBundle =
                new MinervaActivity.AnalyticsBundle(playbackCopy, newSchedule, MinervaPlayer.PlayMode.LIVE.ordinal());
        msg = playbackHandler.obtainMessage(PlaybackHandler.MESSAGE_START_PLAYBACK_INTERNAL, newBundle);
        playbackHandler.sendMessage(msg);
    }

    @NonNull
    public List<ItvScreenDevice> getMseDevices()
            throws InstantiationException {
        List<ItvScreenDevice> itvScreenDevices = new ArrayList<>();
        if (sessionDataManager.hasPlayback()) {
            itvScreenDevices.add(THIS_SCREEN);
        } else {
            itvScreenDevices.add(createCurrentDevice());
        }

        itvScreenDevices.addAll(StbManager.getInstance().getDevicesWithAnyCapability(
                ItvScreenDevice.ItvScreenCapability.PUSH,
                ItvScreenDevice.ItvScreenCapability.PULL,
                ItvScreenDevice.ItvScreenCapability.REMOTE));
        return itvScreenDevices;
    }

    public void changeCompanionDeviceIfNotPresented() {

        // Hands the current remote target back to StbManager; the local THIS_SCREEN is never
        // added, and nothing happens when StbManager does not exist.
        if (StbManager.isInstantiated()) {
            try {
                if (companionDevice != THIS_SCREEN) {
                    StbManager.getInstance().add(companionDevice);
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }

    }

    public final void startPlaybackOf(CommonInfo playbackObject, boolean isCompanion) {
        // Starts at position 0.
        startPlaybackOf(playbackObject, isCompanion, 0);
    }

    public final void startPlaybackOf(CommonInfo playbackObject, boolean isCompanion, int position) {
        // No command source or id, so this start reports no status to any other device.
        final MseBundle mseBundle = new MseBundle(playbackObject, position, null, null);
        startPlaybackOf(mseBundle, isCompanion);
    }

    /**
     * isCompanion true plays here (handler bundles, rechecks, channel tuning) and needs a player;
     * false is a user request that follows companionDevice and needs a target. A null item reports
     * an error to the listener and status -1 to any sender. Example: a user request while
     * companionDevice is a set-top box goes to startPlaybackRemotely.
     */
    public void startPlaybackOf(final MseBundle mseBundle, boolean isCompanion) {
        final CommonInfo playbackObject = mseBundle.playback;
        if (!isCompanion && companionDevice == null) {
            ItvLog.w(TAG, "No companion screen detected and no playback allowed - ignoring");
            return;
        }
        if (isCompanion && mPlayer == null) {
            ItvLog.d(TAG, "No playback service available - ignoring startPlaybackOf");
            return;
        }
        if (playbackObject == null) {
            playerListener.onError(null, MinervaPlayer.PlayMode.UNKNOWN, -1);

            if (mseBundle.commandSource != null && mseBundle.commandId != null) {
                try {
                    StbManager.getInstance()
                            .sendStatusUpdate(mseBundle.commandSource, -1, mseBundle.commandId);
                } catch (StbManager.DeviceNotFoundException e) {
                    ItvLog.d(TAG, e.getDevice() + " not found");
                } catch (InstantiationException e) {
                }
            }
            return;
        }

        if (!isCompanion && companionDevice != THIS_SCREEN) {
            startPlaybackRemotely(mseBundle);
        } else {
            startPlaybackLocally(mseBundle);
        }
    }

    /**
     * Clears the replay and parental overlays and cancels any pending recheck, since this start is
     * checked afresh. The task is told whether Cast is connected or connecting, and an
     * IllegalStateException from it is only logged.
     */
    private void startPlaybackLocally(MseBundle mseBundle) {
        // removing replay view if present
        final View replay = findViewById(R.id.replay_frame);
        final ViewGroup mainPlayerHolder = (ViewGroup) findViewById(R.id.main_player_holder);
        if (mainPlayerHolder != null && replay != null) {
            mainPlayerHolder.removeView(replay);
        }

        // removing parental alert if present
        final View parentalAlert = findViewById(R.id.parental_alert_view);
        if (mainPlayerHolder != null && parentalAlert != null) {
            mainPlayerHolder.removeView(parentalAlert);
        }

        // cancelling a pending parental recheck
        playbackHandler.removeMessages(Integer.MAX_VALUE);
        try {
            final StartPlaybackTask task =
                    new StartPlaybackTask(this, isConnectedOrConnectingToGoogleCast());
            task.exec(mseBundle);
        } catch (IllegalStateException e) {
            ItvLog.e(TAG, e.toString());
        }
    }

    /**
     * Pushes to the companion only when parental control allows it; otherwise the unlock dialog is
     * posted to the handler and sends after a successful unlock.
     */
    private void startPlaybackRemotely(final MseBundle mseBundle) {
        final Runnable sendToCompanion = getSendToCompanionRunnable(mseBundle);

        // channel logic
        if (mseBundle.playback.getType() == ItvObjectType.TV_CHANNEL) {
            // For a channel, permission comes from the program currently scheduled on it. Without
            // an EPG manager the dialog is shown; if the EPG is not collected nothing is sent and
            // the failure is only logged.
            try {
                if (epgDataManager != null && parentalControlManager.getPermissions(
                        epgDataManager.getCurrentScheduledProgram((ItvChannelObject) mseBundle.playback)).isAllowed()) {
                    sendToCompanion.run();
                } else {
                    ItvLog.d(TAG, "sending restricted programs is not allowed");
                    playbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showUnlockDialog(sendToCompanion);
                        }
                    });
                }
            } catch (EpgDataManager.EpgNotCollectedException e) {
                ItvLog.w(TAG, e.toString());
            }
            // non-channel logic
        } else {
            if (!mseBundle.playback.isRestricted()) {
                sendToCompanion.run();
            } else {
                playbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showUnlockDialog(sendToCompanion);
                    }
                });
            }
        }
    }

    @NonNull
    private Runnable getSendToCompanionRunnable(final MseBundle mseBundle) {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    StbManager.getInstance().sendPushCommand(
                            companionDevice, mseBundle.playback,
                            mseBundle.position);
                } catch (StbManager.DeviceNotFoundException e) {
                    showCompanionDeviceUnavailable();
                } catch (InstantiationException e) {
                    ItvLog.d(TAG, e.toString());
                }
            }
        };
    }

    protected void showCompanionDeviceUnavailable() {
        // Makes this device the target again so later requests play locally.
        setCompanionDevice(THIS_SCREEN);
        Toast.makeText(getThemedContext(), R.string.companion_lost, Toast.LENGTH_LONG).show();
    }

    /**
     * With a menu present the MSE item shows the device's name and icon, and the remote item is
     * enabled only for a remote-capable companion; a null device restores the default title and
     * icon and disables remote. The menu must contain both items.
     */
    public void setCompanionDevice(ItvScreenDevice device) {
        companionDevice = device;
        if (menuHandle != null) {
            MenuItem mseItem = menuHandle.findItem(R.id.menu_mse);
            MenuItem remoteItem = menuHandle.findItem(R.id.menu_remote);
            if (device == null) {
                mseItem.setTitle(R.string.mse_list_title);
                mseItem.setIcon(R.drawable.ic_action_androiddevice);
                setMenuItemEnabled(remoteItem, false);
            } else {
                mseItem.setTitle(device.getName());
                mseItem.setIcon(device.getActionBarIconRes());
                setMenuItemEnabled(remoteItem, hasRemoteControlledCompanion());
            }
        }
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        Boolean ret = true;
        String playUri;
        String customerId;
        String position;
        try {
            Playable playable = getPlayerManager().pullContent();
            playUri = playable.getUri();
            position = String.valueOf(playable.getPosition());
            customerId = sessionDataManager.getCustomerId();
        } catch (Exception ie) {
            playUri = "NULL";
            position = "0";
            customerId = "NO_CUSTOMER";
            ret = false;
            ItvLog.i(TAG, "No playable for NFC");
        }
        NdefMessage msg = new NdefMessage(
                new NdefRecord[]{
                        createMimeRecord("application/com.vallenex.android.itvfusion.devices",
                                String.valueOf(ret).getBytes()),
                        createMimeRecord("application/com.vallenex.android.itvfusion.devices",
                                customerId.getBytes()),
                        createMimeRecord("application/com.vallenex.android.itvfusion.devices",
                                playUri.getBytes()),
                        createMimeRecord("application/com.vallenex.android.itvfusion.devices",
                                position.getBytes()),
                        NdefRecord.createApplicationRecord("com.vallenex.android.itvfusion.devices")
                });
        return msg;
    }

    public NdefRecord createMimeRecord(String mimeType, byte[] payload) {
        // The MIME type is encoded as US-ASCII, and the record id is left empty.
        byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
        return new NdefRecord(
                NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
    }

    @Override
    public void onNewIntent(Intent intent) {
        ItvLog.d(TAG, intent.toString());
        if (intent.hasExtra("media")) {
            mCastMedia = intent.getBundleExtra("media");
            ItvLog.i(TAG, "CAST MEDIA RECEIVED ON NEW INTENT! " + mCastMedia.toString());
        }//Nfc
        else if (intent.hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)) {
            Parcelable[] parcelables =
                    intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Only the first NDEF message is read, and its records are taken by position, matching
            // createNdefMessage.
            NdefMessage inNdefMessage = (NdefMessage) parcelables[0];
            Boolean correctOrStale = Boolean.valueOf(new String(inNdefMessage.getRecords()[0].getPayload()));
            String customerID = new String(inNdefMessage.getRecords()[1].getPayload());
            // The item is resumed only when the flag reads "true" and the customer id matches this
            // session. Example: "true", a matching id, a URI and "125" set resumePlayable to that
            // URI at 125; a stale or foreign message clears it.
            if (correctOrStale && customerID.equals(sessionDataManager.getCustomerId())) {
                resumePlayable = new ItvPlayableObject(new String(inNdefMessage.getRecords()[2].getPayload()),
                        Integer.valueOf(new String(inNdefMessage.getRecords()[3].getPayload())));
            } else {
                resumePlayable = null;
            }
        }
    }

    /**
     * Builds the Cast media description and start position. Assets and recordings get -1 as
     * timeUntilSessionStop in place of the timeout. Channels stream as live and everything else as
     * buffered. Duration converts seconds to ms (5400 s is 5400000), and a negative position
     * becomes 0.
     */
    private CastMediaInfo getMediaInfo(Playable item, PlayableResource resource, long timeoutMillis,
                                       boolean isProtected, String vuid)
            throws InstantiationException, JSONException {

        final String mediaUrl = resource.getPlaybackUrl();
        ItvLog.d(TAG, mediaUrl);
        MediaMetadata movieMetadata = MediaMetadataFactory.from(item);

        long millis = timeoutMillis;
        if (item.getType() == ItvObjectType.ASSET || item.getType() == ItvObjectType.RECORDING) {
            millis = -1L;
        }
        //MediaInfo Custom Data
        JSONObject customData = getMediaInfoCustomData(millis, isProtected);
        // The receiver later returns uri and type through the remote media's custom data; the
        // parental lock runnable reads both from there when no local item is playing.
        customData.put("uri", item.getUri());
        customData.put("type", item.getExternalSourceType().getType());

        // The license URL is the Widevine base URL with the VUID as deviceId query parameter.
        customData.put("licenseUrl", String.format("%s?deviceId=%s", ItvEdgeManager.WIDEVINE_BASE_URL, vuid));
        int type = item.getType() == ItvObjectType.TV_CHANNEL ?
                MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;

        long duration = 0;
        if (item instanceof VideoDetails) {
            duration =
                    TimeUnit.SECONDS.toMillis(((VideoDetails) item).getDuration());
        }

        MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(mediaUrl)
                .setStreamType(type)
                .setContentType(resource.getPlayableProtocol().getMimeType())
                .setMetadata(movieMetadata)
                .setMediaTracks(null)
                .setStreamDuration(duration);

        //MediaInfo Custom Data
        mediaInfoBuilder.setCustomData(customData);

        MediaInfo infoMedia = mediaInfoBuilder.build();
        int position = item.getPosition();
        if (position < 0) {
            position = 0;
        }
        return new CastMediaInfo(infoMedia, position);
    }

    private void toastVideoError() {
        Toast.makeText(getThemedContext(), R.string.video_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Casts only a resource that has a non-empty playback URL; otherwise the non-HLS alert is
     * shown.
     */
    protected void cast(final Playable item, long castParentalSessionTimeoutMillis, boolean isProtected)
            throws InstantiationException, JSONException {
        final PlayableResource resource = PlayableImpl.getCastPlayableResource(item);
        if (resource != null && !TextUtils.isEmpty(resource.getPlaybackUrl())) {
            // Encrypted DASH needs a VUID for the selected Cast device first, so loading waits for
            // getVuid. Without a Widevine base URL, or for any other protocol, the media loads at
            // once with no VUID.
            if (resource.getPlayableProtocol() == PlayableResource.Protocol.DASH &&
                    ItvEdgeManager.WIDEVINE_BASE_URL != null && resource.isEncrypted()) {
                ItvLog.d(TAG, "DASH content is encrypted. Requesting VUID");
                final CastDevice castDevice = CastDevice.getFromBundle(MediaRouter.getInstance(getApplicationContext()).getSelectedRoute().getExtras());
                sessionDataManager.getVuid(castDevice.getDeviceId()).subscribe(new Promise.UICallback<String>(this) {
                    @Override
                    protected void onArrival(String vuid) {
                        // DRM token received, calling getMediaInfo
                        try {
                            // Runs when the VUID arrives; failures while building or loading are
                            // ignored here, and a failed VUID request shows the video error toast.
                            loadCastMedia(item, getMediaInfo(item, resource, castParentalSessionTimeoutMillis, isProtected, vuid));
                        } catch (JSONException | InstantiationException ignore) {
                        }
                    }

                    @Override
                    protected void onError(Exception e) {
                        toastVideoError();
                    }
                });
            } else {
                ItvLog.d(TAG, "unknown encryption status, CAS server not set, cast directly");
                loadCastMedia(item, getMediaInfo(item, resource, castParentalSessionTimeoutMillis, isProtected, null));
            }
        } else {
            displayNonHls(item.getType());
        }
    }

    private void loadCastMedia(Playable newCastMedia, CastMediaInfo mediaInfo) {
        // The receiver is told whether the item is restricted, but only while the lock is on: a
        // channel counts when getAdult() is 1, anything else by isRestricted(). Loading autoplays
        // from the position converted to ms, so 30 becomes 30000.
        try {
            JSONObject customData = getLoadMediaCustomData();

            boolean isFavoriteProtected;
            if (parentalControlManager.isLocked()) {
                if (newCastMedia instanceof ItvChannelObject) {
                    isFavoriteProtected = newCastMedia.getAdult() == 1;
                } else {
                    isFavoriteProtected = newCastMedia.isRestricted();
                }
            } else {
                isFavoriteProtected = false;
            }
            mCastManager.setIsMarkedAsRestricted(isFavoriteProtected);
            mCastManager.loadMedia(mediaInfo.info, true, mediaInfo.position * 1000, customData);
        } catch (TransientNetworkDisconnectionException | NoConnectionException | JSONException e) {
            ItvLog.w(TAG, "loadCastMedia() failed", e);
        }
    }

    /**
     * Identifies the sending device to the receiver by session device id and edge device name.
     */
    private JSONObject getLoadMediaCustomData() throws JSONException {
        return new JSONObject()
                .put("deviceId", sessionDataManager.getDeviceId())
                .put("deviceName", edgeManager.getDeviceName());
    }

    /**
     * Adds a message type on top of getCustomMessageData, which in turn adds deviceId on top of
     * getMediaInfoCustomData, so each layer extends the JSON from the one below.
     */
    private JSONObject getMessageWithType(long timeUntilSessionStop, boolean isProtected,
                                          CustomCommunicationChannel.MessageTypes messageType)
            throws JSONException {
        JSONObject jsonObject = getCustomMessageData(timeUntilSessionStop, isProtected);
        jsonObject.put("type", messageType);
        return jsonObject;
    }

    private JSONObject getCustomMessageData(long timeUntilSessionStop, boolean isProtected)
            throws JSONException {
        return getMediaInfoCustomData(timeUntilSessionStop, isProtected)
                .put("deviceId", sessionDataManager.getDeviceId());
    }

    /**
     * Base custom data shared by media loads and session messages: the session stop time and
     * whether the item is parentally restricted.
     */
    private JSONObject getMediaInfoCustomData(long timeUntilSessionStop, boolean isProtected)
            throws JSONException {
        return new JSONObject()
                .put("timeUntilSessionStop", timeUntilSessionStop)
                .put("isParentlyRestricted", isProtected);
    }

    /**
     * Looks up the fragment in the main holder and throws FragmentDetachedException rather than
     * returning null, so callers must catch it.
     */
    public SharedFragment<?> getCurrentFragment() throws FragmentDetachedException {
        SharedFragment<?> sharedFragment = (SharedFragment<?>) getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_holder);
        if (sharedFragment != null) {
            return sharedFragment;
        }
        throw new FragmentDetachedException("No fragment attached");
    }

    protected void notifyFragmentForPlayable(final MseBundle mseBundle, CommonInfo playback)
            throws FragmentDetachedException {
        // The fragment is told only when playback is local; a remote target leaves it unchanged.
        if (companionDevice != null && companionDevice == THIS_SCREEN) {
            getCurrentFragment().notifyPlaybackChanged(playback);
        }
    }

    @Override
    public void onDataManagerUpdate(final AbsDataManager manager, final CommonInfo root,
                                    final Exception updateException) {
        try {
            getCurrentFragment().notifyDataChanged(manager, root, updateException);
        } catch (FragmentDetachedException e) {
            ItvLog.d(TAG, "onDataManagerUpdate ignored", e);
        }
    }

    @Override
    protected void play(final MseBundle mseBundle, final com.vallenex.android.interfaces.Playable playable,
                        final com.vallenex.android.interfaces.ParentalyRestricted parentallyRestrictedTill,
                        final long castParentalSessionTimeoutMillis, final boolean isProtected) {
        try {
            if (isConnectedOrConnectingToGoogleCast()) {
                cast(playable, castParentalSessionTimeoutMillis, isProtected);
                return;
            }
            if (!playable.isTechnicallyPlayable()) {
                playbackTechnicallyUnavailable(mseBundle);
                return;
            }
            // A missing player or a refused item is reported through the same pull rule as other
            // failures, with UNKNOWN_ERROR.
            if (mPlayer == null || !mPlayer.setItvObject(playable)) {
                if (mseBundle.commandSource != null && mseBundle.commandId != null) {
                    if (playbackHandler.invalidatePullCommand(mseBundle.commandId)) {
                        getPlayerManager().onNotificationReceived(THIS_SCREEN, mseBundle.commandId, PlayStatus.UNKNOWN_ERROR);
                        sendStatusUpdate(mseBundle, PlayStatus.OK);
                    } else {
                        sendStatusUpdate(mseBundle, PlayStatus.UNKNOWN_ERROR);
                    }
                }
                return;
            }
            // Registers the stream with the tracking manager for stream management; with no
            // tracking manager this throws InstantiationException, which is logged and stops the
            // rest of the start.
            requestStream();
            currentPlayable = playable;
            notifyFragmentForPlayable(mseBundle, playable);
            if (mseBundle.commandSource != null && mseBundle.commandId != null) {
                if (playbackHandler.invalidatePullCommand(mseBundle.commandId)) {
                    getPlayerManager().onNotificationReceived(THIS_SCREEN, mseBundle.commandId, PlayStatus.OK);
                }
                sendStatusUpdate(mseBundle, PlayStatus.OK);
            }
        } catch (InstantiationException | JSONException e) {
            ItvLog.w(TAG, "Unable to start playback", e);
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, "Cancel playback", e);
        }
    }

    protected void ensurePlayer() {
        // A player is created only when the session allows playback, in the main player holder;
        // the tracking manager follows because it needs the player.
        if (mPlayer == null && sessionDataManager.hasPlayback()) {
            mPlayer = new HlsPlayer(this,
                    (RelativeLayout) findViewById(R.id.main_player_holder)
            );
        }
        ensureTrackingDataManager();
    }

    protected void ensureTrackingDataManager() {
        // Instantiation needs the player's tracking provider, so without a player none is created.
        // The listener is attached only with stream management; a missing instance surfaces as
        // InstantiationException and is ignored.
        try {
            boolean hasStreamManagement = sessionDataManager.hasStreamManagement();
            if (!TrackingDataManager.isInstantiated() && mPlayer != null) {
                TrackingDataManager.instantiate(this, sessionDataManager.getTrackingData(),
                        mPlayer.getTrackingProvider(), sessionDataManager, edgeManager,
                        hasStreamManagement);
            }
            if (hasStreamManagement)
                TrackingDataManager.getInstance().attachListener(this);
        } catch (InstantiationException ignore) {
        }
    }

    protected void ensureStbManager() {
        // StbManager is created and started only for sessions with multi-screen, and only once; it
        // starts with this activity and the raw keystore resource, and a failure is logged.
        if (sessionDataManager.hasMultiScreen()) {
            if (!StbManager.isInstantiated()) {
                try {
                    StbManager.instantiate(
                            (ItvFusionApp) getApplication(), sessionDataManager, edgeManager);
                    StbManager.getInstance().start(this, R.raw.edgekeystore);
                } catch (InstantiationException e) {
                    ItvLog.d(TAG, "Unable to instantiate StbManager!", e);
                }
            }
        }
    }

    protected void requestStream() throws InstantiationException {
        TrackingDataManager.getInstance().requestStream();
    }

    @Override
    public void onStreamForbidden(int maxUsers, List<IdTitle> streamingDevices) {
        if (currentPlayable != null) {
            ItvLog.d(TAG, "onStreamForbidden() " + currentPlayable.getTitle());
            try {
                getPlayerManager().stopPlayback(0);
            } catch (InstantiationException ignore) {
            }
            StringBuilder buf = new StringBuilder("<p><b>");
            for (IdTitle device: streamingDevices) {
                String strDev = device.getTitle();
                buf.append(TextUtils.htmlEncode(strDev)).append(", ");
            }
            buf.replace(buf.length() - 2, buf.length(), "</b>");
            CharSequence message = Html.fromHtml(getResources().getQuantityString(
                    R.plurals.max_streams_reached,
                    streamingDevices.size(), maxUsers, buf.toString()));
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getThemedContext())
                    .setTitle(getString(R.string.unable_to_play_video))
                    .setMessage(message);
            final String manageAccountUri = getString(R.string.url_stream_management);
            // The manage-account button is added only when the stream management URL string is not
            // empty.
            if (!TextUtils.isEmpty(manageAccountUri)) {
                alertBuilder.setPositiveButton(R.string.ok, null);
                alertBuilder.setNegativeButton(R.string.manage_account, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.goToExternalUrl(SharedMain.this, manageAccountUri, getThemedContext());
                    }
                });
            }
            alertBuilder.show().setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public void validate() throws EmergencyReleaseException {
        super.validate();
        final SharedPreferences.Editor prefsEditor = getLoginPreferences().edit();
        prefsEditor.putString("LOGGED_IN", "YES");
        prefsEditor.apply();
    }

    /**
     * Moving to login activity
     */
    @Override
    public void release() {
        if (!emergencyRelease) {
            emergencyRelease = true;
            ItvLog.w(TAG, "Emergency release", new RuntimeException("Emergency release"));
            Intent intent = new Intent(this, isLoginChooserEnabled ? AccountChooserLogin.class : SharedLogin.class);
            if (isLoginChooserEnabled && isTablet) {
                intent.putExtra("auto_login_chooser_tablet", true);
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns the playable object representing the video asset currently watched,
     * updating the recommendations data with it first.
     *
     * @param context used to persist the last seen asset information
     * @return the playable object representing video asset currently watched
     */
    public ItvPlayableObject getCurrentAssetPlayable(Context context) {
        // Refreshes the last seen asset from the player first, so the returned value can be the
        // item just pulled or the earlier one if it did not qualify.
        if (mPlayer != null) {
            try {
                showRecommendations(mPlayer.pullPlayable(), context);
            } catch (InstantiationException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
        return currentAssetPlayable;
    }

    protected void showRecommendations(ItvPlayableObject playableObject, Context context) throws InstantiationException {
        // Only an ASSET whose position exceeds the threshold times 60 counts. Example: a threshold
        // of 5 needs a position above 300. A qualifying asset is stored as current, saved as last
        // seen title and id, and passed to the recommendations manager.
        if (recommendationsDataManager != null) {
            if (playableObject != null &&
                    playableObject.getType() == ItvObjectType.ASSET) {
                if (playableObject.getPosition() > recommendationsDataManager.getTimeThreshold() * 60) {
                    currentAssetPlayable = playableObject;
                    final SharedPreferences.Editor preferenceEditor =
                            PreferenceManager.getDefaultSharedPreferences(context).edit();
                    preferenceEditor.putString("LAST_SEEN_ASSET_TITLE", currentAssetPlayable.getTitle());
                    preferenceEditor.putString("LAST_SEEN_ASSET_ID_STRING", currentAssetPlayable.getPlayableId());
                    preferenceEditor.apply();
                    recommendationsDataManager.setLastSeenAsset(playableObject);
                }
            }
        }
    }

    /**
     * The device type follows the tablet resource flag. The name is the "your device" text and the
     * StbManager device name on separate lines, and the identifier is this session's device id.
     */
    protected final ItvScreenDevice createCurrentDevice() {

        final ItvScreenDevice result;
        if (isTablet) {
            result = getTabletDevice();
        } else {
            result = getPhoneDevice();
        }
        result.setName(getString(R.string.your_device) + System.getProperty("line.separator") + StbManager.deviceName);
        result.setIdentifier(sessionDataManager.getDeviceId());
        return result;
    }

    private ItvScreenDevice getPhoneDevice() {
        // Anonymous subclass that reports itself as local and JSON-capable; the tablet variant
        // below does the same.
        return new ItvAndroidPhoneDevice() {
            @Override
            public boolean isLocal() {
                return true;
            }

            @Override
            public boolean supportsJSON() {
                return true;
            }
        };
    }

    private ItvScreenDevice getTabletDevice() {
        return new ItvAndroidTabDevice() {
            @Override
            public boolean isLocal() {
                return true;
            }

            @Override
            public boolean supportsJSON() {
                return true;
            }
        };
    }

    protected final void setParentalIconState() {
        // The parental item is hidden when the session has no unlock string. Otherwise it is
        // disabled when parental control is disabled, and its icon and title offer the opposite
        // action: locked shows "unlock".
        if (menuHandle != null) {
            MenuItem menuParental = menuHandle.findItem(R.id.menu_unlock);
            if (sessionDataManager.getParentalUnlockString() == null) {
                menuParental.setVisible(false);
            } else {
                menuParental.setVisible(true);
                if (parentalControlManager.isDisabled()) {
                    setMenuItemEnabled(menuParental, false);
                } else {
                    setMenuItemEnabled(menuParental, true);
                }
                if (parentalControlManager.isLocked()) {
                    menuParental.setIcon(R.drawable.ic_action_locked);
                    menuParental.setTitle(R.string.unlock);
                } else {
                    menuParental.setIcon(R.drawable.ic_action_unlocked);
                    menuParental.setTitle(R.string.lock);
                }
            }
        }
    }

    /**
     * The fragment hears first, and tablets also get the current item again. When locking during
     * active local playback, the playing unit is checked and stopped if now forbidden. Any other
     * case (unlocking, or locking with no local playback) updates the Cast receiver on a new
     * thread, off the UI thread.
     */
    protected void notifyParentalLockChange(boolean isLocked) {
        // Notifying visible fragment about parental lock change
        try {
            getCurrentFragment().notifyParentalLockChanged();
            if (isTablet) {
                notifyFragmentForPlayable();
            }
        } catch (FragmentDetachedException ignore) {
        }
        if (isLocked && mPlayer != null && mPlayer.isActive()) {
            ParentallyRestrictedUnit unit = mPlayer.getPlaybackCopy();
            if (unit != null) {
                // For a channel the check uses the program currently scheduled on it; if the EPG
                // has none, or is not collected, the channel itself is checked.
                if (unit instanceof TvChannel) {
                    try {
                        ParentallyRestrictedUnit schedule =
                                epgDataManager.getCurrentScheduledProgram((TvChannel) unit);
                        if(schedule!=null) {
                            unit = schedule;
                        }
                    } catch (EpgDataManager.EpgNotCollectedException e) {
                        e.printStackTrace();
                    }
                }
                if (!parentalControlManager.getPermissions(unit).isAllowed()) {
                    stopLocalRestrictedPlayback();
                }
            }
        } else {
            new Thread(isLocked ? getNotifyParentalLockedRunnable() : getNotifyParentalUnlockedRunnable()).start();
        }
    }

    @NonNull
    private Runnable getNotifyParentalUnlockedRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {

                    long unlockTimeInMillisConverted = getResources().getInteger(R.integer.cast_session_timeout_when_restricted_hours) * 60 * 60 * 1000;
                    Date date = new Date();

                    JSONObject jsonObject = getCustomMessageData(date.getTime() +
                            unlockTimeInMillisConverted, false)
                            .put("type", CustomCommunicationChannel.MessageTypes.updateSession)
                            .put("deviceId", sessionDataManager.getDeviceId());

                    if (mCastManager != null) {
                        mCastManager.sendDataMessage(jsonObject.toString());
                        updateParentalStatus();
                    }
                } catch (Exception e) {
                }
            }
        };
    }

    private void updateParentalStatus() {
        // The Cast manager status update is posted to the UI thread, because the callers run on
        // background threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCastManager.onParentalStatusUpdated(VideoCastManager.CastParentalStatus.UNLOCKED);
            }
        });
    }

    @NonNull
    private Runnable getNotifyParentalLockedRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    String currentPlayablePath;
                    String externalSourceType = null;
                    if (currentPlayable != null) {
                        currentPlayablePath = currentPlayable.getUri();
                    } else {
                        JSONObject customData = mCastManager.getRemoteMediaInformation().getCustomData();
                        currentPlayablePath = customData.getString("uri");
                        externalSourceType = customData.getString("type");
                    }
                    CommonInfo selectedItem;
                    // Only items whose stored type is not a backoffice source are looked up
                    // through the recordings manager, using a placeholder object; when
                    // currentPlayable is set the type stays null and the general lookup is used.
                    if (externalSourceType != null &&
                            ExternalSourceType.parse(externalSourceType) != ExternalSourceType.BACKOFFICE) {
                        ItvCommonObject receivedItem = RecordingsUtils.getDummyCommonObject(currentPlayablePath, externalSourceType);
                        selectedItem = recordingsDataManager.get(receivedItem);
                    } else {
                        selectedItem = AbsDataManager.get(currentPlayablePath);
                    }
                    if (selectedItem.isRestricted()) {
                        parentalUpdatedStopPlayback();
                    } else {
                        long unlockTimeInMillisConverted = TimeUnit.HOURS.toMillis(getResources().getInteger(R.integer.cast_session_timeout_when_restricted_hours));
                        Pair<Long, Boolean> parentallyLockedTimeStringPair = new Pair<>(-1L, false);
                        if (selectedItem instanceof TvChannel) {
                            if (epgDataManager != null) {
                                parentallyLockedTimeStringPair = epgDataManager.
                                        getParentlyRestrictedUntil(unlockTimeInMillisConverted,
                                                (TvChannel) selectedItem);
                                if (parentallyLockedTimeStringPair.first <= new Date().getTime()) {
                                    parentalUpdatedStopPlayback();
                                    return;
                                }
                            }
                        }
                        JSONObject jsonObject = getMessageWithType(parentallyLockedTimeStringPair.first,
                                parentallyLockedTimeStringPair.second, CustomCommunicationChannel.MessageTypes.updateSession);
                        if (mCastManager != null) {
                            if (mCastManager.isConnected()) {
                                mCastManager.sendDataMessage(jsonObject.toString());
                            }
                            updateParentalStatus();
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        };
    }

    /**
     * Marks the receiver locked on the UI thread, then stops the restricted playback, which may
     * send a stop message from the calling thread.
     */
    private void parentalUpdatedStopPlayback() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        if (mCastManager != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCastManager.onParentalStatusUpdated(VideoCastManager.CastParentalStatus.LOCKED);
                }
            });
        }
        stopRestrictedPlayback();
    }

    public boolean isConnectedOrConnectingToGoogleCast() {
        // Connecting counts as connected, so play() sends items to Cast while a session is still
        // being set up.
        return mCastManager != null && (mCastManager.isConnected() || mCastManager.isConnecting());
    }

    @Override
    protected void stopRestrictedPlayback() {
        if (isConnectedOrConnectingToGoogleCast()) {
            try {
                JSONObject message = new JSONObject();
                message.put("type", CustomCommunicationChannel.MessageTypes.stop);
                message.put("deviceId", sessionDataManager.getDeviceId());
                mCastManager.sendDataMessage(message.toString());
            } catch (Exception e) {
                ItvLog.e(TAG, "Failed to send stop message to Chromecast", e);
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopLocalRestrictedPlayback();
                }
            });
        }
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        if (!connected) {
            switchUsers();
        }
    }

    /**
     * Called with true each time a Cast device is selected.
     */
    protected abstract void expandFragment(boolean showMessage);

    protected void checkIfShouldLockAndProceed() {
        // Applies a lock deferred during full-screen playback once; the non-forced lock is applied
        // at once, and the flag is cleared first so it cannot repeat.
        if (shouldLock) {
            shouldLock = false;
            lockParental();
        }
    }

    /**
     * Goes to itvChannel only if parental controls are off or parental enabled to see current program on that channel
     *
     * @param tvChannel channel to tune to
     */
    protected void tuneToChannel(final TvChannel tvChannel) {
        // A deferred lock is applied first, so the check uses the current lock state. The program
        // lookup runs in the background, and any failure leaves currentProgramAllowed false, which
        // leads to the unlock dialog. Either way the channel plays locally through the isCompanion
        // path.
        checkIfShouldLockAndProceed();
        new ParallelTask<TvChannel, Void, TvChannel>() {
            boolean currentProgramAllowed = false;

            @Override
            protected TvChannel doInBackground(TvChannel... params) {
                try {
                    currentProgramAllowed = parentalControlManager.getPermissions(epgDataManager.getCurrentProgram(params[0])).isAllowed();
                } catch (EdgeCommException | InstantiationException | IOException e) {
                    ItvLog.d(TAG, e.toString());
                }

                return params[0];
            }

            @Override
            protected void onPostExecute(final TvChannel channel) {
                if (currentProgramAllowed) {
                    startPlaybackOf(channel, true);
                } else {
                    showUnlockDialog(new Runnable() {
                        @Override
                        public void run() {
                            startPlaybackOf(channel, true);
                        }
                    });
                }
            }
        }.exec(tvChannel);
    }

    /**
     * Needs a player and a copy. Cancels a queued analytics start and reports a stop with arg1 1,
     * which the handler passes as false. The dialog then picks its message by error id. An
     * unsupported codec with the software decoder still off gets a dialog that cannot be
     * cancelled; dismissing it switches decoders and restarts the item.
     */
    protected void showPlaybackError(PlayableCopy playbackCopy, final DetailsHandler detailsHandler, final MinervaPlayer.PlayMode playMode, final Context context, final int errorId) {
        if (mPlayer != null && playbackCopy != null) {
            playbackHandler.removeMessages(PlaybackHandler.MESSAGE_START_PLAYBACK_INTERNAL);
            playbackHandler.sendMessage(playbackHandler.obtainMessage(PlaybackHandler.MESSAGE_STOP_PLAYBACK_INTERNAL,
                    1, 0, new MinervaActivity.AnalyticsBundle(playbackCopy, detailsHandler.getDisplayedDetails(),
                            playMode.ordinal())));
            ItvLog.w(TAG, "Player encountered error");
            final PlayableCopy playable = playbackCopy;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                    int errorMessage = R.string.playback_error;
                    boolean cancellable = true;
                    if (errorId == PlayerListener.ERROR_DEVICE_NOT_IN_WHITE_LIST) {
                        errorMessage = R.string.device_not_in_white_list;
                    } else if (errorId == PlayerListener.ERROR_DEVICE_ROOTED || errorId == PlayerListener.ERROR_ASSET_NOT_ALLOWED_ON_DEVICE) {
                        errorMessage = R.string.rooted_device_error_message;
                    } else if (errorId == PlayerListener.ERROR_CODEC_NOT_SUPPORT) {
                        if (!ItvSession.getInstance().isSoftwareDecoderEnabled()) {
                            errorMessage = R.string.auto_switch_to_software_decoder_message;
                            cancellable = false;
                            errorDialog.setTitle(R.string.auto_switch_to_software_decoder_title);
                            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    switchToSWDecoder(playable, true);
                                }
                            });
                        }
                    }
                    errorDialog.setMessage(errorMessage);
                    errorDialog.setCancelable(cancellable);
                    errorDialog.setPositiveButton(R.string.ok, null);
                    errorDialog.show().setCanceledOnTouchOutside(cancellable);
                    // The player stops after the dialog is shown, on the UI thread.
                    mPlayer.stop(false);
                }
            });
        }
    }

    /**
     * Enables the software decoder, for good when permanently is true, then restarts the item at
     * its position as a user request, so it follows the current companion target.
     */
    private void switchToSWDecoder(Playable playable, boolean permanently) {
        ItvLog.d(TAG, "Switch app to Software decoder");
        ItvSession.getInstance().setSoftwareDecoderEnabled(true, permanently);
        if (playable != null) {
            startPlaybackOf(playable, false, playable.getPosition());
        }
    }

    private void showSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);

        // Pass extras to remove preference headers from showing in the settings UI.
        intent.putExtra(
                PreferenceActivity.EXTRA_NO_HEADERS,
                true);

        // Specify which fragment should be used with this headerless preference activity.
        // For normal preference activities, including headers, this extra is not needed.
        String fragmentExtra = SettingsActivity.GeneralPreferenceFragment.class.getName();

        intent.putExtra(
                PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                fragmentExtra);
        startActivity(intent);
        // The settings screen slides in from the right with no exit animation for this activity.
        overridePendingTransition(R.anim.fragment_enter_from_right, 0);
    }

    protected void resetDecoderType() {
        ItvLog.d(TAG, "Restore default media decoder");
        ItvSession.getInstance().restoreDefaultMediaDecoder();
    }

    protected abstract Context getThemedContext();

    protected abstract CommonInfo setDisplayedDetails(CommonInfo details);

    @Override
    protected ItvScreenDevice getThisDevice() {
        return THIS_SCREEN;
    }

    /**
     * A wrong PIN locks at once with the non-forced lock, so a failed attempt never leaves the
     * lock open.
     */
    protected final boolean tryToUnlockParental(String parentalPin, @Nullable Runnable runOnUnlock) {
        final boolean unlocked = parentalControlManager.unlock(parentalPin);
        if (unlocked) {
            unlockParental(runOnUnlock);
        } else {
            lockParental();
        }
        return unlocked;
    }

    protected final void lockParental() {
        lockParental(false);
    }

    @CallSuper
    protected void lockParental(boolean forced) {
        if (forced && mPlayer != null && mPlayer.isActive() && isPlayerFullscreen()) {
            shouldLock = true;
        } else {
            playbackHandler.removeMessages(PlaybackHandler.MESSAGE_PARENTAL);
            parentalControlManager.lock();
            notifyParentalLockChange(true);
            setParentalIconState();
        }
    }

    /**
     * Re-sends the current item to the fragment with no bundle; notifyFragmentForPlayable ignores
     * it unless playback is local.
     */
    protected void notifyFragmentForPlayable() throws FragmentDetachedException {
        notifyFragmentForPlayable(null, currentPlayable);
    }

    /**
     * When parental control is enabled with a timeout, the relock message is replaced and
     * scheduled that many minutes ahead, for example 15 minutes is 900000 ms. The optional action
     * runs before the icon refresh and the unlock notification.
     */
    protected void unlockParental(Runnable runOnUnlock) {
        if (!parentalControlManager.isDisabled() && parentalControlManager.getUnlockTimeout() > 0) {
            playbackHandler.removeMessages(PlaybackHandler.MESSAGE_PARENTAL);
            playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(PlaybackHandler.MESSAGE_PARENTAL),
                    TimeUnit.MINUTES.toMillis(parentalControlManager.getUnlockTimeout()));
        }
        if (runOnUnlock != null) {
            runOnUnlock.run();
        }
        setParentalIconState();
        notifyParentalLockChange(false);
    }

    protected void logout() {
        // A plain logout also clears stored credentials whenever the account chooser is enabled.
        logout(null, isLoginChooserEnabled);
    }

    @CallSuper
    protected void logout(String message, boolean clearLoginPrefs) {
        getAnalyticsListener().onLogout();
        ItvSession.getInstance().getImageManager().clearHardCache();
        stopChromecastOrMseService();
        final SharedPreferences.Editor prefsEditor = getLoginPreferences().edit();
        prefsEditor.putString("LOGGED_IN", "NO");
        Intent intent = new Intent(SharedMain.this, Initializer.getLoginClass(getResources()));
        if (isLoginChooserEnabled && clearLoginPrefs) {
            // used to clear user information from CVA on switching users/logging out
            prefsEditor.putString("CVA_CLEAR_CREDENTIALS", "YES");
        } else if (isLoginChooserEnabled && isTablet) {
            intent.putExtra(SWITCHING_ACCOUNTS, true);
        }
        prefsEditor.apply();

        // A decoder choice the user cannot change is reset to the default on logout.
        if (!enableDecoderPreferenceSetting) {
            resetDecoderType();
        }
        intent.putExtra("LOGGED_IN", false);
        intent.putExtra("LOGIN_MESSAGE", message);
        startActivity(intent);
        finish();
    }

    /**
     * Logs out with no message and keeps stored credentials, so the same account can be picked
     * again.
     */
    protected void switchUsers() {
        logout(null, false);
    }

    /**
     * With Cast set up, disconnects if connected and clears the Cast instance; without it,
     * releases StbManager. The mCastManager field is left as it is.
     */
    public void stopChromecastOrMseService() {
        if (mCastManager != null) {
            if (mCastManager.isConnected()) {
                mCastManager.disconnect();
            }
            mCastManager.clearInstance();
            ItvLog.d(TAG, "clear instance cast manager ");
        } else {
            ItvLog.d(TAG, "clear instance STB manager ");
            StbManager.release();
        }
    }

    @Override
    public void onDataUpdate(DataUpdate dataUpdate) {

    }

    /**
     * Implemented by inheriting activities to play objects in their own fragment
     */
    protected abstract PlayerManager getPlayerManager();

    public abstract void switchFragmentSize();

    /**
     * Pairs a built MediaInfo with a start position in seconds; loadCastMedia multiplies it by
     * 1000.
     */
    private static class CastMediaInfo {
        final MediaInfo info;
        final int position;

        CastMediaInfo(MediaInfo info, int position) {
            this.info = info;
            this.position = position;
        }
    }

    /**
     * Receiver updates start a parental check of the reported URL on a new thread; a click on the
     * restricted mini controller opens the unlock dialog with no follow-up action.
     */
    CastManagerMessageListener mCastManagerMessageListener = new CastManagerMessageListener() {
        @Override
        public void onUpdateReceived(String castVideoUrl, String externalSourceTypeString, CastManagerDataListener castManagerDataListener) {
            ExternalSourceType type = ExternalSourceType.parse(externalSourceTypeString);
            Thread t = new Thread(new CastParentalCheckRunnable(SharedMain.this, type, castVideoUrl, castManagerDataListener));
            t.start();
        }
        @Override
        public void onRestrictedMiniControllerClicked() {
            showUnlockDialog(null);
        }
    };

    /**
     * Dispatches the activity's playback, analytics and parental messages by id. MESSAGE_PARENTAL
     * is Integer.MAX_VALUE - 1 and the recheck uses Integer.MAX_VALUE, so onPause and lockParental
     * can remove either kind on its own.
     */
    public static class PlaybackHandler extends AbsPlaybackHandler<SharedMain> {
        static final int MESSAGE_START_PLAYBACK = 0;
        static final int MESSAGE_STOP_PLAYBACK = 1;
        static final int MESSAGE_START_PLAYBACK_INTERNAL = 3;
        static final int MESSAGE_STOP_PLAYBACK_INTERNAL = 4;
        static final int MESSAGE_SHOW_COMMAND_STATUS = 5;
        static final int MESSAGE_RESOLVING_COMPLETED = 7;
        static final int MESSAGE_PARENTAL = Integer.MAX_VALUE - 1;

        /**
         * Ids of commands reported by MESSAGE_RESOLVING_COMPLETED; each stays until
         * invalidatePullCommand consumes it.
         */
        private ArrayList<Integer> commandList = new ArrayList<>();

        private PlaybackHandler(SharedMain sharedMain) {
            super(sharedMain);
        }

        /**
         * Because cmdId is an Integer, remove(Object) is used and the value is removed, not an
         * index. Example: after 42 is recorded the first call returns true and removes it, and a
         * second call returns false.
         */
        boolean invalidatePullCommand(Integer cmdId) {
            return commandList.remove(cmdId);
        }

        @Override
        public void onMessageReceived(final SharedMain mainActivity, Message inMessage) {
            switch (inMessage.what) {
                case PlaybackHandler.MESSAGE_START_PLAYBACK: // starting MSE playback
                    // A bundle plays on this device through the isCompanion path; a bare item is a
                    // user request, started at arg2 as its position.
                    if (inMessage.obj instanceof MseBundle) {
                        mainActivity.startPlaybackOf((MseBundle) inMessage.obj, true);
                    } else {
                        if (inMessage.obj instanceof CommonInfo) {
                            mainActivity.startPlaybackOf((CommonInfo) inMessage.obj, false, inMessage.arg2);
                        }
                    }
                    break;
                case PlaybackHandler.MESSAGE_STOP_PLAYBACK:
                    //stopping player
                    final MinervaPlayer player = mainActivity.getPlayer();
                    // currentPlayable is cleared even when no player exists; the fragment is told
                    // only when a player was stopped and hidden.
                    mainActivity.currentPlayable = null;
                    if (player != null) {
                        player.stop(false);
                        player.hide();
                        try {
                            mainActivity.notifyPlaybackChanged();
                        } catch (FragmentDetachedException e) {
                            // if currently no fragment is attached -> skip notification
                        }
                    }
                    break;
                case PlaybackHandler.MESSAGE_START_PLAYBACK_INTERNAL:
                    final MinervaActivity.AnalyticsBundle startBundle =
                            (AnalyticsBundle) inMessage.obj;
                    mainActivity.getAnalyticsListener().onStartPlayback(startBundle.playable,
                            mainActivity.getDisplayedDetails(), startBundle.playMode);
                    break;
                case PlaybackHandler.MESSAGE_STOP_PLAYBACK_INTERNAL:
                    final MinervaActivity.AnalyticsBundle stopBundle =
                            (AnalyticsBundle) inMessage.obj;

                    mainActivity.getAnalyticsListener().onStopPlayback
                            (stopBundle.playable, stopBundle.subObject, stopBundle.playMode, inMessage.arg1 == 0);
                    break;
                case PlaybackHandler.MESSAGE_SHOW_COMMAND_STATUS:
                    mainActivity.showMseCommandStatus((String) inMessage.obj);
                    break;
                case PlaybackHandler.MESSAGE_RESOLVING_COMPLETED:
                    // Records the id in arg1 so that later status reports treat that command as a
                    // resolved pull.
                    commandList.add(inMessage.arg1);
                    break;
                case PlaybackHandler.MESSAGE_PARENTAL:
                    // Timeout of an unlock: a forced lock, which may be deferred during
                    // full-screen playback.
                    mainActivity.lockParental(true);
                    break;
                // Integer.MAX_VALUE is the id scheduleParentalRecheck uses. Any
                // deferred lock is applied first. The bundle is then replayed through
                // startPlaybackOf, so permissions are checked again against the lock state as it
                // is now.
                case Integer.MAX_VALUE:
                    // scheduled parental recheck of the current playback
                    mainActivity.checkIfShouldLockAndProceed();
                    mainActivity.startPlaybackOf((MseBundle) inMessage.obj, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inner class sharing the activity's views and player. goFullScreen hides the details holder
     * and device list and stretches the player holder, saving its layout params and the action bar
     * title; restoreSize puts them back. It also reports command status and bookmarks.
     */
    public abstract class AbsPlayerManager implements PlayerManager {
        private CharSequence prevABTitle;
        /**
         * After a size change, a playing item hides its controller and a paused one shows it, then
         * the surface is rebuilt for the new size.
         */
        private Runnable resetPlayerRunnable = new Runnable() {
            @Override
            public void run() {
                boolean paused, playing;
                try {
                    if (mPlayer != null) {
                        final MinervaPlayer player = mPlayer;
                        paused = player.isActive() && player.isPaused();
                        playing = player.isActive() && !paused;
                        if (playing) {
                            player.hideController();
                        } else if (paused) {
                            player.showController();
                        }
                        player.resetSurface();
                    }
                } catch (InstantiationException ignore) {
                }
            }
        };
        protected RelativeLayout.LayoutParams playerLayoutParams = null;

        protected AbsPlayerManager() {
        }

        @Override
        public void goFullScreen() throws InstantiationException {
            if (mPlayer == null) {
                throw new InstantiationException("MinervaPlayer is not instantiated");
            }
            final ActionBar mainBar = getSupportActionBar();
            if (mainBar != null) {
                if (!getPlayerManager().isFullScreen()) {
                    prevABTitle = mainBar.getTitle();
                }
            }
            if (prevABTitle == null) {
                prevABTitle = "";
            }
            if (mainBar != null) {
                mainBar.setBackgroundDrawable(abBackgroundFullscreen);
                mainBar.setTitle(currentPlayable != null ? currentPlayable.getTitle() : null);
            }
            if (!isPlayerFullscreen()) {
                // currently player supposedly is loaded
                final View detailsLayout = findViewById(R.id.main_fragment_holder);
                final View playerLayout = findViewById(R.id.main_player_holder);
                detailsLayout.setVisibility(View.INVISIBLE);
                findViewById(R.id.main_itvscreen_list).setVisibility(View.INVISIBLE);
                if (playerLayoutParams == null) {
                    playerLayoutParams = (RelativeLayout.LayoutParams) playerLayout.getLayoutParams();
                }
                playerLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (mCastManager == null && mainBar != null)
                    mainBar.hide();
                resetPlayerSurface();
                try {
                    getCurrentFragment().onFullScreenPlaybackStarted();
                } catch (FragmentDetachedException e) {
                    ItvLog.w(TAG, e.getMessage());
                }
            }
        }

        protected void setMenuItemVisible(boolean visible, int menuId) {
            if (menuHandle != null) {
                MenuItem menuItem = menuHandle.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setVisible(visible);
                }
            }
        }

        @Override
        public void restoreSize() throws InstantiationException {
            // Acts only when params were saved and the player is full screen. The saved title is
            // restored and then cleared, so the next goFullScreen saves it again; the action bar
            // is shown again only without Cast.
            if (playerLayoutParams != null && isPlayerFullscreen()) {
                // current holder is full screen at the moment
                final View detailsLayout = findViewById(R.id.main_fragment_holder);
                final View playerLayout = findViewById(R.id.main_player_holder);
                detailsLayout.setVisibility(View.VISIBLE);
                playerLayout.setLayoutParams(playerLayoutParams);
                final ActionBar mainBar = getSupportActionBar();
                mainBar.setBackgroundDrawable(abBackgroundDefault);
                if (prevABTitle != null) {
                    mainBar.setTitle(prevABTitle);
                    prevABTitle = null;
                }
                if (mCastManager == null)
                    mainBar.show();
                showStatusBar();
                resetPlayerSurface();
                try {
                    getCurrentFragment().onFullScreenPlaybackStopped();
                } catch (FragmentDetachedException e) {
                    ItvLog.w(TAG, e.getMessage());
                }
            }
        }

        private void resetPlayerSurface() {
            // Posting runs the reset later on the UI thread rather than in the middle of the
            // visibility and layout change.
            findViewById(R.id.main_fragment_holder).post(resetPlayerRunnable);
        }

        @Override
        public boolean isFullScreen() throws InstantiationException {
            return isPlayerFullscreen();
        }

        @Override
        public void showStatusBar() {
            setSystemUiVisibility(FLAGS_SYSTEM_UI_VISIBLE);
        }

        @Override
        public void hideStatusBar() {
            // Combines the full-screen flags with the layout flags, so content keeps its layout
            // while the bars hide.
            setSystemUiVisibility(FLAGS_FULLSCREEN | FLAGS_SYSTEM_UI_VISIBLE);
        }

        @Override
        public Playable pullContent() throws InstantiationException {
            Playable playable = null;
            if (mPlayer != null) {
                playable = mPlayer.pullPlayable();
            }
            return playable;
        }

        @Override
        public void onNotificationReceived(ItvScreenDevice device, int cmdId, PlayStatus status) {
            ItvLog.d(TAG, "Notification received from " + device + ": " + status.toString());
            String messageId = null;
            switch (status) {
                case OK:
                    break;
                case UNKNOWN_ERROR:
                    messageId = getString(R.string.command_failed_unknown);
                    break;
                case NO_CONTENT:
                    messageId = getString(R.string.pull_failed_no_content);
                    break;
                case REQUEST_REJECTED:
                    messageId = getString(R.string.command_failed_rejected);
                    break;
                case CANNOT_EXECUTE:
                    messageId = getString(R.string.push_failed_device_busy);
                    break;
                case PARENTAL:
                    messageId = getString(R.string.push_failed_parental);
                    break;
                case DEVICE_TYPE_DENIED:
                    messageId = getString(R.string.playback_platform_denied);
                    break;
                case NOT_PURCHASED:
                    messageId = getString(R.string.push_failed_not_purchased);
                    break;
                case TECHNICALLY_UNPLAYABLE:
                    messageId = getString(R.string.push_failed_technically_unplayable);
                    break;
                case RESTRICTED:
                    messageId = getString(R.string.push_failed_legal);
                    break;
                case STANDBY:
                    messageId = getString(R.string.push_failed_standby);
                    break;
            }
            if (messageId != null && device != null && device.getName() != null) {
                ItvLog.d(TAG, "Notification received from " + device.getName() + " result " + status.toString());
                final String deviceName;
                final boolean isPull = playbackHandler.invalidatePullCommand(cmdId);
                if (isPull && status == PlayStatus.UNKNOWN_ERROR) {
                    // "the command cannot be executed on this device"
                    deviceName = getString(R.string.your_device).toLowerCase();
                } else {
                    // "the command could not be executed on the set-top box"
                    deviceName = device.getName();
                }
                playbackHandler.sendMessage(playbackHandler.obtainMessage(PlaybackHandler.MESSAGE_SHOW_COMMAND_STATUS,
                        messageId.replace("##STB_NAME##", deviceName)));
            }
        }

        @Override
        public void stopPlayback(int cmdId) throws InstantiationException {
            playbackHandler.sendMessage(playbackHandler.obtainMessage(PlaybackHandler.MESSAGE_STOP_PLAYBACK, cmdId, 0));
        }

        /**
         * Starts local playback of content transcoded by another device.
         *
         * @param cmdId ID of command received from server
         * @param uri track uri of resolved playable
         * @param playbackUrl updated URL that will be used to initialize player
         */
        @Override
        public void availableContent(ItvScreenDevice device, int cmdId, String uri, String playbackUrl) throws InstantiationException {
            ItvLog.d(TAG, "received transcoded content from " + device.getName() + " uri: " +
                    uri + " url: " + playbackUrl);
            // Wraps the transcoded stream as a TRANSCODED_CONTENT item with the new playback URL;
            // the bundle keeps the sender and command id, so the status goes back to that device
            // after play().
            ItvPlayableObject receivedPlayable = new ItvPlayableObject(uri, 0);
            receivedPlayable.setUri(uri);
            receivedPlayable.setExternalSourceType(ExternalSourceType.TRANSCODED_CONTENT);
            receivedPlayable.setPlaybackUrl(playbackUrl);
            MseBundle mseBundle = new MseBundle(receivedPlayable, 0, device, cmdId);
            playbackHandler.sendMessage(playbackHandler.obtainMessage(PlaybackHandler.MESSAGE_START_PLAYBACK, cmdId, 0, mseBundle));
        }

        @Override
        public Promise<Void> setBookmark(final Playable playable, final int oldPosition) {
            final String message = "";
            final Promise result;
            if (ItvPlayableObject.bookmarkEquals(playable, lastBookmark)) {
                result = Promise.forError(new RuntimeException("SKIPPED " + message));
            } else {
                lastBookmark = playable;
                result = itvSession.makePromise("Set Bookmark", new Callable<Promise<Void>>() {
                    @Override
                    public Promise<Void> call() throws Exception {
                        ItvLog.d(TAG, message);
                        switch (playable.getType()) {
                            case ASSET:
                            case TV_SCHEDULE:
                                edgeManager.setBookmark(playable);
                                break;
                            case RECORDING:
                                recordingsDataManager.setBookmark("Network DVR", playable, oldPosition);
                                break;
                            default:
                                return null;
                        }
                        ItvLog.d(TAG, "Setting bookmark succeded");
                        return null;
                    }
                });
                result.subscribe(new Promise.UICallback<Void>(SharedMain.this) {
                    @Override
                    protected void onArrival(Void value) {
                        // Only an asset bookmark triggers the local broadcast.
                        if (playable.getType() == ItvObjectType.ASSET) {
                            Intent intent = new Intent();
                            intent.setAction(ACTION_VOD_BOOKMARK_SET);
                            LocalBroadcastManager.getInstance(SharedMain.this).sendBroadcast(intent);
                        }
                    }

                    @Override
                    protected void onError(Exception e) {
                        // A failed request is not kept as the last bookmark, so it can be sent again.
                        if (lastBookmark == playable) {
                            lastBookmark = null;
                        }
                    }
                });
            }
            return result;
        }
    }

}
