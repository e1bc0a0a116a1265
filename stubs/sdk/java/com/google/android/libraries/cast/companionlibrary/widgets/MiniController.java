// Stand-in for the Cast companion library's MiniController (this app's fork): only what this app calls or overrides.
package com.google.android.libraries.cast.companionlibrary.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.CastManagerMessageListener;

/**
 * A bar with the cast media's title, subtitle and a play/pause button. VideoCastManager shows
 * its state here while the bar is attached, and hides the bar when no media is loaded. A click on
 * the bar opens the target activity, or tells the app's listener when the media is LOCKED.
 */
public class MiniController extends LinearLayout {

    private final TextView mTitle;
    private final TextView mSubtitle;
    private final ImageButton mPlayPause;
    private VideoCastManager.CastParentalStatus mParentalStatus = VideoCastManager.CastParentalStatus.UNLOCKED;

    public MiniController(Context context) {
        this(context, null);
    }

    /**
     * Builds its title, subtitle and play/pause button in code. The library's MiniController
     * instead inflates its own layout, which also holds an icon and a loading indicator, and reads
     * its XML attributes, so here attrs only reach the LinearLayout superclass.
     */
    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        int pad = Math.round(8 * density);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(Math.round(64 * density));
        setPadding(pad, pad, pad, pad);
        if (getBackground() == null) {
            setBackgroundColor(0xF0202020);
        }

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        mTitle = new TextView(context);
        mTitle.setTextColor(0xFFFFFFFF);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTitle.setSingleLine(true);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        mSubtitle = new TextView(context);
        mSubtitle.setTextColor(0xFFBBBBBB);
        mSubtitle.setSingleLine(true);
        mSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(mTitle);
        texts.addView(mSubtitle);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mPlayPause = new ImageButton(context);
        mPlayPause.setBackgroundColor(0);
        mPlayPause.setImageResource(android.R.drawable.ic_media_play);
        mPlayPause.setContentDescription("Play");
        mPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoCastManager manager = VideoCastManager.getInstance();
                if (manager != null) {
                    try {
                        manager.togglePlayback();
                    } catch (Exception ignore) {
                    }
                }
            }
        });
        addView(mPlayPause, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoCastManager manager = VideoCastManager.getInstance();
                if (manager == null) {
                    return;
                }
                if (mParentalStatus == VideoCastManager.CastParentalStatus.LOCKED) {
                    CastManagerMessageListener listener = manager.mListener.get();
                    if (listener != null) {
                        listener.onRestrictedMiniControllerClicked();
                    }
                } else {
                    manager.startTargetActivity(getContext());
                }
            }
        });
    }

    /** [fork] Shows the title; play/pause shows only while UNLOCKED. */
    public void setTitle(String title, VideoCastManager.CastParentalStatus castParentalStatus) {
        mParentalStatus = castParentalStatus;
        mTitle.setText(title);
        setPlayPauseVisibility(castParentalStatus == null
                || castParentalStatus == VideoCastManager.CastParentalStatus.UNLOCKED);
    }

    public void setSubtitle(String subtitle) {
        mSubtitle.setText(subtitle);
        mSubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }

    /** [fork] */
    public void setPlayPauseVisibility(boolean visible) {
        mPlayPause.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Called by VideoCastManager with the remote playback state. */
    public void setPlaying(boolean playing) {
        mPlayPause.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        mPlayPause.setContentDescription(playing ? "Pause" : "Play");
    }

    /**
     * Registers with VideoCastManager on every attach. The library's MiniController does this only
     * when its auto_setup attribute is true.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        VideoCastManager manager = VideoCastManager.getInstance();
        if (manager != null) {
            manager.addMiniController(this);
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        VideoCastManager manager = VideoCastManager.getInstance();
        if (manager != null) {
            manager.removeMiniController(this);
        }
        super.onDetachedFromWindow();
    }
}
