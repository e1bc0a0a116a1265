/*
 * A MediaRouteButton that, until onApplicationConnected is called, shows the checked (connected)
 * state as only checkable and plays the remote indicator's animation instead.
 * onCreateDrawableState makes the swap and posts the button itself as a Runnable. run then starts
 * the indicator's current AnimationDrawable, kept by setRemoteIndicatorDrawable. After
 * onApplicationConnected sets the flag and refreshes, the real checked state passes through
 * unchanged.
 */
package com.google.android.libraries.cast.companionlibrary.cast.mediaroutebutton;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;

import com.google.android.libraries.cast.companionlibrary.R;

public class MediaRouteButtonConnectable extends MediaRouteButton implements Runnable {

    private Drawable mRemoteIndicator;
    /**
     * Set only by onApplicationConnected and never reset here, so once true the checkable swap
     * stops for good.
     */
    private boolean applicationConnected;

    public MediaRouteButtonConnectable(Context context) {
        super(context);
        // Only this constructor assigns R.id.cast_button; buttons built from attributes keep their
        // own id.
        setId(R.id.cast_button);
    }

    public MediaRouteButtonConnectable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaRouteButtonConnectable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int [] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (!applicationConnected) {
            // Scans from the end and replaces only the first checked entry it finds.
            for (int i = drawableState.length - 1 ; i >= 0 ; i--) {
                //Look for checked state, replace with checkable
                if (drawableState[i] == android.R.attr.state_checked) {
                    drawableState[i] = android.R.attr.state_checkable;

                    /*
                    we need to start the animation after refreshDrawableState() sets the changes above!
                     */
                    removeCallbacks(this);
                    post(this);
                    break;
                }
            }
        }
        return drawableState;
    }

    // keep a reference to the indicator so its animation can be started later
    @Override
    public void setRemoteIndicatorDrawable(Drawable d) {
        super.setRemoteIndicatorDrawable(d);
        mRemoteIndicator = d;
    }

    public void onApplicationConnected() {
        applicationConnected = true;
        refreshDrawableState();
    }

    @Override
    public void run() {
        // getCurrent gives the drawable now shown, so the animation starts only if that one
        // animates.
        if (mRemoteIndicator != null && mRemoteIndicator.getCurrent() instanceof AnimationDrawable) {
            AnimationDrawable curDrawable = (AnimationDrawable) mRemoteIndicator.getCurrent();
            // Skipping start on a running animation keeps it from restarting on each state
            // refresh.
            if (!curDrawable.isRunning()){
                curDrawable.start();
            }
        } //else found no animation
    }
}
