package com.vallenex.android.itvfusion.devices.shared.views;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

/**
 * A panel that slides in from the right edge of the screen and can be
 * manually opened or closed. This panel is composed of two views: {@link #getThumbView()} and
 * {@link #getContentView()}. The first one, as the name implies, is the element the user clicks on the panel
 * being in opened or closed state, in order to change it. The second one is the view that shows up
 * when this panel is opened.
 */
public class SlidingView extends LinearLayout {

    private static final String TAG = SlidingView.class.getSimpleName();

    private View mContentView;

    private View mThumbView;

    private boolean mOpened;

    private boolean mThumbLocked;

    private OnStateChangedListener mStateListener;

    private GestureDetector mDetector;

    /**
     * Interface definition for callbacks to be invoked when this panel is opened or closed.
     */
    public interface OnStateChangedListener {
        /**
         * Invoked when state changed.
         *
         * @param SlidingView Current instance of this panel
         * @param opened      The opened flag
         */
        void onStateChanged(SlidingView SlidingView, boolean opened);

        /**
         * Invoked when state changing.
         *
         * @param SlidingView Current instance of this panel
         */
        void onStateChanging(SlidingView SlidingView);
    }

    /**
     * Simple constructor to use when creating SlidingView from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public SlidingView(Context context) {
        super(context);
        initializeSlidingView(context);
    }

    /**
     * Constructor that is called when inflating SlidingView from XML. The thumb and
     * content layouts, their dimensions and the thumb gravity are read from the
     * {@link com.vallenex.android.itvfusion.R.styleable#SlidingView} styleable resource.
     * Without a thumb or content layout the respective view is not added.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     * @see #SlidingView(android.content.Context, android.util.AttributeSet, int)
     */
    public SlidingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Get theme information
        TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SlidingView, 0, 0);
        try {
            // Styleable entries are read by index, and -1 marks a missing layout so that
            // initializeSlidingView skips adding that view. Without attributes the thumb is 100x48
            // and the content is 800 wide.
            mThumbRes = arr.getResourceId(3, -1);
            mThumbWidth = arr.getDimension(0, 100.f);
            mThumbHeight = arr.getDimension(1, 48.f);
            mContentRes = arr.getResourceId(4, -1);
            mContentWidth = arr.getDimension(2, 800.f);
            // 2 places the thumb at the bottom
            int gravity = arr.getInt(5, 1);
            // Any other gravity value, including the default 1, keeps the thumb at the
            // LinearLayout's default top alignment.
            mThumbBottom = (gravity == 2);
        } finally {
            arr.recycle();
        }
        // This must run after the attributes are read, because it inflates and sizes the views
        // from the fields set above. Field initializers have already run at this point, so the
        // listeners are not null.
        initializeSlidingView(context);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This
     * constructor of SlidingView allows subclasses to use their own base style when they are inflating.
     * For example, a button class's constructor would call this version of
     * the super class constructor and supply
     * {link android.R.attr#buttonStyle} for
     * <var>defStyle</var>, which allows the button class to customize the base
     * appearance of views of the panel, as is modified through
     * {@link android.content.res.Resources.Theme#setTo}.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may
     *                 either be an attribute resource, whose value will be retrieved
     *                 from the current theme, or an explicit style resource.
     * @see #SlidingView(android.content.Context, android.util.AttributeSet)
     */
    public SlidingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This constructor does not read the styleable. The resources stay -1, so no thumb or
        // content is added, and mContentWidth stays 0, so the panel is not shifted.
        initializeSlidingView(context);
    }

    /*
     * ===================
     * Private interface
     * ===================
     */

    private void initializeSlidingView(Context context) {
        if (mThumbBottom)
            setGravity(Gravity.BOTTOM);

        mDetector = new GestureDetector(context, mGestureListener);
        // With long press disabled, a press held past the long-press timeout still ends in
        // onSingleTapUp and toggles the panel.
        mDetector.setIsLongpressEnabled(false);

        if (mThumbRes != -1) {
            // The view is inflated without a parent, so its size comes only from the params passed
            // to addView.
            mThumbView = LayoutInflater.from(context).inflate(mThumbRes, null);
            mThumbView.setBackgroundColor(0xd0000000);
            mThumbView.setOnTouchListener(mTouchListener);

            ItvLog.d(TAG, "Adding thumb " + mThumbWidth + "x" + mThumbHeight);
            // The float dimensions are truncated to whole pixels.
            LayoutParams params = new LayoutParams((int) mThumbWidth, (int) mThumbHeight);

            addView(mThumbView, params);
        }

        if (mContentRes != -1) {
            mContentView = LayoutInflater.from(context).inflate(mContentRes, null);
            mContentView.setBackgroundColor(0xd0000000);
            mContentView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // this block the clicks from content to be propagated to other underlaying views
                    return true;
                }
            });

            LayoutParams params = new LayoutParams((int) mContentWidth, LayoutParams.WRAP_CONTENT);

            addView(mContentView, params);
        }

        // The panel starts closed and shifted right by the content width. The thumb is the first
        // child of this horizontal layout, so it stays in view while the content is pushed out.
        mOpened = false;
        mThumbLocked = false;

        // Move out the panel
        setTranslationX(mContentWidth);
    }

    private float mThumbWidth;

    private float mThumbHeight;

    private float mContentWidth;

    private int mThumbRes = -1;

    private int mContentRes = -1;

    private boolean mThumbBottom;
    /*
     * ======================
     * Public methods and setters/getters
     * ======================
     */

    /**
     * Gets if this panel is open
     *
     * @return The opened flag
     */
    public boolean isOpen() {
        return mOpened;
    }

    /**
     * Sets this panel opened.
     */
    public void open() {
        // mOpened only flips when an animation ends. While one is running, this still sees the old
        // state.
        if (!mOpened && !mThumbLocked)
            switchStates();
    }

    /**
     * Sets this panel closed.
     */
    public void close() {
        if (mOpened && !mThumbLocked)
            switchStates();
    }

    /**
     * Sets the on state changed listener.
     *
     * @param l OnStateChangedListener instance
     */
    public void setOnStateChangedListener(OnStateChangedListener l) {
        mStateListener = l;
    }

	/*
     * ==============================
	 * mViews' on click/touch events
	 * ==============================
	 */

    private Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationCancel(Animator animation) {
            // Not yet used
        }

        @Override
        public void onAnimationEnd(final Animator animation) {
            ItvLog.d(TAG, "aniation ended " + animation);
            mThumbLocked = false;
            // The state flips only after the slide finishes, so isOpen() reports the old state
            // during the animation.
            mOpened = !mOpened;
            if (mStateListener != null)
                mStateListener.onStateChanged(getView(), mOpened);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // Not yet used
        }

        @Override
        public void onAnimationStart(Animator animation) {
            ItvLog.d(TAG, "animation started " + animation);
            // This locks the thumb so taps during the slide are swallowed and cannot start another
            // translation.
            mThumbLocked = true;
            if (mStateListener != null)
                mStateListener.onStateChanging(getView());
        }
    };

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ItvLog.d(TAG, "Thumb touched, locked " + mThumbLocked);
            // While locked, returning true consumes the touch without passing it to the detector.
            return mThumbLocked || mDetector.onTouchEvent(event);
        }
    };

    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // The down event must be claimed. Otherwise the touch listener returns false and the
            // view receives no further events, so onSingleTapUp never fires.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            switchStates();
            return true;
        }
    };

    /**
     * The translation is relative. For example, with a width of 800, the closed panel at 800 moves
     * by -800 to 0 when opening, and by +800 back to 800 when closing. Each log line is written
     * only when its view has been added.
     */
    private void switchStates() {
        if (mThumbView != null)
            ItvLog.d(TAG, "Thumb dimension: " + mThumbView.getWidth() + "x" + mThumbView.getHeight());
        if (mContentView != null)
            ItvLog.d(TAG, "Content dimension: " + mContentView.getWidth() + "x" + mContentView.getHeight());
        mThumbLocked = true;
        animate().translationXBy(mOpened ? mContentWidth : -mContentWidth)
                .setListener(mAnimatorListener);
    }

    /**
     * Inside the anonymous listeners, this refers to the listener, so this method supplies the
     * panel instance.
     */
    private SlidingView getView() {
        return this;
    }


    /**
     * This is null when no thumb layout was given.
     */
    public View getThumbView() {
        return mThumbView;
    }

    /**
     * This is null when no content layout was given.
     */
    public View getContentView() {
        return mContentView;
    }
}
