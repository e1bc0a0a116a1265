// Stand-in for mediarouter-v7's MediaRouter: only what this app and the other stand-ins call.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One process-wide router with the default (local) route plus the routes published through
 * {@link #addRoute}. Callbacks run on the main thread.
 */
public final class MediaRouter {

    private static MediaRouter sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<RouteInfo> mRoutes = new CopyOnWriteArrayList<>();
    private final List<Callback> mCallbacks = new CopyOnWriteArrayList<>();
    private final RouteInfo mDefaultRoute;
    private volatile RouteInfo mSelectedRoute;

    private MediaRouter() {
        mDefaultRoute = new RouteInfo(this, "DEFAULT_ROUTE", "Phone", new Bundle(), true);
        mRoutes.add(mDefaultRoute);
        mSelectedRoute = mDefaultRoute;
    }

    /**
     * The stub accepts calls from any thread; the library's getInstance throws
     * IllegalStateException when it is not called on the main thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    /** Never null: the default route when nothing else is selected. */
    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<>(mRoutes));
    }

    /**
     * Stand-in for a route provider publishing a device: adds a route, or returns the one already
     * published with this id.
     */
    public RouteInfo addRoute(String id, String name, Bundle extras) {
        synchronized (mRoutes) {
            for (RouteInfo route : mRoutes) {
                if (route.mId.equals(id)) {
                    return route;
                }
            }
            RouteInfo route = new RouteInfo(this, id, name, extras, false);
            mRoutes.add(route);
            return route;
        }
    }

    /** Selects the route; selecting the default route ends any remote selection. */
    public void selectRoute(RouteInfo route) {
        if (route == null) {
            throw new IllegalArgumentException("route must not be null");
        }
        final RouteInfo old = mSelectedRoute;
        if (old == route) {
            return;
        }
        // Off the main thread, the stub switches the selection at once and posts the callbacks;
        // the library's selectRoute throws IllegalStateException there.
        mSelectedRoute = route;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : mCallbacks) {
                    callback.onRouteUnselected(MediaRouter.this, old);
                }
                for (Callback callback : mCallbacks) {
                    callback.onRouteSelected(MediaRouter.this, route);
                }
            }
        });
    }

    /**
     * There is no route selector here, so every callback hears every selection change; the
     * library's addCallback takes a MediaRouteSelector and filters by it.
     */
    public void addCallback(Callback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    /** Told about selection changes, on the main thread. */
    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {
        private final MediaRouter mRouter;
        private final String mId;
        private final String mName;
        private final Bundle mExtras;
        private final boolean mDefault;

        RouteInfo(MediaRouter router, String id, String name, Bundle extras, boolean isDefault) {
            mRouter = router;
            mId = id;
            mName = name;
            mExtras = extras != null ? extras : new Bundle();
            mDefault = isDefault;
        }

        public String getName() {
            return mName;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public boolean isDefault() {
            return mDefault;
        }

        public boolean isSelected() {
            return mRouter.getSelectedRoute() == this;
        }

        @Override
        public String toString() {
            return "RouteInfo{" + mId + ", " + mName + "}";
        }
    }
}
