package com.vallenex.android.itvfusion.devices.shared.players.system;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.utils.ItvLog;

import java.util.Locale;

/**
 * The playback controls of the system player: pause/resume, stop, rewind, fast forward, the size
 * switch and a seek bar with the position and the duration. Shown on demand, the controls hide
 * again after a few seconds of playback. The multiscreen toggle, shown by the player next to the
 * controls, hides with them.
 */
public class HlsMediaController {

    private static final String TAG = HlsMediaController.class.getSimpleName();
    private static final int HIDE_DELAY = 5 * 1000;
    private static final int MESSAGE_HIDE = 0;
    private static final int MESSAGE_UPDATE_TIME = 1;

    private final LinearLayout mControls;
    private final ImageView mPauseResume;
    private final ImageView mFullscreen;
    private final SeekBar mSeekBar;
    private final TextView mCurrentTime;
    private final TextView mDuration;
    private HlsPlayer mPlayer;
    private View mMseToggle;
    private boolean mShown;
    private boolean mSeeking;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_HIDE:
                    // A paused player keeps its controls on screen.
                    if (mPlayer.isActive() && !mPlayer.isPaused()) {
                        try {
                            hide(true);
                        } catch (InstantiationException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                    }
                    break;
                case MESSAGE_UPDATE_TIME:
                    updateTime();
                    sendEmptyMessageDelayed(MESSAGE_UPDATE_TIME, 1000);
                    break;
            }
        }
    };

    public HlsMediaController(Context context) {
        mControls = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.hls_media_controls, null);
        mControls.setId(R.id.player_controls);
        mControls.setVisibility(View.GONE);

        mPauseResume = (ImageView) mControls.findViewById(R.id.hls_controls_pause_resume);
        mFullscreen = (ImageView) mControls.findViewById(R.id.hls_controls_fullscreen);
        mSeekBar = (SeekBar) mControls.findViewById(R.id.hls_controls_seek);
        mCurrentTime = (TextView) mControls.findViewById(R.id.hls_controls_current_time);
        mDuration = (TextView) mControls.findViewById(R.id.hls_controls_duration);

        mPauseResume.setOnClickListener(mClickListener);
        mFullscreen.setOnClickListener(mClickListener);
        mControls.findViewById(R.id.hls_controls_stop).setOnClickListener(mClickListener);
        mControls.findViewById(R.id.hls_controls_rew).setOnClickListener(mClickListener);
        mControls.findViewById(R.id.hls_controls_ff).setOnClickListener(mClickListener);
        // This player has no track selection.
        hideIfPresent(R.id.hls_controls_audio);
        hideIfPresent(R.id.hls_controls_subtitles);
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);
    }

    /**
     * Puts the controls at the bottom of the player's parent.
     */
    void setHlsPlayer(HlsPlayer player) {
        mPlayer = player;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        player.getParent().addView(mControls, params);
        player.onControllerSet(mControls);
    }

    void setMseToggle(View mseToggle) {
        mMseToggle = mseToggle;
    }

    boolean isShown() {
        return mShown;
    }

    void show() throws InstantiationException {
        PlayerManager manager = mPlayer.getPlayerManager();
        boolean fullscreen = false;
        if (manager != null) {
            manager.showStatusBar();
            fullscreen = manager.isFullScreen();
        }
        mFullscreen.setImageResource(fullscreen ? R.drawable.player_control_shrink : R.drawable.player_control_expand);
        mFullscreen.setVisibility(manager != null && manager.isHalfscreenSupported() ? View.VISIBLE : View.INVISIBLE);
        syncPauseResume();
        mSeekBar.setEnabled(mPlayer.isSeekable());

        mControls.animate().cancel();
        mControls.setAlpha(1f);
        mControls.setVisibility(View.VISIBLE);
        mShown = true;
        mHandler.removeMessages(MESSAGE_UPDATE_TIME);
        mHandler.sendEmptyMessage(MESSAGE_UPDATE_TIME);
        scheduleHide();
    }

    /**
     * @param animated true to fade the controls out, false to remove them at once
     */
    void hide(boolean animated) throws InstantiationException {
        mHandler.removeMessages(MESSAGE_HIDE);
        mHandler.removeMessages(MESSAGE_UPDATE_TIME);
        mShown = false;
        if (mMseToggle != null) {
            mMseToggle.setVisibility(View.GONE);
        }
        if (animated && mControls.getVisibility() == View.VISIBLE) {
            mControls.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (!mShown) {
                        mControls.setVisibility(View.GONE);
                    }
                    mControls.setAlpha(1f);
                }
            });
        } else {
            mControls.animate().cancel();
            mControls.setVisibility(View.GONE);
        }
        PlayerManager manager = mPlayer.getPlayerManager();
        if (manager != null && manager.isFullScreen()) {
            manager.hideStatusBar();
        }
    }

    void stopTimeUpdate() {
        mHandler.removeMessages(MESSAGE_UPDATE_TIME);
    }

    private void scheduleHide() {
        mHandler.removeMessages(MESSAGE_HIDE);
        mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE, HIDE_DELAY);
    }

    private void hideIfPresent(int id) {
        View view = mControls.findViewById(id);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void syncPauseResume() {
        mPauseResume.setImageResource(mPlayer.isPaused() ? R.drawable.player_control_play : R.drawable.player_control_pause);
    }

    private void updateTime() {
        // The player reports the duration in milliseconds and the position in seconds.
        int duration = Math.max(mPlayer.getDuration(), 0);
        int position = mPlayer.getPosition() * 1000;
        mSeekBar.setMax(duration);
        if (!mSeeking) {
            mSeekBar.setProgress(position);
        }
        mDuration.setText(formatTime(duration));
        mCurrentTime.setText(formatTime(mSeeking ? mSeekBar.getProgress() : position));
    }

    private static String formatTime(int msec) {
        int seconds = msec / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            try {
                if (id == R.id.hls_controls_pause_resume) {
                    if (mPlayer.isPaused()) {
                        mPlayer.resume();
                    } else {
                        mPlayer.pause();
                    }
                    syncPauseResume();
                } else if (id == R.id.hls_controls_stop) {
                    mPlayer.stop(false);
                    return;
                } else if (id == R.id.hls_controls_rew) {
                    mPlayer.rew();
                } else if (id == R.id.hls_controls_ff) {
                    mPlayer.ff();
                } else if (id == R.id.hls_controls_fullscreen) {
                    PlayerManager manager = mPlayer.getPlayerManager();
                    if (manager != null) {
                        if (manager.isFullScreen()) {
                            manager.restoreSize();
                        } else {
                            manager.goFullScreen();
                        }
                        mFullscreen.setImageResource(manager.isFullScreen()
                                ? R.drawable.player_control_shrink : R.drawable.player_control_expand);
                    }
                }
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
            scheduleHide();
        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                mCurrentTime.setText(formatTime(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mSeeking = true;
            mHandler.removeMessages(MESSAGE_HIDE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mSeeking = false;
            mPlayer.goTo(seekBar.getProgress());
            scheduleHide();
        }
    };
}
