// Stand-in for mediarouter-v7's MediaRouteActionProvider: only what this app calls or overrides.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.view.View;

/** Puts a {@link MediaRouteButton} in the menu item. */
public class MediaRouteActionProvider extends ActionProvider {

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        return onCreateMediaRouteButton();
    }

    public MediaRouteButton onCreateMediaRouteButton() {
        return new MediaRouteButton(getContext());
    }
}
