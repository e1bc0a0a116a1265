/*
 * Runs the phone build's main screen: a fragment stack in main_fragment_holder with a player
 * holder above it, switching between three layouts. The layouts are a full-height fragment, a
 * half-screen split with the player on top, and a full-screen landscape player. The layout state
 * lives in fragmentFullScreen, animationRunning and the player manager's full-screen flag, and
 * screen rotation is driven by enableOrientation together with DeviceOrientationListener and a
 * watcher on the system auto-rotate setting. Menu actions, search, NFC launch intents, multiscreen
 * device updates and the parental unlock dialog all lead into presentNewFragment/dismissFragment
 * or into the player. PhonePlayerListener turns player events into analytics messages, audio focus
 * changes and layout resets.
 */
package com.vallenex.android.itvfusion.devices.phones;

import android.animation.Animator;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.analytics.AnalyticsManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.fragments.AboutFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.DetailsFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.MainFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.MultiscreenFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.RemoteControlFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.SearchPhoneFragment;
import com.vallenex.android.itvfusion.devices.shared.CastControllerActivity;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.handlers.DetailsHandler;
import com.vallenex.android.itvfusion.devices.shared.interfaces.AnalyticsEventListenerImpl;
import com.vallenex.android.itvfusion.devices.shared.interfaces.ViewVisibilityListener;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.views.MiniCastController;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Also supplies Android Beam messages: onCreate registers this activity as the NFC adapter's NDEF
 * push callback.
 */
public class MainActivity extends SharedMain implements NfcAdapter.CreateNdefMessageCallback {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Progress dialog shown while a search runs; dismissDialog closes it and nulls the field, so
     * at most one is tracked at a time.
     */
    private ProgressDialog pd;

    /**
     * Search menu item from the last search tap, kept so that closing the search view can make it
     * visible again.
     */
    private MenuItem searchMenuItem;
    /**
     * Search still in progress, kept so onStop can unsubscribe this activity; it is set back to
     * null when the search succeeds or fails.
     */
    private Promise<Void> searchPromise;
    private SearchView searchView;
    private List<ItvRootObject> searchProviders;
    /**
     * False until the first onResume has run, so the parental relock and playback resume in
     * onResume happen only when coming back from a pause, not on first launch.
     */
    private boolean resumingFromPause;

    /**
     * Phone-specific full-screen handling that the player and the multiscreen manager call back
     * into; getPlayerManager hands it out.
     */
    private PlayerManager playerManager = new AbsPlayerManager() {
        @Override
        public void goFullScreen() throws InstantiationException {

            // Full-screen player mode hides the bottom toolbar and the up button and locks the
            // screen to either landscape direction. The orientation listener is disabled so it
            // cannot switch rotation back to the sensor while in this mode.
            super.goFullScreen();
            findViewById(R.id.main_action_bar_bottom).setVisibility(View.GONE);
            // A parental alert view in the player holder means the content is blocked, so the
            // player is only shown when no alert is present.
            if (findViewById(R.id.parental_alert_view) == null) {
                mPlayer.show();
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            orientationListener.disable();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        @Override
        public void restoreSize() throws InstantiationException {

            // Without playerLayoutParams there is no earlier player size to go back to, so nothing
            // is changed.
            if(playerLayoutParams == null) return;

            super.restoreSize();
            checkIfShouldLockAndProceed();
            findViewById(R.id.main_action_bar_bottom).setVisibility(View.VISIBLE);

            // The up button follows the current fragment again; a detached fragment leaves the
            // action bar unchanged.
            try {
                ItvFragment<?> current = getCurrentFragment();
                current.notifyLayoutChanged(fragmentFullScreen);
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(current.isHomeEnabled());
            } catch (FragmentDetachedException ignore) {
            }

            // Leaving full screen always returns to portrait. A full-height fragment has no
            // visible player slot, so playback is stopped and the player hidden. In the
            // half-screen split, the orientation listener is enabled instead, so that sensor
            // rotation is allowed again once the user turns the device back upright.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (fragmentFullScreen) {
                if (mPlayer != null && mPlayer.isActive()) mPlayer.stop(false);
                mPlayer.hide();
            } else {
                orientationListener.enable();
            }
        }

        /**
         * Hands content pushed from another screen over to the playback handler.
         */
        @Override
        public boolean pushContent(final ItvScreenDevice itvScreen, final int commandId, final String uri, final int position, final String source) {

            // Pushed content goes through playbackHandler with commandId as arg1 and position as
            // arg2, so playback starts on the handler's thread of control rather than inside this
            // callback.
            ItvLog.d(TAG, uri);
            ItvLog.d(TAG, "" + position);

            final ItvCommonObject receivedContent = new ItvCommonObject();
            receivedContent.setUri(uri);
            receivedContent.setExternalSourceType(ExternalSourceType.parse(source));
            final MseBundle bundle = new MseBundle(receivedContent, position, itvScreen, commandId);
            playbackHandler.sendMessage(playbackHandler.obtainMessage(PlaybackHandler.START_PLAYBACK, commandId, position, bundle));
            return false;
        }

        @Override
        public Promise<Void> setBookmark(final Playable playable, final int oldPosition) {
            // Whether saving the bookmark succeeds or fails, the visible fragment is told to
            // refresh, so a stale resume position is not shown after a failed save.
            final Promise<Void> promise = super.setBookmark(playable, oldPosition);

            promise.subscribe(new Promise.UICallback<Void>(MainActivity.this) {
                private void notifyFragment() {
                    // The fragment is only notified while the fragment holder is visible.
                    if (findViewById(R.id.main_fragment_holder).getVisibility() == View.VISIBLE) {
                        try {
                            getCurrentFragment().notifyPlayableUpdated();
                        } catch (FragmentDetachedException ignore) {
                            ItvLog.w(TAG, ignore.toString());
                        }
                    }
                }

                @Override
                protected void onArrival(Void value) {
                    notifyFragment();
                }

                @Override
                protected void onError(Exception cause) {
                    notifyFragment();
                }
            });
            return promise;
        }

        @Override
        public boolean isHalfscreenSupported() {
            boolean isHalfscreenSupported = false;
            try {
                // Half screen is offered only for a live channel watched from the LIVE_TV
                // fragment. For example, a TV channel started from a search fragment returns false
                // here.
                isHalfscreenSupported = getCurrentFragment().getType() == ItvFragmentType.LIVE_TV &&
                                        currentPlayable != null &&
                                        currentPlayable.getType() == ItvObjectType.TV_CHANNEL;
            } catch (FragmentDetachedException ignore) {
            }
            return isHalfscreenSupported;
        }

        @Override
        public void onStoppingPlayback() {
            checkIfShouldLockAndProceed();
        }
    };
    private RelativeLayout.LayoutParams fullScreenParams;
    private RelativeLayout.LayoutParams restoreParams;
    private DetailsHandler detailsHandler;
    private boolean animationRunning = false;
    /**
     * Finishes a shrink: the animation moves the fragment holder with y(), and afterwards its
     * layout params are replaced with restoreParams, which place it below the player holder.
     */
    private Animator.AnimatorListener shrinkListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            // animationRunning blocks expandFragment, shrinkFragment and setInstantHalfscreen
            // until the matching end callback clears it.
            animationRunning = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (restoreParams == null) return;
            // Posted to the holder so that the layout change runs after the animation's final
            // frame rather than during its end callback.
            findViewById(R.id.main_fragment_holder).post(new Runnable() {
                @Override
                public void run() {
                    animationRunning = false;
                    findViewById(R.id.main_fragment_holder).setY(findViewById(R.id.main_action_bar).getHeight());
                    findViewById(R.id.main_fragment_holder).setLayoutParams(restoreParams);
                    try {
                        getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
                    } catch (FragmentDetachedException ignore) {
                        ItvLog.w(TAG, ignore.toString());
                    }
                }
            });
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };
    /**
     * Finishes an expand; the layout params were already switched to full-screen before the slide
     * began, so only the flag and the fragment notice remain.
     */
    private Animator.AnimatorListener expandListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            animationRunning = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animationRunning = false;

