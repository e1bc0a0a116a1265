package com.vallenex.android.itvfusion.devices.shared.throwables;

/**
 * Thrown when a fragment, or the activity behind it, is needed but the fragment is no longer
 * attached.
 */
public class FragmentDetachedException extends Exception {

    private static final long serialVersionUID = 1L;

    public FragmentDetachedException(String message) {
        super(message);
    }
}
