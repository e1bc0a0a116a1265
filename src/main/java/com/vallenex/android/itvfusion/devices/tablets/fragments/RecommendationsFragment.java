/*
 * Shows a vertical list of horizontal stripes, one per recommendation subcategory returned by
 * mxRecommendationManager, plus an optional app library stripe at the end. getContentView builds
 * each stripe and a RefreshRunnable for it. postRefresh runs or delays that runnable, which starts
 * a LoadSubCategory background task in the loadingTasks slot with the same index. When the task
 * finishes, onPostExecute fills the stripe through updateStripe and schedules the next refresh.
 * Resume and the end of full-screen playback start loads; pause, full-screen start and
 * parental-lock changes cancel them. Bookmark broadcasts force-refresh the continue-watching
 * stripe.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.AppLibraryAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.tablets.adapters.RecommendationItemAdapter;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecommendationsFragment extends ItvFragment {
    private static final String TAG = RecommendationsFragment.class.getSimpleName();
    /**
     * Static, so one bundle is shared by every instance: restoreState stores it, and saveState and
     * saveSettings hand the same object back.
     */
    private static Bundle savedContentState;

    /**
     * The receiver for this local broadcast is registered only between onResume and onPause.
     */
    private static final IntentFilter BOOKMARK_SET_FILTER = new IntentFilter("com.vallenex.action.VOD_BOOKMARK_SET");

    // 255,255,255,255, white
    private int subCategoryTextColor = 0xffffffff;

    /**
     * One slot per subcategory, indexed like refreshRunnables. Null means no load is running for
     * that stripe, and RefreshRunnable.run starts a task only on a null slot, so each stripe has
     * at most one load in flight.
     */
    private LoadSubCategory[] loadingTasks;

    private BroadcastReceiver mBookmarkReceiver;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View child, int position, long id) {
            ItvLog.d(TAG, "clicked item " + child.getTag(R.id.index));

            // The cast assumes the adapter tags each item view with its CommonInfo.
            CommonInfo object = (CommonInfo) child.getTag();
            child.setActivated(true);
            // A detached fragment is logged instead of propagated, so a late click cannot crash
            // the click handler.
            try {
                RecommendationsFragment.this.previewDetails(object);
            }
            catch (FragmentDetachedException ex) {
                ItvLog.e(TAG, ex.getMessage());
            }
            // Clearing the activated state after 200 ms gives the tapped item a brief highlight.
            child.postDelayed(new Runnable() {
                @Override
                public void run() {
                    child.setActivated(false);
                }
            }, 200);
        }
    };

    private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // A detached fragment is logged here too, rather than thrown out of the click
                // handler.
                RecommendationsFragment.this.switchSize();
            }
            catch (FragmentDetachedException ex) {
                ItvLog.e(TAG, ex.getMessage());
            }
        }
    };

    /**
     * Parallel to loadingTasks: entry i refreshes the stripe built for category i.
     */
    private RefreshRunnable[] refreshRunnables;

    @Override
    public View getContentView(ViewGroup container) throws java.lang.InstantiationException {
        CommonInfo contentRoot = getParentObject();

        View vodContent = LayoutInflater.from(getActivity()).inflate(R.layout.vod_content, container, false);

        LinearLayout categoriesView = (LinearLayout) vodContent.findViewById(R.id.vod_expanded_galleries);

        // The raw List cast lets the manager's result be used as a list of RecommendationCategory
        // without a per-element check.
        List<MXRecommendationManager.RecommendationCategory> categories =
                (List) mxRecommendationManager.getAllSubCategories(contentRoot);

        int subCatCount = categories.size();

        // Both arrays are sized here, so loadCategories and cancelLoadCategories depend on this
        // method having run first.
        loadingTasks = new LoadSubCategory[subCatCount];
        refreshRunnables = new RefreshRunnable[subCatCount];

        for (int i = 0; i < subCatCount; ++i) {
            MXRecommendationManager.RecommendationCategory subCat = categories.get(i);
            makeCategoryView(categoriesView, subCat, i);
            refreshRunnables[i] = new RefreshRunnable(i, subCat);
            // Only the continue-watching stripe gets a bookmark receiver. If several categories
            // matched, mBookmarkReceiver would hold only the last one.
            if (subCat.getTitleResourceId() == R.string.stripe_vod_continue_watch)
                makeBookmarkReceiver(refreshRunnables[i]);
        }

        // The app library stripe is appended after every recommendation stripe and gets no
        // RefreshRunnable, so the load cycle never touches it.
        if (getContext().getResources().getBoolean(R.bool.enable_app_library)) {
            createAppLibrary(categoriesView, getContext());
        }

        return vodContent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills every stripe from cached data at once, then forces a reload from the server.
        refresh();
    }

    @Override
    public void onPause() {
        // Cancelling tasks and pending runnables first keeps a delayed refresh from starting a
        // load while the fragment is paused.
        cancelLoadCategories();
        unregisterBookmarkReceiver();
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Not forced: each stripe reloads only if its cache has no unexpired items, or after its
        // refresh delay.
        loadCategories(false);
        registerBookmarkReceiver();
    }

    private void makeBookmarkReceiver(final RefreshRunnable refresh) {
        // The receiver captures the continue-watching runnable. A forced postRefresh uses delay 0,
        // so the load starts at once unless one is already running.
        mBookmarkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                postRefresh(refresh,true);
            }
        };
    }

    private void registerBookmarkReceiver() {
        if (mBookmarkReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mBookmarkReceiver, BOOKMARK_SET_FILTER);
        }
    }

    private void unregisterBookmarkReceiver() {
        if (mBookmarkReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(mBookmarkReceiver);
        }
    }

    /**
     * Stripes are tagged with their category's children object in makeCategoryView, so the lookup
     * uses the same object. It returns null once the fragment's view is gone.
     */
    View findCategoryView(CommonInfo subCategory) {
        View view = getView();
        return view != null ? view.findViewWithTag(subCategory.getChildren()) : null;
    }

    private View makeCategoryView(ViewGroup categoriesView,
                                  MXRecommendationManager.RecommendationCategory subCategory,
                                  int index) {
        Context context = categoriesView.getContext();

        View category = LayoutInflater.from(context).inflate(
                R.layout.recommendations_single_category, categoriesView, false);

        // This tag is what findCategoryView matches to locate the stripe later.
        category.setTag(subCategory.getChildren());

        TextView subCategoryTitle = (TextView) category.findViewById(R.id.vod_expanded_single_gallery_title);
        subCategoryTitle.setText(subCategory.getTitle());

        subCategoryTitle.setBackgroundResource(subCategory.getDrawable());

        if (subCategoryTextColor != 0xffffffff) {
            subCategoryTitle.setTextColor(subCategoryTextColor);
        }

        RecyclerView gallery = (RecyclerView) category.findViewById(R.id.vod_expanded_single_gallery_gallery);
        // refresh() reads these two tags to recover the category and its index from each gallery.
        gallery.setTag(R.id.vod_subcategory, subCategory);
        gallery.setTag(R.id.index, index);
        gallery.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        RecommendationItemAdapter adapter =
                new RecommendationItemAdapter(context, R.layout.vod_assets_item, new ArrayList<CommonInfo>(), brandingDataManager);
        adapter.setOnItemClickListener(onItemClickListener);
        adapter.setHasStableIds(true);
        gallery.setAdapter(adapter);

        categoriesView.addView(category);

        return category;
    }

    /**
     * refreshRunnables must already exist, which means getContentView has run.
     */
    private void loadCategories(boolean forceRefresh) {
        ItvLog.d(TAG, "loadCategories forceRefresh: " + forceRefresh);
        for (RefreshRunnable runnable : refreshRunnables) {
            postRefresh(runnable, forceRefresh);
        }
    }

    private void cancelLoadCategories() {
        View view = getView();

        // Without a view nothing is cancelled. Otherwise each task is cancelled and its slot
        // cleared, and the stripe's runnable is removed from the view's queue so a delayed refresh
        // cannot restart it.
        if (view != null) {
            ItvLog.d(TAG, "cancelLoadCategories()");
            // cancel pending tasks
            for (int i = 0; i < loadingTasks.length; ++i) {
                if (loadingTasks[i] != null) {
                    loadingTasks[i].cancel(true);
                    loadingTasks[i] = null;
                }
                view.removeCallbacks(refreshRunnables[i]);
            }
        }
    }

    /**
     * A refresh delay of -1 ends the auto-refresh chain unless a forced refresh is pending. For
     * example, with a delay of 60000 the runnable is posted to run 60 s later.
     */
    void scheduleAutoRefresh(RefreshRunnable refreshRunnable) {
        final MXRecommendationManager.RecommendationCategory subCategory = refreshRunnable.subCategory;
        if (refreshRunnable.forceRefresh || refreshRunnable.subCategory.getRefreshDelay() != -1) {
            // schedule the next refresh
            postRefresh(refreshRunnable, false);
        }
    }

    /**
     * The force flag is sticky: it is cleared only when RefreshRunnable.run actually starts a
     * task. If a load is already running, the flag survives until that task's onPostExecute, and
     * scheduleAutoRefresh then reruns the load immediately.
     */
    void postRefresh(RefreshRunnable refreshRunnable, boolean forceRefresh) {
        // only run when the fragment has a view and we are not in full screen mode
        if (forceRefresh) {
            refreshRunnable.forceRefresh = true;
        }
        // Nothing is posted during full-screen playback or after the view is destroyed.
        if (!isFullScreenPlayback && getView() != null) {
            // A forced refresh uses delay 0 and runs synchronously on this thread. Other refreshes
            // wait for the category's own delay on the view's queue.
            long delay = refreshRunnable.forceRefresh ? 0 : refreshRunnable.subCategory.getRefreshDelay();
            if (delay == 0) {
                refreshRunnable.run();
            } else {

                getView().postDelayed(refreshRunnable, delay);
            }
        }
    }

    void updateStripe(int index, List<CommonInfo> result, View categoryView) {
        RecyclerView recyclerView =
                (RecyclerView) categoryView.findViewById(R.id.vod_expanded_single_gallery_gallery);
        RecommendationItemAdapter adapter = (RecommendationItemAdapter) recyclerView.getAdapter();
        // The adapter's items are replaced wholesale. An empty result swaps the list for the
        // no-results message; otherwise the list is shown again.
        adapter.replaceAll(result);

        if (result.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            categoryView.findViewById(R.id.vod_expanded_single_gallery_no_results).
                    setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            categoryView.findViewById(R.id.vod_expanded_single_gallery_no_results).
                    setVisibility(View.GONE);
        }
    }

    @Override
    public View getTitleView(ViewGroup container) throws java.lang.InstantiationException {
        return LayoutInflater.from(getActivity()).inflate(R.layout.vod_title, container, false);
    }

    @Override
    public Bundle saveState() {
        return savedContentState;
    }

    @Override
    public void refresh() {
        View content = getView();

        // Without a view or during full-screen playback there is nothing to update and no load is
        // started.
        if (content == null || isFullScreenPlayback) {
            return;
        }

        // The current parental lock decides whether restricted items are filtered out of the
        // cached lists.
        boolean filterRestricted = ItvSession.getInstance().getParental().isLocked();

        LinearLayout list = (LinearLayout) content.findViewById(R.id.vod_expanded_galleries);

        for (int count = list.getChildCount(), i = 0; i < count; ++i) {
            RecyclerView gallery = (RecyclerView) list.getChildAt(i).
                    findViewById(R.id.vod_expanded_single_gallery_gallery);
            // Children without a gallery are skipped.
            if (gallery == null) {
                continue;
            }
            MXRecommendationManager.RecommendationCategory category =
                    (MXRecommendationManager.RecommendationCategory) gallery.getTag(R.id.vod_subcategory);

            Integer index = (Integer) gallery.getTag(R.id.index);

            // The app library stripe has a gallery but no index tag, so it is skipped here.
            if (index != null) {
                List<CommonInfo> recommendations = mxRecommendationManager.getCategory(
                        category, filterRestricted);

                updateStripe(index, recommendations, list.getChildAt(i));
            }
        }
        // refresh from edge
        loadCategories(true);
    }

    @Override
    public void notifyParentalLockChanged() {
        // Running loads captured the old lock state in their constructor, so they are cancelled
        // before their results could show stale filtering.
        cancelLoadCategories();
        super.notifyParentalLockChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentLayout vodFragment = (FragmentLayout) inflater.inflate(R.layout.vod, container, false);

        // The background color comes from branding data.
        vodFragment.setBackgroundColor(brandingDataManager.getBackground());
        // hide un-needed controller
        vodFragment.findViewById(R.id.fragment_controller).setVisibility(View.GONE);

        presentView(vodFragment);
        return vodFragment;
    }

    @Override
    public Bundle saveSettings() {
        return savedContentState;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        savedContentState = savedInstanceState;
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.RECOMMENDATIONS;
    }

    @Override
    public boolean wantsFullscreenPlayback() {
        return true;
    }

    /**
     * Loads one stripe off the main thread. It captures the parental lock state when constructed,
     * so the server load and the cache read in a single run use the same filter.
     */
    private class LoadSubCategory extends ParallelTask<Void, Void, List<CommonInfo>> {
        private final MXRecommendationManager.RecommendationCategory category;
        private final boolean filterRestricted;
        private final int index;

        private final boolean forceRefresh;

        private LoadSubCategory(MXRecommendationManager.RecommendationCategory category,
                                int index, boolean isForceRefresh) {
            this.category = category;
            this.index = index;
            this.filterRestricted = parentalControlManager.isLocked();
            this.forceRefresh = isForceRefresh;
        }

        @Override
        protected List<CommonInfo> doInBackground(Void... params) {
            try {
                if (mxRecommendationManager != null) {
                    // Unless forced, the server is queried only when the category has no unexpired
                    // cached items. For example, if every cached item has expired, filterExpired
                    // returns an empty list and a reload follows.
                    boolean doRefresh = forceRefresh;
                    if (!doRefresh) {
                        List<CommonInfo> items = category.filterExpired(mxRecommendationManager);
                        if (items.size() == 0) {
                            doRefresh = true;
                        }
                    }
                    if (doRefresh) {
                        mxRecommendationManager.loadSubCategory(category, filterRestricted);
                    }
                    // The cached category is read with the same filterRestricted as the server
                    // load.
                    return mxRecommendationManager.getCategory(category,
                                                               filterRestricted);
                }
            }
            catch (EdgeCommException ex) {
            }
            catch (Fragment.InstantiationException e) {
            }
            catch (IOException e) {
            }
            catch (java.lang.InstantiationException e) {
            }
            // Reached when the manager is null or one of the listed exceptions was thrown: the
            // task cancels itself and returns null.
            cancel(true);
            return null;
        }

        @Override
        public void onPostExecute(List<CommonInfo> result) {
            // Clearing the slot first lets the next RefreshRunnable.run start a new task for this
            // stripe.
            loadingTasks[index] = null;
            View categoryView = findCategoryView(category);
            // Once the view is gone the stripe is not updated and no further refresh is scheduled,
            // so the chain stops until loadCategories runs again.
            if (categoryView != null) {
                updateStripe(index, result, categoryView);
                scheduleAutoRefresh(refreshRunnables[index]);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The slot is cleared only if it still holds this task, because cancelLoadCategories
            // may already have nulled it or a newer task may occupy it.
            if (loadingTasks[index] == this) {
                loadingTasks[index] = null;
            }
        }
    }

    /**
     * Posted to the fragment's view, or run directly when there is no delay. It carries a
     * pending-force flag from postRefresh to the task it starts.
     */
    private class RefreshRunnable implements Runnable {
        final int index;
        final MXRecommendationManager.RecommendationCategory subCategory;
        boolean forceRefresh;

        RefreshRunnable(int index, MXRecommendationManager.RecommendationCategory subCategory) {
            this.index = index;
            this.subCategory = subCategory;
        }

        @Override
        public void run() {
            // Does nothing while a load is running for this index, and leaves forceRefresh set so
            // the finishing task reschedules immediately.
            if (loadingTasks[index] == null) {
                loadingTasks[index] = new LoadSubCategory(
                        subCategory, index, forceRefresh);
                loadingTasks[index].exec();
                // The flag is consumed only once a task has actually taken it.
                forceRefresh = false;
            }
        }
    }

    /**
     * Builds a static stripe from the session's app library items, with its own click handling. It
     * shows the no-results message when the list is empty and is never reloaded.
     */
    private void createAppLibrary(ViewGroup categoriesView, Context context) {
        View category = LayoutInflater.from(context).inflate(R.layout.recommendations_single_category, categoriesView, false);

        TextView subCategoryTitle = (TextView) category.findViewById(R.id.vod_expanded_single_gallery_title);
        subCategoryTitle.setText(getString(R.string.app_library));
        subCategoryTitle.setBackgroundResource(R.drawable.landingpage_applications);

        if (subCategoryTextColor != 0xffffffff) {
            subCategoryTitle.setTextColor(subCategoryTextColor);
        }

        TextView emptyCategoryMessageView = (TextView) category.findViewById(R.id.vod_expanded_single_gallery_no_results);

        RecyclerView gallery = (RecyclerView) category.findViewById(R.id.vod_expanded_single_gallery_gallery);
        gallery.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        List<CommonInfo> content = ItvSession.getInstance().getAppLibraryItemsList();

        if(content.isEmpty()) {
            gallery.setVisibility(View.GONE);
            emptyCategoryMessageView.setVisibility(View.VISIBLE);
        } else {
            AppLibraryAdapter contentAdapter = new AppLibraryAdapter(getActivity(), R.layout.app_library_list_item, content);
            contentAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View child, int position, long id) {
                    CommonInfo object = (CommonInfo) child.getTag();
                    child.setActivated(true);
                    // The cast assumes every entry in the app library list is an AppLibraryItem.
                    AppUtils.startApplication(RecommendationsFragment.this.getContext(), ((AppLibraryItem) object).getAppUrl());
                    // As with recommendation items, the 200 ms activated state is just tap
                    // feedback.
                    child.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            child.setActivated(false);
                        }
                    }, 200);
                }
            });
            gallery.setAdapter(contentAdapter);
            gallery.setVisibility(View.VISIBLE);
            emptyCategoryMessageView.setVisibility(View.GONE);
        }

        categoriesView.addView(category);
    }

    @Override
    public void onFullScreenPlaybackStarted() {
        super.onFullScreenPlaybackStarted();
        // postRefresh also refuses to post during full-screen playback, so no new loads begin
        // until playback stops.
        cancelLoadCategories();
    }

    @Override
    public void onFullScreenPlaybackStopped() {
        super.onFullScreenPlaybackStopped();
        // Loads resume without forcing, so stripes with fresh cached items wait for their normal
        // delay.
        loadCategories(false);
    }
}