            try {
                getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
            } catch (FragmentDetachedException ignore) {
                ItvLog.w(TAG, ignore.toString());
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Created in the first onResume, so onPause and the content observer rely on onResume having
     * run at least once.
     */
    private DeviceOrientationListener orientationListener;
    /**
     * True only while the orientation listener is enabled: DeviceOrientationListener.enable sets
     * it and disable clears it, and enableOrientation can only clear it.
     */
    private boolean enableOrientationOnPortrait;
    private AudioManager audioManager;
    /**
     * Mirrors the last value passed through setRequestedOrientation, which this class overrides to
     * record it.
     */
    private int mLastRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * Listener given to StbManager in onResume and again when the multiscreen fragment is
     * destroyed, so device list changes keep updating the menu.
     */
    private OnItvScreenChangeListener itvScreenChangeListener = new OnItvScreenChangeListener() {
        @Override
        public void itvScreenAdded(ItvScreenDevice itvScreen) {
        }

        @Override
        public void itvScreenRemoved(ItvScreenDevice itvScreen) {
            MainActivity.this.itvScreenRemoved(itvScreen);
        }

        @Override
        public void itvScreenListUpdated(ItvScreenDevice[] list) {
            // A new device list both refreshes shared multiscreen state and enables or disables
            // the multiscreen menu item.
            MainActivity.this.onMultiscreenUpdate(list);
            MainActivity.this.mseDevicesUpdated(list);
        }

        @Override
        public void itvScreenAddCompanionDeviceIfPresentedToList() {
            MainActivity.this.changeCompanionDeviceIfNotPresented();
        }
    };

    /**
     * Posted from onResume when the parental lock state changed while paused, so the current
     * fragment can redraw locked or unlocked content.
     */
    private Runnable notifyFragmentForParental = new Runnable() {
        @Override
        public void run() {
            try {
                getCurrentFragment().notifyParentalLockChanged();
            } catch (FragmentDetachedException ignore) {
            }
        }
    };
    /**
     * Set once the soft keyboard has been seen while search is open. The layout listener uses it
     * to tell "keyboard was dismissed" apart from "keyboard has not appeared yet".
     */
    private boolean keyboardVisible = false;
    /**
     * Follows the system auto-rotate setting. Turning it on enables the orientation listener,
     * except during full-screen playback, which must stay in landscape. Turning it off disables
     * the listener and forces portrait, because enableOrientation receives false.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            if(isSystemRotationAllowed()) {
                try {
                    if (!playerManager.isFullScreen()) orientationListener.enable();
                } catch (InstantiationException ignore) {
                }
            } else {
                orientationListener.disable();
                enableOrientation(isSystemRotationAllowed());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class signals emergencyRelease, setup stops here before any observer, menu
        // or NFC registration.
        if (emergencyRelease) return;

        // Watching the accelerometer-rotation setting lets the activity react immediately when the
        // user changes auto-rotate; onDestroy unregisters it.
        getContentResolver().registerContentObserver(Settings.System
                .getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
                contentObserver);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        enableOrientation(false);

        ItvSession itvSession = ItvSession.getInstance();
        SessionDataManager session = itvSession.getSessionData();

        setAnalyticsEventListener(new AnalyticsEventListenerImpl(analyticsDataManager));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        playerListener = new PhonePlayerListener();

        ItvLog.d(TAG, getContext().getResources()
                .getDimensionPixelSize(R.dimen.poster_list_width) + ":" + getContext().getResources().getDimensionPixelSize(R.dimen.poster_list_height));

        // The app menu lives in the bottom toolbar rather than in the action bar, so item clicks
        // are routed to onOptionsItemSelected by hand. Both menu resources are inflated into the
        // same toolbar menu.
        Toolbar toolBar = (Toolbar) findViewById(R.id.main_action_bar_bottom);
        toolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        toolBar.inflateMenu(R.menu.main_menu);
        toolBar.inflateMenu(R.menu.custom_menu_addon);

        resumingFromPause = false;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);

        // The window is made full-screen, which hides the status bar for the whole activity.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (session.hasAnalytics()) AnalyticsManager.startWorkerThread();

        detailsHandler = new DetailsHandler(this, null, itvSession);

        cacheFragmentLayout();

        // NFC foreground dispatch setup. The PendingIntent with FLAG_ACTIVITY_SINGLE_TOP sends a
        // discovered tag to this running instance instead of starting a new one. The filter
        // accepts NDEF messages of the given MIME type, and the tech list covers NfcF tags.
        // Dispatch itself is enabled in onResume.
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndef.addDataType("application/com.vallenex.android.itvfusion.devices");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            ItvLog.w(TAG, e.toString());
        }
        intentFiltersArray = new IntentFilter[]{ndef,};
        techListsArray = new String[][]{new String[]{NfcF.class.getName()}};

        // Devices without NFC return a null adapter, so Beam and foreground dispatch are skipped
        // for them.
        if (mAdapter != null)
            mAdapter.setNdefPushMessageCallback(this, this);

        // The menu has to be ready before initializationComplete, because mseDevicesUpdated and
        // setParentalIconState use menuHandle.
        onMenuCreated(toolBar.getMenu());

        initSearchView();
        initializationComplete();
    }

    /**
     * Reads the system auto-rotate switch; a missing setting counts as off because of the default
     * of 0.
     */
    protected boolean isSystemRotationAllowed() {
        return Settings.System.getInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    /**
     * Visibility listeners are only attached when the cast_controller view really is a
     * MiniCastController; any other view type is silently ignored.
     */
    public void addCastControllerVisibilityListener(ViewVisibilityListener listener) {
        View cast = findViewById(R.id.cast_controller);
        if (cast instanceof MiniCastController) {
            ((MiniCastController) cast).addVisibilityListener(listener);
        }
    }

    public void removeCastControllerVisibilityListener(ViewVisibilityListener listener) {
        View cast = findViewById(R.id.cast_controller);
        if (cast instanceof MiniCastController) {
            ((MiniCastController) cast).removeVisibilityListener(listener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {

            // Rotating the device while the player is active drives the player layout. Landscape
            // switches the player to full screen, unless it already is. Any other change while the
            // orientation listener is armed returns it from full screen. The surface is reset in
            // both cases so video is redrawn at the new size.
            if (mPlayer != null && mPlayer.isActive()) {
                final MinervaPlayer player = mPlayer;
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !playerManager.isFullScreen()) {
                    player.goFullScreen(true);
                } else if (enableOrientationOnPortrait) {
                    player.goFullScreen(false);
                }
                player.resetSurface();
            }
        } catch (InstantiationException e) {
            ItvLog.e(TAG, e.toString());
        }
    }

    @Override
    public void onResume() {

        ItvLog.d(TAG, "onResume() called");
        super.onResume();
        ItvLog.d(TAG, "super.onResume() passed");
        // Each resume starts in portrait; rotation is only allowed again later, by the half-screen
        // or orientation-listener paths.
        enableOrientation(false);
        AbsDataManager.setDataUpdateListener(this);

        analyticsDataManager.resume();
        LayoutUtils.initialize(this, getResources().getDisplayMetrics(), isTablet);
        if (mAdapter != null) {
            mAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
        }

        // The multiscreen manager is reattached on every resume, since another screen may have
        // replaced its player communicator or listener.
        if (sessionDataManager.hasMultiScreen()) {
            try {
                StbManager stbManager = StbManager.getInstance();
                stbManager.setPlayerCommunicator(playerManager);
                stbManager.setOnItvScreenChangeListener(itvScreenChangeListener);
                ItvScreenDevice[] mseDevices = getAvailableDevices();
                mseDevicesUpdated(mseDevices);
            } catch (InstantiationException ignore) {
            }
        }
        if (recommendationsDataManager != null) {
            recommendationsDataManager.initializeLastSeenAsset(this);
        }

        // Returning from a pause re-arms parental control unless the user only visited another
        // in-app screen. The lock state is read before locking, so the fragment is notified only
        // on a real unlocked-to-locked change.
        if (resumingFromPause) {

            final boolean parentalWasLocked = parentalControlManager.isLocked();
            if(!isResumingFromInAppActivity() && !parentalWasLocked) {
                parentalControlManager.lock();
            }

            if (parentalWasLocked != parentalControlManager.isLocked())
                findViewById(R.id.main_fragment_holder).post(notifyFragmentForParental);

            setParentalIconState();

            if (recordingsDataManager != null) {
                recordingsDataManager.resume();
            }

            // Playback of resumePlayable is restarted through playbackHandler, so it runs after
            // the remaining resume work has finished.
            playbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (resumePlayable != null) {
                        startPlaybackOf(resumePlayable, true, resumePlayable.getPosition());
                    }
                }
            });
        }
        resumingFromPause = true;

        if (orientationListener == null) {
            orientationListener = new DeviceOrientationListener(this);
        }

        // A cast media item that was waiting is opened once in the cast controller and then
        // cleared, so later resumes do not open it again.
        if (mCastMedia != null) {
            Intent castControl = new Intent(this, CastControllerActivity.class);
            castControl.putExtra("media", mCastMedia);
            mCastMedia = null;
            startActivity(castControl);
        }
        setResumingFromInAppActivity(false);
    }

