/*
 * Base class for phone fragments. It ties lifecycle events to the MainActivity: restoring
 * fullscreen or half-screen when shown, recording the fullscreen state when paused, and telling
 * the activity when the fragment is destroyed. Subclasses provide title and content views, which
 * presentView places into the title and content containers of the fragment layout. refresh
 * rebuilds them whenever playback or the playable object changes. A detached fragment shows up as
 * FragmentDetachedException, which the lifecycle methods log.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

public abstract class ItvFragment<T> extends SharedFragment<T> {
    private static final String TAG = ItvFragment.class.getSimpleName();

    protected ItvFragment() {
    }

    @Override
    public void notifyPlaybackChanged(CommonInfo itvObject) {
        // Refreshing is skipped while playback is full screen.
        if (!isFullScreenPlayback) refresh();
    }

    public void setPlayableObject(CommonInfo itvObject) {
        refresh();
    }

    @Override
    public MainActivity getMainActivity() throws FragmentDetachedException {
        return (MainActivity) super.getMainActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The activity's fullscreen flag is recorded before state is saved, so onFragmentShown can
        // restore it later.
        onFragmentHidden();
        saveState();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            onFragmentShown();
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Tells the activity before super.onDestroy runs. If the fragment is already detached,
            // this is only logged.
            getMainActivity().notifyFragmentDestroyed(getType(), isAnalyticsNavigationEnabled());
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
        super.onDestroy();
    }

    public void notifyPlayableUpdated() {
        refresh();
    }

    /**
     * Replaces everything in the content container with the comm_error layout. It does nothing if
     * the fragment's view has not been created.
     */
    protected void onCommError() throws FragmentDetachedException {
        if (getView() != null) {
            FrameLayout content = (FrameLayout) this.getView().findViewById(R.id.content);
            content.removeAllViews();
            View commView = LayoutInflater.from(getMainActivity()).inflate(R.layout.comm_error, content, false);
            content.addView(commView);
        }
    }

    /**
     * getMainActivity runs on the calling thread, so detachment is thrown to the caller.
     * onCommError itself is posted to the UI thread, because it changes views.
     */
    protected void postOnCommError() throws FragmentDetachedException {
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    onCommError();
                } catch (FragmentDetachedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected final void presentView(View fragmentView) {
        ViewGroup contentGroup = (ViewGroup) fragmentView.findViewById(R.id.content);
        ViewGroup titleGroup = (ViewGroup) fragmentView.findViewById(R.id.title);
        try {
            if (contentGroup != null && titleGroup != null) {
                View content = getContentView(contentGroup);
                View title = getTitleView(titleGroup);
                contentGroup.removeAllViews();
                titleGroup.removeAllViews();
                contentGroup.addView(content);
                // Having a title view decides whether the fragment controller is shown or hidden.
                if (title != null) {
                    fragmentView.findViewById(R.id.fragment_controller).setVisibility(View.VISIBLE);
                    titleGroup.addView(title);
                } else {
                    fragmentView.findViewById(R.id.fragment_controller).setVisibility(View.GONE);
                }
            }
        } catch (java.lang.InstantiationException ignored) {
        }
    }

    @Override
    public void refresh() {
        View view = getView();
        if (view != null) {
            presentView(view);
        }
    }

    @Override
    public boolean isHomeEnabled() {
        return true;
    }

    /**
     * Goes fullscreen when the recorded state was fullscreen but the activity is not, or when a
     * player exists and is inactive. It goes half-screen when the recorded state was not
     * fullscreen but the activity is. For example, fullscreen false, isFullscreen true and an
     * active player calls setInstantHalfscreen.
     */
    public void onFragmentShown() throws FragmentDetachedException {
        MainActivity activity = getMainActivity();

        if ((fullscreen && !isFullscreen()) || !(activity.getPlayer() == null || activity.getPlayer().isActive())) {
            activity.setInstantFullscreen();
        } else if (!fullscreen && isFullscreen()) {
            activity.setInstantHalfscreen();
        }

        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setHomeButtonEnabled(isHomeEnabled());
        actionBar.setDisplayHomeAsUpEnabled(isHomeEnabled());

        // The first time the fragment is shown, it keeps the action bar's current title and then
        // reapplies that title each time it is shown.
        if (actionBarTitle == null) actionBarTitle = actionBar.getTitle().toString();

        if (actionBarTitle != null) actionBar.setTitle(actionBarTitle);

        refresh();
    }

    public void onFragmentHidden() {
        try {
            // Reads the activity's fullscreen state for the fragment into the inherited fullscreen
            // field, which onFragmentShown compares against.
            fullscreen = getMainActivity().isFragmentFullscreen();
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
    }

}
