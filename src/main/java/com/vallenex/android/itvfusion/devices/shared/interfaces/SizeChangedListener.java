package com.vallenex.android.itvfusion.devices.shared.interfaces;

/**
 * Told when a view's size changes, with the same arguments as View.onSizeChanged.
 */
public interface SizeChangedListener {

    void onSizeChanged(int w, int h, int oldw, int oldh);
}