    /**
     * Half screen is not allowed when the session has no playback or a cast session is connected.
     * For example, while casting, setInstantHalfscreen and shrinkFragment do nothing.
     */
    private boolean isFragmentSizeLocked() {

        boolean isCasting = (mCastManager != null) && mCastManager.isConnected();
        boolean hasPlayback = sessionDataManager.hasPlayback();
        return !hasPlayback || isCasting;
    }

    private Context getContext() {
        return this;
    }

    protected void initializationComplete() {

        getAnalyticsListener().onLogin();
        // The fragment starts at full height; it only shrinks once something plays on this screen.
        fragmentFullScreen = true;
        final String appName = brandingDataManager.getTitle();
        ItvLog.d(TAG, "main screen title: " + appName);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The root MainFragment replaces the holder's content and is not put on the back stack, so
        // onBackPressed can recognise it by type and pass the press on to super.
        ft.replace(R.id.main_fragment_holder,
                   ItvFragment.newListInstance(MainFragment.class, edgeManager.getRootList())
                                      .setActionBarTitle(appName),
                   "MAIN");
        ft.commit();

        // restoreParams place the fragment below the player holder and above the cast controller.
        // The negative bottom margin is 5 dp converted to pixels, so on a display with density 3.0
        // the fragment extends 15 px under the cast controller.
        restoreParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        restoreParams.addRule(RelativeLayout.BELOW, R.id.main_player_holder);
        restoreParams.addRule(RelativeLayout.ABOVE, R.id.cast_controller);
        restoreParams.bottomMargin = -(int) (5 * getResources().getDisplayMetrics().density);
        // The player is created early but left paused and hidden until content actually starts.
        ensurePlayer();
        if (mPlayer != null) {
            detailsHandler.setDetailsOverlay(mPlayer.getDetailsOverlay());
            mPlayer.setFullScreenManager(playerManager);
            mPlayer.setPlayerListener(playerListener);
            mPlayer.pause();
            mPlayer.hide();
        }

        // A launch from NFC carries the URI and a string position; the position is parsed to an
        // int and playback starts at once from that point.
        if (getIntent().getStringExtra("NFC_URI") != null) {
            resumePlayable = new ItvPlayableObject(getIntent().getStringExtra("NFC_URI"), Integer.valueOf(getIntent().getStringExtra("NFC_POSITION")));
            startPlaybackOf(resumePlayable, true, resumePlayable.getPosition());
        } else if (getIntent().hasExtra("media")) {
        }
        ensureStbManager();
        ItvScreenDevice[] mseDevices = getAvailableDevices();
        mseDevicesUpdated(mseDevices);

        // The app starts with parental control locked.
        lockParental();
    }

    public void itvScreenRemoved(ItvScreenDevice itvScreen) {
        // The user is warned only when the removed screen is the current companion device; other
        // removals are ignored.
        if (itvScreen.equals(companionDevice)) showCompanionDeviceUnavailable();
    }

    public void mseDevicesUpdated(ItvScreenDevice[] devices) {
        // menuHandle is null until onMenuCreated has run, and device updates arriving earlier are
        // ignored. A null array (manager unavailable) and an empty array both disable the item.
        if (menuHandle != null) {
            boolean hasDevices = hasDevices(devices);
            ItvLog.d(TAG, "mse devices updated, has devices " + hasDevices);
            MenuItem mseMenu = menuHandle.findItem(R.id.menu_mse);
            setMenuItemEnabled(mseMenu, hasDevices);
        }
    }

    private boolean hasDevices(ItvScreenDevice[] devices) {
        return ! (devices == null || devices.length == 0);
    }

    private boolean clearParentalOverlay() {

        boolean parentalHasBeenOn = false;
        // The parental alert view is removed from the player holder; the result tells whether an
        // alert was showing.
        if (findViewById(R.id.parental_alert_view) != null) {

            ((RelativeLayout) findViewById(R.id.main_player_holder)).removeView(findViewById(R.id.parental_alert_view));
            parentalHasBeenOn = true;
        }
        return parentalHasBeenOn;
    }

    @Override
    protected PlayerManager getPlayerManager() {
        return (playerManager);
    }

