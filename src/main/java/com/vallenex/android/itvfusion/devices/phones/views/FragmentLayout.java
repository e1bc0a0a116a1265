package com.vallenex.android.itvfusion.devices.phones.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The phone screens' name for the shared fragment root. It is the same view, so a layout rooted
 * here can be used as either type.
 */
public class FragmentLayout extends com.vallenex.android.itvfusion.devices.shared.views.FragmentLayout {

    public FragmentLayout(Context context) {
        super(context);
    }

    public FragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
