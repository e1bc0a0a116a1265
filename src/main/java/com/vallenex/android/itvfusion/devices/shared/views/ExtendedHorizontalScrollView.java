package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that can be given a scroll position before it is laid out; the position
 * is applied once the content has its size.
 */
public class ExtendedHorizontalScrollView extends HorizontalScrollView {

    private int mInitialScrollPosition = -1;

    public ExtendedHorizontalScrollView(Context context) {
        super(context);
    }

    public ExtendedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Scrolls to the given x position in pixels, at once when the view is laid out, otherwise
     * after its next layout.
     */
    public void setInitialScrollPosition(int px) {
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested()) {
            mInitialScrollPosition = -1;
            scrollTo(px, getScrollY());
        } else {
            mInitialScrollPosition = px;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mInitialScrollPosition >= 0) {
            // scrollTo clamps the position to the content width, which is known only now.
            scrollTo(mInitialScrollPosition, getScrollY());
            mInitialScrollPosition = -1;
        }
    }
}
