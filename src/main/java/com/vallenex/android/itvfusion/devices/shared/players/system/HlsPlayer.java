/*
 * Plays an HLS stream URL in a VideoView inflated from a layout and added, centered, to the given
 * parent view, and reports playback events to a PlayerListener. setItvObject drives a new stream:
 * it bookmarks and stops the previous object, stores the new one, sets the video path, starts
 * playback and posts message 0 to inactiveHandler to show a loading overlay. When the MediaPlayer
 * is prepared, it counts a play, starts 5 s play-time ticks and posts message 2 for the one-time
 * seek to the stored start position. Message 1 polls until the position moves and then removes the
 * overlay. The controller, touch gestures and the multi-screen push list call back into this
 * player. Listener callbacks get ItvPlayableObject instances built from currentlyPlayingObject
 * through pullPlayable or clonePlayable.
 */
package com.vallenex.android.itvfusion.devices.shared.players.system;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.OnPlayerGestureListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerGestureListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.views.MseFlipper;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

public class HlsPlayer extends MinervaPlayer {
    private static final String TAG = HlsPlayer.class.getSimpleName();
    
    /**
     * Trick-play step in seconds: ff and rew move the position by 180 s, and goTo receives it
     * multiplied by 1000 as milliseconds.
     */
    private static final int FAST_TIMESTEP = 180;
    
    private RelativeLayout videoFrame;
    private VideoView display;
    private HlsMediaController controller;
    private View mseToggle;
    private MseFlipper mseFlipper;
    
    /**
     * Reports onStartPlayback once a seek started by goTo completes; it is attached to each
     * MediaPlayer in onPrepared.
     */
    private OnSeekCompleteListener seekListener;
    
    private boolean paused;
    /**
     * The object being played; its position is refreshed by pullPlayable, and it is null after
     * stop, completion or before the first setItvObject.
     */
    private ItvPlayableObject currentlyPlayingObject;
    protected PlayerListener playerListener;
    
    private GestureDetector mGestureDetector;
    /**
     * playerActive is set by start and cleared by stop and completion; initialSeek is set in
     * onPrepared and cleared once the seek to the stored start position is issued.
     */
    private boolean playerActive, initialSeek;
    /**
     * True from setItvObject until onPrepared runs for the new stream.
     */
    private boolean preparing;
    private RelativeLayout mParentView;
    private Context mContext;
    /**
     * Receives the play count and play time; built from the session's device id whether or not
     * device tracking is enabled.
     */
    private TrackingDataManager.TrackingInfoProvider mProvider;
    
    public HlsPlayer(Context context, RelativeLayout parentView) {
        this(context, null, parentView);
    }
    
