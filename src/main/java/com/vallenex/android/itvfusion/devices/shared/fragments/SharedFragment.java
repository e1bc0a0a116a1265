package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.backoffice.recommendations.PromoDataManager;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.interfaces.SizeChangedListener;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.views.FragmentLayout;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract {@link Fragment} that defines fragments for the MainActivity.
 *
 */
public abstract class SharedFragment<T> extends Fragment {

    /** constants */
    private static final String TAG = SharedFragment.class.getSimpleName();

    /** members */
    private List<? extends T> parentList;
    protected boolean fullscreen = true;
    protected boolean addAnalyticsNavigationEvents = false;
    /**
     * This is set only by setRootObject, and setRootList clears it. That way a later list
     * assignment never leaves a stale single parent behind.
     */
    private T parentObject;

    protected String actionBarTitle;

    protected boolean isFullScreenPlayback = false;

    /** managers */
    @NonNull
    protected ItvEdgeManager edgeManager;
    @NonNull
    protected SessionDataManager sessionDataManager;
    @NonNull
    protected ParentalControlManager parentalControlManager;
    @NonNull
    protected BrandingDataManager brandingDataManager;
    @NonNull
    protected SearchDataManager searchDataManager;
    @NonNull
    protected AnalyticsDataManager analyticsDataManager;

    @NonNull
    protected UsersDataManager usersDataManager;
    @NonNull
    protected PromoDataManager promoDataManager;

    /**
     * These services may be absent from the session, so check them for null before use.
     */
    @Nullable
    protected EpgDataManager epgDataManager;
    @Nullable
    protected VodDataManager vodDataManager;
    @Nullable
    protected RecordingsDataManager recordingsDataManager;
    @Nullable
    protected RecommendationsDataManager recommendationsDataManager;

    @Nullable
    protected MXRecommendationManager mxRecommendationManager;

    /**
     * Default constructor.
     */
    protected SharedFragment() {

        // All managers are read once from the session singleton here. Nothing in this class
        // reassigns them, so each fragment keeps the instances it got when it was constructed.
        ItvSession session = ItvSession.getInstance();

        edgeManager = session.getEdgeManager();
        sessionDataManager = session.getSessionData();
        parentalControlManager = session.getParental();
        brandingDataManager = session.getBranding();
        searchDataManager = session.getSearchManager();
        analyticsDataManager = session.getAnalytics();

        usersDataManager = session.getUsers();
        promoDataManager = session.getPromo();

        epgDataManager = session.getEpg();
        vodDataManager = session.getVod();
        recordingsDataManager = session.getRecordings();
        recommendationsDataManager = session.getRecommendations();

        mxRecommendationManager = session.getMxRecommendations();
    }

    /**
     * Given a {@link Fragment} class and a list of objects, instantiates a new fragment with the
     * list as parent objects.
     *
     * @param fragmentClass {@link Fragment} class.
     * @param parent        Parent object list.
     * @return New {@link Fragment} instance.
     */
    public static <T extends SharedFragment<I>, I, K extends I>
            T newListInstance(Class<T> fragmentClass, List<K> parent) {

        // This stays null if reflection fails, so callers get null instead of an exception and
        // must check for it.
        T instance = null;
        try {
            instance = newInstance(fragmentClass);
            instance.setRootList(parent);
        }
        catch (java.lang.InstantiationException e) {
            ItvLog.e(TAG, "creation of " + fragmentClass.getSimpleName() + " failed. " + e.toString());
        }
        catch (IllegalAccessException e) {
            ItvLog.e(TAG, "creation of " + fragmentClass.getSimpleName() + " failed. " + e.toString());
        }
        return instance;
    }

    /**
     * Given a {@link Fragment} class and an object, instantiates a new fragment with the object as
     * parent.
     *
     * @param fragmentClass {@link Fragment} class.
     * @param parent        Parent object.
     * @return New {@link Fragment} instance.
     */
    public static <T extends SharedFragment<I>, I, K extends I>
            T newInstance(Class<T> fragmentClass, K parent) {

        // This stays null if reflection fails, so callers get null instead of an exception and
        // must check for it.
        T instance = null;
        try {
            instance = newInstance(fragmentClass);
            instance.setRootObject(parent);
        }
        catch (java.lang.InstantiationException e) {
            ItvLog.e(TAG, "creation of " + fragmentClass.getSimpleName() + " failed. " + e.toString());
        }
        catch (IllegalAccessException e) {
            ItvLog.e(TAG, "creation of " + fragmentClass.getSimpleName() + " failed. " + e.toString());
        }
        return instance;
    }

