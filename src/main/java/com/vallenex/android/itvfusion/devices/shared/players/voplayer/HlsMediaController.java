/*
 * Builds and drives the on-screen playback bar for an HlsPlayer: it inflates the control layout,
 * attaches it to the bottom of the player's RelativeLayout parent, and turns button taps and
 * seek-bar drags into player calls. setHlsPlayer must run before the other methods, since it
 * stores the player and parent view that show, hide and the listeners use. One Handler carries two
 * messages: a self-repeating one-second tick that refreshes duration, position and seek bar while
 * the bar is shown, and a delayed hide that fires five seconds after the last interaction.
 * Fullscreen padding, icons and the audio and subtitle buttons are settled lazily in onPreDraw,
 * which invalidate registers.
 */
package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.views.MediaStreamSelector;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

public class HlsMediaController implements ViewTreeObserver.OnPreDrawListener, ViewTreeObserver.OnGlobalLayoutListener, MediaStreamSelector.OnItemSelectionChangedListener {

    /**
     * Group ids shared with MediaStreamSelector; addStreams routes SUBTITLES and CLOSED_CAPTIONING
     * into one subtitles selector, while onItemSelectionChanged forwards only SUBTITLES and AUDIO
     * choices to the player.
     */
    static final int SUBTITLES = 0;
    static final int CLOSED_CAPTIONING = 1;
    static final int AUDIO = 2;
    private static final String TAG = HlsMediaController.class.getSimpleName();
    private final int CONTROLLER_HEIGHT = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;
    private static boolean isFullSize = false;
    private RelativeLayout parentView;
    private boolean shown;
    private LinearLayout mHlsMediaController;
    private HlsPlayer mHlsPlayer;
    private ImageView pauseResumeButton;
    private ImageView stopButton;
    private ImageView rewButton;
    private ImageView ffButton;
    private ImageView fullscreenButton;
    private ImageView audioButton;
    private ImageView subtitlesButton;
    private SeekBar seekBar;
    private int videoDuration;
    /**
     * True while the user holds the seek-bar thumb; during that time progress changes only update
     * the time label, and the seek happens on release.
     */
    private boolean seekBarLocked;
    private MediaStreamSelector subtitlesSelector;
    private MediaStreamSelector audioSelector;
    private OnVisibilityChangeListener visibilityListener = null;
    private int subtitlesButtonVisibility;
    private int audioButtonVisibility;

    /**
     * Popup size and gap in pixels, read from dimension resources and used to place the selectors
     * above the bar.
     */
    private int selectorWidth;
    private int selectorHeight;
    private int selectorMargin;

    public HlsMediaController(Context context) {

        // Inflated without a parent so that setHlsPlayer can later attach it with its own layout
        // params.
        mHlsMediaController = (LinearLayout) ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.hls_media_controls, null);

        mHlsMediaController.setId(R.id.player_controls);

        pauseResumeButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_pause_resume);
        stopButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_stop);
        rewButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_rew);
        // Fast-forward and rewind start hidden; onPreDraw checks ffButton visibility to find where
        // the left button group ends.
        rewButton.setVisibility(View.GONE);
        ffButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_ff);
        ffButton.setVisibility(View.GONE);
        fullscreenButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_fullscreen);
        audioButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_audio);
        subtitlesButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_subtitles);
        seekBar = (SeekBar) mHlsMediaController.findViewById(R.id.hls_controls_seek);

        mHlsMediaController.setOnClickListener(controllerOnClickListener);
        pauseResumeButton.setOnClickListener(controllerOnClickListener);
        // Clicks are dispatched on the view's tag string, so this initial "pause" tag makes the
        // first tap pause playback; pause() and resume() flip it.
        pauseResumeButton.setTag("pause");

        selectorWidth = context.getResources().getDimensionPixelSize(R.dimen.stream_selector_width);
        selectorHeight = context.getResources().getDimensionPixelSize(R.dimen.stream_selector_height);
        selectorMargin = context.getResources().getDimensionPixelSize(R.dimen.streamSelector_margin);


        // The audio and subtitle buttons are optional in the layout; a selector exists only when
        // its button was found, and later code tests the button or selector for null before using
        // it.
        if(audioButton != null) {
            audioButton.setOnClickListener(controllerOnClickListener);
            audioSelector = new MediaStreamSelector(context);
            audioSelector.setWidth(selectorWidth);
            audioSelector.setHeight(selectorHeight);
            audioSelector.setOnItemSelectionChangedListener(this);
        }

        if(subtitlesButton != null) {
            subtitlesButton.setOnClickListener(controllerOnClickListener);
            subtitlesSelector = new MediaStreamSelector(context);
            subtitlesSelector.setWidth(selectorWidth);
            subtitlesSelector.setHeight(selectorHeight);
            subtitlesSelector.setOnItemSelectionChangedListener(this);
        }

        stopButton.setOnClickListener(controllerOnClickListener);
        rewButton.setOnClickListener(controllerOnClickListener);
        ffButton.setOnClickListener(controllerOnClickListener);
        fullscreenButton.setOnClickListener(controllerOnClickListener);

        seekBar.setOnSeekBarChangeListener(controllerSeekBarChangeListener);
    }

    /**
     * Stores the player and parent that show, hide and every listener dereference, so it must come
     * first. The bar starts INVISIBLE. It is added with LinearLayout params, but RelativeLayout
     * swaps params it does not accept for its own kind when the view is added, which is why the
     * cast below succeeds and ALIGN_PARENT_BOTTOM can be set.
     */
    void setHlsPlayer(HlsPlayer video) {
        seekBarLocked = false;
        mHlsPlayer = video;
        parentView = video.getParent();
        mHlsMediaController.setVisibility(View.INVISIBLE);
        parentView.addView(mHlsMediaController, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                CONTROLLER_HEIGHT));

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mHlsMediaController.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mHlsMediaController.setLayoutParams(p);
        video.onControllerSet(mHlsMediaController);
    }

    boolean isShown() {
        return shown;
    }

    public boolean isFullScreen() {
        return isFullSize;
    }

    /**
     * Registers onPreDraw for the next draw pass; it removes itself only once the padding matches
     * the system insets, so a call here makes the next frame recompute padding, button visibility
     * and icons.
     */
    void invalidate() {
        mHlsMediaController.getViewTreeObserver().addOnPreDrawListener(this);
    }

    /**
     * The pre-draw listener is armed before the view becomes visible so layout is corrected on its
     * first frame, and the duration is read before the first tick so the seek-bar maximum is set
     * when progress arrives.
     */
    void show() {
        invalidate();
        syncPauseResumeButton();
        mHlsMediaController.setVisibility(View.VISIBLE);
        mHlsMediaController.bringToFront();
        parentView.bringChildToFront(mHlsMediaController);
        parentView.requestLayout();
        getVideoDuration();
        if (mHlsPlayer.getPlayerManager() != null) {
            try {
                mHlsPlayer.getPlayerManager().showStatusBar();
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        // Any pending hide is dropped, one tick runs at once and then repeats each second, and a
        // fresh five-second hide is scheduled.
        controllerHandler.removeMessages(MESSAGE_DELAYED_HIDE);
        controllerHandler.sendEmptyMessage(MESSAGE_UPDATE_TIME_SEEKBAR);
        controllerHandler.sendEmptyMessageDelayed(MESSAGE_DELAYED_HIDE, DELAYED_HIDE_DELAY);

        shown = true;
        notifyVisibilityListener();
    }

    /**
     * Restarts the five-second countdown without changing visibility or starting the time tick.
     */
    void continueShowing() {
        controllerHandler.removeMessages(MESSAGE_DELAYED_HIDE);
        controllerHandler.sendEmptyMessageDelayed(MESSAGE_DELAYED_HIDE, DELAYED_HIDE_DELAY);
    }

    /**
     * The listener is detached while the selector is filled, so any selection change raised while
     * adding, such as applying currentSelection, is not passed back to the player as a user
     * choice. Unknown group ids are ignored.
     */
    void addStreams(boolean isEnabled, int title, int groupId, int currentSelection, HlsPlayer.Track... streams) {
        switch (groupId) {
            
            case SUBTITLES:
            case CLOSED_CAPTIONING:
                if(subtitlesButton != null) {
                    subtitlesButton.setEnabled(true);
                    subtitlesSelector.setOnItemSelectionChangedListener(null);
                    subtitlesSelector.add(isEnabled, title, groupId, currentSelection, streams);
                    subtitlesSelector.setOnItemSelectionChangedListener(this);
                }
                break;
            case AUDIO:
                if(audioButton != null) {
                    audioButton.setEnabled(true);
                    audioSelector.setOnItemSelectionChangedListener(null);
                    audioSelector.add(isEnabled, title, groupId, currentSelection, streams);
                    audioSelector.setOnItemSelectionChangedListener(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the bar to a no-streams state: both selectors closed and emptied, their buttons
     * disabled until addStreams enables them again, pause icon and tag restored, and both time
     * labels made visible.
     */
    void resetControls() {

        if(subtitlesButton != null) {
            subtitlesButton.setEnabled(false);
            subtitlesSelector.dismiss();
            subtitlesSelector.clearAll();
        }

        if(audioButton != null) {
            audioButton.setEnabled(false);
            audioSelector.dismiss();
            audioSelector.clearAll();
        }

        pauseResumeButton.setImageResource(R.drawable.player_control_pause);
        pauseResumeButton.setTag("pause");

        // restore times
        mHlsMediaController.findViewById(R.id.hls_controls_current_time).setVisibility(View.VISIBLE);
        mHlsMediaController.findViewById(R.id.hls_controls_duration).setVisibility(View.VISIBLE);
    }

    void hideStreamSelection() {
        if(audioSelector != null)
            audioSelector.dismiss();
        if(subtitlesSelector != null)
            subtitlesSelector.dismiss();
    }

    /**
     * Cancels both the pending hide and the time tick so nothing keeps updating a hidden bar. Uses
     * GONE rather than INVISIBLE; the status bar is hidden again only when the player manager
     * reports fullscreen.
     */
    void hide() throws InstantiationException {
        controllerHandler.removeMessages(MESSAGE_DELAYED_HIDE);
        controllerHandler.removeMessages(MESSAGE_UPDATE_TIME_SEEKBAR);
        hideStreamSelection();
        mHlsMediaController.setVisibility(View.GONE);
        if (mHlsPlayer.getPlayerManager() != null && mHlsPlayer.getPlayerManager().isFullScreen()) {
            mHlsPlayer.getPlayerManager().hideStatusBar();
        }
        shown = false;
        notifyVisibilityListener();
    }

    void goFullScreen() throws InstantiationException {
        invalidate();
        if (mHlsPlayer.getPlayerManager() != null) {
            mHlsPlayer.getPlayerManager().goFullScreen();
        }
    }

    /**
     * Pads the controller by the system UI insets in fullscreen; returns true when the padding was already right.
     */
    private boolean adjustPadding(boolean isPlayerFullscreen) {
        // In fullscreen the bar is padded by the window's system UI insets so its buttons sit
        // inside them; otherwise padding is zero. Returns false whenever it had to change the
        // padding, so onPreDraw waits for a later pass to finish.
        final View con = mHlsMediaController;
        Window window = ((Activity) con.getContext()).getWindow();

        // Set padding:
        final Rect insets;
        if (isPlayerFullscreen) {
            insets = UIUtils.getSystemUiInsets(window);
        } else {
            insets = new Rect(0, 0, 0, 0);
        }

        final Rect currentPadding = new Rect(mHlsMediaController.getPaddingLeft(), mHlsMediaController.getPaddingTop(),
                mHlsMediaController.getPaddingRight(), mHlsMediaController.getPaddingBottom());
        boolean paddingUpdated = currentPadding.equals(insets);
        if (!paddingUpdated) {
            con.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        }
        return paddingUpdated;
    }

    /**
     * After restoring size the hide message is sent with no delay, so the bar goes away at once
     * unless the player is inactive or paused, in which case the handler leaves it shown.
     */
    void restoreSize() throws InstantiationException {
        invalidate();
        if (mHlsPlayer.getPlayerManager() != null) {
            mHlsPlayer.getPlayerManager().restoreSize();
            controllerHandler.removeMessages(MESSAGE_DELAYED_HIDE);
            controllerHandler.sendEmptyMessage(MESSAGE_DELAYED_HIDE);
        }
    }

    /**
     * Goes through the fullscreen button's click listener so the toggle takes the same
     * tag-dispatch path as a tap.
     */
    public void switchSize() {
        fullscreenButton.performClick();
    }

    public void pause() {
        mHlsPlayer.pause();
        pauseResumeButton.setTag("resume");
        pauseResumeButton.setImageResource(R.drawable.player_control_play);
    }

    public void resume() {
        mHlsPlayer.start();
        pauseResumeButton.setTag("pause");
        pauseResumeButton.setImageResource(R.drawable.player_control_pause);
    }

    void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        visibilityListener = listener;
    }

    /**
     * Reads the duration, writes it to the duration label and uses it as the seek-bar maximum, so
     * progress and duration share one scale.
     */
    private void getVideoDuration() {
        videoDuration = mHlsPlayer.getDuration();
        ((TextView) mHlsMediaController.findViewById(R.id.hls_controls_duration)).setText(formatTime(videoDuration));
        seekBar.setMax(videoDuration);
    }

    private void updateSeekBar() {
        // The player position is multiplied by 1000 to put it on the millisecond scale formatTime
        // works in; a position of 90 becomes 90000, shown as 00:01:30.
        int currentPosition = mHlsPlayer.getPosition() * 1000;
        ((TextView) mHlsMediaController.findViewById(R.id.hls_controls_current_time)).setText(formatTime(currentPosition));
        seekBar.setProgress(currentPosition);
    }

    /**
     * Shows the thumb's position rather than the player's, so the label follows a drag before any
     * seek is made.
     */
    private void updateTimeDisplay() {
        int currentPosition = seekBar.getProgress();
        ((TextView) mHlsMediaController.findViewById(R.id.hls_controls_current_time)).setText(formatTime(currentPosition));
    }

    /**
     * Formats milliseconds as an optionally signed hh:mm:ss, e.g. 3725000 becomes 01:02:05. Hours
     * are not wrapped, so 90000000 gives 25:00:00.
     */
    private String formatTime(int msec) {
        // live streams show the offset from the live edge
        if (mHlsPlayer.getMode() == MinervaPlayer.PlayMode.LIVE) {
            // With a duration of 60000 and a position of 45000, live mode yields -15000, shown as
            // -00:00:15.
            msec -= videoDuration;
        }
        String sign = "";
        if (msec < 0) {
            sign = "-";
            msec = -msec;
        }
        // Whole seconds are used throughout, so leftover milliseconds are dropped: 1999 shows as
        // 00:00:01.
        int sec = (msec / 1000) % 60 % 60;
        int min = (msec / 1000) / 60 % 60;
        int hour = (msec / 1000) / 60 / 60;
        return sign + String.format("%02d:%02d:%02d", hour, min, sec);
    }

    /**
     * Stops the repeating tick; resumeTimeUpdate restarts it only while the bar is shown.
     */
    void stopTimeUpdate() {
        controllerHandler.removeMessages(MESSAGE_UPDATE_TIME_SEEKBAR);
    }

    public void resumeTimeUpdate() {
        if (isShown()) {
            // Removing first keeps a single tick chain running instead of stacking a second
            // one-second loop.
            controllerHandler.removeMessages(MESSAGE_UPDATE_TIME_SEEKBAR);
            controllerHandler.sendEmptyMessage(MESSAGE_UPDATE_TIME_SEEKBAR);
        }
    }

    /**
     * Runs on each draw pass while registered. Returning false cancels that pass; when the padding
     * had to change the listener stays, so the next pass sees the new padding, finishes the setup
     * and unregisters. Any open selector popup is closed on every pass.
     */
    @Override
    public boolean onPreDraw() {
        hideStreamSelection();
        // The fullscreen toggle is shown only when the player manager supports a half-screen size;
        // INVISIBLE keeps its space, so the button positions read below stay stable.
        int visibility = mHlsPlayer.getPlayerManager() != null && mHlsPlayer.getPlayerManager().isHalfscreenSupported() ? View.VISIBLE : View.INVISIBLE;
        fullscreenButton.setVisibility(visibility);
        boolean isPlayerFullscreen = false;
        // An InstantiationException from the manager leaves the player treated as not fullscreen.
        try {
            isPlayerFullscreen = mHlsPlayer.getPlayerManager() != null && mHlsPlayer.getPlayerManager().isFullScreen();
        } catch (InstantiationException e) {
        }
        boolean paddingUpdated = adjustPadding(isPlayerFullscreen);

        if (paddingUpdated) {
            mHlsMediaController.getViewTreeObserver().removeOnPreDrawListener(this);

            // Stream buttons are shown only in fullscreen and only when both exist; before they
            // are shown the player refills both selectors.
            if(audioButton != null && subtitlesButton != null) {
                if (!isPlayerFullscreen) {
                    audioButton.setVisibility(View.GONE);
                    subtitlesButton.setVisibility(View.GONE);
                } else {
                    mHlsPlayer.setSubtitleStreamsInController();
                    mHlsPlayer.setAudioStreamsInController();
                    audioButton.setVisibility(View.VISIBLE);
                    subtitlesButton.setVisibility(View.VISIBLE);
                    // Centres the audio button with a right margin: with the left group ending at
                    // 300 px, the toggle starting at 900 px and an 80 px button, the margin is 600
                    // / 2 - 80 = 220. A zero or negative result leaves the margin unchanged.
                    int leftButtonsEnd = ffButton.getVisibility() == View.VISIBLE ? ffButton.getRight() : stopButton.getRight();
                    int stretchButtonStart = fullscreenButton.getLeft();
                    int audioMargin = ((stretchButtonStart - leftButtonsEnd) / 2) - audioButton.getWidth();
                    if (audioMargin > 0) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) audioButton.getLayoutParams();
                        params.rightMargin = audioMargin;
                        audioButton.setLayoutParams(params);
                    }
                }
            }

            if (fullscreenButton != null) {
                if (isPlayerFullscreen) {
                    fullscreenButton.setImageResource(R.drawable.player_control_shrink);
                } else {
                    fullscreenButton.setImageResource(R.drawable.player_control_expand);
                }
            }

            if(pauseResumeButton != null) {
                syncPauseResumeButton();
            }

            // The listener also hears the visibility after fullscreen-dependent setup, not only on
            // show and hide.
            notifyVisibilityListener();
        }

        return false;
    }

    private void notifyVisibilityListener() {
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(mHlsMediaController.getVisibility());
        }
    }

    private void syncPauseResumeButton() {
        if (pauseResumeButton != null) {
            if (mHlsPlayer.isPaused()) {
                pauseResumeButton.setTag("resume");
                pauseResumeButton.setImageResource(R.drawable.player_control_play);
            } else {
                pauseResumeButton.setTag("pause");
                pauseResumeButton.setImageResource(R.drawable.player_control_pause);
            }

        }
    }

    @Override
    public void onGlobalLayout() {
    }

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(int visibility);
    }

    /**
     * Called by either selector when the user picks a track. A CLOSED_CAPTIONING group reaches
     * neither setter here. The hide countdown is scheduled again because opening a selector
     * cancelled it.
     */
    @Override
    public void onItemSelectionChanged(int groupId, HlsPlayer.Track key) {
        ItvLog.d(TAG, "onItemSelectionChanged " + groupId + ":" + key);
        switch (groupId) {
            case SUBTITLES:
                mHlsPlayer.setSubtitlesStream(key);
                break;

            case AUDIO:
                mHlsPlayer.setAudioStream(key);
                break;
            
            default:
        }

        controllerHandler.sendEmptyMessageDelayed(MESSAGE_DELAYED_HIDE, DELAYED_HIDE_DELAY);
    }

    /**
     * Dispatches on the clicked view's tag string rather than its id. Paths that do not return
     * re-arm the five-second hide; the two that open a selector return early with the hide
     * cancelled, so the bar stays up while the popup is open. Manager calls may throw
     * InstantiationException, which is logged and ends the click.
     */
    private View.OnClickListener controllerOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItvLog.d(TAG, "clicked button " + v.getTag());
            try {
                if (v.getTag().equals("pause")) {
                    pause();
                } else if (v.getTag().equals("resume")) {
                    resume();
                } else if (v.getTag().equals("stop")) {
                    mHlsPlayer.stop(false);
                    // Stop sets the play icon but leaves the tag unchanged, so the next tap on
                    // that button still follows its current tag.
                    pauseResumeButton.setImageResource(R.drawable.player_control_play);
                } else if (v.getTag().equals("ff")) {
                    mHlsPlayer.ff();
                } else if (v.getTag().equals("rew")) {
                    mHlsPlayer.rew();
                } else if (v.getTag().equals("fullscreen")) {
                    // Without a player manager there is no fullscreen state to toggle, so the
                    // click does nothing and the hide timer is not re-armed.
                    if (mHlsPlayer.getPlayerManager() == null) {
                        return;
                    }
                    boolean isCurrentlyFullscreen = mHlsPlayer.getPlayerManager().isFullScreen();
                    mHlsPlayer.goFullScreen(!isCurrentlyFullscreen);
                } else if (v.getTag().equals("subtitles")) {
                    hideStreamSelection();
                    if(subtitlesSelector != null) {
                        if (!subtitlesSelector.isDisplayed()) {
                            mHlsPlayer.setSubtitleStreamsInController();
                            // The player refills the selector first so it lists the current
                            // tracks; the popup is placed half its width left of the button's x,
                            // and above the bar's top by its height plus the margin.
                            subtitlesSelector.showAtLocation(v, Gravity.NO_GRAVITY, (int)v.getX() - selectorWidth / 2,
                                    ((int) mHlsMediaController.getY()) - selectorHeight - selectorMargin);
                            controllerHandler.removeMessages(MESSAGE_DELAYED_HIDE);
                            return;
                        } else subtitlesSelector.dismiss();
                    }
                } else if (v.getTag().equals("audio")) {
                    hideStreamSelection();
                    if(audioSelector != null) {
                        if (!audioSelector.isDisplayed()) {
                            mHlsPlayer.setAudioStreamsInController();
                            audioSelector.showAtLocation(v, Gravity.NO_GRAVITY, (int) v.getX() - selectorWidth / 2,
                                    ((int) mHlsMediaController.getY()) - selectorHeight - selectorMargin);
                            controllerHandler.removeMessages(MESSAGE_DELAYED_HIDE);
                            return;
                        } else audioSelector.dismiss();
                    }
                }
                controllerHandler.removeMessages(MESSAGE_DELAYED_HIDE);
                controllerHandler.sendEmptyMessageDelayed(MESSAGE_DELAYED_HIDE, DELAYED_HIDE_DELAY);
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };

    /**
     * Both message ids are handled by controllerHandler; DELAYED_HIDE_DELAY is in milliseconds.
     */
    private static final int DELAYED_HIDE_DELAY = 5 * 1000; // 5 seconds
    private static final int MESSAGE_DELAYED_HIDE = 0;
    private static final int MESSAGE_UPDATE_TIME_SEEKBAR = 1;
    private SeekBar.OnSeekBarChangeListener controllerSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // A user change outside a drag, such as from keys, seeks at once and re-arms the hide;
        // changes during a drag and progress set by code only refresh the time label.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (fromUser && !seekBarLocked) {
                mHlsPlayer.goTo(progress);
                controllerHandler.removeMessages(MESSAGE_DELAYED_HIDE);
                controllerHandler.sendEmptyMessageDelayed(MESSAGE_DELAYED_HIDE, DELAYED_HIDE_DELAY);
            } else {
                updateTimeDisplay();
            }
        }

        // Clears every pending message, both the hide and the tick, so the bar cannot vanish and
        // the thumb is not moved by updates while the user holds it.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seekBarLocked = true;
            controllerHandler.removeCallbacksAndMessages(null);
        }

        // The seek to the released position happens here. The tick is not restarted, so the label
        // and bar stay put until show or resumeTimeUpdate schedules it again.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekBarLocked = false;
            mHlsPlayer.goTo(seekBar.getProgress());
            controllerHandler.removeMessages(MESSAGE_DELAYED_HIDE);
            controllerHandler.sendEmptyMessageDelayed(MESSAGE_DELAYED_HIDE, DELAYED_HIDE_DELAY);
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the creating thread, so messages are handled
     * on the thread that constructed the controller.
     */
    private Handler controllerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_DELAYED_HIDE:
                    try {
                        // The bar stays visible while the player is paused or inactive, but the
                        // tick is stopped either way, so a paused bar shows a frozen position.
                        if (mHlsPlayer.isActive() && !mHlsPlayer.isPaused()) {
                            hide();
                        }
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                    removeMessages(MESSAGE_UPDATE_TIME_SEEKBAR);
                    break;
                case MESSAGE_UPDATE_TIME_SEEKBAR:
                    // Duration is re-read on every tick, so the seek-bar maximum follows any
                    // change the player reports.
                    getVideoDuration();
                    updateSeekBar();

                    // Reschedules itself one second later; the loop runs until hide, the delayed
                    // hide, stopTimeUpdate or a touch on the seek bar removes it.
                    sendEmptyMessageDelayed(MESSAGE_UPDATE_TIME_SEEKBAR, 1000);
                    break;
            }
        }
    };

}