    /**
     * Constructor. You must call this from the UI thread
     * @param context The Context to create the VideoView
     */
    protected HlsPlayer(Context context, String path, RelativeLayout parentView) {
        ItvLog.d(TAG, "Instantiating player");
        mContext = context;
        seekListener = new OnSeekCompleteListener();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // The inflated frame holds the VideoView and the optional multi-screen toggle and flipper;
        // any of these lookups can return null if the layout lacks the id.
        videoFrame = (RelativeLayout)inflater.inflate(R.layout.hls_player, null);
        display = (VideoView)videoFrame.findViewById(R.id.hls_player_window);
        mseToggle = videoFrame.findViewById(R.id.mse_toggle);
        mseFlipper = (MseFlipper)videoFrame.findViewById(R.id.mse_flipper);
        
        mParentView = parentView;
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mParentView.addView(videoFrame, params);

        // The controller gets a back reference so its seek and visibility actions can call into
        // this player.
        controller = new HlsMediaController(context);
        controller.setHlsPlayer(this);
        controller.setMseToggle(mseToggle);
        mGestureDetector = new GestureDetector(mContext, new PlayerGestureListener(mGestureListener));
        
        // All touches on the frame go to the GestureDetector, which turns them into calls on
        // mGestureListener.
        videoFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
        
        display.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            	// The playable is pulled before currentlyPlayingObject is cleared, since
            	// pullPlayable returns null afterwards.
            	PlayableCopy playable = pullPlayable();
                inactiveHandler.removeMessages(3);
                playerActive = false;
                hide();
                currentlyPlayingObject = null;
                if (playerListener != null && playable != null) {
                	playerListener.onFinish(playable, mMode);
                }
            }
        });
        display.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // We don't know what kind of error happened, use default values
                if (playerListener != null) playerListener.onError(pullPlayable(), mMode, -1);
                stop(false);
                // Removing all views from the parent also detaches the video frame, so this player
                // shows nothing more until it is added to a view again.
                mParentView.removeAllViews();
                mp.release();
                ItvLog.e(TAG, "error playing video! Releasing MediaPlayer");
                return true;
            }
        });
        display.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Each successful prepare counts one play and starts the 5 s play-time ticks. The
                // ticks are stopped by stop() and on completion.
                mProvider.addPlayCount(1);
                inactiveHandler.sendEmptyMessageDelayed(3, 5000);
                // The seek listener must be attached to each newly prepared MediaPlayer, because a
                // new one is created for every path set on the VideoView.
                mp.setOnSeekCompleteListener(seekListener);
                if (currentlyPlayingObject != null) {
                    ItvLog.d(TAG, "Starting from " + currentlyPlayingObject.getPosition());
                }
                preparing = false;
                initialSeek = true;
                // The initial seek is deferred to the handler, which retries until the duration is
                // known.
                inactiveHandler.sendEmptyMessage(2);
                if (playerListener != null && currentlyPlayingObject != null) {
                    try {
                        playerListener.onStartPlayback(clonePlayable(), mMode);
                    } catch (NoPlayableException e) {}
                }
            }
        });
                
        SessionDataManager session = ItvSession.getInstance().getSessionData();
        // Any InstantiationException from this block is logged and construction continues without
        // tracking being instantiated.
        try {
            mProvider = new TrackingDataManager.TrackingInfoProvider(session.getDeviceId());
            if (session.hasDeviceTracking()) {
                TrackingDataManager.instantiate(context, session.getTrackingData(), mProvider, session, session.getEdgeManager(), session.hasStreamManagement());
            }
        } catch (InstantiationException e) {
            ItvLog.e(TAG, "Failed to instantiate TrackingDataManager", e);
        }
        
        preparing = false;
        
        // Multi-screen actions are wired only when the layout supplies both the toggle and the
        // flipper.
        if (isMseEnabled()) {
            mseFlipper.addAction(R.string.mse_action_push, R.id.mse_list_push, false, new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    mseFlipper.hide();
                    
                    ItvPlayableObject playable = pullPlayable();
                    
                    try {
                        // The target device is taken from the tag of the clicked list entry, and
                        // the push carries the current playable with its freshly refreshed
                        // position in seconds.
                        StbManager.getInstance().sendPushCommand((ItvScreenDevice)v.getTag(), playable, playable.getPosition());
                    } catch (StbManager.DeviceNotFoundException e) {
                        ItvLog.d(TAG, e.getDevice() + " not found");
                    } catch (InstantiationException e) {
                        ItvLog.e(TAG, "Push command failed", e);
                    }
                }
            });
            
            mseToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The controller and the toggle are hidden first so only the device list is
                    // left on screen.
                    try {
                        controller.hide(false);
                        mseToggle.setVisibility(View.GONE);
                        mseFlipper.showList(null, null);
                    } catch (InstantiationException e) {
                    }
                }
            });
        }
    }
    
    @Override
    public void onControllerSet(View controllerOne) {
        
    }

    @Override
    public TrackingDataManager.TrackingInfoProvider getTrackingProvider() {
        return mProvider;
    }
    
    private PlayerManager fullScreenManager;
    
    @Override
    public void setFullScreenManager(PlayerManager manager) {
        fullScreenManager = manager;
    }

    protected PlayerManager getPlayerManager() {
        return fullScreenManager;
    }
    /**
     * Sets the PlayerListener
     * @param _playerListener The PlayerListener to handle callbacks
     */
    @Override
    public void setPlayerListener(PlayerListener _playerListener) {
        playerListener = _playerListener;
    }
    
    HlsMediaController getController() {
        return controller;
    }
    
    RelativeLayout getParent() {
        return mParentView;
    }
    
    @Override
    public void resetSurface() {
        
    }

    @Override
    public boolean isSeekable() {
        // Seeking is treated as possible only when the stream allows both directions.
        return display.canSeekBackward() && display.canSeekForward();
    }

    @Override
    public boolean isPaused() {
        return paused;
    }
    
    /**
     * Returns milliseconds, while getPosition returns seconds.
     */
    int getDuration() {
        return display.getDuration();
    }
    
    @Override
    public int getPosition() {
        // Truncates milliseconds to whole seconds, e.g. 65,400 ms gives 65.
        return display.getCurrentPosition()/1000;
    }

    /* package */void goTo(int position) {
        if (!currentlyPlayingObject.isTrickplayAllowed()) {
            return;
        }
        
        PlayableCopy currentPlayable = pullPlayable();
        if (currentPlayable != null) {
            boolean forward = (currentPlayable.getPosition() * 1000) < position;
            int gap = Math.abs(currentPlayable.getPosition() - position / 1000);
            playerListener.onSeek(currentPlayable, mMode, forward, gap);
            Playable targetPlayable = pullPlayable();
            if (targetPlayable != null) {
                ItvLog.d(TAG, "Setting position to " + position);
                targetPlayable.setPosition(position / 1000);
                seekListener.setPlayable(targetPlayable);
            }
            display.seekTo(position);
            // Stopping the controller's time updates keeps its display from showing the old
            // position while the seek is in progress.
            controller.stopTimeUpdate();
        }
    }

    @Override
    public void start() {
        // clonePlayable throws when no object is loaded; playback still starts and only the
        // listener notification is skipped.
        show();
        display.start();
        playerActive = true;
        paused = false;
        try {
            playerListener.onStartPlayback(clonePlayable(), mMode);
        } catch (NoPlayableException e) {
            ItvLog.w(TAG, "Start Failed No Playable Set");
        }
    }

    @Override
    public void pause() {
        if (currentlyPlayingObject != null) {
            // Only ASSET objects are bookmarked, using the current display position in seconds.
            if (currentlyPlayingObject.getType() == ItvObjectType.ASSET) {
                ItvLog.d(TAG, "Setting bookmark from pause()");
                fullScreenManager.setBookmark(pullPlayable(), getPosition());
            }
            playerListener.onPause(pullPlayable(), mMode);
        }
        // The VideoView is paused even when no object is loaded, but the listener is then not
        // notified.
        display.pause();
        paused = true;
    }

    @Override
    public void resume() {
        show();
        display.start();
        // Resuming without a loaded object leaves the player marked inactive.
        playerActive = currentlyPlayingObject != null;
        paused = false;
        try {
            playerListener.onStartPlayback(clonePlayable(), mMode);
        } catch (NoPlayableException e) {
            ItvLog.w(TAG, "Resume Failed No Playable Set");
        }
    }

    @Override
    public void stop() {
        // The no-argument stop reports byParental as true to the listener.
        stop(true);
    }
    
    @Override
    public void stop(boolean byParental) {
        // Stopping the tracking ticks comes first. The listener is notified while
        // currentlyPlayingObject still exists, because pullPlayable returns null once it is
        // cleared below. When a listener is set, that call also refreshes the position the
        // bookmark uses.
        inactiveHandler.removeMessages(3);
        if (playerListener != null) {
            playerListener.onStop(pullPlayable(), mMode, byParental, false);
        }
        if (currentlyPlayingObject != null && currentlyPlayingObject.getType() == ItvObjectType.ASSET) {
            ItvLog.d(TAG, "Setting bookmark from stop()");
            fullScreenManager.setBookmark(currentlyPlayingObject, currentlyPlayingObject.getPosition());
        }
        // Removes the loading overlay in case playback is stopped before message 1 has removed it.
        if (mParentView.findViewWithTag("INACTIVE") != null) {
            mParentView.removeView(mParentView.findViewWithTag("INACTIVE"));
        }
        display.stopPlayback();
        try {
            controller.hide(true);
        } catch (InstantiationException e) {
            ItvLog.w(TAG,e.toString());
        }
        playerActive = false;
        currentlyPlayingObject = null;
        hide();
    }
    
    @Override
    public void ff() {
        // getPosition() is in seconds, goTo() and getDuration() work in milliseconds
        if (currentlyPlayingObject.isTrickplayAllowed() && getPosition() < getDuration() / 1000 - FAST_TIMESTEP) {
            // With a duration of 3,600,000 ms (3600 s), ff works only below 3420 s; from 100 s it
            // calls goTo(280000).
            goTo((getPosition() + FAST_TIMESTEP) * 1000);
        }
    }
    
    @Override
    public void rew() {
        // Rewind requires more than 180 s played; from 200 s it calls goTo(20000).
        if (currentlyPlayingObject.isTrickplayAllowed() && getPosition() > FAST_TIMESTEP) {
            goTo((getPosition() - FAST_TIMESTEP) * 1000);
        }
    }
    
    private void setHlsStream(String hlsStream) {
        ItvLog.d(TAG, "" + hlsStream);
        // A null URL is reported as an error with code -1 and no path is set.
        if (hlsStream != null) {
            display.setVideoPath(hlsStream);
        } else if (playerListener != null) {
            playerListener.onError(pullPlayable(), mMode, -1);
        }
    }
    
    @Override
    public boolean setItvObject(Playable itvObject) {
        super.setItvObject(itvObject);
        // The previous object is bookmarked and stopped before currentlyPlayingObject is replaced;
        // stop(false) clears the field and notifies the listener with the old playable.
        preparing = true;
        if (currentlyPlayingObject != null && currentlyPlayingObject.getType() == ItvObjectType.ASSET) {
            ItvLog.d(TAG, "Setting bookmark from setItvObject()");
            fullScreenManager.setBookmark(currentlyPlayingObject, currentlyPlayingObject.getPosition());
        }
        stop(false);
        currentlyPlayingObject = new ItvPlayableObject(itvObject);
        
        // An object without a default playable resource ends in the null-URL error path of
        // setHlsStream.
        setHlsStream(itvObject.getDefaultPlayableResource() != null ? itvObject.getDefaultPlayableResource().getPlaybackUrl() : null);
        // start runs before preparation finishes, so the VideoView begins playback once the stream
        // is prepared. Message 0 then shows the overlay until the position moves.
        start();
        inactiveHandler.sendEmptyMessage(0);
        return true;
    }
    
    Playable getPlayable() {
        return currentlyPlayingObject;
    }

    @Override
    public ItvPlayableObject pullPlayable() {
        // Writes the current display position into the stored object, then returns a new
        // ItvPlayableObject built from it with stopPlayback called on it.
        if (currentlyPlayingObject != null) {
            currentlyPlayingObject.setPosition(getPosition());
            ItvPlayableObject playable = new ItvPlayableObject(currentlyPlayingObject);
            playable.stopPlayback();
            return playable;
        } else {
            return null;
        }
    }
    
    /**
     * Builds the same kind of object as pullPlayable without refreshing the position, and throws
     * instead of returning null.
     */
    private PlayableCopy clonePlayable() throws NoPlayableException {
        if (currentlyPlayingObject != null) {
            ItvPlayableObject playable = new ItvPlayableObject(currentlyPlayingObject);
            playable.stopPlayback();
            return playable;
        }
        throw new NoPlayableException();
    }
    
    @Override
    public void cleanup() {
        // The player is stopped only while playing or paused, but the TrackingDataManager is
        // released in every case.
        if (display.isPlaying() || (paused && playerActive)) {
            stop();
            mParentView.removeAllViews();
        }
        TrackingDataManager.release();
    }
    /**
     * The "INACTIVE" tag is how stop, hide, show and the handler find this overlay; it is added
     * full size on top of the video frame.
     */
    private void showPreparing() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View prep = inflater.inflate(R.layout.player_inactive, null);
        prep.setTag("INACTIVE");
        prep.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mParentView.addView(prep);
    }

    @Override
    public boolean isActive() {
        return playerActive;
    }
    
    /* package */boolean isVisible() {
        return videoFrame.getVisibility() == View.VISIBLE;
    }
    
    @Override
    public void hideController() throws InstantiationException {
        controller.hide(true);
    }
    
    @Override
    public void showController() throws InstantiationException {
        controller.show();
    }
    
    @Override
    public void hide() {
        // The overlay is set to GONE, while the frame is set to INVISIBLE so that it keeps its
        // place in the layout.
        View v = mParentView.findViewWithTag("INACTIVE");
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        videoFrame.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void show() {
        View v = mParentView.findViewWithTag("INACTIVE");
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
        videoFrame.setVisibility(View.VISIBLE);
    }
    
    /**
     * Message codes: 0 shows the "INACTIVE" overlay and starts polling with 1; 1 repeats every 500
     * ms until the position leaves 0, then removes the overlay and marks the object as playing; 2
     * does the one-time seek to the stored start position; 3 adds tracking time every 5 s until
     * stop() or completion removes it.
     */
    Handler inactiveHandler = new Handler() {
        // 5000 ms per tick matches the 5 seconds added by addPlayTime on each tick.
        private int trackingTickPeriod = 5000;
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0: //preparing
                    // Dropping pending 0 and 1 messages keeps repeated setItvObject calls from
                    // running several polling loops at once.
                    removeMessages(0);
                    removeMessages(1);
                    if (mParentView.findViewWithTag("INACTIVE") == null) {
                        showPreparing();
                    }
                    sendEmptyMessageDelayed(1, 500);
                    break;
                case 1: //start
                    // A position of 0 s is taken to mean playback has not really started yet, so
                    // polling repeats every 500 ms.
                    if (getPosition() == 0) {
                        sendEmptyMessageDelayed(1, 500);
                    } else {
                        removeMessages(0);
                        removeMessages(1);
                        if (mParentView.findViewWithTag("INACTIVE") != null) {
                            mParentView.removeView(mParentView.findViewWithTag("INACTIVE"));
                        }
                        videoFrame.performClick();
                        // The stored object is marked as playing only after the position has
                        // moved.
                        currentlyPlayingObject.startPlayback();
                    }
                    break;
                case 2: //seeking to starttime
                    // The seek needs a known duration. If the stored position is 0, the flag stays
                    // set and no retry is posted. If the duration is still 0 and a position is
                    // stored, the check repeats after 500 ms. A stored 90 s becomes seekTo(90000).
                    if (initialSeek && getDuration() > 0) {
                        if (currentlyPlayingObject != null && currentlyPlayingObject.getPosition() > 0) {
                            initialSeek = false;
                            display.seekTo(currentlyPlayingObject.getPosition() * 1000);
                        }
                    } else if (initialSeek && currentlyPlayingObject != null && currentlyPlayingObject.getPosition() > 0) {
                        sendEmptyMessageDelayed(2, 500);
                    }
                    break;
                case 3: //counting time
                    mProvider.addPlayTime(5);
                    sendEmptyMessageDelayed(3, trackingTickPeriod);
                    break;
            }
        }
    };
    
    /**
     * Up and down gestures are forwarded as focus directions. Left, right, double tap and long
     * click do nothing, and a single tap toggles the on-screen controls.
     */
    private OnPlayerGestureListener mGestureListener = new OnPlayerGestureListener() {
        @Override
        public void onGestureUp() {
            if (playerListener != null) {
                playerListener.onGesture(View.FOCUS_UP);
            }
        }
        @Override
        public void onGestureRight() {
        }
        @Override
        public void onGestureLeft() {
        }
        @Override
        public void onGestureDown() {
            if (playerListener != null) {
                playerListener.onGesture(View.FOCUS_DOWN);
            }
        }
        @Override
        public void onDoubleTap() {
        
        }
        @Override
        public void onSingleTap() {
            // While active, a tap hides the controller if it is shown, otherwise hides the device
            // list if that is shown, otherwise shows the controller. The multi-screen toggle is
            // shown as well only when the session has multi-screen and the player is full screen.
            if (isActive()) {
                if (controller.isShown()) {
                    try {
                        controller.hide(true);
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                } else if (mseFlipper != null && mseFlipper.isShown()) {
                    mseFlipper.hide();
                } else {
                    try {
                        controller.show();
                        if (isMseEnabled() && ItvSession.getInstance().getSessionData().hasMultiScreen() && fullScreenManager.isFullScreen()) {
                            mseToggle.setVisibility(View.VISIBLE);
                        }
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
            }
        }
        @Override
        public void onLongClick() {

        }
    };
    
    private boolean isMseEnabled() {
        return mseToggle != null && mseFlipper != null;
    }
    
    /**
     * seekingPlayable is cleared after each completed seek, so one goTo produces at most one
     * callback. The initial seek from message 2 does not set it.
     */
    private final class OnSeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
        public Playable seekingPlayable;
        public void setPlayable(Playable playable) {
            seekingPlayable = playable;
        }
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            ItvLog.d(TAG, "Seek complete playable set " + (seekingPlayable != null));
            if (seekingPlayable != null) {
                playerListener.onStartPlayback(new ItvPlayableObject(seekingPlayable), mMode);
            }
            seekingPlayable = null;
        }
    }
    
    @Override
    public void goFullScreen(boolean fsOrNot) {
        
    }
    
    @Override
    public boolean onBackPressed() throws InstantiationException {
        // Back is consumed only to close the controller or the device list; otherwise it is left
        // to the caller.
        if (controller.isShown()) {
            controller.hide(true);
            return true;
        } else if (mseFlipper.isShown()) {
            mseFlipper.hide();
            return true;
        }
        return false;
    }

    @Override
    public ViewGroup getDetailsOverlay() {
        return null;
    }
    
    /**
     * Extends Throwable, so callers must catch it; clonePlayable throws it only to signal that no
     * object is loaded.
     */
    private static class NoPlayableException extends Throwable {
        private static final long serialVersionUID = 1L;
    }
}
