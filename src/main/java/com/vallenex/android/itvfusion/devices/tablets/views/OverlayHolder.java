package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.vallenex.android.itvfusion.devices.shared.interfaces.VisibilitySwitcher;

/**
 * Holds an overlay (the multiscreen device list or the remote control) over the main screen. It
 * starts hidden; show() brings up the holder with its held child, and a touch on the holder
 * outside that child hides it again.
 */
public class OverlayHolder extends FrameLayout implements VisibilitySwitcher {

    private int mHeldChildId = View.NO_ID;

    public OverlayHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    /**
     * @param childId id of the child shown by {@link #show()}
     */
    public void hold(@IdRes int childId) {
        mHeldChildId = childId;
    }

    @Override
    public void show() {
        View held = getHeldChild();
        // The child may have hidden itself (e.g. the multiscreen flipper after an action).
        if (held != null) {
            held.setVisibility(View.VISIBLE);
        }
        setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(View.GONE);
    }

    public boolean isHidden() {
        return getVisibility() != View.VISIBLE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches the held child did not take land here; one outside the child closes the overlay.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !isOnHeldChild(event)) {
            hide();
        }
        return true;
    }

    private boolean isOnHeldChild(MotionEvent event) {
        View held = getHeldChild();
        if (held == null || held.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect bounds = new Rect();
        held.getHitRect(bounds);
        return bounds.contains((int) event.getX(), (int) event.getY());
    }

    private View getHeldChild() {
        return mHeldChildId != View.NO_ID ? findViewById(mHeldChildId) : null;
    }
}
