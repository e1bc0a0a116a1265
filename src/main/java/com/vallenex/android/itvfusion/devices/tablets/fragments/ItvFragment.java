/*
 * Base class for tablet fragments: it derives a set of search roots from the parent list, offers a
 * search menu when any root is searchable, and runs searches behind a progress dialog. setRootList
 * rebuilds rootList, which onCreateOptionsMenu, startSearch, showSearchResults and the Search task
 * all read. Submitting a query calls startSearch, whose promise callback shows the results and
 * then clears the dialog and promise fields. onStop dismisses any dialog and unsubscribes a
 * pending search. The inner Search task is a second path that does the same work with a background
 * task instead of a promise.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

/**
 * The {@code ItvFragment} extends {@link SharedFragment} for specific tablet's requirements.
 * Its purpose is to provide elements and methods common to all tablet fragments,
 * such as the search menu and the search flow.
 *
 * @see com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment
 */
public abstract class ItvFragment extends SharedFragment<CommonInfo> {
    private static final String TAG = ItvFragment.class.getSimpleName();
    /**
     * Holds the dialog shown by startSearch; dismissDialog closes it and sets it back to null, so
     * null means no dialog is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the deduplicated roots built by initRootList, and stays null until setRootList runs.
     */
    private List<ItvRootObject> rootList;
    private SearchView searchView;
    /**
     * Holds the pending search; both callbacks reset it to null, so onStop only unsubscribes a
     * search that has not finished.
     */
    private Promise<Void> searchPromise;

    protected ItvFragment() {
        super();
    }


    @Override
    protected void setRootList(List<? extends CommonInfo> lst) throws java.lang.InstantiationException {
        // The roots are rebuilt every time the list is set, after the superclass has handled the
        // new list.
        super.setRootList(lst);
        initRootList();
    }

    /**
     * Initialize {@code rootList} with the distinct roots for the types found in {@code parentList}.
     *
     * @throws java.lang.InstantiationException
     */
    private void initRootList() throws java.lang.InstantiationException {
        // A fresh list is built on each call. The contains checks keep one root per kind, so
        // parents [ASSET, RECORDING, VOD] give [VOD root, DVR root]. A null root from the session
        // adds nothing, and types not named in the switch contribute nothing.
        rootList = new ItvList<ItvRootObject>();
        final SessionDataManager session = sessionDataManager;
        for (CommonInfo parent : getParentList()) {
            ItvRootObject root;
            switch (parent.getType()) {
                case ASSET:
                case BUNDLE:
                case CATEGORY:
                case RECOMMENDATION:
                case TRAILER:
                case VOD:
                    root = session.getRootObject(ItvObjectType.VOD);
                    if (root != null && !rootList.contains(root)) {
                        rootList.add(root);
                    }
                    break;
                case DVR:
                case RECORDING:
                    root = session.getRootObject(ItvObjectType.DVR);
                    if (root != null && !rootList.contains(root)) {
                        rootList.add(root);
                    }
                    break;
                case LIVE_CHANNEL:
                    // A live channel parent is its own root and is added directly, without the
                    // duplicate check used by the other branches.
                    rootList.add((ItvRootObject) parent);
                    break;
                case EPISODE:
                case LIVE_TV:
                case MOVIE:
                case SHOW:
                case SEASON:
                case TV_CHANNEL:
                case TV_SCHEDULE:
                    root = session.getRootObject(ItvObjectType.LIVE_TV);
                    if (root != null && !rootList.contains(root)) {
                        rootList.add(root);
                    }
                    break;
            }
        }
    }

