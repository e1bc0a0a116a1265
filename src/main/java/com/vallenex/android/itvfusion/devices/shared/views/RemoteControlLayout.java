/*
 * Builds its whole key pad in code once inflation finishes: a vertical scroll of rows of
 * equal-width buttons, ending with a touch pad. Each button carries its key's enum name as a tag,
 * and one shared click listener turns that tag back into a Keys value with valueOf. The touch
 * pad's gesture and pinch detectors produce Keys values directly. Both paths end in onKey, which
 * hands the key to the listener from setRCLister or drops it when none is set. Because
 * onFinishInflate builds the pad, a remote created in code rather than inflated from XML stays
 * empty.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A soft remote control. Every key press and every gesture on its touch pad is reported to the
 * {@link RCListener} as a {@link RCListener.Keys} value. The remote builds its standard key pad.
 */
public class RemoteControlLayout extends FrameLayout {

    /**
     * Told about the keys pressed on the remote.
     */
    public interface RCListener {

        /**
         * Called on the UI thread, from click and touch callbacks.
         */
        void onRCKeyPressed(Keys key);

        /**
         * The names are also the names of the string resources that RCMapper maps to set-top box
         * keys.
         */
        enum Keys {
            /**
             * Each value has a source here: the buttons give the colour, menu, arrow, channel,
             * volume, recording, digit, DEL and ENTER keys, and the touch pad gives DOUBLE_TAP,
             * LONG_PRESS, SCROLL_* and PINCH_*.
             */
            RED, GREEN, YELLOW, BLUE,
            CH_SWITCH, MUTE, REC, STOP, MENU, EPG, EXIT, KEYBOARD,
            DOUBLE_TAP, LONG_PRESS,
            DOWN, LEFT, RIGHT, UP, CENTER,
            PG_DOWN, PG_UP, VOLUME_DOWN, VOLUME_UP,
            SCROLL_DOWN, SCROLL_LEFT, SCROLL_RIGHT, SCROLL_UP,
            PINCH_IN, PINCH_OUT,
            KEY_DELETE, KEY_ENTER,
            KEY_ZERO, KEY_ONE, KEY_TWO, KEY_THREE, KEY_FOUR, KEY_FIVE, KEY_SIX, KEY_SEVEN, KEY_EIGHT, KEY_NINE
        }
    }

    /**
     * Each row is this tall, and a button fills it less its 2 dp margins, leaving 44 dp.
     */
    private static final int KEY_HEIGHT_DP = 48;
    private static final int TOUCHPAD_HEIGHT_DP = 160;
    private static final int TOUCHPAD_COLOR = 0xff202020;

    private RCListener mListener;

