// Stand-in for mediarouter-v7's MediaRouteControllerDialog: only what this app calls.
package android.support.v7.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Names the selected route, shows the optional media control view, and has a "Stop casting"
 * button that selects the default route. Closes itself when the route is unselected.
 */
public class MediaRouteControllerDialog extends AppCompatDialog {

    private final MediaRouter mRouter;
    private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (router.getSelectedRoute().isDefault()) {
                dismiss();
            }
        }
    };

    public MediaRouteControllerDialog(Context context) {
        this(context, 0);
    }

    public MediaRouteControllerDialog(Context context, int theme) {
        super(context, theme);
        mRouter = MediaRouter.getInstance(context);
    }

    /** Does nothing: the stand-in device has no volume. */
    public void setVolumeControlEnabled(boolean enable) {
    }

    /** Subclasses may add media controls between the route name and the stop button. */
    public View onCreateMediaControlView(Bundle savedInstanceState) {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = Math.round(16 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        setTitle(mRouter.getSelectedRoute().getName());
        View media = onCreateMediaControlView(savedInstanceState);
        if (media != null) {
            root.addView(media);
        }
        Button stop = new Button(getContext());
        stop.setText("Stop casting");
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRouter.selectRoute(mRouter.getDefaultRoute());
                dismiss();
            }
        });
        root.addView(stop, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mRouter.addCallback(mCallback);
    }

    @Override
    protected void onStop() {
        mRouter.removeCallback(mCallback);
        super.onStop();
    }
}
