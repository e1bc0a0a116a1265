// Stand-in for mediarouter-v7's MediaRouteButton: only what this app calls or overrides.
package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a remote indicator and shows {@code state_checked} while a remote route is selected.
 * A click with nothing selected selects the first remote route (the stand-in cast device); a click
 * while one is selected shows the controller dialog from the dialog factory.
 */
public class MediaRouteButton extends View {

    private static final String CONTROLLER_FRAGMENT_TAG = "android.support.v7.mediarouter:MediaRouteControllerDialogFragment";
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private final MediaRouter mRouter;
    private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshDrawableState();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshDrawableState();
        }
    };
    private MediaRouteDialogFactory mDialogFactory = new MediaRouteDialogFactory();
    private Drawable mRemoteIndicator;
    private final int mMinSize;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRouter = MediaRouter.getInstance(context);
        mMinSize = dp(48);
        setClickable(true);
        setFocusable(true);
        setContentDescription("Cast");
        setRemoteIndicatorDrawable(createDefaultIndicator());
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }
        mDialogFactory = factory;
    }

    public void setRemoteIndicatorDrawable(Drawable d) {
        if (mRemoteIndicator != null) {
            mRemoteIndicator.setCallback(null);
            unscheduleDrawable(mRemoteIndicator);
        }
        mRemoteIndicator = d;
        if (d != null) {
            d.setCallback(this);
            d.setState(getDrawableState());
            d.setVisible(getVisibility() == VISIBLE, false);
        }
        requestLayout();
        invalidate();
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (!handled) {
            playSoundEffect(android.view.SoundEffectConstants.CLICK);
        }
        return showDialog() || handled;
    }

    /** Connects to the first remote route, or shows the controller dialog while connected. */
    public boolean showDialog() {
        MediaRouter.RouteInfo selected = mRouter.getSelectedRoute();
        if (selected.isDefault()) {
            for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
                if (!route.isDefault()) {
                    mRouter.selectRoute(route);
                    return true;
                }
            }
            return false;
        }
        FragmentActivity activity = findActivity(getContext());
        if (activity == null) {
            // With no FragmentActivity up the context chain, the stub ends the remote selection
            // and reports the click as handled; the library's button throws IllegalStateException
            // here instead.
            mRouter.selectRoute(mRouter.getDefaultRoute());
            return true;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.isStateSaved() || fm.findFragmentByTag(CONTROLLER_FRAGMENT_TAG) != null) {
            return false;
        }
        mDialogFactory.onCreateControllerDialogFragment().show(fm, CONTROLLER_FRAGMENT_TAG);
        return true;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] state = super.onCreateDrawableState(extraSpace + 1);
        // mRouter is still null while the View constructor builds the first state.
        if (mRouter != null && !mRouter.getSelectedRoute().isDefault()) {
            // The stub only ever merges state_checked, so the state_checkable frames built in
            // createDefaultIndicator never show; the library's button merges state_checkable while
            // the route is still connecting.
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mRemoteIndicator != null && mRemoteIndicator.isStateful()) {
            mRemoteIndicator.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == mRemoteIndicator;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mRemoteIndicator != null) {
            mRemoteIndicator.jumpToCurrentState();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mRemoteIndicator != null) {
            mRemoteIndicator.setVisible(visibility == VISIBLE, false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mRouter.addCallback(mCallback);
        refreshDrawableState();
    }

    @Override
    protected void onDetachedFromWindow() {
        mRouter.removeCallback(mCallback);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = mMinSize;
        int h = mMinSize;
        if (mRemoteIndicator != null) {
            w = Math.max(w, mRemoteIndicator.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight());
            h = Math.max(h, mRemoteIndicator.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom());
        }
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRemoteIndicator == null) {
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        int dw = mRemoteIndicator.getIntrinsicWidth();
        int dh = mRemoteIndicator.getIntrinsicHeight();
        int l = dw > 0 ? left + (right - left - dw) / 2 : left;
        int t = dh > 0 ? top + (bottom - top - dh) / 2 : top;
        mRemoteIndicator.setBounds(l, t, dw > 0 ? l + dw : right, dh > 0 ? t + dh : bottom);
        mRemoteIndicator.draw(canvas);
    }

    /** Outline when idle, filled when connected, and blinking ({@code state_checkable}) while connecting. */
    private Drawable createDefaultIndicator() {
        int size = dp(24);
        AnimationDrawable connecting = new AnimationDrawable();
        connecting.addFrame(indicatorShape(size, true), 400);
        connecting.addFrame(indicatorShape(size, false), 400);
        connecting.setOneShot(false);
        StateListDrawable indicator = new StateListDrawable();
        indicator.addState(new int[]{android.R.attr.state_checked}, indicatorShape(size, true));
        indicator.addState(new int[]{android.R.attr.state_checkable}, connecting);
        indicator.addState(new int[0], indicatorShape(size, false));
        return indicator;
    }

    private GradientDrawable indicatorShape(int size, boolean filled) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(dp(3));
        shape.setSize(size, size * 3 / 4);
        shape.setStroke(dp(2), 0xFFFFFFFF);
        shape.setColor(filled ? 0xFFFFFFFF : 0x00000000);
        return shape;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static FragmentActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
