/*
 * Supplies the two dialogs that the media route button asks its factory for. The chooser is a
 * subclass that passes its cancellation on to the listener given to the constructor. The
 * controller is a new ThemedMediaRouteControllerDialogFragment. The factory keeps one listener and
 * sets it on each chooser it makes, so the listener hears every time any of them is cancelled.
 */
package com.vallenex.android.itvfusion.devices.shared;

import android.content.DialogInterface;
import android.support.v7.app.MediaRouteChooserDialogFragment;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;

import com.vallenex.android.itvfusion.devices.shared.fragments.ThemedMediaRouteControllerDialogFragment;

/**
 * Makes the cast button's dialogs: the route chooser, which tells the given listener when it is
 * cancelled, and the app's themed controller dialog.
 */
public class ThemedMediaRouteDialogFactory extends MediaRouteDialogFactory {

    /**
     * May be null; the choosers then report nothing.
     */
    private final DialogInterface.OnCancelListener mChooserCancelListener;

    public ThemedMediaRouteDialogFactory(DialogInterface.OnCancelListener chooserCancelListener) {
        mChooserCancelListener = chooserCancelListener;
    }

    @Override
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        CancellableChooserDialogFragment fragment = new CancellableChooserDialogFragment();
        fragment.setOnCancelListener(mChooserCancelListener);
        return fragment;
    }

    @Override
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new ThemedMediaRouteControllerDialogFragment();
    }

    /**
     * A route chooser that reports its cancellation.
     */
    public static class CancellableChooserDialogFragment extends MediaRouteChooserDialogFragment {

        private DialogInterface.OnCancelListener mOnCancelListener;

        void setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mOnCancelListener = listener;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // The chooser's own cancel handling runs first, and only then is the listener told,
            // with the same dialog.
            super.onCancel(dialog);
            if (mOnCancelListener != null) {
                mOnCancelListener.onCancel(dialog);
            }
        }
    }
}
