package com.vallenex.android.itvfusion.devices.shared.players.system;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;

import java.util.Locale;

/**
 * The playback controls of the system player: the position and the duration, updated every second
 * while the controls are shown. The multiscreen toggle, shown by the player next to the controls,
 * hides with them.
 */
public class HlsMediaController {

    private final View mControls;
    private final TextView mCurrentTime;
    private final TextView mDuration;
    private HlsPlayer mPlayer;
    private View mMseToggle;
    private boolean mShown;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            // The player reports the duration in milliseconds and the position in seconds.
            mDuration.setText(formatTime(Math.max(mPlayer.getDuration(), 0)));
            mCurrentTime.setText(formatTime(mPlayer.getPosition() * 1000));
            mHandler.postDelayed(this, 1000);
        }
    };

    public HlsMediaController(Context context) {
        mControls = LayoutInflater.from(context).inflate(R.layout.hls_media_controls, null);
        mControls.setId(R.id.player_controls);
        mControls.setVisibility(View.GONE);
        mCurrentTime = (TextView) mControls.findViewById(R.id.hls_controls_current_time);
        mDuration = (TextView) mControls.findViewById(R.id.hls_controls_duration);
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
        mControls.setVisibility(View.VISIBLE);
        mShown = true;
        mHandler.removeCallbacks(mUpdateTime);
        mHandler.post(mUpdateTime);
    }

    /**
     * @param animated true to fade the controls out, false to remove them at once
     */
    void hide(boolean animated) throws InstantiationException {
        stopTimeUpdate();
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
    }

    void stopTimeUpdate() {
        mHandler.removeCallbacks(mUpdateTime);
    }

    private static String formatTime(int msec) {
        int seconds = msec / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
