// Stand-in for mediarouter-v7's MediaRouteDialogFactory: only what this app calls or overrides.
package android.support.v7.app;

/** Creates the dialog fragments that {@link MediaRouteButton} shows. */
public class MediaRouteDialogFactory {

    public MediaRouteDialogFactory() {
    }

    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new MediaRouteChooserDialogFragment();
    }

    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new MediaRouteControllerDialogFragment();
    }
}
