package com.vallenex.android.itvfusion.devices.shared.players;

/**
 * Gestures on the player surface, as recognised by PlayerGestureListener.
 */
public interface OnPlayerGestureListener {

    void onGestureUp();

    void onGestureDown();

    void onGestureLeft();

    void onGestureRight();

    void onSingleTap();

    void onDoubleTap();

    void onLongClick();
}