    /**
     * Resets the screen device and starts playback of the given object in the main activity.
     *
     * @param with the object to play
     * @throws FragmentDetachedException
     */
    @Override
    public final void startPlaybackOf(CommonInfo with) throws FragmentDetachedException {
        // The screen device is cleared before playback starts in the activity.
        getMainActivity().setItvScreenDevice(null);
        getMainActivity().startPlaybackOf(with, false);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Without this call, onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public MainActivity getMainActivity() throws FragmentDetachedException {
        // The cast assumes the host activity is the tablet MainActivity.
        return (MainActivity) super.getMainActivity();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Any earlier search item is removed first, so recreating the menu never duplicates it and
        // fragments with no searchable root show none.
        menu.removeItem(R.id.menu_search);
        if (searchDataManager.isAnySearchable(rootList)) {
            ItvLog.d(TAG, "ADDING SEARCH MENU");

            inflater.inflate(R.menu.search_menu_addon, menu);
            MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
            searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setIconifiedByDefault(true);
            searchView.setMaxWidth(getResources().getDimensionPixelSize(R.dimen.search_field_max_width));
            searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    ItvLog.d(TAG, "onFocusChange called, hasFocus: " + hasFocus);
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    ItvLog.d(TAG, "onClose called");
                    // the listener is detached while iconifying the search view
                    searchView.setOnCloseListener(null);
                    searchView.setIconified(true);
                    searchView.setOnCloseListener(this);
                    return true;
                }
            });
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    ItvLog.d(TAG, "onQueryTextFocusChange called, hasFocus: " + hasFocus);
                    try {
                        // Losing focus collapses the search view. Gaining focus while expanded
                        // forwards the search item to the activity and switches to fullscreen if
                        // the fragment is not already fullscreen.
                        if (!hasFocus && searchView.getContext() != null) {
                            searchView.clearFocus();
                            searchView.setIconified(true);
                        } else if (!searchView.isIconified()) {
                            getMainActivity().onOptionsItemSelected(menu.findItem(R.id.menu_search));
                            if (!isFullscreen()) {
                                switchSize();
                            }
                        }
                    } catch (FragmentDetachedException fde) {
                        ItvLog.e(TAG, fde.getMessage());
                    }
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing does nothing; a search only runs on submit.
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // The search starts before the analytics event, which reports the ordinal of
                    // the activity's root fragment type together with the query.
                    startSearch(query);
                    try {
                        MainActivity activity = getMainActivity();
                        activity.getAnalyticsListener().onSearch(activity.getRootFragmentType().ordinal(), query);
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard and takes focus off the field, so the search
                        // view does not reopen on its own.
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                        searchView.clearFocus();
                        searchView.setFocusable(false);
                    } catch (FragmentDetachedException fde) {
                        ItvLog.e(TAG, fde.getMessage());
                    }