    /**
     * Given a {@link Fragment} class, instantiates a new fragment.
     *
     * @param fragmentClass {@link Fragment} class.
     * @return New {@link Fragment} instance.
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    protected static <T, I> T newInstance(Class<T> fragmentClass)
            throws java.lang.InstantiationException, IllegalAccessException {

        // Class.newInstance needs an accessible no-argument constructor on the concrete subclass.
        // Without one it throws InstantiationException or IllegalAccessException.
        return fragmentClass.newInstance();
    }

    /**
     * The list is stored by reference, not copied. Later changes the caller makes to it show up
     * through getParentList.
     */
    protected void setRootList(List<? extends T> parent) throws java.lang.InstantiationException {
        parentObject = null; // Erase any leftovers.
        parentList = parent;
    }

    /**
     * Sets the given object as the single parent object of this fragment.
     *
     * @param child Parent object.
     */
    protected final void setRootObject(T child) throws java.lang.InstantiationException {
        // The child is wrapped in a one-element list so that getParentList also works for
        // single-parent fragments.
        ArrayList<T> list = new ArrayList<>(1);
        list.add(child);
        setRootList(list);
        // This must come after setRootList, because setRootList resets parentObject to null.
        parentObject = child;
    }

    /**
     * @return Parent objects list.
     */
    public List<T> getParentList() {
        // This is an unchecked cast of a list that may really hold a subtype of T. Callers should
        // only read from it, since adding a plain T could corrupt the caller's list.
        return (List<T>) parentList;
    }

    /**
     * @return Parent object
     */
    public T getParentObject() {
        // It falls back to the list only when the list holds exactly one element. For a null,
        // empty or longer list the result is null. A null child passed to setRootObject also ends
        // up as null here.
        return parentObject != null ? parentObject :
                (parentList != null && parentList.size() == 1 ? parentList.get(0) : null);
    }

    /*******************
     * Getters/Setters *
     *******************/
    /**
     * Saves this fragment's state into a {@link Bundle}.
     *
     * @return Saved state
     * @see #saveSettings
     */
    public Bundle saveState() {
        return saveSettings();
    }

    /**
     * Restores this fragment's state from a {@link Bundle}.
     *
     * @param state {@link Bundle} to restore state from.
     */
    public abstract void restoreState(Bundle state);

    /**
     * @return {@link Bundle} holding this fragment's settings.
     */
    public abstract Bundle saveSettings();

    /**
     * This returns this, cast to the caller's subclass type, so setters can be chained. The cast
     * is unchecked, so a wrong O fails only where the caller uses the result.
     */
    public <O extends SharedFragment<T>> O setActionBarTitle(String title) {
        actionBarTitle = title;
        return (O) this;
    }

    /**
     * @return The fragment's managed {@link ActionBar}.
     */
    protected ActionBar getActionBar() throws FragmentDetachedException {
        // This throws FragmentDetachedException while the fragment has no activity.
        return getMainActivity().getSupportActionBar();
    }

    /**
     * @param addAnalyticsNavigationEvents Property to indicate the fragment needs to send UI events.
     */
    public <O extends SharedFragment<T>> O setAnalyticsNavigationEnabled(boolean addAnalyticsNavigationEvents) {
        this.addAnalyticsNavigationEvents = addAnalyticsNavigationEvents;
        return (O) this;
    }

    /*****************
     * Layout motion *
     *****************/
    /**
     * Tells the main activity to play an {@link CommonInfo} object.
     *
     * @param itvObject Entity that the main activity should play.
     */
    public void startPlaybackOf(CommonInfo itvObject) throws FragmentDetachedException {
        getMainActivity().startPlaybackOf(itvObject, false);
    }

    /**
     * Performs implementation-specific actions when the playback entity changes.
     * <p/>
     * Default implementation does nothing.
     *
     * @param itvObject    New player entity.
     */
    public void notifyPlaybackChanged(CommonInfo itvObject) {
        // Subclasses should implement.
    }