    @Override
    protected void notifyFragmentForPlayable(MseBundle bundle, CommonInfo playableInfo) throws FragmentDetachedException {

        // A details fragment manages its own playable display, so the base notification is skipped
        // for it.
        ItvFragment<?> fragment = getCurrentFragment();
        if(!(fragment instanceof DetailsFragment)) {
            super.notifyFragmentForPlayable(bundle, playableInfo);
        }

        // The half-screen switch runs first and may set fragmentFullScreen to false, which the
        // full-screen check below then reads.
        if (playerManager.isHalfscreenSupported()) setInstantHalfscreen();

        try {
            // The player goes full screen when it is already full screen, or when the content is
            // playable and either the fragment fills the screen or the command came from another
            // screen and the content is not transcoded. For example, a live channel tapped locally
            // after switching to half screen stays in the split view, while the same channel
            // pushed from another device opens full screen.
            if ((playableInfo.isTechnicallyPlayable() && (fragmentFullScreen || (bundle.commandSource != null && playableInfo.getExternalSourceType() != ExternalSourceType.TRANSCODED_CONTENT))) ||
                playerManager.isFullScreen()) {
                try {
                    playerManager.goFullScreen();
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        } catch (InstantiationException ignore) {
        }
    }

    @Override
    protected Context getThemedContext() {
        return this;
    }

    public CommonInfo getCurrentPlayback() {
        // Only playback on this device counts; when the companion device is another screen, null
        // is returned even if currentPlayable is set.
        return (companionDevice != null && companionDevice == THIS_SCREEN) ? currentPlayable : null;
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: the player's own controls, then leaving full-screen
        // playback, then clearing search results, then the default behaviour on the root fragment,
        // and finally popping the top fragment.
        try {
            if (mPlayer != null && mPlayer.onBackPressed()) return;
        } catch (InstantiationException ignore) {
        }
        try {
            if (playerManager.isFullScreen()) {
                playerManager.restoreSize();
                return;
            }
        } catch (InstantiationException ignore) {
        }

        try {
            if (getCurrentFragment().getType() == ItvFragmentType.SEARCH) {
                try {
                    searchDataManager.clear();
                } catch (InstantiationException ignore) {
                    ItvLog.w(TAG, ignore.toString());
                }
            }
        } catch (FragmentDetachedException ignore) {
        }
        try {
            if (getCurrentFragment().getType() == ItvFragmentType.MAIN) {
                super.onBackPressed();
                return;
            }
        } catch (FragmentDetachedException ignore) {
        }

        dismissFragment();
    }

    @Override
    public void openOptionsMenu() {
        ((Toolbar) findViewById(R.id.main_action_bar_bottom)).showOverflowMenu();
    }

    /**
     * Built once and reused. It differs from restoreParams only in anchoring the fragment below
     * the action bar instead of below the player, with the same 5 dp negative bottom margin.
     */
    private RelativeLayout.LayoutParams getFullScreenParams() {

        if (fullScreenParams == null) {
            fullScreenParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            fullScreenParams.addRule(RelativeLayout.BELOW, R.id.main_action_bar);
            fullScreenParams.addRule(RelativeLayout.ABOVE, R.id.cast_controller);
            fullScreenParams.bottomMargin = -(int) (5 * getResources().getDisplayMetrics().density);
        }
        return fullScreenParams;
    }

    public void setInstantFullscreen() {

        if (mPlayer != null) {
            // Live TV keeps playing behind a full-height fragment, but only when no search
            // fragment is stacked on it; other content is paused.
            if (!isInLiveTv()) mPlayer.pause();
            mPlayer.hide();
        }
        ItvLog.d(TAG, "EXPANDING FRAGMENT");
        fragmentFullScreen = true;
        findViewById(R.id.main_fragment_holder).setLayoutParams(getFullScreenParams());
        try {
            getCurrentFragment().notifyLayoutChanged(true);
        } catch (FragmentDetachedException ignore) {
        }

        // With no visible player the screen is held in portrait.
        enableOrientation(false);
    }

    public void setInstantHalfscreen() {
        // All four conditions are needed to shrink. The session must allow playback. Either this
        // screen must be the target or the player must be running unpaused. The fragment must be
        // at full height, and no resize animation may be running. If any fails, the layout stays
        // as it is, but rotation is still set from the system setting unless the size is locked.
        if(!isFragmentSizeLocked()) {
            boolean hasPlayback = sessionDataManager.hasPlayback();
            boolean thisIsTargetScreen = companionDevice == THIS_SCREEN;

            MinervaPlayer player = mPlayer;
            boolean playbackRunning = player.isActive() && !player.isPaused();
            if (hasPlayback && (thisIsTargetScreen || playbackRunning) && fragmentFullScreen && !animationRunning) {

                ItvLog.d(TAG, "SHRINKING FRAGMENT");

                // A fresh params object is built here instead of reusing restoreParams, which the
                // animated shrink path uses.
                RelativeLayout.LayoutParams halfScreenParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                halfScreenParams.addRule(RelativeLayout.BELOW, R.id.main_player_holder);
                halfScreenParams.addRule(RelativeLayout.ABOVE, R.id.cast_controller);
                halfScreenParams.bottomMargin = -(int) (5 * getResources().getDisplayMetrics().density);
                fragmentFullScreen = false;
                findViewById(R.id.main_fragment_holder).setLayoutParams(halfScreenParams);
                try {
                    getCurrentFragment().notifyLayoutChanged(false);
                } catch (FragmentDetachedException ignore) {
                }
                mPlayer.show();
            }
            enableOrientation(isSystemRotationAllowed());
        }
    }

    private ItvScreenDevice[] getAvailableDevices() {
        ItvScreenDevice[] array;
        try {
            StbManager stbManager = StbManager.getInstance();
            // Devices count when they support any one of push, pull or remote control. If the
            // multiscreen manager cannot be created, null is returned instead of an empty array.
            List<ItvScreenDevice> devices = stbManager.getDevicesWithAnyCapability(ItvScreenDevice.ItvScreenCapability.PUSH, ItvScreenDevice.ItvScreenCapability.PULL, ItvScreenDevice.ItvScreenCapability.REMOTE);
            array = new ItvScreenDevice[devices.size()];
            devices.toArray(array);
        } catch (InstantiationException e) {
            ItvLog.e(TAG, "unable to get available devices " + e.toString());
            array = null;
        }
        return array;
    }

    private void onMenuCreated(Menu menu) {

        // menuHandle must be set before setCompanionDevice and mseDevicesUpdated, which both read
        // it.
        menuHandle = menu;
        setCompanionDevice(companionDevice);
        MenuItem menuMse = menuHandle.findItem(R.id.menu_mse);
        MenuItem menuRemote = menuHandle.findItem(R.id.menu_remote);
        // With multiscreen on, the device item is shown, and the remote item is shown only with a
        // soft remote. The later setMenuItemEnabled call leaves the device item enabled whatever
        // mseDevicesUpdated decided for the device list.
        if (sessionDataManager.hasMultiScreen()) {

            menuMse.setVisible(true);
            ItvScreenDevice[] mseDevices = getAvailableDevices();
            mseDevicesUpdated(mseDevices);
            if (sessionDataManager.hasSoftRemote()) {
                menuRemote.setVisible(true);
            } else {
                menuRemote.setVisible(false);
            }
            setMenuItemEnabled(menuMse, true);
        } else {
            menuMse.setVisible(false);
            menuRemote.setVisible(false);
        }
        // Visibility and enabled state are separate: the remote item is enabled only when the
        // companion can be remote-controlled, even if it is hidden.
        if (hasRemoteControlledCompanion()) {
            setMenuItemEnabled(menuRemote, true);
        } else {
            setMenuItemEnabled(menuRemote, false);
        }
        setParentalIconState();
        MenuItem manageDevices = menuHandle.findItem(R.id.menu_manage_devices);
        if (manageDevices != null) {
            // Account and device management items are shown only when their URL string resource is
            // not empty.
            if (getString(R.string.url_manage_devices).isEmpty()) {
                manageDevices.setVisible(false);
            } else {
                manageDevices.setVisible(true);
            }
        }
        MenuItem switchUser = menuHandle.findItem(R.id.menu_switch_users);
        if (switchUser != null) {
            // Switching users needs subaccount support in resources, available accounts and at
            // least two of them.
            switchUser.setVisible(
                    getResources().getBoolean(R.bool.support_subaccounts) && ItvSession.getInstance().getUsers().areAccountsAvailable() &&
                            (ItvSession.getInstance().getUsers().getAccounts().size() > 1));
        }
        MenuItem manageAccount = menuHandle.findItem(R.id.menu_manage_account);
        if (manageAccount != null) {
            if (getString(R.string.url_manage_account).isEmpty()) {
                manageAccount.setVisible(false);
            } else {
                manageAccount.setVisible(true);
            }
        }
        initSwitchCastMse(menuHandle.findItem(R.id.menu_switch_cast_mse));
        // removeItem takes the settings entry out of this menu for the rest of the activity's
        // life, not just hides it.
        if (!enableDecoderPreferenceSetting) {
            menu.removeItem(R.id.menu_settings);
        }
    }

    @Override
    protected CommonInfo getDisplayedDetails() {
        return detailsHandler.getDisplayedDetails();
    }

    @Override
    protected CommonInfo setDisplayedDetails(CommonInfo details) {
        return detailsHandler.displayDetails(details);
    }

    private void initSearchView() {
        // The search view is built in code and installed as the action bar's custom view. It stays
        // GONE until the search menu item makes it visible.
        searchView = new SearchView(this);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getResources().getString(R.string.search));
        searchView.setQuery(searchDataManager.getQuery(), false);

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus also makes the view non-focusable, so it does not take focus again
                // by itself.
                if(!hasFocus) searchView.setFocusable(false);
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening search pre-fills the last query kept by searchDataManager.
                searchView.setQuery(searchDataManager.getQuery(), false);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Closing hides the keyboard and collapses and hides the view, then shows the
                // search menu item again. The listener is removed around setIconified(true),
                // because collapsing the view can call the close listener again. Returning true
                // stops SearchView's own close handling.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                searchView.setOnCloseListener(null);
                searchView.setIconified(true);
                searchView.setVisibility(View.GONE);
                if (searchMenuItem != null) searchMenuItem.setVisible(true);
                searchView.setOnCloseListener(this);
                keyboardVisible = false;
                return true;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    searchView.setIconified(true);
                } else {
                    // Typing needs the whole screen, so focusing the query in the half-screen
                    // split expands the fragment first.
                    if (!fragmentFullScreen) switchFragmentSize();
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Nothing happens while the user types; searches run only on submit.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(final String query) {

                // The dialog can neither be cancelled nor closed by touch, so it stays until the
                // search either shows results or fails.
                pd = ProgressDialog.show(getContext(), null, getString(R.string.purchase_dialog_message), false, false);
                // The search runs against the providers last set through setSearchProviders.
                searchPromise = searchDataManager.searchPromise(query, searchProviders);
                searchPromise.subscribe(new Promise.UICallback<Void>(MainActivity.this) {
                    @Override
                    protected void onArrival(Void value) {
                        showSearchResults(query);
                        searchPromise = null;
                    }

                    @Override
                    protected void onError(Exception cause) {
                        searchPromise = null;
                        dismissDialog();
                    }
                });

                // The keyboard is hidden and the view collapsed at once, while the results are
                // still loading.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                searchView.clearFocus();
                searchView.setIconified(true);
                return true; // Consume the event
            }
        });