                    // Returning true marks the submit as handled, so SearchView does not run its
                    // default action.
                    return true;
                }
            });
            // The view starts collapsed, showing only its icon.
            searchView.setIconified(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStop() {
        // Unsubscribing here keeps a search that finishes after stop from reaching this fragment;
        // the dialog is closed for the same reason.
        dismissDialog();
        if (searchPromise != null) {
            searchPromise.unsubscribe(this);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        try {
            // Search data held by the manager is cleared when the fragment is destroyed; a failure
            // is only logged.
            searchDataManager.clear();
        } catch (java.lang.InstantiationException e) {
            ItvLog.d(TAG, "Can not clear search query", e);
        }
        super.onDestroy();
    }

    /**
     * Called when a search query is submitted. A progress dialog is shown until the search
     * is completed, then the search results are presented.
     *
     * @param query
     */
    public void startSearch(String query) {
        try {
            // The dialog cannot be cancelled by the user, so it stays until a callback or onStop
            // dismisses it.
            progressDialog = ProgressDialog.show(getMainActivity().getThemedContext(), getString(R.string.search_footer),
                    getString(R.string.purchase_dialog_message), false, false);
            searchPromise = searchDataManager.searchPromise(query, rootList);
            // Results are presented before the dialog is dismissed, and the field is reset on both
            // success and error. If the fragment is detached, nothing is shown and the search does
            // not start.
            searchPromise.subscribe(new Promise.UICallback<Void>(this) {
                @Override
                protected void onArrival(Void value) {
                    showSearchResults();
                    dismissDialog();
                    searchPromise = null;
                }

                @Override
                protected void onError(Exception e) {
                    ItvLog.e(TAG, "search failed: " + e);
                    dismissDialog();
                    searchPromise = null;
                }
            });
        } catch (FragmentDetachedException fde) {
            ItvLog.w(TAG, fde.toString());
        }
    }

    /**
     * Safe to call repeatedly because the field is nulled after the first dismiss.
     */
    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Called when a search completes, presents the result fragment.
     */
    private void showSearchResults() {
        try {
            // Outside the search screen, a new SearchFragment built from rootList is pushed. On
            // the search screen itself, its current view is refilled in place.
            if (getType() != ItvFragmentType.SEARCH) {
                getMainActivity().presentFragment(newListInstance(SearchFragment.class, rootList), true);
            } else {
                View view = getView();
                if (view != null) {
                    presentView(view);
                } else {
                    ItvLog.e(TAG, "search completed, but the search fragment returned null view!");
                }
            }
        } catch (FragmentDetachedException fde) {
            ItvLog.w(TAG, fde.toString());
        }
    }

    /**
     * Presents the details preview of the content the user chose.
     *
     * @param it content to preview
     */
    protected void previewDetails(CommonInfo it) throws FragmentDetachedException {
        getMainActivity().previewDetails(it);
    }

    /**
     * @param view fragment view with the content and title containers, which are
     *             filled with the content and title views respectively
     */
    @Override
    protected final void presentView(View view) {
        ViewGroup contentGroup = view.findViewById(R.id.content);
        ViewGroup titleGroup = view.findViewById(R.id.title);
        // Views without both containers are left untouched.
        if (contentGroup == null || titleGroup == null) return;
        try {
            // Both new views are built before the old ones are removed, so a failure while
            // building leaves the previous content in place.
            View contentView = getContentView(contentGroup);
            View titleView = getTitleView(titleGroup);

            contentGroup.removeAllViews();
            titleGroup.removeAllViews();
            contentGroup.addView(contentView);
            // The title view is added with its own layout parameters.
            titleGroup.addView(titleView, titleView.getLayoutParams());
        } catch (java.lang.InstantiationException instantiationException) {
            // Log it and keep the old contents.
            ItvLog.e(TAG, "Can not build content or title view: " + instantiationException);
        }
    }

    /**
     * The type of this {@code ItvFragment}
     *
     * @return
     * @see {@link ItvFragmentType}
     */
    @Override
    public abstract ItvFragmentType getType();

    /**
     * Restores the state of the fragment from the given bundle.
     *
     * @param instanceState
     */
    @Override
    public abstract void restoreState(Bundle instanceState);

    /**
     * Saves the state of the fragment.
     *
     * @return bundle with the data to be saved
     */
    @Override
    public abstract Bundle saveSettings();

    /**
     * This class is responsible for the asynchronous Tasks when Search.
     *
     */
    public class Search extends ParallelTask<String, Void, Void> {

        /**
         * onPreExecute sets both fields and onPostExecute reads them; searching stays null if the
         * fragment was detached when the task started.
         */
        ProgressDialog searching = null;
        SearchDataManager manager = null;

        public Search() {
            super();
        }

        @Override
        protected void onPreExecute() {
            try {
                searching = ProgressDialog.show(
                        getMainActivity().getThemedContext(),
                        getString(R.string.search_footer),
                        getString(R.string.purchase_dialog_message),
                        false,
                        false);
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
            // The manager is captured before the background step runs, and onPostExecute uses it
            // to decide whether to show results.
            manager = searchDataManager;
        }

        @Override
        protected Void doInBackground(String... query) {
            try {
                // Only the first query argument is used. A failure is only logged, and
                // onPostExecute still presents the results.
                manager.search(query[0], rootList);
            } catch (java.lang.InstantiationException ex) {
                ItvLog.w(TAG, ex.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (searching != null) {
                searching.dismiss();
            }
            if (manager != null) {
                showSearchResults();
            }
        }

        @Override
        protected void onCancelled(Void aVoid) {
            // Cancelling only closes the dialog; no results are presented.
            if (searching != null) {
                searching.dismiss();
            }
        }
    }
}
