// Stand-in for mediarouter-v7's MediaRouteChooserDialogFragment: only the supertype a dialog factory may return.
package android.support.v7.app;

import android.support.v4.app.DialogFragment;

/**
 * Never shown by the stand-in: MediaRouteButton connects to the one stand-in device directly,
 * without a chooser.
 */
public class MediaRouteChooserDialogFragment extends DialogFragment {

    public MediaRouteChooserDialogFragment() {
    }
}
