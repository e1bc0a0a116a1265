/*
 * Shows search results from several providers in one phone list and fetches further pages as the
 * user scrolls toward the end. getContentView reads each provider's current results from
 * searchDataManager, joins them with ListUtils.combineLists and gives them to a
 * SearchResultsAdapter. The adapter's data-presented callback starts a LoadMoreAssets task when a
 * shown position comes within 25 items of the end. That task asks each unfinished provider for its
 * next page in the background, appends the joined page, then recomputes the end flags. The
 * loadingMore flag, shared by the callback and the task, stops a second page request from starting
 * while one is running.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.SearchResultsAdapter;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;

import java.util.List;

public class SearchPhoneFragment extends ItvFragment<ItvRootObject> {
    private static final String TAG = SearchPhoneFragment.class.getSimpleName();

    private RecyclerView recycler;
    private View footer;
    private View noResults;
    private SearchResultsAdapter mAdapter;
    /**
     * Holds the page request in flight so onPause can cancel it; onPostExecute sets it back to
     * null.
     */
    private AsyncTask<RecyclerView, Void, RecyclerView> runningTask;

    private boolean loadingMore;
    private boolean endOfSearchReached;
    /**
     * One flag per entry of getParentList(), at the same index, written by isEndOfSearchReached
     * and read by LoadMoreAssets to skip finished providers.
     */
    private boolean[] endOfSearchProviderReached;

    private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };

    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // The adapter keeps each row's CommonInfo as the view tag, and its type picks where
            // the tap leads.
            CommonInfo itvObject = (CommonInfo) view.getTag();
            try {
                switch (itvObject.getType()) {
                    case TV_CHANNEL:
                        startPlaybackOf(itvObject);
                        break;

                    case MOVIE:
                    case SHOW:
                    case SEASON:
                        // A season opens a list titled as episodes; a movie or show opens one
                        // titled as sources.
                        final String title = itvObject.getType() == ItvObjectType.SEASON ? getString(R.string.episodes) : getString(R.string.sources);
                        getMainActivity().presentNewFragment(ItvFragment.newInstance(MultipleSourcesFragment.class, itvObject).setActionBarTitle(title), itvObject.getUri());
                        break;

                    case ASSET:
                    case TV_SCHEDULE:
                    case RECORDING:
                    case BUNDLE:
                        getMainActivity().presentNewFragment(ItvFragment.newInstance(DetailsFragment.class, itvObject).setActionBarTitle(getString(R.string.details)));
                        break;

                    // Other object types do nothing when tapped.
                    default:
                        break;
                }
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentLayout searchFragment = (FragmentLayout) inflater.inflate(R.layout.vod, container, false);
        searchFragment.setBackgroundColor(brandingDataManager.getBackground());
        searchFragment.findViewById(R.id.vod_size_controller).setOnClickListener(sizeChangeClickListener);

        presentView(searchFragment);

        return searchFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public Bundle saveState() {
        // Nothing is kept, and restoreState ignores what it gets, so the fragment always rebuilds
        // from the data managers.
        return new Bundle();
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void restoreState(Bundle state) {

    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.SEARCH;
    }

    @Override
    public View getContentView(ViewGroup viewGroup) throws InstantiationException {
        View resultList = LayoutInflater.from(getActivity()).inflate(R.layout.vod_list, viewGroup, false);
        noResults = resultList.findViewById(R.id.vod_expanded_single_gallery_no_results);

        recycler = (RecyclerView) resultList.findViewById(R.id.vod_content_phone_list);
        recycler.setBackgroundColor(brandingDataManager.getBackground());
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The array must exist before isEndOfSearchReached writes into it on the next line; it is
        // sized from the provider list so both stay index-aligned.
        endOfSearchProviderReached = new boolean[getParentList().size()];
        endOfSearchReached = isEndOfSearchReached();

        int searchProvidersCount = getParentList().size();
        ItvList<CommonInfo>[] searchProvidersResult = new ItvList[searchProvidersCount];
        for (int i = 0; i < searchProvidersCount; i++) {
            searchProvidersResult[i] = searchDataManager.getSearchResults(getParentList().get(i));
        }
        // Each provider's results fill one slot of the array in provider order before the slots
        // are combined into the adapter's list.
        List<CommonInfo> results = ListUtils.combineLists(2, searchProvidersResult);

        mAdapter = new SearchResultsAdapter(getActivity(), results, epgDataManager, vodDataManager, brandingDataManager);
        recycler.setAdapter(mAdapter);

        mAdapter.setOnDataPresentedListener(onDataPresentedListener);
        // The loading footer stays visible while at least one provider may still have results.
        mAdapter.setShowFooter(!endOfSearchReached);
        mAdapter.setOnItemClickListener(clickListener);

        Drawable divider = getResources().getDrawable(R.drawable.list_divider);
        recycler.addItemDecoration(new RecyclerAdapter.HorizontalDividerItemDecoration(divider));

        // The no-results view is set only here, from the first combined list, and is not updated
        // after more pages load.
        if (results.size() == 0) {
            noResults.setVisibility(View.VISIBLE);
        } else {
            noResults.setVisibility(View.GONE);
        }

        return resultList;
    }

    @Override
    public View getTitleView(ViewGroup viewGroup) {
        return null;
    }

    /**
     * Returns true only when every provider reports its end, refreshing each per-provider flag as
     * it goes. For example, flags [true, false] give false, and an empty provider list gives true.
     */
    private boolean isEndOfSearchReached() throws InstantiationException {
        boolean allEnded = true;
        final int count = getParentList().size();
        for (int i = 0; i < count; i++) {
            endOfSearchProviderReached[i] = searchDataManager.isEndOfResultsReached(getParentList().get(i));
            if (!endOfSearchProviderReached[i]) {
                allEnded = false;
            }
        }
        return allEnded;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling leads to onCancelled, which clears loadingMore so scrolling can ask again
        // after the fragment resumes.
        if (runningTask != null) {
            runningTask.cancel(true);
        }
    }

    @Override
    public void refresh() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches one more page per provider for the provider list captured at creation; nextPage
     * slots line up with that list.
     */
    private class LoadMoreAssets extends ParallelTask<RecyclerView, Void, RecyclerView> {

        List<ItvRootObject> root;
        List<CommonInfo>[] nextPage;

        public LoadMoreAssets(List<ItvRootObject> root) {
            this.root = root;
            nextPage = new ItvList[root.size()];
        }

        @Override
        protected void onPreExecute() {
            ItvLog.d(TAG, "requesting more results");
        }

        @Override
        protected RecyclerView doInBackground(RecyclerView... params) {
            for (int i = 0; i < root.size(); i++) {
                try {
                    // A provider that has ended, or whose request throws, gets an empty list, so
                    // no slot in nextPage is null when the pages are combined.
                    if (!endOfSearchProviderReached[i]) {
                        nextPage[i] = searchDataManager.getNextPage(root.get(i));
                    } else {
                        nextPage[i] = new ItvList<>();
                    }
                } catch (java.lang.InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                    nextPage[i] = new ItvList<>();
                }
            }

            // Hands back the recycler it was given so onPostExecute can reach its adapter on the
            // main thread.
            return params[0];
        }

        @Override
        protected void onPostExecute(RecyclerView listView) {
            SearchResultsAdapter adapter = (SearchResultsAdapter) listView.getAdapter();
            ItvLog.d(TAG, "Previous results count: " + adapter.getItemCount());
            adapter.addAll(ListUtils.combineLists(2, nextPage));
            ItvLog.d(TAG, "Results count: " + adapter.getItemCount());
            // Clearing the flag lets the next scroll near the end start another request.
            loadingMore = false;

            try {
                endOfSearchReached = isEndOfSearchReached();
            } catch (InstantiationException e) {
                // If the provider list cannot be read, the search is treated as finished, which
                // hides the footer and stops further requests.
                endOfSearchReached = true;
            }

            adapter.setShowFooter(!endOfSearchReached);
            runningTask = null;
        }

        @Override
        protected void onCancelled(RecyclerView listView) {
            ItvLog.d(TAG, getClass().getSimpleName() + " cancelled");
            loadingMore = false;
        }
    }

    private RecyclerAdapter.OnDataPresentedListener onDataPresentedListener = new RecyclerAdapter.OnDataPresentedListener() {
        @Override
        public void onDataPresented(RecyclerView listView, View view, int position, int itemsCount) {
            // Load the next page when the list gets close to its end
            if (!endOfSearchReached && !loadingMore && position >= itemsCount - 25) {
                loadingMore = true;
                // The flag is set before the task starts so later bind callbacks do not start a
                // second task. With 100 items, positions 75 and higher trigger a load.
                runningTask = new LoadMoreAssets(getParentList()).exec(listView);
            }
        }
    };
}
