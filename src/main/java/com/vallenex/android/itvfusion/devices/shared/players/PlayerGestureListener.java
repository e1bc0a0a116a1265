/*
 * Turns touch gestures detected by GestureDetector into player-level callbacks on an
 * OnPlayerGestureListener: flings become up, down, left or right, and taps and long presses map to
 * their own calls. When the listener is null, only onDown and onDoubleTap still report the event
 * as consumed.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

    private OnPlayerGestureListener mListener;

    public PlayerGestureListener(OnPlayerGestureListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the touch sequence, so the later events that flings and taps
        // depend on keep arriving.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Vertical wins only above 50 and when it outweighs horizontal speed; negative y means
        // upward, so vx=30, vy=-200 calls onGestureUp.
        if (mListener != null && Math.abs(velocityY) > 50 && Math.abs(velocityY) > Math.abs(velocityX)) {
            if (velocityY < 0)
                mListener.onGestureUp();
            else
                mListener.onGestureDown();

            return true;
        }
        // When both speeds are equal, such as 100 and 100, neither branch matches and the fling is
        // not consumed.
        if (mListener != null && Math.abs(velocityX) > 50 && Math.abs(velocityX) > Math.abs(velocityY)) {
            if (velocityX < 0)
                mListener.onGestureLeft();
            else
                mListener.onGestureRight();

            return true;
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mListener != null) {
            mListener.onSingleTap();
            return true;
        }

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mListener != null)
            mListener.onLongClick();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mListener != null)
            mListener.onDoubleTap();

        // Returns true even with no listener, so a double tap is always consumed.
        return true;
    }
}