        final View activityRootView = getWindow().getDecorView();

        if (activityRootView != null) {
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    activityRootView.getWindowVisibleDisplayFrame(r);
                    // visibleHeight is the height of the visible window frame, not a difference. For
                    // example, a visible frame of 1000 px in a 1920 px root gives 0.52, which
                    // counts as the keyboard being shown.
                    int visibleHeight = (r.bottom - r.top);
                    // The root view's full height is the denominator of the ratio used to detect
                    // the keyboard.
                    int height = activityRootView.getHeight();
                    // The keyboard is considered hidden while the visible frame covers more than 80% of the root view
                    boolean softKeyboardIsHidden = ((double) visibleHeight / (double) height) > 0.8;

                    // The view collapses only when the keyboard goes from shown to hidden while
                    // search is expanded. Checking keyboardVisible stops it collapsing in the
                    // frames after opening, before the keyboard has appeared. Once iconified, the
                    // flag is reset so the next open starts fresh.
                    if (!softKeyboardIsHidden) keyboardVisible = true;
                    if (softKeyboardIsHidden && !searchView.isIconified() && keyboardVisible) {
                        keyboardVisible = false;
                        searchView.clearFocus();
                        searchView.setIconified(true);
                    }
                    if (searchView.isIconified()) keyboardVisible = false;
                }
            });
        }

        // Search starts hidden; the menu_search action reveals it.
        searchView.setVisibility(View.GONE);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(searchView);
    }

    private void showSearchResults(String query) {
        dismissDialog();
        // The search is recorded for analytics with the SEARCH type's ordinal as its identifier.
        getAnalyticsListener().onSearch(ItvFragmentType.SEARCH.ordinal(), query);
        // The ##QUERY## placeholder in the title is replaced by the stored query. The SEARCH tag
        // makes presentFragment drop any earlier search result screen first.
        presentNewFragment(ItvFragment.newListInstance(SearchPhoneFragment.class, searchProviders)
                .setActionBarTitle(getResources().getString(R.string.phone_search_title).replace("##QUERY##", searchDataManager.getQuery()))
                , ItvFragmentType.SEARCH.toString());
    }

    private void dismissDialog() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
            pd = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        switch (id) {

            // The toolbar up arrow behaves exactly like the system back button.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            case R.id.menu_switch_users: {

                switchUsers();
                return true;
            }
            case R.id.menu_about: {

                // The player and DRM versions stay null when no player exists and are handed to
                // the about screen as a pair.
                String playerVersion = null;
                String drmVersion = null;
                if (mPlayer != null) {
                    playerVersion = mPlayer.getPlayerVersion();
                    drmVersion = mPlayer.getDrmVersion();
                }
                try {
                    final FragmentManager fm = getSupportFragmentManager();
                    final Fragment about = fm.findFragmentByTag(ItvFragmentType.ABOUT.name());
                    // An about screen already on the stack but not on top is brought back by
                    // popping what lies above it (flag 0 keeps it). One that is already on top is
                    // left alone. A new one is created only when none exists.
                    if (about != null && about != getCurrentFragment()) {
                        fm.popBackStack(ItvFragmentType.ABOUT.name(), 0);
                    } else if (about == null) {
                        presentNewFragment(ItvFragment
                                        .newInstance(AboutFragment.class, new Pair<String, String>(playerVersion, drmVersion))
                                        .setActionBarTitle(getString(R.string.about)),
                                ItvFragmentType.ABOUT.name());
                    }
                } catch (FragmentDetachedException ignore) {
                }
                return true;
            }
            case R.id.menu_logout: {

                logout();
                return true;
            }
            case R.id.menu_mse: {

                // The item is disabled while the device list is open to stop it opening twice.
                // notifyFragmentDestroyed enables it again when the multiscreen fragment goes
                // away.
                item.setEnabled(false);
                try {
                    Class c = MultiscreenFragment.class;
                    List<ItvScreenDevice> mseList = getMseDevices();
                    presentNewFragment(((MultiscreenFragment) ItvFragment
                                    .newListInstance(c, mseList))
                                    .setActionBarTitle(getString(R.string.devices))
                            , ItvFragmentType.MULTISCREEN.name());
                    return true;
                } catch (InstantiationException ignore) {
                }

                // false is returned when the device list could not be read.
                return false;
            }
            case R.id.menu_search: {

                // The item is remembered so the close listener can show it again later.
                searchMenuItem = item;
                searchView.setVisibility(View.VISIBLE);
                searchView.setIconified(false);
                return true;
            }
            case R.id.menu_remote: {

                // A disabled remote item does nothing but still consumes the click. Otherwise it
                // follows the same reuse-or-create rule as the about screen, with the companion
                // device as the fragment argument.
                if (item.isEnabled()) {
                    try {
                        final FragmentManager fm = getSupportFragmentManager();
                        final Fragment remote = fm.findFragmentByTag(ItvFragmentType.REMOTE.name());
                        if (remote != null && remote != getCurrentFragment()) {
                            fm.popBackStack(ItvFragmentType.REMOTE.name(), 0);
                        } else if (remote == null) {
                            presentNewFragment(ItvFragment.newInstance(RemoteControlFragment.class, companionDevice).setActionBarTitle(getString(R.string.remote)), ItvFragmentType.REMOTE.name());
                        }
                    } catch (FragmentDetachedException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
            case R.id.menu_unlock: {

                // The item switches the lock: when locked it asks for the code, and when unlocked
                // it locks at once.
                if (parentalControlManager.isLocked()) showUnlockDialog(null);
                else lockParental(true);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Rotation tracking stops while the activity is not in the foreground.
        orientationListener.disable();
        super.onPause();
    }

    private void cacheFragmentLayout() {
    }

    @Override
    protected void expandFragment(boolean animated) {

        // Nothing happens when the fragment is already at full height or a resize animation is
        // running.
        if (fragmentFullScreen || animationRunning) return;

        if (!animated) {
            setInstantFullscreen();
        } else {

            if (mPlayer != null) {
                if (!isInLiveTv()) mPlayer.pause();
                mPlayer.hide();
            }
            fragmentFullScreen = true;
            // restoreParams are only taken from the current layout when none exist yet, so the
            // shrink animation has params to return to.
            if (restoreParams == null)
                restoreParams = (RelativeLayout.LayoutParams) findViewById(R.id.main_fragment_holder).getLayoutParams();
            View fragmentHolder = findViewById(R.id.main_fragment_holder);
            View playerHolder = findViewById(R.id.main_player_holder);
            // The holder gets full-screen params first and is then shifted down by the player
            // holder's bottom edge, so it appears not to move before sliding up. For example, with
            // the player ending at 600 px it starts 600 px lower and animates to offset 0.
            fragmentHolder.setLayoutParams(getFullScreenParams());

            fragmentHolder.setTranslationY(playerHolder.getBottom());
            fragmentHolder.animate().translationY(0).setListener(expandListener);

            enableOrientation(false);
        }
    }

    private void shrinkFragment() {
        if(!isFragmentSizeLocked()) {
            // Animated shrinking is stricter than setInstantHalfscreen. The target must be this
            // screen and a playable must be current, as well as the fragment being at full height
            // and no animation running.
            if (!fragmentFullScreen || !sessionDataManager.hasPlayback() || companionDevice != THIS_SCREEN || animationRunning || currentPlayable == null)
                return;

            fragmentFullScreen = false;

            // The holder slides to just below the player. shrinkListener then swaps in
            // restoreParams once the animation ends.
            findViewById(R.id.main_fragment_holder).animate()
                    .y(findViewById(R.id.main_player_holder).getY() + findViewById(R.id.main_player_holder).getHeight())
                    .setInterpolator(interpolator)
                    .setListener(shrinkListener);
            // The player is shown and restarted together with the shrink, so the video fills the
            // slot that opens up.
            mPlayer.show();
            mPlayer.start();

            enableOrientation(isSystemRotationAllowed());
        }
    }

    @Override
    public void switchFragmentSize() {
        if (fragmentFullScreen) {
            ItvLog.d(TAG, "Fragment fullscreen, shrinking");
            shrinkFragment();
        } else {
            ItvLog.d(TAG, "Fragment halfscreen, expanding");
            expandFragment(true);
        }
    }

    private void enableOrientation(boolean enable) {
        ItvLog.d(TAG, "enableOrientation: " + enable);
        // true allows sensor rotation and false locks portrait. Because of the && on the next
        // line, this method can clear enableOrientationOnPortrait but never set it.
        setRequestedOrientation(enable ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        enableOrientationOnPortrait = enableOrientationOnPortrait && enable;
    }

    public int getLastRequestedOrientation() {
        return mLastRequestedOrientation;
    }

    @Override
    public boolean isFragmentFullscreen() {
        return fragmentFullScreen;
    }

    /**
     * Adds the fragment without a tag, so no earlier entry is popped and the back stack entry is
     * unnamed.
     */
    public void presentNewFragment(final SharedFragment<?> fragment) {
        presentNewFragment(fragment, null);
    }

    public void presentNewFragment(final SharedFragment<?> fragment, final String tag) {
        Object parent = fragment.getParentObject();
        // A restricted parent object delays presenting until the parental code is entered.
        // showUnlockDialog runs the delayed action at once when parental control is off or no
        // unlock string is set.
        if (parent != null && parent instanceof CommonInfo && ((CommonInfo) parent).isRestricted()) {
            Runnable present = new Runnable() {
                @Override
                public void run() {
                    presentFragment(fragment, tag);
                }
            };
            showUnlockDialog(present);
            return;
        }
        presentFragment(fragment, tag);
    }

    private void presentFragment(SharedFragment<?> fragment, String tag) {
        final FragmentManager fm = getSupportFragmentManager();
        // Any earlier entry with the same tag is popped, inclusively, so each tagged screen is on
        // the stack only once.
        if (tag != null) fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        try {
            // The outgoing fragment is told it is being hidden before the new one is added on top
            // of it, not in its place.
            getCurrentFragment().onFragmentHidden();
        } catch (FragmentDetachedException e) {
            ItvLog.d(TAG, e.toString());
        }
        FragmentTransaction ft = fm.beginTransaction();
        // The same animation pair is used for entering and leaving and for back-stack pops.
        ft.setCustomAnimations(R.anim.fragment_enter_from_right, R.anim.fragment_exit_to_right, R.anim.fragment_enter_from_right, R.anim.fragment_exit_to_right);
        ft.add(R.id.main_fragment_holder, fragment, tag);
        ItvLog.d(TAG, "Adding fragment with tag: " + tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    public void dismissFragment() {
        // The pop runs immediately so that getCurrentFragment already returns the revealed
        // fragment when onFragmentShown is called.
        boolean popped = getSupportFragmentManager().popBackStackImmediate();
        ItvLog.d(TAG, "Fragment poped: " + popped);
        try {
            getCurrentFragment().onFragmentShown();
        } catch (FragmentDetachedException ignore) {
            ItvLog.w(TAG, "no fragment found");
        }
    }

    public void dismissFragment(String tag, boolean inclusive) {
        ItvLog.d(TAG, "Trying to pop fragment with tag " + tag + " inclusive " + inclusive);
        // found is computed only for the log lines below; popping happens whether or not a
        // fragment with this tag exists.
        boolean found = getSupportFragmentManager().findFragmentByTag(tag) != null;
        boolean popped;
        // With inclusive, the tagged entry is removed too; otherwise the stack is popped down to
        // it and it stays on top.
        if (inclusive)
            popped = getSupportFragmentManager().popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        else
            popped = getSupportFragmentManager().popBackStackImmediate(tag, 0);

        ItvLog.d(TAG, "Fragment found: " + found);
        ItvLog.d(TAG, "Fragment poped: " + popped);
        try {
            getCurrentFragment().onFragmentShown();
        } catch (FragmentDetachedException ignore) {
            ItvLog.w(TAG, "no fragment found");
        }
    }

    public void notifyFragmentDestroyed(ItvFragmentType type, boolean analyticsNavigationEnabled) {

        ItvLog.d(TAG, "Fragment destroyed " + type + " count " + getSupportFragmentManager().getBackStackEntryCount());
        switch (type) {
            // Closing live TV stops playback, makes the fragment full height and removes any
            // parental alert. There is no break, so it continues into the VOD case and also
            // reports the tab exit.
            case LIVE_TV:
                try {
                    playerManager.stopPlayback(0);
                    setInstantFullscreen();
                    clearParentalOverlay();
                } catch (InstantiationException ignore) {
                }
            case VOD:
                if (analyticsNavigationEnabled) getAnalyticsListener().onTabExit(type.ordinal());
                break;
            case SEARCH:
                ItvLog.d(TAG, "Search notified activity for destroyed");
                if (getSupportFragmentManager().findFragmentByTag(ItvFragmentType.LIVE_TV.name()) != null) {
                    ItvLog.i(TAG, "Resuming TV playback");
                }
                break;
            case REMOTE:
                // Remote access is enabled again only when the companion device supports remote
                // control.
                boolean shouldEnableRemote = companionDevice != null && companionDevice.hasCapability(ItvScreenDevice.ItvScreenCapability.REMOTE);
                if (shouldEnableRemote) {
                    MenuItem menuRemote = menuHandle.findItem(R.id.menu_remote);
                    setMenuItemEnabled(menuRemote, true);
                }
                break;
            case MULTISCREEN:
                // The multiscreen item, disabled when it was opened, is enabled again only if
                // devices are still available. A remote screen left open for a companion that
                // cannot be remote-controlled is closed. The screen-change listener is given back
                // to StbManager.
                menuHandle.findItem(R.id.menu_mse).setEnabled(hasDevices(getAvailableDevices()));
                if (companionDevice != null && !companionDevice.hasCapability(ItvScreenDevice.ItvScreenCapability.REMOTE)) {
                    Fragment remote = getSupportFragmentManager().findFragmentByTag(ItvFragmentType.REMOTE.name());
                    if (remote != null) dismissFragment(ItvFragmentType.REMOTE.name(), true);
                }
                try {
                    if (StbManager.getInstance() != null) StbManager.getInstance().setOnItvScreenChangeListener(itvScreenChangeListener);
                } catch (InstantiationException ignore) {
                }
        }
    }

    /**
     * Live TV counts as current only when its fragment exists and no search fragment has been
     * stacked on it.
     */
    private boolean isInLiveTv() {
        return getSupportFragmentManager().findFragmentByTag(ItvFragmentType.LIVE_TV.name()) != null &&
                getSupportFragmentManager().findFragmentByTag(ItvFragmentType.SEARCH.name()) == null;
    }

    @Override
    public ItvFragment<?> getCurrentFragment() throws FragmentDetachedException {
        // Narrows the base class result to ItvFragment; the cast is unchecked.
        return (ItvFragment<?>) super.getCurrentFragment();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void showUnlockDialog(final Runnable runOnUnlock) {
        if (sessionDataManager.getParentalUnlockString() == null || parentalControlManager.isDisabled()) {
            if (runOnUnlock != null) runOnUnlock.run();
            return;
        }
        // The dialog always appears in portrait with the player back at normal size.
        enableOrientation(false);
        try {
            playerManager.restoreSize();
        } catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.unlock_title);
        final EditText edit = new EditText(this);
        // The hint asks for a PIN on servers at API level SERVER_60 or above, and for a password
        // on older ones.
        edit.setHint(ItvEdgeManager.getApiLevel() >= ItvEdgeManager.SERVER_60 ? R.string.pin_hint : R.string.password_hint);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(edit);
        builder.setPositiveButton(R.string.unlock, null);
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        // The positive button's listener is replaced after the dialog is shown, because
        // AlertDialog's own button handling would close it on every press. This way a wrong entry
        // keeps the dialog open, clears the field and changes the hint to the wrong-code message.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        final boolean unlocked = tryToUnlockParental(edit.getEditableText().toString(), runOnUnlock);
                        if (unlocked) dialog.dismiss();
                        else {
                            edit.setHint(ItvEdgeManager.getApiLevel() >= ItvEdgeManager.SERVER_60 ? R.string.wrong_pin : R.string.wrong_password);
                            edit.setText("");
                        }
                    }
                });
                // Focusing the field triggers the focus listener above, which forces the keyboard
                // to show.
                edit.requestFocus();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // If still locked on dismissal (cancelled or never unlocked), the activity makes
                // the fragment full height when the player is inactive and refreshes the fragment
                // so it shows locked content.
                if (parentalControlManager.isLocked()) {
                    if (mPlayer != null && !mPlayer.isActive())
                        setInstantFullscreen();
                    try {
                        getCurrentFragment().refresh();
                    } catch (FragmentDetachedException ignore) {
                    }
                }
            }
        });
        dialog.show();
    }

    public void setSearchProviders(final List<ItvRootObject> providers) {
        this.searchProviders = providers;
    }

    public void msePullCommandSent(final int commandId) {
        // The pull command's id travels as arg1 so the playback handler can match the content that
        // comes back.
        playbackHandler.sendMessage(playbackHandler.obtainMessage(PlaybackHandler.PULL_COMMAND_SENT, commandId, 0));
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        ItvLog.d(TAG, "setRequestedOrientation " + requestedOrientation);
        // Every orientation request, including the ones from super and the player manager, goes
        // through here and is recorded.
        mLastRequestedOrientation = requestedOrientation;
        super.setRequestedOrientation(requestedOrientation);
    }

    @Override
    protected void onStop() {
        dismissDialog();
        // Unsubscribing stops search results from arriving while the activity is stopped; a later
        // resubmit starts a new promise.
        if (searchPromise != null) {
            searchPromise.unsubscribe(this);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(contentObserver);
        super.onDestroy();
    }

    /**
     * Watches device rotation after full-screen playback ends. It waits for the device to be held
     * near upright portrait, then allows sensor rotation if auto-rotate is on, and switches itself
     * off.
     */
    private class DeviceOrientationListener extends OrientationEventListener {

        /**
         * Tolerance in degrees around the upright position.
         */
        private static final int SAFE_ZONE = 30;

        public DeviceOrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Readings below 30 or above 330 count as upright: 15 or 345 fire, while 45 is
            // ignored. OrientationEventListener reports -1 when the device lies flat, which also
            // passes the first test.
            if(orientation < SAFE_ZONE || orientation > 360 - SAFE_ZONE) {
                // The flag is read before disable() is called, because disable clears it.
                if(enableOrientationOnPortrait && isSystemRotationAllowed()) {
                    enableOrientation(true);
                }
                disable();
            }
        }

        @Override
        public void enable() {
            ItvLog.d(TAG, "enable orientation listener");
            enableOrientationOnPortrait = true;
            super.enable();
        }

        @Override
        public void disable() {
            ItvLog.d(TAG, "disable orientation listener");
            enableOrientationOnPortrait = false;
            super.disable();
        }
    }

    /**
     * Connects player events to analytics messages, audio focus, orientation and the layout.
     */
    class PhonePlayerListener implements PlayerListener {

        @Override
        public void onError(final PlayableCopy playback, final MinervaPlayer.PlayMode mode, final int errorCode) {
            // An error locks portrait before the error is shown with the current details.
            enableOrientation(false);
            showPlaybackError(playback, detailsHandler, mode, MainActivity.this, errorCode);
        }

        @Override
        public void onFinish(PlayableCopy playback, MinervaPlayer.PlayMode mode) {
            enableOrientation(false);
            if (playback != null) {
                // Any start event still waiting is cancelled, so content that ends before the
                // delay has passed never reports a start. The stop event is queued with arg1 set
                // to 0.
                playbackHandler.removeMessages(PlaybackHandler.SEND_START_PLAY_EVENT);
                playbackHandler.sendMessage(playbackHandler.obtainMessage(PlaybackHandler.SEND_STOP_PLAY_EVENT, 0, 0, new AnalyticsBundle(playback, detailsHandler.getDisplayedDetails(), mode.ordinal())));

                try {
                    // A finished item leaves full screen, clears the current playable and releases
                    // audio focus. For an asset it offers recommendations, then asks the handler
                    // to tune automatically.
                    if(playerManager != null && playerManager.isFullScreen()) playerManager.restoreSize();
                } catch (InstantiationException ignore) {
                }
                currentPlayable = null;

                try {
                    if (playback.getType() == ItvObjectType.ASSET)
                        showRecommendations(new ItvPlayableObject(playback), MainActivity.this);
                } catch (InstantiationException e) {
                    ItvLog.d(TAG, e.toString());
                }

                audioManager.abandonAudioFocus(null);
                playbackHandler.sendMessage(playbackHandler.obtainMessage(PlaybackHandler.AUTOTUNE));
            }
        }

        @Override
        public void onStop(final PlayableCopy playback, final MinervaPlayer.PlayMode mode, boolean parentalControl, boolean isParentalNoOverlay) {

            // A parental stop that shows no overlay leaves orientation, player size and layout as
            // they are.
            if (!isParentalNoOverlay) enableOrientation(false);

            if (playback != null) {

                playbackHandler.removeMessages(PlaybackHandler.SEND_START_PLAY_EVENT);
                // Unlike onFinish, the stop event is handled at once through onMessageReceived
                // instead of being queued, and its arg1 is 1.
                playbackHandler.onMessageReceived(MainActivity.this, playbackHandler.obtainMessage(PlaybackHandler.SEND_STOP_PLAY_EVENT, 1, 0, new AnalyticsBundle(playback, detailsHandler.getDisplayedDetails(), mode.ordinal())));
                currentPlayable = null;

                if (!isParentalNoOverlay) {
                    try {
                        playerManager.restoreSize();
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
                // The fragment goes back to full height unless parental control stopped the
                // playback.
                if (!parentalControl && !isParentalNoOverlay) setInstantFullscreen();

                try {
                    // currentPlayable was just cleared, so the fragment is told that nothing is
                    // playing.
                    getCurrentFragment().notifyPlaybackChanged(currentPlayable);
                } catch (FragmentDetachedException ignore) {
                }
                detailsHandler.displayDetails(null);

                try {
                    if (playback.getType() == ItvObjectType.ASSET)
                        showRecommendations(new ItvPlayableObject(playback), MainActivity.this);
                } catch (InstantiationException e) {
                    ItvLog.d(TAG, e.toString());
                }

                audioManager.abandonAudioFocus(null);
                playbackHandler.sendMessage(playbackHandler.obtainMessage(PlaybackHandler.AUTOTUNE));
            }
        }

        @Override
        public void onStartPlayback(PlayableCopy playback, MinervaPlayer.PlayMode mode) {
            if (playback != null) {
                int position = playback.getPosition();
                ItvLog.d(TAG, "Listener notified of Start at " + position);
                long delay = 0;

                // For analytics API level 1, channel starts are delayed by 30 s (30000 ms). A zap
                // within that time removes the pending message, so only channels watched for at
                // least 30 s are reported. Other content reports at once.
                final int version = analyticsDataManager.getApiLevel();
                if (version == 1 && playback.getType() == ItvObjectType.TV_CHANNEL) {
                    delay = TimeUnit.SECONDS.toMillis(30);
                }

                playbackHandler.removeMessages(PlaybackHandler.SEND_START_PLAY_EVENT);
                playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(PlaybackHandler.SEND_START_PLAY_EVENT, new AnalyticsBundle(playback, detailsHandler.getDisplayedDetails(), mode.ordinal())), delay);

                // Anything other than a live channel is forced into landscape when it starts.
                if (playback.getType() != ItvObjectType.TV_CHANNEL) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }

                try {
                    final ItvFragment<?> fragment = getCurrentFragment();
                    // A details fragment is not notified of the start, matching
                    // notifyFragmentForPlayable.
                    if(!(fragment instanceof DetailsFragment))  {
                        fragment.notifyPlaybackChanged(currentPlayable);
                    }
                } catch (FragmentDetachedException ignore) {
                }
                // Music-stream audio focus is requested for the whole playback; pause, stop and
                // finish give it up.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        }

        @Override
        public void onPause(PlayableCopy playback, MinervaPlayer.PlayMode mode) {
            if (playback != null) {
                ItvLog.d(TAG, "Listener notified of Pause at " + playback.getPosition());
                // Pause is reported as trickplay at the playable's current position.
                getAnalyticsListener().onTrickplay(playback, detailsHandler.getDisplayedDetails(), mode.ordinal(), AnalyticsEventListener.TRICKPLAY_PAUSE, playback.getPosition());
            }
            audioManager.abandonAudioFocus(null);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onSeek(PlayableCopy playback, MinervaPlayer.PlayMode mode, boolean forwards, int currentPosition) {
            if (playback != null) {
                ItvLog.d(TAG, "Listener notified of Seek at " + playback.getPosition());
                try {
                    getCurrentFragment().notifyPlaybackChanged(currentPlayable);
                } catch (FragmentDetachedException ignored) {
                }
                // Seeking is reported as fast-forward or rewind depending on direction, with the
                // position passed by the player.
                getAnalyticsListener().onTrickplay(playback, detailsHandler.getDisplayedDetails(), mode.ordinal(), forwards ? AnalyticsEventListener.TRICKPLAY_FF : AnalyticsEventListener.TRICKPLAY_REW, currentPosition);
            }
        }

        @Override
        public void onGesture(int currentDirection) {
            try {
                // Swipe zapping works only for a live channel in full-screen playback when EPG
                // data is loaded. The channel is looked up in the EPG list, and the next or
                // previous playable channel is tuned; other directions are ignored.
                if (playerManager.isFullScreen() && currentPlayable != null && currentPlayable.getType() == ItvObjectType.TV_CHANNEL && epgDataManager != null) {
                    int channel = epgDataManager.findChannel((ItvChannelObject) currentPlayable);
                    switch (currentDirection) {
                        case View.FOCUS_UP: // swipe up
                            tuneToChannel(epgDataManager.getNextPlayableChannel(channel, true));
                            break;
                        case View.FOCUS_DOWN: // swipe down
                            tuneToChannel(epgDataManager.getPrevPlayableChannel(channel, true));
                            break;
                    }
                }
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    }
}
