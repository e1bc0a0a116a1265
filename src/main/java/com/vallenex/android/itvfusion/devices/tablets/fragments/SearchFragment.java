/*
 * Shows search results for the query held by searchDataManager as one horizontal gallery per
 * search provider from getParentList, with a title line naming the provider and the query.
 * getContentView builds the galleries, and tags each RecyclerView with its provider root and its
 * index in the parent list. That index selects a slot in loadingNextPage, the per-gallery flag
 * that allows one next-page fetch at a time. As the adapter presents items near the end of a
 * gallery, onDataPresentedListener starts LoadMoreFederatedAssets, which fetches the next page off
 * the main thread, appends it if the query has not changed, and clears the flag.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.adapters.SearchResultsAdapter;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class SearchFragment extends ItvFragment {
    private static final String TAG = SearchFragment.class.getSimpleName();

    private static final String CATEGORY = "CATEGORY";
    private static final String QUERY = "QUERY";

    /**
     * Only saveSettings and restoreState use this field; the title and content read the current
     * query from searchDataManager instead.
     */
    private String query;

    private int selectedCategory;

    /**
     * Holds one flag per entry of getParentList, indexed by a gallery's R.id.index tag; a flag is
     * true while a next-page request for that gallery is running.
     */
    private boolean[] loadingNextPage;

    /**
     * Both stay -1 until onCreateView reads the branding colors, which it does before presentView
     * so the title and provider labels get them.
     */
    private int providerTextColor = -1;
    private int titleTextColor = -1;

    /**
     * Stores query and category under the QUERY and CATEGORY keys; restoreState reads the same
     * keys and uses category 0 when the key is absent.
     */
    @Override
    public Bundle saveSettings() {
        Bundle savedState = new Bundle();
        savedState.putString(QUERY, query);
        savedState.putInt(CATEGORY, selectedCategory);
        return savedState;
    }

    @Override
    public void restoreState(Bundle savedState) {
        query = savedState.getString(QUERY);
        selectedCategory = savedState.getInt(CATEGORY, 0);
    }

    @Override
    public Bundle saveState() {
        return new Bundle();
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.SEARCH;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View searchFragment = inflater.inflate(R.layout.search, container, false);
        searchFragment.setBackgroundColor(brandingDataManager.getBackground());
        providerTextColor = brandingDataManager.getTitleTextColor();
        titleTextColor = brandingDataManager.getNonselectedTabTextColor();
        searchFragment.findViewById(R.id.search_size_controller).setOnClickListener(sizeChangeListener);
        try {
            // isFullscreen can throw when the fragment is detached; the exception is logged and
            // the button keeps its layout image.
            if (isFullscreen())
                ((ImageView) searchFragment.findViewById(R.id.search_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            else
                ((ImageView) searchFragment.findViewById(R.id.search_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
        presentView(searchFragment);
        return searchFragment;
    }

    @Override
    public View getContentView(ViewGroup container) throws java.lang.InstantiationException {
        View contentView;
        String query = searchDataManager.getQuery();
        // A null or empty query yields a blank View with no galleries, and loadingNextPage is not
        // allocated on this path.
        if (query != null && !query.equals("")) {
            List<? extends CommonInfo> contentRoot = getParentList();

            // Each content build gets fresh flags, so a new search starts with no page request
            // marked as running.
            loadingNextPage = new boolean[contentRoot.size()];

            contentView = getMultipleSearchContent(container, contentRoot);
        } else {
            contentView = new View(getActivity());
        }
        return contentView;
    }

    private View getMultipleSearchContent(ViewGroup container, List<? extends CommonInfo> rootObjectList) {
        loadingNextPage = new boolean[rootObjectList.size()];
        View searchView = LayoutInflater.from(getActivity()).inflate(R.layout.vod_content, container, false);
        LinearLayout categoriesView = (LinearLayout) searchView.findViewById(R.id.vod_expanded_galleries);
        List<? extends CommonInfo> searchProviders = getParentList();
        // Providers of unknown type are skipped with continue, so there can be fewer galleries
        // than list entries. The index tag still uses the position in the parent list, so flag
        // slots stay aligned.
        for (CommonInfo searchProvider : searchProviders) {
            int searchProviderName;
            int layoutResId;
            // Picks the section title and item layout for the provider type; LIVE_TV and DVR share
            // the tv_assets_item layout.
            switch (searchProvider.getType()) {
                case VOD:
                    searchProviderName = R.string.on_demand;
                    layoutResId = R.layout.vod_assets_item;
                    break;
                case LIVE_TV:
                    searchProviderName = R.string.guide;
                    layoutResId = R.layout.tv_assets_item;
                    break;
                case DVR:
                    searchProviderName = R.string.personal_recordings;
                    layoutResId = R.layout.tv_assets_item;
                    break;
                case LIVE_CHANNEL:
                    searchProviderName = R.string.search_channels_title;
                    layoutResId = R.layout.channel_assets_item;
                    break;
                default:
                    ItvLog.w(TAG, "unknown search provider " + searchProvider.getType().name());
                    continue;
            }
            RelativeLayout searchProviderResults = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.vod_single_category, container, false);
            View noResults = searchProviderResults.findViewById(R.id.vod_expanded_single_gallery_no_results);
            TextView searchProviderTitle = (TextView) searchProviderResults.findViewById(R.id.vod_expanded_single_gallery_title);
            searchProviderTitle.setText(searchProviderName);
            searchProviderTitle.setTextColor(providerTextColor);
            RecyclerView gallery = (RecyclerView) searchProviderResults.findViewById(R.id.vod_expanded_single_gallery_gallery);
            // These two tags are read back later: the root drives the next-page request, and the
            // index picks the loadingNextPage slot. indexOf returns the first equal entry.
            gallery.setTag(R.id.vod_category, searchProvider);
            gallery.setTag(R.id.index, getParentList().indexOf(searchProvider));
            gallery.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            // Each provider must be an ItvRootObject, because this cast throws ClassCastException
            // otherwise.
            ItvList<CommonInfo> results = searchDataManager.getSearchResults((ItvRootObject) searchProvider);

            SearchResultsAdapter searchResults = new SearchResultsAdapter(getActivity(), layoutResId, results, epgDataManager, vodDataManager, brandingDataManager);
            searchResults.setOnDataPresentedListener(onDataPresentedListener);
            searchResults.setOnItemClickListener(onChildClickListener);
            gallery.setAdapter(searchResults);
            categoriesView.addView(searchProviderResults);
            // The no-results label reflects only this first page, since later pages append through
            // the adapter.
            if (results.size() == 0) {
                noResults.setVisibility(View.VISIBLE);
            } else {
                noResults.setVisibility(View.GONE);
            }
        }
        return searchView;
    }

    @Override
    public View getTitleView(ViewGroup container) throws java.lang.InstantiationException {
        TextView title = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.epg_day, container, false);
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        title.setTextColor(titleTextColor);
        String query = searchDataManager.getQuery();
        // Uses the same null-or-empty test as getContentView, so a blank query gives an empty
        // title over a blank content area.
        if (query != null && !query.equals("")) {
            String searchTitle = getSearchProviderString(getParentList(), query);
            title.setText(searchTitle);
        } else {
            title.setText("");
        }
        return title;
    }

    /**
     * Builds the title from string templates by replacing placeholders. With one VOD provider that
     * has results, search_results gets ##CONTENT_ROOT## replaced by the on_demand text and then
     * ##QUERY## by the query. A single provider of any type other than VOD or LIVE_TV throws
     * IllegalArgumentException.
     */
    private String getSearchProviderString(List<? extends CommonInfo> providers, String query) {
        String searchTitle;
        if (providers.size() == 1) {
            int providerRes;
            ItvObjectType type = providers.get(0).getType();
            switch (type) {
                case VOD:
                    providerRes = R.string.on_demand;
                    break;
                case LIVE_TV:
                    providerRes = R.string.guide;
                    break;
                default:
                    throw new IllegalArgumentException("search provider unknown");
            }
            // Checks the first entry of getParentList, which is the same list the caller passed as
            // providers.
            if(searchDataManager.isEmpty((ItvRootObject) getParentList().get(0))) {
                searchTitle = getActivity().getString(R.string.no_search_results);
            }else{
                searchTitle = getActivity().getString(R.string.search_results);
            }
            searchTitle = searchTitle.replace("##CONTENT_ROOT##", getActivity().getString(providerRes));
        } else if (providers.size() == 2 && providers.contains(EpgDataManager.LIVE_CHANNELS_ROOT)) {
            searchTitle = getActivity().getString(R.string.search_results);
            searchTitle = searchTitle.replace("##CONTENT_ROOT##", getActivity().getString(R.string.guide));
        } else {
            searchTitle = getActivity().getString(R.string.federated_search_results);
        }
        // Applied in all three cases, so each template may contain ##QUERY##.
        searchTitle = searchTitle.replace("##QUERY##", query);
        return searchTitle;
    }

    /**
     * Loads one further page for the gallery passed to exec. The work runs in doInBackground, and
     * the UI update and flag reset happen in onPostExecute.
     */
    private class LoadMoreFederatedAssets extends ParallelTask<RecyclerView, Void, RecyclerView> {
        private String requestedQuery = "";
        private ItvList<CommonInfo> nextPage;

        @Override
        protected RecyclerView doInBackground(RecyclerView... params) {
            // Records the query at request time so onPostExecute can drop a page that belongs to
            // an earlier search.
            requestedQuery = searchDataManager.getQuery();
            try {
                nextPage = searchDataManager.getNextPage(requestedQuery, (ItvRootObject) params[0].getTag(R.id.vod_category));
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(RecyclerView gallery) {
            // Appends only when the query is unchanged, compared case-insensitively; a page for an
            // outdated query is discarded.
            if (nextPage != null && requestedQuery != null && requestedQuery.equalsIgnoreCase(searchDataManager.getQuery())) {
                ((SearchResultsAdapter) gallery.getAdapter()).addAll(nextPage);
                gallery.getAdapter().notifyDataSetChanged();
            }
            // Cleared in every outcome, including failure or discard, so a later scroll can
            // request again.
            loadingNextPage[(Integer)gallery.getTag(R.id.index)] = false;
        }
    }

    private RecyclerAdapter.OnDataPresentedListener onDataPresentedListener = new RecyclerAdapter.OnDataPresentedListener() {
        @Override
        public void onDataPresented(RecyclerView gallery, View v, int pos, int maxItems) {
            int index = (Integer)gallery.getTag(R.id.index);
            ItvRootObject root = (ItvRootObject) gallery.getTag(R.id.vod_category);
            // For example, with maxItems 40 a request starts once pos exceeds 15, i.e. within the
            // last 25 items. It also needs no fetch already running for this gallery and more
            // results still available for its root.
            if(index < loadingNextPage.length && pos > maxItems-25 && !loadingNextPage[index] && !searchDataManager.isEndOfResultsReached(root)) {
                // Set before the task starts, so the next items presented while it runs do not
                // start a second fetch.
                loadingNextPage[index] = true;
                RecyclerView[] arr = {gallery};
                new LoadMoreFederatedAssets().exec(arr);
            }
        }
    };

    private View.OnClickListener sizeChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };

    private AdapterView.OnItemClickListener onChildClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the clicked view's tag, not from position.
            CommonInfo item = (CommonInfo) view.getTag();
            ItvLog.d(TAG, item.getType().name());
            try {
                // channels start playing directly, everything else opens the preview
                if(item instanceof TvChannel){
                    startPlaybackOf(item);
                }else {
                    previewDetails(item);
                }
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };

    @Override
    public void refresh() {
        // Returns quietly before the view exists and when the content is the blank no-query view,
        // which has no galleries container.
        View content = getView();
        if(content == null)
            return;
        LinearLayout list = (LinearLayout) content.findViewById(R.id.vod_expanded_galleries);
        if(list == null)
            return;
        int count = list.getChildCount();
        // Each section holds one gallery; notifying its adapter redraws the current items without
        // fetching again.
        for (int i=0;i<count;i++) {
            RecyclerView gallery = (RecyclerView) list.getChildAt(i).findViewById(R.id.vod_expanded_single_gallery_gallery);
            if(gallery != null)
                gallery.getAdapter().notifyDataSetChanged();
        }
    }
}