    /**
     * Performs implementation-specific actions on fragment resize.
     * <p/>
     * Default implementation updates the fullscreen button icon to match the given mode.
     *
     * @param fullscreen Whether the fragment is fullscreen.
     */
    public void notifyLayoutChanged(boolean fullscreen) {
        // Each lookup is null-checked, so a call before the view exists, or on a layout without
        // the controller, does nothing.
        View parent = getView();
        if (parent != null) {
            LinearLayout controller = (LinearLayout) getView().findViewById(R.id.fragment_controller);
            if (controller != null) {
                // The controller's first child is assumed to be the ImageView. Any other view type
                // there throws ClassCastException.
                ImageView buttonIcon = (ImageView) controller.getChildAt(0);
                if (buttonIcon != null) {
                    if (!fullscreen) {
                        buttonIcon.setImageResource(R.drawable.btn_fullscreen_up);
                    }
                    else {
                        buttonIcon.setImageResource(R.drawable.btn_fullscreen_dn);
                    }
                }
            }
        }
    }

    /**
     * @return The addAnalyticsNavigationEvents value;
     */
    public boolean isAnalyticsNavigationEnabled() {
        return addAnalyticsNavigationEvents;
    }

    /**
     * @param sizeChangedListener Who will listen to FragmentLayout size changes.
     */
    public void setSizeChangedListener(SizeChangedListener sizeChangedListener) {
        ((FragmentLayout) getView()).setSizeChangedListener(sizeChangedListener);
    }

    /**
     * Tells the main activity to switch to or from fullscreen.
     */
    public void switchSize() throws FragmentDetachedException {
        getMainActivity().switchFragmentSize();
    }

    /**
     * @return The shared main activity shared by all fragments.
     */
    public SharedMain getMainActivity() throws FragmentDetachedException {
        // getActivity() returns null once the fragment is detached.
        if (getActivity() == null) {
            throw new FragmentDetachedException("Fragment is detached!");
        }
        // The host activity is assumed to be a SharedMain. Any other activity throws
        // ClassCastException.
        return (SharedMain) getActivity();
    }

    /**
     * @return Whether the fragment is in full screen mode.
     */
    public boolean isFullscreen() throws FragmentDetachedException {
        return getMainActivity().isFragmentFullscreen();
    }

    /**
     * These lifecycle overrides only log. The super calls are required by the Android fragment
     * lifecycle, which fails if they are skipped.
     */
    @Override
    public void onStart() {
        ItvLog.d(TAG, getClass().getSimpleName() + " starting");
        super.onStart();
    }

    @Override
    public void onPause() {
        ItvLog.d(TAG, getClass().getSimpleName() + " pausing");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        ItvLog.d(TAG, getClass().getSimpleName() + " destroyed");
        super.onDestroy();
    }

    /**
     * @return A {@link ItvFragmentType} that the subclass manages.
     */
    public abstract ItvFragmentType getType();

    protected abstract View getTitleView(@Nullable ViewGroup container) throws java.lang.InstantiationException;

    protected abstract View getContentView(@Nullable final ViewGroup container) throws java.lang.InstantiationException;

    protected abstract void presentView(View titleView);

    public void notifyParentalLockChanged() {
        // A parental lock change re-runs refresh on the view's message queue. If there is no view,
        // nothing is refreshed.
        postRefresh();
    }

    public void notifyDataChanged(AbsDataManager manager, CommonInfo parentObject, Exception e) {
        // Override in subclasses.
    }

    public abstract void refresh();

    public final void postRefresh() {
        // With no view, the refresh is dropped instead of queued. When the view exists, refresh
        // runs later on the UI thread, never inside the caller's stack.
        View v = getView();
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    public boolean isHomeEnabled() {
        // Override in subclasses
        return true;
    }

    public boolean wantsFullscreenPlayback() {
        return false;
    }

    /**
     * These two methods only track fullscreen playback state in isFullScreenPlayback for
     * subclasses to read.
     */
    public void onFullScreenPlaybackStarted() {
        isFullScreenPlayback = true;
    }

    public void onFullScreenPlaybackStopped() {
        isFullScreenPlayback = false;
    }
}
