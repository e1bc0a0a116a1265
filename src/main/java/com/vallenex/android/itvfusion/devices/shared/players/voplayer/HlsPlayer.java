/*
 * Plays one playable item at a time through the OSMP SDK player, drawing onto a surface view that
 * is created for each playback inside a layout added to the host RelativeLayout. setItvObject and
 * initItvObject record the URL, start position and play mode, then create the surface; the surface
 * callback posts a runnable that builds the playing object, creates the SDK player if needed,
 * attaches the view and opens the source asynchronously. The SDK's open-finished event starts
 * playback, and its render-start event applies the start position, lifts the curtain and reports
 * the start to the PlayerListener. Errors, completion and stops all lead to stopVideo and stop,
 * which save a bookmark, close the SDK session, remove the surface and notify the listener. A
 * static TrackingHandler keeps 5-second ticks for play-time counting and an estimated bookmark
 * position, and the class builds the audio and subtitle menus for HlsMediaController.
 */
package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.TrackingDataManager.TrackingInfoProvider;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.CasIdProvider;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.OnPlayerGestureListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerGestureListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.views.MseScroller;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.CommonFunc;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerAssetSelection;
import com.visualon.OSMPPlayer.VOCommonPlayerListener;
import com.visualon.OSMPPlayer.VOOSMPInitParam;
import com.visualon.OSMPPlayer.VOOSMPOpenParam;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_DECODER_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.visualon.OSMPPlayer.VOOSMPVerificationInfo;
import com.visualon.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.visualon.OSMPUtils.voSurfaceView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class HlsPlayer extends MinervaPlayer {
    /**
     * Preference key for the last closed-caption choice; it is read once in the constructor into
     * isCcEnabledSharedPreferences and written only by saveCCEnabled.
     */
    private static final String CC_ENABLED_KEY = "HlsPlayer.CC_ENABLED";
    private static final String TAG = "HlsPlayer";

    /**
     * Step used by ff() and rew(): each press moves 30 000 ms, clamped to the range from 0 to
     * getDuration().
     */
    private static final int TRICKPLAY_INTERVAL = 30 * 1000;// in milliseconds
    private Context mContext;
    private final SharedPreferences mPrefs;
    /**
     * When true, a codec-not-supported error goes to the listener instead of making onError switch
     * to software decoding and retry.
     */
    private final boolean enableDecoderPreferenceSetting;
    private final boolean mSetPreagreedLicense;
    private boolean isCcEnabledSharedPreferences;
    /**
     * Inflated von_player layout, added to mParent in the constructor; it holds the surface
     * container, curtain, buffering spinner, MSE bar and, on phones, the details overlay.
     */
    private RelativeLayout relativeParent; //activity parent layout
    /**
     * Container for the surface view, which setupSurface always inserts at child index 0 so the
     * other children draw above it.
     */
    private RelativeLayout playerParent; //parent layout inside activity layout
    /**
     * Host layout from the constructor; its size is the fallback for resizeSurface, and the tablet
     * details overlay and swipe hint are added to it.
     */
    private RelativeLayout mParent;
    private final boolean mIsTablet;
    private PlayerListener mListener;
    private MseScroller mMseScroller;
    private final SessionDataManager sessionDataManager;
    private boolean mCastEnabled;
    private Toolbar mToolbar;
    private GestureDetector mGestureDetector;
    private PlayerManager mPlayerManager;

    //the Surface View
    private SurfaceView m_svMain = null;
    /**
     * Non-null exactly while m_svMain is non-null; both are set in setupSurface and cleared in
     * uninitSurface, and isStopped() treats a null m_svMain as stopped.
     */
    private SurfaceHolder m_shMain = null;

    //the ViSualOn player
    private VOCommonPlayer m_sdkPlayer = null;

    //other input parameters
    private VO_OSMP_ASPECT_RATIO m_nAspectRatio = VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_AUTO;// default AR
    /**
     * Start position in seconds: a positive value is applied on open-finished, a negative value
     * (restart TV or a running recording) keeps the curtain down until the render-start seek, and
     * 0 applies nothing.
     */
    private int m_nInitPos = -1;   //play start position
    private String m_strVideoPath = "";	//video path

    /**
     * Set by pause and cleared by resume, stopVideo and initItvObject; isPaused() also requires a
     * player instance.
     */
    private boolean m_bPaused = false;
    private HlsMediaController mController;
    private TrackingInfoProvider mProvider;
    private boolean isSubsEnabled = false;
    /**
     * Marks that enablePreferredTextTrack has made its automatic subtitle choice for this
     * playback; uninitPlayer resets it so the next playback decides again.
     */
    private boolean isPrefLanguageSelectionPassed = false;
    /**
     * Guards the surface callback so the start runnable is posted only when the surface goes from
     * absent to created.
     */
    private Boolean mSurfaceCreated = false;
    /**
     * Holds the pause state captured by stopForGoingInBackground; the next render start re-pauses
     * through pauseOnRender, and setBookmark saves nothing while it is set.
     */
    private boolean isInPausedState = false;
    private ProgressBar mBufferringView;
    private View curtain;
    /**
     * The spinner is hidden only when neither stream is still buffering; each flag is true between
     * its own start-buffer and stop-buffer events.
     */
    private boolean mAudioBufferStart;
    private boolean mVideoBufferStart;
    /**
     * Playing copy built by the surfaceCreated runnable and set to null by stop; pullPlayable
     * snapshots it, and DRM sync events and render-start seeks read it.
     */
    private ItvPlayableObject currentlyPlayingObject;
    /**
     * Static and replaced by each constructor, so every instance posts to the handler built by the
     * most recently constructed player.
     */
    private static TrackingHandler mTrackingHandler;
    private ImageView mInfoHint;
    /**
     * True from initItvObject until the surfaceCreated runnable runs, so isActive() reports
     * activity while playback waits for a surface.
     */
    private boolean mStartRequested;
    /**
     * Item waiting for a surface; the surfaceCreated runnable consumes it and sets it back to
     * null.
     */
    private Playable playableRequested;

    /**
     * Last aspect, width and height sent to the SDK by resizeSurface; playVideo resets them so the
     * first resize of each playback is applied.
     */
    private VO_OSMP_ASPECT_RATIO mLastAppliedAspect;
    private int mLastAppliedWidth;
    private int mLastAppliedHeight;
    private ViewGroup mDetails;
    /**
     * Decoder mode of the current SDK instance; the surfaceCreated runnable compares it with the
     * session setting to decide whether to rebuild the player.
     */
    private boolean lastPlaybackUsedSWDecoder = false;

    /**
     * Formats nParam1 as NAME(value) through the SDK enum that matches an adaptive-streaming
     * error, warning or info event; any other event id yields just the number.
     */
    private static String paramToString(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID nID, int nParam1) {
        switch (nID) {
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR:
                return String.format("%s(%d)", VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.valueOf(nParam1), nParam1);
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING:
                return String.format("%s(%d)", VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT.valueOf(nParam1), nParam1);
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO:
                return String.format("%s(%d)", VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.valueOf(nParam1), nParam1);
        }
        return String.valueOf(nParam1);
    }

    /**
     * Links the surface lifecycle to the SDK player and to the deferred start in the
     * surfaceCreated runnable.
     */
    private class HlsSurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
            // Only runs with a player instance: the SDK is told the resize is done, and the view
            // is re-laid out.
            if (null != m_sdkPlayer) {
                ItvLog.d(TAG, "surface changed to " + j + ":" + k);
                m_sdkPlayer.setSurfaceChangeFinished();
                m_svMain.requestLayout();
            }
        }


        @Override
        public void surfaceCreated(SurfaceHolder surfaceholder) {
            ItvLog.i(TAG, "Surface Created");
            // Playback starts only on the transition from absent to created; posting defers the
            // runnable until this callback has returned.
            if (!mSurfaceCreated) {
                relativeParent.post(surfaceCreated);
                relativeParent.setKeepScreenOn(true);
            }
            mSurfaceCreated = true;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceholder) {
            ItvLog.d(TAG, "Surface Destroyed");
            // Clearing the flag lets the next surfaceCreated start playback again, and the SDK is
            // detached from the view that is going away.
            mSurfaceCreated = false;
            setPlayerView(null);
        }
    }

    private SurfaceHolder.Callback m_cbSurfaceHolder = new HlsSurfaceCallback();


    /**
     * Receives every SDK callback; each branch returns VO_OSMP_ERR_NONE, and events not listed are
     * ignored.
     */
    private VOCommonPlayerListener m_listenerEvent = new VOCommonPlayerListener() {
        private final String TAG = "HlsPlayer";

        @Override
        public VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID nID, int nParam1, int nParam2, Object obj) {

            switch (nID) {
                // Every failure event goes to onError, with the event id as what and nParam1 as
                // the error code; onError stops playback and then either retries with software
                // decoders or notifies the listener.
                case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR:
                case VO_OSMP_CB_ERROR:
                case VO_OSMP_SRC_CB_CONNECTION_FAIL:
                case VO_OSMP_SRC_CB_DOWNLOAD_FAIL:
                case VO_OSMP_SRC_CB_DRM_FAIL:
                case VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR:
                case VO_OSMP_SRC_CB_CONNECTION_REJECTED:
                case VO_OSMP_SRC_CB_DRM_NOT_SECURE:
                case VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL:
                case VO_OSMP_CB_LICENSE_FAIL: {
                    ItvLog.e(TAG, "Error " + nID.name());
                    HlsPlayer.this.onError(nID.getValue(), 0, nParam1);
                    break;
                }
                case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO: {
                    VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT e = VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.valueOf(nParam1);
                    switch (e) {
                        case VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE:
                            // A bitrate change can change the picture size; resizeSurface() only
                            // resends the view size if the parent size or aspect differs from what
                            // was last applied.
                            resizeSurface();
                            ItvLog.d(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE, param2 is " + nParam2);
                            break;

                        case VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE: {
                            ItvLog.d(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, param2 is " + nParam2);
                            VO_OSMP_AVAILABLE_TRACK_TYPE eType = VO_OSMP_AVAILABLE_TRACK_TYPE.valueOf(nParam2);
                            switch (eType) {
                                case VO_OSMP_AVAILABLE_PUREAUDIO:
                                    ItvLog.d(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_PUREAUDIO");
                                    break;
                                case VO_OSMP_AVAILABLE_PUREVIDEO:
                                    ItvLog.d(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_PUREVIDEO");
                                    break;
                                case VO_OSMP_AVAILABLE_AUDIOVIDEO:
                                    ItvLog.d(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_AUDIOVIDEO");
                                    break;
                            }
                            break;
                        }
                    }
                    break;
                }

                case VO_OSMP_CB_PLAY_COMPLETE: {
                    try {
                        hideController();
                    } catch (InstantiationException e) {
                    }
                    // The snapshot is taken before stop clears currentlyPlayingObject, so onFinish
                    // still gets the item with its end position.
                    PlayableCopy playable = pullPlayable();
                    // Zeroing the position first makes the bookmark saved inside stop start from
                    // the beginning, and stop receives the playing object itself as the item to
                    // report.
                    currentlyPlayingObject.setPosition(0);
                    stop(currentlyPlayingObject, false, false);
                    if (mListener != null && playable != null) {
                        mListener.onFinish(playable, mMode);
                    }
                    break;
                }
                case VO_OSMP_CB_SEEK_COMPLETE: {
                    ItvLog.d(TAG, "seek " + nParam1 + ":" + nParam2);
                    // Lifts the curtain after a seek and restarts bookmark tracking from the new
                    // position.
                    curtainUp();
                    break;
                }
                case VO_OSMP_CB_VIDEO_RENDER_START: {
                    if (m_svMain != null) {
                        ItvLog.i(TAG, "surface size " + m_svMain.getWidth() + "x" + m_svMain.getHeight());
                    }
                    // A negative initial position means the real start point has not been applied
                    // yet. The seek is posted so it runs after this callback returns. It goes
                    // through goTo with reporting skipped, so no onSeek reaches the listener.
                    // m_nInitPos is set to 0 so later render starts take the other branch. If
                    // trickplay is not allowed, goTo does nothing and the curtain is raised directly.
                    if (m_nInitPos < 0) {
                        mTrackingHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                goTo(currentlyPlayingObject.getPosition() * 1000, true);
                                m_nInitPos = 0;
                                if (!currentlyPlayingObject.isTrickplayAllowed()) {
                                    curtainUp();
                                }
                                pauseOnRender();
                            }
                        }, 0);
                    } else {
                        curtainUp();
                        pauseOnRender();
                    }
                    // Start is reported only after the first video frame, when the asset's audio
                    // and subtitle lists are known; the controller menus are filled from them
                    // here.
                    resizeSurface();
                    PlayableCopy playable = pullPlayable();
                    if (mListener != null && playable != null) {
                        mListener.onStartPlayback(playable, mMode);
                    }
                    setAudioStreamsInController();
                    setSubtitleStreamsInController();
                    break;
                }

                case VO_OSMP_CB_AUDIO_STOP_BUFFER:
                case VO_OSMP_CB_VIDEO_STOP_BUFFER:
                    // The flag of the stream that stopped buffering is cleared; while the other
                    // stream still buffers the spinner stays.
                    if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_STOP_BUFFER) {
                        mVideoBufferStart = false;
                    } else {
                        mAudioBufferStart = false;
                    }
                    if (!mAudioBufferStart && !mVideoBufferStart) {
                        hideBufferring();
                    }
                    break;

                case VO_OSMP_CB_AUDIO_START_BUFFER:
                case VO_OSMP_CB_VIDEO_START_BUFFER:
                    // Either stream starting to buffer shows the spinner at once.
                    if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_START_BUFFER) {
                        mVideoBufferStart = true;
                    } else {
                        mAudioBufferStart = true;
                    }
                    showBufferring();
                    break;

                case VO_OSMP_SRC_CB_PROGRAM_CHANGED:
                case VO_OSMP_CB_AUDIO_RENDER_START: {
                    // Runs the automatic subtitle choice at most once per playback, at the first
                    // program change or audio render start when the track lists are available.
                    if (m_sdkPlayer != null && !isPrefLanguageSelectionPassed) {
                        enablePreferredTextTrack();
                    }
                    break;
                }

                case VO_OSMP_SRC_CB_BA_HAPPENED: {
                    ItvLog.d(TAG, "OnEvent VOOSMP_SRC_CB_BA_Happened, param is %d " + nParam1);
                    break;
                }

                case VO_OSMP_SRC_CB_DOWNLOAD_FAIL_WAITING_RECOVER: {
                    ItvLog.d(TAG, "OnEvent VOOSMP_SRC_CB_Download_Fail_Waiting_Recover, param is %d " + nParam1);
                    break;
                }

                case VO_OSMP_SRC_CB_DOWNLOAD_FAIL_RECOVER_SUCCESS: {
                    ItvLog.d(TAG, "OnEvent VOOSMP_SRC_CB_Download_Fail_Recover_Success, param is %d " + nParam1);
                    break;
                }

                case VO_OSMP_SRC_CB_OPEN_FINISHED: {
                    ItvLog.d(TAG, "OnEvent VOOSMP_SRC_CB_Open_Finished, param is %d " + nParam1);
                    // The asynchronous open has finished; on success a play is counted, play-time
                    // ticks start and the SDK is started, and a failed start goes to onError with
                    // -1 as the code.
                    if (nParam1 == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue()) {
                        ItvLog.d(TAG, "MediaPlayer is opened async.");
                        mProvider.addPlayCount(1);
                        mTrackingHandler.sendEmptyMessageDelayed(TrackingHandler.MSG_PLAY_TIME, TrackingHandler.TICK_PERIOD);
                        VO_OSMP_RETURN_CODE nRet = m_sdkPlayer.start();
                        if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE)
                            ItvLog.d(TAG, "MediaPlayer run async");
                        else
                            HlsPlayer.this.onError(nRet.getValue(), 0, -1);

                        resizeSurface();
                        m_sdkPlayer.setInitialBitrate(500000);
                        if (m_nInitPos > 0) {//setPosition in due time 
                            // Seconds are converted to milliseconds (90 becomes 90 000);
                            // m_nInitPos is then set to 0 so the render-start event takes the
                            // plain curtain-up branch.
                            m_sdkPlayer.setPosition(m_nInitPos * 1000L);
                            m_nInitPos = 0;
                        } else if (m_nInitPos < 0) {
                            // A negative start keeps the picture hidden until the render-start
                            // seek has moved to the real start point.
                            curtainDown();
                        }
                    } else {
                        // The curtain is lifted before onError, so it does not stay over the view
                        // after a failed open.
                        curtainUp();
                        HlsPlayer.this.onError(nParam1, 0, -1);
                    }
                    break;
                }

                case VO_OSMP_CB_CODEC_NOT_SUPPORT: {
                    // Passes ERROR_CODEC_NOT_SUPPORT so onError can switch the session to software
                    // decoding and restart the same item.
                    HlsPlayer.this.onError(nID.getValue(), 0, PlayerListener.ERROR_CODEC_NOT_SUPPORT);
                    break;
                }
            }
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }

        @Override
        public VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID arg0, int arg1, int arg2, Object arg3) {
            // Synchronous SDK events are handled by CasIdProvider with the current playing object,
            // and its return code goes back to the SDK.
            return CasIdProvider.onVOSyncEvent(HlsPlayer.this, arg0, arg1, arg2, arg3, currentlyPlayingObject);
        }
    };

    /**
     * Gestures do nothing without an SDK player or while the MSE scroller is shown, except the
     * left and right swipes, which manage the scroller.
     */
    private OnPlayerGestureListener mGestureListener = new OnPlayerGestureListener() {

        @Override
        public void onGestureUp() {
            if (m_sdkPlayer != null && !isMseScrollerShown()) {
                if (mListener != null) {
                    mListener.onGesture(View.FOCUS_UP);
                }
            }
        }

        @Override
        public void onGestureDown() {
            if (m_sdkPlayer != null && !isMseScrollerShown()) {
                if (mListener != null) {
                    mListener.onGesture(View.FOCUS_DOWN);
                }
            }

        }

        @Override
        public void onSingleTap() {
            if (m_sdkPlayer != null && !isMseScrollerShown()) {
                // A single tap toggles the controller; an InstantiationException while hiding it
                // is only logged.
                if (mController.isShown()) {
                    try {
                        hideController();
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                } else {
                    showController();
                }
            }
        }

        @Override
        public void onDoubleTap() {
            // Double tap switches the controller size only when the player manager supports half
            // screen.
            if (m_sdkPlayer != null && !isMseScrollerShown() && mPlayerManager != null && mPlayerManager.isHalfscreenSupported()) {
                mController.switchSize();
            }
        }

        @Override
        public void onLongClick() {
            // Not used
        }

        @Override
        public void onGestureLeft() {
            try {
                // The left swipe opens the scroller only in fullscreen and only when it is hidden;
                // the controller is hidden first so the two never show together.
                if (mMseScroller != null && !mMseScroller.isShown()) {
                    if (mPlayerManager != null && mPlayerManager.isFullScreen()) {
                        if (mController.isShown()) {
                            hideController();
                        }
                        ArrayList<ItvScreenDevice> pushDevices;
                        // Lists devices that can receive a push; an empty list is used when
                        // StbManager has not been instantiated.
                        if (ItvFusionApp.isInstantiated(StbManager.class)) {
                            pushDevices = ItvFusionApp.getInstance(StbManager.class).getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.PUSH);
                        } else {
                            pushDevices = new ArrayList<>();
                        }
                        mMseScroller.show(pushDevices);
                    }
                }
            } catch (InstantiationException e) {
            }
        }

        @Override
        public void onGestureRight() {
            hideMseScroller();
        }
    };

    private Runnable surfaceCreated = new Runnable() {
        @Override
        public void run() {
            // Does nothing unless a playable is pending, so a surface created without a request
            // does not start playback.
            if (playableRequested != null) {
                // Wraps the requested item in a new ItvPlayableObject, marks its playback as
                // started and publishes it to the session's info provider before the SDK is
                // touched.
                currentlyPlayingObject = new ItvPlayableObject(playableRequested);
                currentlyPlayingObject.startPlayback();
                sessionDataManager.getInfoProvider().setCurrentlyPlaying(currentlyPlayingObject);
                mController.invalidate();

                // A change of the session's software-decoder setting since the last playback
                // destroys the SDK instance, so initPlayer below builds a fresh one.
                if (lastPlaybackUsedSWDecoder != ItvSession.getInstance().isSoftwareDecoderEnabled()) {
                    destroyPlayer();
                    lastPlaybackUsedSWDecoder = ItvSession.getInstance().isSoftwareDecoderEnabled();
                }

                if (m_sdkPlayer == null) {
                    initPlayer();
                }
                // The view is attached before open, and a pending request is cleared only after
                // open has been issued.
                setPlayerView(m_svMain);
                playVideo(m_strVideoPath);
                mStartRequested = false;
                playableRequested = null;
            }
        }
    };

    public HlsPlayer(Context context, RelativeLayout parentView) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        enableDecoderPreferenceSetting = context.getResources().getBoolean(R.bool.enable_decoder_preference_setting);

        mSetPreagreedLicense = context.getResources().getBoolean(R.bool.visualon_set_preagreed_license);
        isCcEnabledSharedPreferences = mPrefs.getBoolean(CC_ENABLED_KEY, false);
        // Inflated without attaching; it is then added to the host explicitly, filling it and
        // centered.
        relativeParent = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.von_player, parentView, false);   //init self parent layout to add surface
        playerParent = (RelativeLayout) relativeParent.findViewById(R.id.von_player_parent);
        mParent = parentView;
        mIsTablet = context.getResources().getBoolean(R.bool.tablet);

        LayoutParams vonPlayerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        vonPlayerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        parentView.addView(relativeParent, vonPlayerParams);

        mMseScroller = (MseScroller) relativeParent.findViewById(R.id.mse_bar);

        sessionDataManager = ItvSession.getInstance().getSessionData();

        if (mMseScroller != null) {
            // The MSE scroller is enabled only when the session has multiscreen, and it gets a
            // reference back to this player.
            mMseScroller.setEnabled(sessionDataManager.hasMultiScreen());
            mMseScroller.setPlayer(this);
        }

        mCastEnabled = sessionDataManager.hasCastIntegration();
        // With cast integration a cast button is added to the player toolbar; cancelling its
        // dialog hides the status bar again.
        if (mCastEnabled) {
            mToolbar = (Toolbar) relativeParent.findViewById(R.id.player_action_bar);
            if (mToolbar != null) {
                ((SharedMain) context).addCastButton(mToolbar.getMenu(), new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            mPlayerManager.hideStatusBar();
                        } catch (InstantiationException e) {
                        }
                    }
                });
            }
        }


        mGestureDetector = new GestureDetector(mContext, new PlayerGestureListener(mGestureListener));

        // All touches on the player layout go through the gesture detector, which maps them onto
        // mGestureListener.
        relativeParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        playerParent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                ItvLog.d(TAG, String.format(Locale.US, "onLayoutChange(left: %d, top: %d, right: %d, bottom: %d", left, top, right,
                        bottom));
                // Passes the container's new size; resizeSurface skips the SDK calls when the size
                // and aspect match what was last applied.
                resizeSurface(right - left, bottom - top, false);
            }
        });

        mController = new HlsMediaController(context);
        mController.setHlsPlayer(this);

        // Copies the cap.xml asset into user storage, where setupParameters reads it as the device
        // capability file.
        CommonFunc.copyfile(mContext, "cap.xml", "cap.xml");

        try {
            mProvider = new TrackingInfoProvider(sessionDataManager.getDeviceId());
            // The process-wide TrackingDataManager is created at most once and only when device
            // tracking is enabled; a failure is logged and construction carries on.
            if (!TrackingDataManager.isInstantiated() && sessionDataManager.hasDeviceTracking()) {
                TrackingDataManager.instantiate(context, sessionDataManager.getTrackingData(), mProvider,
                        sessionDataManager, sessionDataManager.getEdgeManager(),
                        sessionDataManager.hasStreamManagement());
            }
        } catch (InstantiationException e) {
            ItvLog.e(TAG, "Failed to instantiate TrackingDataManager", e);
        }

        // The handler is bound to the looper of the constructing thread, so its ticks run on that
        // thread.
        mTrackingHandler = new TrackingHandler(mProvider);

        String soName = CasIdProvider.getDRMLibrarySOName();
        String libName = CommonFunc.getUserNativeLibPath(context) + "/lib" + soName + ".so";
        File file = new File(libName);
        // The DRM native library is loaded only if its .so file is present in the app's native
        // library directory; otherwise the missing file is only logged.
        if (file.exists()) {
            ItvLog.d(TAG, "Before loadLibrary, lib" + soName);
            System.loadLibrary(soName);
            ItvLog.d(TAG, "After loadLibrary, lib" + soName);
        } else {
            ItvLog.d(TAG, "File " + libName + " does not exist. Can't loadLibrary.");
        }

        initBufferringView();
    }

    /**
     * Re-applies a pause saved before going to the background: the controller pauses, shows
     * itself, and the flag is cleared so this happens once.
     */
    protected void pauseOnRender() {
        if (isInPausedState) {
            mController.pause();
            showController();
            isInPausedState = false;
        }
    }

    /**
     * Returns false when there is no player manager or when it throws InstantiationException.
     */
    private boolean isPlayerFullscreen() {
        boolean isFs = false;
        try {
            if (mPlayerManager != null && mPlayerManager.isFullScreen()) {
                isFs = true;
            }
        } catch (InstantiationException e) {
        }
        return isFs;
    }

    @Override
    public void onControllerSet(View controller) {
        // A dimension of 0 means the overlay fills its parent in that direction.
        final int detailsWidth = mContext.getResources().getDimensionPixelSize(R.dimen.details_overlay_width);
        final int detailsHeight = mContext.getResources().getDimensionPixelSize(R.dimen.details_overlay_height);

        int width = detailsWidth != 0 ? detailsWidth : LayoutParams.MATCH_PARENT;
        int height = detailsHeight != 0 ? detailsHeight : LayoutParams.MATCH_PARENT;

        // Removes any overlay from an earlier call, so repeated calls do not stack overlays.
        if (mDetails != null) {
            ViewParent parent = mDetails.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mDetails);
            }
        }

        LayoutParams params = new LayoutParams(width, height);

        // On tablets the overlay sits in the host above the player controls and follows the
        // controller's visibility, but only in fullscreen.
        if (mIsTablet) {
            params.addRule(RelativeLayout.ABOVE, R.id.player_controls);
            mController.setOnVisibilityChangeListener(new HlsMediaController.OnVisibilityChangeListener() {
                @Override
                public void onVisibilityChange(int visibility) {
                    if (!isPlayerFullscreen()) {
                        visibility = View.GONE;
                    }
                    if (mDetails != null) {
                        mDetails.setVisibility(visibility);
                    }
                }
            });
            mDetails = (ViewGroup) LayoutInflater.from(controller.getContext()).inflate(R.layout.details_overlay, mParent, false);
            mDetails.setVisibility(View.GONE);
            mParent.addView(mDetails, params);
            // Scrolling the description keeps the controller from hiding while the user reads.
            mDetails.findViewById(R.id.scroll_description).getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    mController.continueShowing();
                }
            });
        } else {
            // On phones the overlay sits inside the player layout below the MSE bar and slides in
            // or out with the MSE scroller, together with the toolbar.
            params.addRule(RelativeLayout.BELOW, R.id.mse_bar);
            mMseScroller.setOnVisibilityChangeListener(new HlsMediaController.OnVisibilityChangeListener() {
                @Override
                public void onVisibilityChange(int visibility) {
                    if (!isPlayerFullscreen()) {
                        visibility = View.GONE;
                    } else {
                        try {
                            if (mPlayerManager != null) {
                                mPlayerManager.hideStatusBar();
                            }
                        } catch (InstantiationException e) {
                        }
                    }
                    if (mDetails != null) {
                        int animationRes;
                        if (visibility == View.VISIBLE) {
                            // Brings the overlay above the surface and controls before it slides
                            // in.
                            mDetails.getParent().bringChildToFront(mDetails);
                            animationRes = R.anim.fragment_enter_from_right;
                        } else {
                            animationRes = R.anim.fragment_exit_to_right;
                        }
                        Animation a = AnimationUtils.loadAnimation(mDetails.getContext(), animationRes);
                        mDetails.startAnimation(a);

                        mDetails.setVisibility(visibility);

                        if (mToolbar != null) {
                            mToolbar.setVisibility(visibility);
                        }
                    }
                }
            });
            mDetails = (ViewGroup) LayoutInflater.from(controller.getContext()).inflate(R.layout.details_overlay, relativeParent, false);
            mDetails.setBackgroundColor(Color.BLACK);
            mDetails.setVisibility(View.GONE);
            relativeParent.addView(mDetails, params);
            mController.setOnVisibilityChangeListener(new HlsMediaController.OnVisibilityChangeListener() {
                @Override
                public void onVisibilityChange(int visibility) {
                    if (!isPlayerFullscreen()) {
                        visibility = View.GONE;
                    }
                    if (mInfoHint == null) {
                        mInfoHint = new ImageView(mContext);
                        mInfoHint.setImageResource(R.drawable.swipe_left);
                        RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        hintParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        // Without a permanent menu key the hint is moved 48 dp in from the right
                        // edge.
                        if (!ViewConfiguration.get(mContext.getApplicationContext()).hasPermanentMenuKey()) {
                            hintParams.rightMargin = LayoutUtils.dpToPixels(48);
                        }
                        mParent.addView(mInfoHint, hintParams);
                    }
                    mInfoHint.setVisibility(visibility);
                }
            });
        }
    }

    @Override
    public ViewGroup getDetailsOverlay() {
        return mDetails;
    }

    @SuppressLint("NewApi")
    private void setupSurface() throws IllegalStateException {
        //setup Surface should be called when state is in stop state.
        if (null != m_svMain) {
            throw new IllegalStateException("surface already created");
        }
        // Resetting the flag lets the new surface's created callback post the start runnable.
        mSurfaceCreated = false;
        m_svMain = new voSurfaceView(mContext);
        RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        surfaceParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Index 0 keeps the video behind the curtain, spinner and other overlays in the container.
        playerParent.addView(m_svMain, 0, surfaceParams);
        m_svMain.setTag("SURFACE");
        m_shMain = m_svMain.getHolder();
        m_shMain.addCallback(m_cbSurfaceHolder);
        m_shMain.setFormat(PixelFormat.RGBA_8888);
    }

    private void uninitSurface() throws IllegalStateException {
        // Throws when there is no surface; uninitPlayer catches and logs it.
        if (null == m_svMain) {
            throw new IllegalStateException("surface not present");
        }
        // The view is removed and the callback detached, the parent background is set to black and
        // redrawn, and both surface fields are cleared, which isStopped() relies on.
        playerParent.removeView(m_svMain);
        m_shMain.removeCallback(m_cbSurfaceHolder);
        relativeParent.setBackgroundColor(Color.BLACK); //only black surface will disappear
        relativeParent.postInvalidate();
        m_svMain = null;
        m_shMain = null;
    } //end uninitSurface

    private void playVideo(String strPath) {
        VO_OSMP_RETURN_CODE nRet;
        VO_OSMP_SRC_FORMAT format = VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT;
        VO_OSMP_SRC_FLAG eSourceFlag = VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC;
        VOOSMPOpenParam openParam = new VOOSMPOpenParam();
        // Decoder flags are ORed into one value: software video and audio by default; with
        // hardware decoders on API 16 and above, auto-selected hardware video and MediaCodec
        // audio; below API 16, IOMX video with software audio.
        int videoDecoder = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue();
        int audioDecoder = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue();
        boolean useHardwareDecoders = !ItvSession.getInstance().isSoftwareDecoderEnabled();
        if (useHardwareDecoders) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                videoDecoder = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED.getValue();
                audioDecoder = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue();
            } else {
                videoDecoder = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_IOMX.getValue();
            }

        }
        openParam.setDecoderType(videoDecoder | audioDecoder);

        // Resetting the last-applied size and aspect makes the next resizeSurface call send them
        // to the SDK for this playback.
        mController.resetControls();
        mLastAppliedWidth = 0;
        mLastAppliedHeight = 0;
        mLastAppliedAspect = VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_AUTO;
        m_nAspectRatio = VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_AUTO;

        // When the DRM provider asks for per-start setup and a CAS server is known, DRM is
        // configured for each open using the item's encryption flag.
        if (CasIdProvider.shouldInitDRMOnStart() && ItvEdgeManager.CAS_SERVER != null) {
            initDRM(currentlyPlayingObject.getDefaultPlayableResource().isEncrypted());
        }

        // The open is asynchronous: success here only means the request was accepted, and the
        // result arrives as VO_OSMP_SRC_CB_OPEN_FINISHED.
        nRet = m_sdkPlayer.open(strPath, eSourceFlag, format, openParam);
        ItvLog.d(TAG, nRet.name());
        if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.d(TAG, "MediaPlayer is Opened.");
        } else {
            onError(nRet.getValue(), 0, -1);
        }
    } // end playVideo

    //initialize the player
    private void initPlayer() {
        Log.i("SamplePlayer", "Called initPlayer()");
        // Creates a new SDK player and initialises it from the app's native library directory;
        // setupParameters runs only if init succeeds, and an init failure goes to onError.
        m_sdkPlayer = new VOCommonPlayerImpl();
        mStartRequested = false;
        String apkPath = CommonFunc.getUserNativeLibPath(mContext) + "/";
        ItvLog.d(TAG, "APK path:" + apkPath);

        VO_OSMP_PLAYER_ENGINE eEngineType = VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER;

        Log.i("SamplePlayer", "Creating init object");
        VOOSMPInitParam init = new VOOSMPInitParam();
        init.setContext(mContext.getApplicationContext());
        init.setLibraryPath(apkPath);

        Log.i("SamplePlayer", "Calling init() on player");
        VO_OSMP_RETURN_CODE nRet = m_sdkPlayer.init(eEngineType, init);
        m_sdkPlayer.enableDeblock(false);
        Log.i(TAG, String.format("init() completed with code (name: %s) (value: %d)", nRet.name(), nRet.getValue()));
        if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.d(TAG, "MediaPlayer is initialized.");
            setupParameters();
        } else {
            Log.i(TAG, "Error on init() " + nRet.getValue());
            onError(nRet.getValue(), 0, -1);
        }
    }//end initPlayer

    /**
     * The verification string is the CAS server address for encrypted content and an empty string
     * otherwise; it must be set before open, which playVideo does.
     */
    public void initDRM(boolean isEncrypted) {
        VOOSMPVerificationInfo verificationInfo = new VOOSMPVerificationInfo();
        verificationInfo.setDataFlag(0x00000001);
        verificationInfo.setVerificationString(isEncrypted ? ItvEdgeManager.CAS_SERVER : "");
        m_sdkPlayer.setDRMVerificationInfo(verificationInfo);
    }


    // setup player parameters: view size, event listener, device capability, DRM, license, buffering times and preferred languages
    private void setupParameters() {
        ItvLog.i(TAG, "setting up parameters");
        //Retrieve metrics of the screen/device for the player
        int screenWidth = LayoutUtils.getMetrics().widthPixels;
        int screenHeight = LayoutUtils.getMetrics().heightPixels;
        // The first view size is the full screen; resizeSurface later replaces it with the real
        // layout size.
        VO_OSMP_RETURN_CODE result = m_sdkPlayer.setViewSize(screenWidth, screenHeight);
        // Each required step that fails logs and returns, skipping all later settings; only the
        // device capability file failure is ignored.
        if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, "setViewSize() failed with code " + result);
            return;
        }

        //set callback
        result = m_sdkPlayer.setOnEventListener(m_listenerEvent);

        if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, "setOnEventListener() failed with code " + result);
            return;
        }

        //set the file which holds the device capability
        String capFile = CommonFunc.getUserPath(mContext) + "/cap.xml";
        result = m_sdkPlayer.setDeviceCapabilityByFile(capFile);
        if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, "Ignoring setDeviceCapabilityByFile() failed with code " + result);

        }

        result = m_sdkPlayer.setDRMLibrary(CasIdProvider.getDRMLibraryName(), CasIdProvider.getDRMLibraryAPIName());
        if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, String.format(Locale.US, "setDRMLibrary(%s, %s) failed with code %s", CasIdProvider.getDRMLibraryName(), CasIdProvider.getDRMLibraryAPIName(), result));
            return;
        }

        result = m_sdkPlayer.setDRMFilePath(CommonFunc.getUserPath(mContext));
        if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, String.format(Locale.US, "setDRMFilePath(%s) failed with code %s", CommonFunc.getUserPath(mContext), result));
            return;
        }

        // Reads the voVidDec.dat asset with a single read into a 32 KiB buffer for
        // setLicenseContent; read and close errors are only logged.
        InputStream is = null;
        byte[] b = new byte[32 * 1024];

        try {
            int len;
            //read and set voVidDec.dat as license content
            is = mContext.getAssets().open("voVidDec.dat");
            len = is.read(b);
            ItvLog.d(TAG, "license file size: " + len);
        } catch (IOException e) {
            ItvLog.d(TAG, "Error reading voVidDec.dat file", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                ItvLog.d(TAG, "Error closing voVidDec.dat file", e);
            }
        }

        result = m_sdkPlayer.setLicenseContent(b);

        if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, "setLicenseContent() failed with code " + result);
            return;
        }

        if (mSetPreagreedLicense) {
            // Only when the resource flag is set: the pre-agreed license string joins the keys
            // read from two raw resources, in this order.
            String s = getLicenseKey(R.drawable.mse_pull_64_64) + getLicenseKey(R.drawable.mse_pull_32_32);
            result = m_sdkPlayer.setPreAgreedLicense(s);
            if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                ItvLog.e(TAG, String.format(Locale.US, "setPreAgreedLicense() failed with code %s", result));
                return;
            }
        }

        // When DRM is not set up on each start, the client CAS id is set once here; otherwise
        // initDRM in playVideo handles DRM per open.
        if (!CasIdProvider.shouldInitDRMOnStart()) {
            result = m_sdkPlayer.setDRMUniqueIdentifier(sessionDataManager.getClientCasId());
            if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                ItvLog.e(TAG, String.format(Locale.US, "setDRMUniqueIdentifier(%s) failed with code %s", sessionDataManager.getClientCasId(), result));
                return;
            }
        }

        //Play before buffering time and playback buffering time values
        int initialBuffering = mContext.getResources().getInteger(R.integer.initial_buffering);
        // Buffering values of 0 or less leave the SDK's defaults in place.
        if (initialBuffering > 0) {
            m_sdkPlayer.setInitialBufferingTime(initialBuffering);
        }
        int playbackBuffering = mContext.getResources().getInteger(R.integer.playback_buffering);
        if (playbackBuffering > 0) {
            m_sdkPlayer.setPlaybackBufferingTime(playbackBuffering);
        }
        int maxBuffering = mContext.getResources().getInteger(R.integer.max_buffering);
        if (maxBuffering > 0) {
            m_sdkPlayer.setMaxBufferingTime(maxBuffering);
        }


        String[] audio = sessionDataManager.getPreferredAudio();
        String[] subtitles = sessionDataManager.getPreferredSubtitles();

        // Null preference arrays are skipped, leaving the SDK's language choice unchanged.
        if (audio != null) {
            m_sdkPlayer.setPreferredAudioLanguage(audio);
        }

        if (subtitles != null) {
            m_sdkPlayer.setPreferredSubtitleLanguage(subtitles);
        }

    } //end setupParameters

    @Nullable
    public String getPlayerVersion() {
        // Both version getters return null while no SDK player exists.
        return m_sdkPlayer == null ? null : m_sdkPlayer.getVersion(VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_SDK);
    }

    @Nullable
    public String getDrmVersion() {
        return m_sdkPlayer == null ? null : m_sdkPlayer.getVersion(VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_DRM_VENDOR_A);
    }

    //set new player view in the parent view group
    private void setPlayerView(SurfaceView m_svMain) {
        // A no-op without an SDK player; passing null detaches the player from its view.
        if (m_sdkPlayer != null) {
            m_sdkPlayer.setView(m_svMain);
        }
    } //end setPlayerView

    // handle error event from varies interface of OSMP player
    public boolean onError(int what, int extra, int errorCode) {
        // "what" is the error code, "extra" can include some other
        // information, for example, system error code.
        ItvLog.e(TAG, "Error message, what is " + what + " extra is " + extra);

        // Playback is always stopped first, with the stream released; afterwards the SDK instance
        // still exists but is closed.
        stopVideo(false);
        // A codec failure on hardware decoders, with no user decoder setting, turns on software
        // decoding in the session, stops play-time ticks and restarts the same item from a
        // snapshot taken after stopping; on that restart the surfaceCreated runnable sees the
        // changed setting and rebuilds the player.
        if (errorCode == PlayerListener.ERROR_CODEC_NOT_SUPPORT && !ItvSession.getInstance().isSoftwareDecoderEnabled() && !enableDecoderPreferenceSetting) {
            ItvSession.getInstance().setSoftwareDecoderEnabled(true, true);
            mTrackingHandler.removeMessages(TrackingHandler.MSG_PLAY_TIME);
            initItvObject(pullPlayable());
        } else if (mListener != null) {
            mListener.onError(pullPlayable(), mMode, errorCode);
        }
        // Always returns true.
        return true;
    } //end onError

    // stop playback
    private void stopVideo(boolean playbackIsChanging) {
        this.m_bPaused = false;
        // Bookmark ticks stop before the SDK is torn down, so the estimated position freezes at
        // the stop.
        stopBookmarkTracking();
        if (m_sdkPlayer != null) {
            try {
                // Any exception during teardown is logged, and the caller continues with its own
                // clean-up.
                mPlayerManager.onStoppingPlayback();
                m_sdkPlayer.stop();
                m_sdkPlayer.close();
                uninitPlayer();
                // A true playbackIsChanging keeps the tracked stream reserved because another item
                // is about to start.
                if (!playbackIsChanging) {
                    TrackingDataManager.getInstance().releaseStream();
                }
            } catch (Exception ignored) {
                ItvLog.e(TAG, "Error stopping video", ignored);
            }
            ItvLog.d(TAG, "MediaPlayer stoped.");
        }
    }//end stopVideo

    // reset subtitle state and remove the surface
    private void uninitPlayer() {
        if (m_sdkPlayer != null) {
            // Resets subtitle state for the next playback: subtitles are switched on and then off
            // so the SDK ends disabled, and the automatic choice is allowed again.
            isPrefLanguageSelectionPassed = false;
            setSubsEnabled(true);
            setSubsEnabled(false);
            this.isSubsEnabled = false;
            // Clears the info provider's playing item, then removes the surface; a missing surface
            // is only logged.
            sessionDataManager.getInfoProvider().setCurrentlyPlaying(null);
            try {
                uninitSurface();
            } catch (IllegalStateException e) {
                ItvLog.w(TAG, e.toString());
            }
            ItvLog.d(TAG, "MediaPlayer released.");
        }
    } //end uninitPlayer

    @Override
    public void setFullScreenManager(PlayerManager manager) {
        mPlayerManager = manager;
    }

    @Override
    public void setPlayerListener(PlayerListener listener) {
        mListener = listener;
    }

    /*
     * Change the Surface measures
     */
    @Override
    public void resetSurface() {
        // Forces the SDK view size to the host's current size even if it matches the last applied
        // values.
        resizeSurface(0, 0, true);
        try {
            if (mDetails != null) {
                // On tablets the details overlay shows only in fullscreen with the controller
                // visible; otherwise, and on phones, it is hidden.
                if (mIsTablet && mPlayerManager.isFullScreen() && mController.isShown()) {
                    mDetails.setVisibility(View.VISIBLE);
                } else {
                    mDetails.setVisibility(View.GONE);
                }
            }
        } catch (InstantiationException e) {
        }
    } //end resetSurface


    @Override
    public void resume() {
        // Makes the layout visible; with an SDK player it restarts the SDK, keeps the screen on,
        // clears the paused flag, resumes bookmark ticks and shows the controller.
        show();
        if (m_sdkPlayer != null) {
            m_sdkPlayer.start();
            relativeParent.setKeepScreenOn(true);
            m_bPaused = false;
            startBookmarkTracking();
            showController();
        }
        // The listener is told of the start whenever there is a playing item, even without an SDK
        // player.
        PlayableCopy playable = pullPlayable();
        if (playable != null) {
            mListener.onStartPlayback(playable, mMode);
        }
    }

    @Override
    public ItvPlayableObject pullPlayable() {
        // Returns null when nothing is playing; otherwise a copy whose position is the player's
        // current position in seconds.
        ItvPlayableObject object;
        if (currentlyPlayingObject != null) {
            object = new ItvPlayableObject(currentlyPlayingObject);
            object.setPosition(getPosition());
            // A reported 0 with a positive bookmark estimate uses the estimate, for example 35 s
            // from the tracking ticks after the player has closed.
            if (object.getPosition() == 0 && mTrackingHandler.getBookmarkPosition() > 0) {
                object.setPosition(mTrackingHandler.getBookmarkPosition());
            }
            // Marks the copy as not playing, so snapshots never look like the active item.
            object.stopPlayback();
        } else {
            object = null;
        }
        return object;
    }

    @Override
    public boolean setItvObject(Playable playable) {
        boolean result = false;
        // The base class decides whether the item is accepted; the old item is stopped as a
        // switch, so its stream is kept and stop does not clear the base item again.
        if (super.setItvObject(playable)) {
            PlayableCopy oldPlayable = pullPlayable();
            if (mListener != null && oldPlayable != null) {
                stop(oldPlayable, false, true);
            }
            // Returns the result of initItvObject, which is true whenever it is reached.
            result = initItvObject(playable);
        }
        return result;
    }

    private boolean initItvObject(Playable playable) {
        PlayableResource resource = playable.getDefaultPlayableResource();
        // A missing default resource leaves the URL null.
        m_strVideoPath = resource != null ? resource.getPlaybackUrl() : null;
        this.m_bPaused = false;
        ItvLog.p(TAG, m_strVideoPath);

        ItvLog.d(TAG, "setItvObject() content is encrypted " + (resource != null ? resource.isEncrypted() : "resource is null"));

        hideMseScroller();

        // Start position in seconds taken from the item, adjusted below for programs that are
        // still running.
        m_nInitPos = playable.getPosition();

        switch (playable.getType()) {
            case ASSET:
                mMode = PlayMode.VOD;
                break;
            case TV_SCHEDULE:
                // For a running program the elapsed time is subtracted: started 600 000 ms ago at
                // position 0 gives -600, which selects the curtain-down path and the seek at
                // render start.
                if (((TvProgram) playable).isCurrentlyRunning()) {
                    long restartTvStartDateTime = ((TvProgram) playable).getStartDateTime();
                    m_nInitPos = -(int) (System.currentTimeMillis() - restartTvStartDateTime) / 1000 + m_nInitPos;
                    mMode = PlayMode.RESTART_TV;
                } else {
                    mMode = PlayMode.CUTV;
                }
                break;
            case TV_CHANNEL:
                mMode = PlayMode.LIVE;
                break;
            case RECORDING:
                // Running recordings get the same negative offset but stay in RECORDING mode.
                if (((TvProgram) playable).isCurrentlyRunning()) {
                    long restartTvStartDateTime = ((TvProgram) playable).getStartDateTime();
                    m_nInitPos = -(int) (System.currentTimeMillis() - restartTvStartDateTime) / 1000 + m_nInitPos;
                }
                mMode = PlayMode.RECORDING;
                break;
            case TRAILER:
                mMode = PlayMode.TRAILER;
                break;
        }

        ItvLog.d(TAG, "Starting " + m_strVideoPath + " from " + m_nInitPos);

        // The request is queued, and playback starts when the new surface reports it is created;
        // if a surface still exists, setupSurface throws and that is only logged.
        show();

        playableRequested = playable;
        mStartRequested = true;
        try {
            setupSurface();
        } catch (IllegalStateException e) {
            ItvLog.w(TAG, e.toString());
        }
        // The spinner shows until a stop-buffer event for both streams or the end of playback.
        showBufferring();
        return true;
    }//end initItvObject

    public long getCurrentPlaybackTimeMillis() {
        Playable current = getPlaybackCopy();
        long result;
        // For a program the wall-clock time is its start plus the position, for example start T
        // with position 120 gives T + 120 000; channels use the current time; anything else
        // returns getPosition().
        if (current instanceof TvProgram) {
            result = ((TvProgram) current).getStartDateTime() + getPosition() * 1000L;
        } else if (current instanceof TvChannel) {
            result = System.currentTimeMillis();
        } else {
            if (current != null && current.getType() == ItvObjectType.TV_CHANNEL) {
                result = System.currentTimeMillis();
            } else {
                result = getPosition();
            }
        }

        return result;
    }

    public void stopForGoingInBackground() {
        // The paused state is read before stop, which clears isInPausedState, and written back
        // afterwards so the next render start can pause again.
        boolean isPaused = isPaused();
        stop(false);
        isInPausedState = isPaused;
    }

    @Override
    public void stop(boolean byParental) {
        // Stops with a snapshot of the playing item, so the listener and bookmark get its current
        // position.
        stop(pullPlayable(), byParental, false);
    }

    @Override
    public boolean isPaused() {
        // False whenever there is no SDK player, whatever m_bPaused holds.
        return m_sdkPlayer != null && m_bPaused;
    }

    private boolean isStopped() {
        // Stopped means no surface exists.
        return m_svMain == null;
    }

    @Override
    public void pause() {
        PlayableCopy playable = pullPlayable();
        // The bookmark is saved and the listener notified only when there is a playing item and a
        // listener; keep-screen-on is turned off at the same time.
        if (playable != null && currentlyPlayingObject != null && mListener != null) {
            setBookmark(playable, currentlyPlayingObject);
            relativeParent.setKeepScreenOn(false);
            mListener.onPause(playable, mMode);
        }
        if (m_sdkPlayer != null) {
            m_sdkPlayer.pause();
            m_bPaused = true;
        }
        // Bookmark ticks stop so the estimated position stays at the pause point.
        stopBookmarkTracking();

    }

    @Override
    public void hide() {
        relativeParent.setVisibility(View.GONE);
    }

    @Override
    public void hideController() throws InstantiationException {
        mController.hide();
        hideMseScroller();
    }

    @Override
    public void showController() {
        // If the controller is already shown, only its time updates restart and the MSE scroller
        // is left as it is.
        if (!mController.isShown()) {
            mController.show();
            hideMseScroller();
        } else {
            mController.resumeTimeUpdate();
        }
    }

    @Override
    public void start() {
        resume();
    }

    @Override
    public void show() {
        relativeParent.setVisibility(View.VISIBLE);
    }

    @Override
    public void stop() {
        stop(false);
    }

    private void setBookmark(Playable current, Playable initial) {
        if (current != null && initial != null) {
            // Nothing is saved while a background pause is pending, or when stopped at a position
            // of 0 or less.
            if (isInPausedState || (isStopped() && current.getPosition() <= 0)) {
                // nothing to save
            } else {
                // Only recordings, TV schedule items and assets are stored: with initial at 100
                // and current at 250, the manager gets the current item with 100, and initial
                // becomes 250.
                switch (initial.getType()) {
                    case RECORDING:
                    case TV_SCHEDULE:
                    case ASSET:
                        mPlayerManager.setBookmark(current, initial.getPosition());
                        initial.setPosition(current.getPosition());
                        break;
                }
            }
        }
    }

    private void stop(PlayableCopy playable, boolean byParental, boolean playbackIsChanging) {
        // Order matters: the bookmark is saved while currentlyPlayingObject still exists, the SDK
        // session is closed, and only then is the playing object cleared and the listener told.
        isInPausedState = false;
        mTrackingHandler.removeMessages(TrackingHandler.MSG_PLAY_TIME);
        setBookmark(playable, currentlyPlayingObject);
        if (m_sdkPlayer != null) {
            stopVideo(playbackIsChanging);
        }
        try {
            hideController();
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
        currentlyPlayingObject = null;
        // Clears the base class's item unless another item is about to start.
        if (!playbackIsChanging) {
            setItvObject(null);
        }
        hide();
        if (mListener != null && playable != null) {
            mListener.onStop(playable, mMode, byParental, playbackIsChanging);
        }
    }

    @Override
    public boolean onBackPressed() throws InstantiationException {
        return false;
    }

    @Override
    public TrackingInfoProvider getTrackingProvider() {
        return mProvider;
    }

    @Override
    public void goFullScreen(boolean fullscreen) throws InstantiationException {
        // Stream selection is closed first; leaving fullscreen also hides the MSE scroller.
        mController.hideStreamSelection();
        if (fullscreen) {
            mController.goFullScreen();
        } else {
            mController.restoreSize();
            hideMseScroller();
        }
    }

    private void resizeSurface() {
        resizeSurface(0, 0, false);
    }

    private void resizeSurface(int width, int height, boolean force) {
        ItvLog.i(TAG, "resize requested to " + width + ":" + height);
        // Does nothing without an SDK player; a width or height of 0 or less is replaced by the
        // host's size.
        if (m_sdkPlayer != null) {
            if (width <= 0) {
                width = mParent.getWidth();
            }
            if (height <= 0) {
                height = mParent.getHeight();
            }
            // Sends size and aspect only when forced or changed; a layout change to the same
            // 1920x1080 with the same aspect is skipped.
            if (force || mLastAppliedAspect != m_nAspectRatio || mLastAppliedHeight != height || mLastAppliedWidth != width) {
                if (m_svMain != null) {
                    m_svMain.requestLayout();
                }
                ItvLog.i(TAG, "resizing to " + width + ":" + height + " aspect is " + m_nAspectRatio.name());
                m_sdkPlayer.setViewSize(width, height);
                m_sdkPlayer.setVideoAspectRatio(m_nAspectRatio);
                mLastAppliedAspect = m_nAspectRatio;
                mLastAppliedHeight = height;
                mLastAppliedWidth = width;
            }
        }
    }

    @Override
    public boolean isSeekable() {
        // Live streams are not seekable, and without a player nothing is.
        return m_sdkPlayer != null && !m_sdkPlayer.isLiveStreaming();
    }

    protected RelativeLayout getParent() {
        return mParent;
    }

    PlayerManager getPlayerManager() {
        return mPlayerManager;
    }

    @Override
    public void ff() {
        if (m_sdkPlayer != null) {
            // Works in milliseconds: position 100 s becomes 130 000, capped at the duration.
            goTo(Math.min(getPosition() * 1000 + TRICKPLAY_INTERVAL, getDuration()));
        }
    }

    @Override
    public void rew() {
        if (m_sdkPlayer != null) {
            // Position 100 s becomes 70 000, and 20 s becomes 0 after clamping.
            goTo(Math.max(getPosition() * 1000 - TRICKPLAY_INTERVAL, 0));
        }
    }

    protected int getDuration() {
        // Milliseconds: the seekable window (max minus min position), falling back to the SDK
        // duration when the window is empty or inverted.
        int duration = 0;
        if (m_sdkPlayer != null) {
            long min = m_sdkPlayer.getMinPosition();
            long max = m_sdkPlayer.getMaxPosition();
            duration = (int) (max - min);

            if (duration <= 0) {
                duration = (int) m_sdkPlayer.getDuration();
            }
        }
        return duration;
    }

    @Override
    public int getPosition() {
        int position = 0;
        if (m_sdkPlayer != null) {
            // Seconds from the window start: a position of 3 725 000 ms with a minimum of 3 600
            // 000 ms gives 125.
            position = (int) ((m_sdkPlayer.getPosition() - m_sdkPlayer.getMinPosition()) / 1000);
            ItvLog.d(TAG, "reported position " + position);
        }
        ItvLog.d(TAG, "position " + position);
        return position;
    }

    @Override
    public boolean isActive() {
        // Also true while a start is pending, before any SDK player or playing item exists.
        return mStartRequested || (m_sdkPlayer != null && (getPlaybackCopy() != null || currentlyPlayingObject != null));
    }


    void goTo(int position) {
        goTo(position, false);
    }

    private void goTo(int position, boolean skipReporting) {
        ItvLog.d(TAG, "go to " + position);
        // The target is in milliseconds relative to the window start, so the window minimum is
        // added before seeking; nothing happens unless trickplay is allowed for the item.
        if (m_sdkPlayer != null && currentlyPlayingObject != null && currentlyPlayingObject.isTrickplayAllowed()) {
            PlayableCopy playable = pullPlayable();
            if (playable != null) {
                // Direction and size are reported in seconds: from 100 s to 70 000 ms gives
                // forward false and difference 30.
                int current = playable.getPosition() * 1000;
                boolean forward = current < position;
                int difference = Math.abs(current - position) / 1000;
                ItvLog.d(TAG, "seek difference " + difference + " forward " + forward);
                ItvLog.d(TAG, "seeking to " + position);
                int minPos = (int) m_sdkPlayer.getMinPosition();
                m_sdkPlayer.setPosition(position + minPos);
                if (!skipReporting) {
                    playable.setPosition(position / 1000);
                    mListener.onSeek(playable, mMode, forward, difference);
                }
                // Controller time updates stop until showController resumes them.
                mController.stopTimeUpdate();
            }
        }
    }

    private void initBufferringView() {
        // Both views are looked up once; the show, hide and curtain helpers assume they are
        // present.
        mBufferringView = (ProgressBar) relativeParent.findViewById(R.id.buffering_view);
        curtain = relativeParent.findViewById(R.id.curtain);
    }

    private void showBufferring() {
        mBufferringView.setVisibility(View.VISIBLE);
    }

    private void hideBufferring() {
        mBufferringView.setVisibility(View.GONE);
    }

    private void curtainUp() {
        // INVISIBLE hides the curtain but keeps its layout, and bookmark tracking restarts from
        // the current position.
        curtain.setVisibility(View.INVISIBLE);
        startBookmarkTracking();
    }

    private void startBookmarkTracking() {
        // Pending ticks are removed first so only one tick chain runs; a new chain is seeded with
        // the current position only when active and not paused.
        mTrackingHandler.removeMessages(TrackingHandler.MSG_TRACK_POSITION);
        if (isActive() && !isPaused()) {
            mTrackingHandler.setBookmarkPosition(getPosition());
            mTrackingHandler.sendEmptyMessageDelayed(TrackingHandler.MSG_TRACK_POSITION, TrackingHandler.TICK_PERIOD);
        }
    }

    private void stopBookmarkTracking() {
        mTrackingHandler.removeMessages(TrackingHandler.MSG_TRACK_POSITION);
    }

    private void curtainDown() {
        curtain.setVisibility(View.VISIBLE);
    }

    private void destroyPlayer() {
        // Releases the SDK instance entirely; the next start creates a new one through initPlayer.
        if (m_sdkPlayer != null) {
            ItvLog.d(TAG, "destroyPlayer()");
            m_sdkPlayer.destroy();
            m_sdkPlayer = null;
        }
    }

    @Override
    public void cleanup() {
        // Removes every view from the host, including the inflated player layout, and drops the
        // host and context references.
        destroyPlayer();

        if (mParent != null) {
            mParent.removeAllViews();
            mParent = null;
        }

        mContext = null;
    }


    @NonNull
    private Track[] getAudioTracks() {
        // One entry per SDK audio track, with a negative count treated as 0; the label is property
        // 1 when the track has properties, otherwise the audio string with i + 1, for example
        // audio2 for index 1.
        int audioTracksCount = Math.max(0, m_sdkPlayer != null ? m_sdkPlayer.getAudioCount() : 0);
        Track[] audioTracks = new Track[audioTracksCount];
        for (int i = 0; i < audioTracksCount; i++) {
            String language;
            VOCommonPlayerAssetSelection.VOOSMPAssetProperty propImpl = m_sdkPlayer.getAudioProperty(i);
            final int nPropertyCount = propImpl.getPropertyCount();
            if (nPropertyCount == 0) {
                language = mContext.getString(R.string.audio) + Integer.toString(i + 1);
            } else {
                language = (String) propImpl.getValue(1);
            }
            audioTracks[i] = new Track(language, -1, (byte) -1);
        }
        return audioTracks;
    }


    void setAudioStream(Track key) {
        if (m_sdkPlayer != null) {
            VOCommonPlayerAssetSelection.VOOSMPAssetIndex currentStreams = m_sdkPlayer.getPlayingAsset();
            // Finds the index through Track equality (case-insensitive label) and re-selects only
            // when it differs from the playing audio; the selection menu closes either way.
            int index = getAudioIndex(key);
            int selectedAudio = currentStreams.getAudioIndex();
            if (selectedAudio != index) {
                m_sdkPlayer.selectAudio(index);
                m_sdkPlayer.commitSelection();
            }
            mController.hideStreamSelection();
        }
    }

    private int getAudioIndex(Track key) {
        return Arrays.asList(getAudioTracks()).indexOf(key);
    }

    void setAudioStreamsInController() {
        if (m_sdkPlayer != null) {
            VOCommonPlayerAssetSelection.VOOSMPAssetIndex currentStreams = m_sdkPlayer.getPlayingAsset();
            if (currentStreams != null) {
                Track[] audios = getAudioTracks();
                // The audio menu is offered only when there is more than one audio track.
                if (audios.length > 1) {
                    int selectedAudio = currentStreams.getAudioIndex();
                    mController.addStreams(isSubsEnabled, R.string.audio, HlsMediaController.AUDIO, selectedAudio, audios);
                }
            }
        }
    }

    private String getTextTrackKey(int index) {
        // Label for a subtitle track: property 1 when present, otherwise the subtitles string with
        // index + 1.
        String key = null;
        if (m_sdkPlayer != null) {
            VOCommonPlayerAssetSelection.VOOSMPAssetProperty propImpl = m_sdkPlayer.getSubtitleProperty(index);
            final int nPropertyCount = propImpl.getPropertyCount();
            if (nPropertyCount == 0) {
                key = mContext.getString(R.string.subtitles) + Integer.toString(index + 1);
            } else {
                key = (String) propImpl.getValue(1);
            }
        }
        return key;
    }

    private String getAudioKey(int index) {
        // Label for an audio track, used to compare the playing audio with the preferred language;
        // property 1 when present, otherwise the audio string with the index appended.
        String key = null;
        if (m_sdkPlayer != null) {
            VOCommonPlayerAssetSelection.VOOSMPAssetProperty propImpl = m_sdkPlayer.getAudioProperty(index);
            final int nPropertyCount = propImpl.getPropertyCount();
            if (nPropertyCount == 0) {
                key = mContext.getString(R.string.audio) + Integer.toString(index);
            } else {
                key = (String) propImpl.getValue(1);
            }
        }
        return key;
    }

    @NonNull
    private Track[] getTextTracks() {
        Track[] textTracks;
        if (m_sdkPlayer != null) {
            int textTracksCount = m_sdkPlayer.getSubtitleCount();
            // No subtitles gives an empty list; otherwise entry 0 is Off, so 2 subtitles give
            // [Off, sub0, sub1] and menu index n maps to SDK index n - 1.
            if (textTracksCount <= 0) {
                textTracks = new Track[0];
            } else {
                textTracks = new Track[textTracksCount + 1];
                textTracks[0] = new Track(mContext.getString(R.string.off), R.string.off, (byte) 0);
                for (int i = 0; i < textTracksCount; i++) {
                    String key = getTextTrackKey(i);
                    textTracks[i + 1] = new Track(key, -1, (byte) -1);
                }
            }
        } else {
            textTracks = new Track[0];
        }
        return textTracks;
    }

    void setSubtitleStreamsInController() {
        if (m_sdkPlayer != null) {
            VOCommonPlayerAssetSelection.VOOSMPAssetIndex currentTracks = m_sdkPlayer.getPlayingAsset();
            if (currentTracks != null) {
                Track[] subs = getTextTracks();
                if (subs.length > 0) {
                    int selectedTextTrack = currentTracks.getSubtitleIndex();
                    // Adds 1 to skip the Off entry: SDK subtitle 0 becomes menu entry 1, and an
                    // SDK index of -1 becomes Off.
                    mController.addStreams(isSubsEnabled, R.string.subtitles, HlsMediaController.SUBTITLES, selectedTextTrack + 1, subs);
                }
            }
        }
    }

    private int getTextTrackIndex(Track key) {
        return Arrays.asList(getTextTracks()).indexOf(key);
    }

    private void setSubsEnabled(boolean enabled) {
        ItvLog.d(TAG, "setSubsEnabled(): " + enabled);
        // Requires an SDK player; all callers check for one first.
        m_sdkPlayer.enableSubtitle(enabled);
        isSubsEnabled = enabled;
    }

    void setSubtitlesStream(Track key) {
        if (m_sdkPlayer != null) {
            int index = getTextTrackIndex(key);
            // An index of 0 or less (Off, or a key not in the list) disables subtitles and stores
            // CC as off.
            if (index <= 0) {
                setSubsEnabled(false);
                saveCCEnabled(false);
            } else {
                // Converts the menu index to the SDK index, stores whether the chosen track is CC,
                // and re-selects only when it differs from the playing subtitle.
                index--;
                setSubsEnabled(true);
                saveCCEnabled(isCC(key));

                VOCommonPlayerAssetSelection.VOOSMPAssetIndex currentTracks = m_sdkPlayer.getPlayingAsset();
                int selectedTextTracks = currentTracks.getSubtitleIndex();
                if (selectedTextTracks != index) {
                    m_sdkPlayer.selectSubtitle(index);
                    m_sdkPlayer.commitSelection();
                }
            }
            mController.hideStreamSelection();
        }
    }

    private boolean isCC(Track textTrackKey) {
        // A track counts as closed captions when its label starts with cc, in any letter case.
        return textTrackKey != null && textTrackKey.getLangCode() != null && textTrackKey.getLangCode().toLowerCase(Locale.US).startsWith("cc");
    }

    private boolean hasNonCC(Track[] allSubs) {
        // Starts at 1 to skip the Off entry.
        for (int i = 1; i < allSubs.length; i++) {
            if (!isCC(allSubs[i])) {
                return true;
            }
        }
        return false;
    }

    public boolean isMseScrollerShown() {
        return mMseScroller != null && mMseScroller.isShown();
    }

    public void hideMseScroller() {
        if (isMseScrollerShown()) {
            mMseScroller.hide();
        }
    }

    private void enablePreferredTextTrack() {
        Track[] textTracks = getTextTracks();
        if (textTracks.length == 0) {
            return;
        }
        String[] prefAudio = sessionDataManager.getPreferredAudio();
        Track[] audioTracks = getAudioTracks();
        VOCommonPlayerAssetSelection.VOOSMPAssetIndex index = m_sdkPlayer.getPlayingAsset();
        // With CC stored as enabled, subtitles are switched on if any track is CC, and the choice
        // counts as made; this enables subtitles without selecting a track.
        if (isCcEnabledSharedPreferences) {
            for (Track textTrack : textTracks) {
                if (isCC(textTrack)) {
                    setSubsEnabled(true);
                    isPrefLanguageSelectionPassed = true;
                    break;
                }
            }
        }
        // Otherwise, once an audio track is playing: with non-CC subtitles present they are on
        // only when the playing audio is not the first preferred language; with only CC subtitles
        // they are off.
        if (!isPrefLanguageSelectionPassed && audioTracks.length > 0 && index != null && index.getAudioIndex() > -1) {
            isPrefLanguageSelectionPassed = true;
            if (hasNonCC(textTracks)) {
                boolean playingPrimaryAudio = isPreferredLanguageSelected(
                        getAudioKey(index.getAudioIndex()), prefAudio);

                setSubsEnabled(!playingPrimaryAudio);
            } else {
                setSubsEnabled(false);
            }
        }
    }//end enablePreferredTextTrack


    private static boolean isPreferredLanguageSelected(
            String selectedLang, String[] preferredLang) {

        // False with no preference; only the first preferred entry is compared, with the part of
        // the label before the first dash: en-US against [en] is true, fr against [en, fr] is
        // false.
        if (preferredLang == null || preferredLang.length == 0) {
            return false;
        }

        String langAudio[] = selectedLang.split("-");
        String langAudioSelected = langAudio[0];

        Locale prefLangLocale = new Locale(preferredLang[0]);
        if (!prefLangLocale.getLanguage().isEmpty()
                && prefLangLocale.getLanguage().equals(
                new Locale(langAudioSelected).getLanguage())) {
            return true;
        }
        return false;
    }//end isPreferredLanguageSelected

    private void saveCCEnabled(boolean enabled) {
        isCcEnabledSharedPreferences = enabled;
        // Updates the in-memory flag at once; apply() writes the preference asynchronously.
        mPrefs.edit().putBoolean(CC_ENABLED_KEY, enabled).apply();
    }

    private String getLicenseKey(int resId) {
        InputStream s = mContext.getResources().openRawResource(resId);
        // Reads a raw resource through LayoutUtils.getFromStream with the given flag mask; a null
        // result becomes an empty string, otherwise it is trimmed.
        String licenseKey = LayoutUtils.getFromStream(mContext, s, 1 | 2 | 4 | 8 | 16);
        return licenseKey != null ? licenseKey.trim() : "";
    }

    /**
     * Menu entry for an audio or subtitle stream; equality compares only the label (langCode),
     * case-insensitively, which is how menu picks are mapped back to track indexes.
     */
    public static class Track {
        @StringRes
        private int nameResId;
        private String langCode;
        private byte priority;

        public Track(String langCode, @StringRes int nameResId, byte priority) {
            this.langCode = langCode;
            this.nameResId = nameResId;
            this.priority = priority;
        }

        public String getLangCode() {
            return langCode;
        }

        public void setLangCode(String langCode) {
            this.langCode = langCode;
        }

        @StringRes
        public int getName() {
            return nameResId;
        }

        public void setName(@StringRes int name) {
            this.nameResId = name;
        }

        public byte getPriority() {
            return priority;
        }

        public void setPriority(byte priority) {
            this.priority = priority;
        }

        @Override
        public boolean equals(Object o) {
            // Objects of a different class are unequal; name and priority are ignored.
            if (getClass() != o.getClass()) {
                return false;
            }
            return langCode.equalsIgnoreCase(((Track) o).getLangCode());
        }
    }

    /**
     * Runs two self-rescheduling 5-second tick chains, and each is stopped by removing its message
     * type.
     */
    private static class TrackingHandler extends Handler {
        static final int MSG_PLAY_TIME = 0;
        static final int MSG_TRACK_POSITION = 1;
        static final int TICK_SECONDS = 5;
        static final int TICK_PERIOD = TICK_SECONDS * 1000;

        private int bookmarkPosition = 0;
        private TrackingInfoProvider mProvider;

        private TrackingHandler(TrackingInfoProvider provider) {
            mProvider = provider;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_TIME:
                    // Adds 5 seconds of play time to the provider on each tick.
                    mProvider.addPlayTime(TICK_SECONDS);
                    sendEmptyMessageDelayed(MSG_PLAY_TIME, TICK_PERIOD);
                    break;
                case MSG_TRACK_POSITION:
                    // Advances the bookmark estimate by 5 seconds on each tick: seeded at 120,
                    // three ticks give 135.
                    setBookmarkPosition(bookmarkPosition + TICK_SECONDS);
                    sendEmptyMessageDelayed(MSG_TRACK_POSITION, TICK_PERIOD);
                    break;
            }
        }

        public int getBookmarkPosition() {
            return bookmarkPosition;
        }

        public void setBookmarkPosition(int bookmarkPosition) {
            ItvLog.v(TAG, "bookmark position updated to:  " + bookmarkPosition);
            this.bookmarkPosition = bookmarkPosition;
        }
    }
}
