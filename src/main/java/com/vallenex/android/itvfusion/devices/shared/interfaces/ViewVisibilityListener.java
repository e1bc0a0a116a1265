package com.vallenex.android.itvfusion.devices.shared.interfaces;

import android.view.View;

/**
 * Told when a view's visibility really changes (View.VISIBLE, View.INVISIBLE or View.GONE).
 */
public interface ViewVisibilityListener {

    void onVisibilityChanged(View view, int oldVisibility, int newVisibility);
}