    /**
     * Only String tags are mapped. valueOf throws IllegalArgumentException for a name that is not
     * a constant, and the tags written by addKey come from key.name().
     */
    private final OnClickListener mKeyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof String) {
                onKey(RCListener.Keys.valueOf((String) tag));
            }
        }
    };

    public RemoteControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the listener told about key presses; null ignores them.
     */
    public void setRCLister(RCListener listener) {
        mListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The scroll view is added after any children declared in XML, so the frame draws it above
        // them.
        buildKeyPad();
    }

    private void onKey(RCListener.Keys key) {
        if (mListener != null) {
            mListener.onRCKeyPressed(key);
        }
    }

    /**
     * The standard key pad: colour keys, menu keys, arrows, channel and volume, recording, digits
     * and a touch pad, in a vertical scroll.
     */
    private void buildKeyPad() {
        LinearLayout pad = new LinearLayout(getContext());
        pad.setOrientation(LinearLayout.VERTICAL);
        int margin = dp(8);
        pad.setPadding(margin, margin, margin, margin);

        LinearLayout colours = addRow(pad);
        // Colour keys have an empty label and a solid background. Passing 0 elsewhere keeps the
        // default button look.
        addKey(colours, RCListener.Keys.RED, "", Color.RED);
        addKey(colours, RCListener.Keys.GREEN, "", Color.GREEN);
        addKey(colours, RCListener.Keys.YELLOW, "", Color.YELLOW);
        addKey(colours, RCListener.Keys.BLUE, "", Color.BLUE);

        LinearLayout menus = addRow(pad);
        addKey(menus, RCListener.Keys.MENU, "MENU", 0);
        addKey(menus, RCListener.Keys.EPG, "GUIDE", 0);
        addKey(menus, RCListener.Keys.EXIT, "EXIT", 0);
        addKey(menus, RCListener.Keys.KEYBOARD, "ABC", 0);

        LinearLayout up = addRow(pad);
        // The blanks weigh the same as a key, so UP and DOWN sit in the middle third, above and
        // below OK.
        addSpace(up);
        addKey(up, RCListener.Keys.UP, "\u25B2", 0);
        addSpace(up);
        LinearLayout middle = addRow(pad);
        addKey(middle, RCListener.Keys.LEFT, "\u25C0", 0);
        addKey(middle, RCListener.Keys.CENTER, "OK", 0);
        addKey(middle, RCListener.Keys.RIGHT, "\u25B6", 0);
        LinearLayout down = addRow(pad);
        addSpace(down);
        addKey(down, RCListener.Keys.DOWN, "\u25BC", 0);
        addSpace(down);

        LinearLayout plus = addRow(pad);
        addKey(plus, RCListener.Keys.PG_UP, "CH +", 0);
        addKey(plus, RCListener.Keys.CH_SWITCH, "LAST", 0);
        addKey(plus, RCListener.Keys.VOLUME_UP, "VOL +", 0);
        LinearLayout minus = addRow(pad);
        addKey(minus, RCListener.Keys.PG_DOWN, "CH \u2212", 0);
        addKey(minus, RCListener.Keys.MUTE, "MUTE", 0);
        addKey(minus, RCListener.Keys.VOLUME_DOWN, "VOL \u2212", 0);

        LinearLayout recording = addRow(pad);
        addKey(recording, RCListener.Keys.REC, "\u25CF REC", 0);
        addKey(recording, RCListener.Keys.STOP, "\u25A0 STOP", 0);

        RCListener.Keys[] digits = {
                RCListener.Keys.KEY_ONE, RCListener.Keys.KEY_TWO, RCListener.Keys.KEY_THREE,
                RCListener.Keys.KEY_FOUR, RCListener.Keys.KEY_FIVE, RCListener.Keys.KEY_SIX,
                RCListener.Keys.KEY_SEVEN, RCListener.Keys.KEY_EIGHT, RCListener.Keys.KEY_NINE};
        // Starts as null but is always set on the first pass, because 0 % 3 == 0.
        LinearLayout row = null;
        for (int i = 0; i < digits.length; i++) {
            if (i % 3 == 0) {
                row = addRow(pad);
            }
            // Rows start at i = 0, 3 and 6, and the label is i + 1, so i = 4 puts KEY_FIVE,
            // labelled 5, in the middle of the second row. Zero follows alone between DEL and
            // ENTER.
            addKey(row, digits[i], String.valueOf(i + 1), 0);
        }
        LinearLayout last = addRow(pad);
        addKey(last, RCListener.Keys.KEY_DELETE, "DEL", 0);
        addKey(last, RCListener.Keys.KEY_ZERO, "0", 0);
        addKey(last, RCListener.Keys.KEY_ENTER, "ENTER", 0);

        // A plain view, not a button: it has no tag and sends keys only through attachTouchPad.
        View touchPad = new View(getContext());
        touchPad.setBackgroundColor(TOUCHPAD_COLOR);
        LinearLayout.LayoutParams touchPadParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(TOUCHPAD_HEIGHT_DP));
        touchPadParams.topMargin = margin;
        pad.addView(touchPad, touchPadParams);
        attachTouchPad(touchPad);

        // Everything sits in a vertical ScrollView, which is why the touch pad stops its parents
        // from taking its touches.
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(pad, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private LinearLayout addRow(LinearLayout pad) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        pad.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(KEY_HEIGHT_DP)));
        return row;
    }

    private void addKey(LinearLayout row, RCListener.Keys key, String label, int colour) {
        Button button = new Button(getContext());
        button.setText(label);
        // The tag is what mKeyClickListener turns back into a key. The content description uses
        // the same name for accessibility services.
        button.setTag(key.name());
        button.setContentDescription(key.name());
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        if (colour != 0) {
            button.setBackgroundColor(colour);
        }
        button.setOnClickListener(mKeyClickListener);
        // Width 0 with weight 1 splits the row evenly: four keys get a quarter each, three keys a
        // third.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        int margin = dp(2);
        params.setMargins(margin, margin, margin, margin);
        row.addView(button, params);
    }

    private void addSpace(LinearLayout row) {
        // An empty view weighted like a key, holding a key's width in the row.
        row.addView(new TextView(getContext()), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }

    private int dp(int dp) {
        // Rounded, so at density 1.5 the 2 dp key margin becomes 3 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /**
     * Flings give SCROLL_* in their main direction, a double tap DOUBLE_TAP, a long press
     * LONG_PRESS, and pinching PINCH_IN or PINCH_OUT.
     */
    private void attachTouchPad(View touchPad) {
        final GestureDetector gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // True on down lets the detector follow the rest of the gesture, which double tap,
                // long press and fling all need.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                onKey(RCListener.Keys.DOUBLE_TAP);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onKey(RCListener.Keys.LONG_PRESS);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The faster axis wins, and a tie goes to vertical. For example, velocityX -900
                // with velocityY 300 gives SCROLL_LEFT.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    onKey(velocityX < 0 ? RCListener.Keys.SCROLL_LEFT : RCListener.Keys.SCROLL_RIGHT);
                } else {
                    // Screen y grows downwards, so a negative velocity is an upward fling.
                    onKey(velocityY < 0 ? RCListener.Keys.SCROLL_UP : RCListener.Keys.SCROLL_DOWN);
                }
                return true;
            }
        });
        final ScaleGestureDetector pinch = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private float mScale;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Reset for each pinch, so the product covers only the current gesture.
                mScale = 1f;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factors multiply into the total since onScaleBegin: 0.9 and then 0.85 give
                // 0.765.
                mScale *= detector.getScaleFactor();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Only a clear pinch sends a key. Below 0.8 gives PINCH_IN, above 1.25 gives
                // PINCH_OUT, and anything between sends nothing, so 0.765 gives PINCH_IN.
                if (mScale < 0.8f) {
                    onKey(RCListener.Keys.PINCH_IN);
                } else if (mScale > 1.25f) {
                    onKey(RCListener.Keys.PINCH_OUT);
                }
            }
        });
        touchPad.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
                    // Keeps an enclosing scroll view from taking the pad's gestures.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                pinch.onTouchEvent(event);
                // The gesture detector is skipped while a pinch runs, so two moving fingers are
                // not also reported as a fling or a long press.
                if (!pinch.isInProgress()) {
                    gestures.onTouchEvent(event);
                }
                // The pad always consumes the event, so it keeps receiving the rest of the
                // gesture.
                return true;
            }
        });
    }
}
