/*
 * Lists VOD categories or one category's content in a phone list and pulls in more content through
 * a LoadableCategory. For the VOD root, getContentView lists the recommendations root, when that
 * manager exists, followed by every root category. For other objects, listResults picks the
 * recommendations or VOD data manager, shows the content it already holds, and posts a load if
 * that content is empty and not finished. notifyDataChanged reacts to the chosen manager's updates
 * with postRefresh or an error report, and refresh replaces the adapter content with the manager's
 * current data. Scrolling within 25 items of the end posts another load, guarded by loadingMore
 * and endOfCategoryReached.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.VodListAdapter;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

public class VodPhoneFragment extends ItvFragment<CommonInfo> {
    private static final String TAG = VodPhoneFragment.class.getSimpleName();

    private VodListAdapter mAdapter;
    private boolean loadingMore;
    private boolean endOfCategoryReached;
    /**
     * Set only by listResults; it stays null for the VOD root list, so refresh skips reloading
     * there and no scroll listener is attached.
     */
    private LoadableCategory loadableCategory;
    private AsyncTask<RecyclerAdapter, Void, RecyclerAdapter> loadingTask;

    /**
     * Looked up from the root of the shown category in getContentView and handed to
     * DetailsFragment when an asset or bundle is tapped.
     */
    private BrandingDataManager.VodCategoryBranding categoryBranding = null;

    private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };

    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // Removing the listener ignores further taps until refresh attaches it again, so a
            // quick second tap cannot present a second fragment.
            mAdapter.setOnItemClickListener(null);
            CommonInfo itvObject = (CommonInfo) view.getTag();
            try {
                switch (itvObject.getType()) {
                    case RECOMMENDATION:
                    case CATEGORY:
                        // Categories and recommendations open another instance of this fragment
                        // with the tapped object as its parent.
                        getMainActivity().presentNewFragment(ItvFragment.newInstance(VodPhoneFragment.class, itvObject));
                        break;

                    case BUNDLE:
                    case ASSET:
                        final DetailsFragment details = (DetailsFragment) ItvFragment.newInstance(DetailsFragment.class, itvObject)
                                .setActionBarTitle(getString(R.string.details));
                        // Passes the category branding on to the details screen; it is still null
                        // if no root category was found.
                        details.setVodCategoryBranding(categoryBranding);
                        getMainActivity().presentNewFragment(details);
                        break;
                }
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        FragmentLayout vodFragment = (FragmentLayout) inflater.inflate(R.layout.vod, container, false);
        vodFragment.setBackgroundColor(brandingDataManager.getBackground());
        vodFragment.findViewById(R.id.vod_size_controller).setOnClickListener(sizeChangeClickListener);

        presentView(vodFragment);

        return vodFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void restoreState(Bundle savedState) {

    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.VOD;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View getContentView(ViewGroup container) throws InstantiationException {
        View resultList = LayoutInflater.from(getActivity()).inflate(R.layout.vod_content_phone, container, false);

        CommonInfo parentObj = getParentObject();
        ItvObjectType type = parentObj.getType();

        updateTitle(parentObj, resultList);

        RecyclerView list = (RecyclerView) resultList.findViewById(R.id.vod_content_phone_list);
        Drawable divider = getResources().getDrawable(R.drawable.list_divider);
        list.addItemDecoration(new RecyclerAdapter.HorizontalDividerItemDecoration(divider));
        list.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Display some branding
        CommonInfo rootCategory = vodDataManager.getRootForCategory(parentObj);
        // When the data manager finds no root, the parent object itself is used to look up
        // branding.
        if (rootCategory == null) {
            rootCategory = parentObj;
        }
        if (rootCategory != null) {
            categoryBranding = brandingDataManager.getBrandingForCategory(rootCategory);
            // The background is overridden only when the category branding defines a colour.
            if (categoryBranding.hasBackgroundColor()) {
                resultList.setBackgroundColor(categoryBranding.getBackgroundColor());
            }
        }

        if (type == ItvObjectType.RECOMMENDATION) {
            try {
                // For a recommendation list, the asset currently playing, if any, is recorded as
                // the last seen asset in recommendationsDataManager.
                ItvPlayableObject currentAsset = getMainActivity().getCurrentAssetPlayable(getMainActivity());
                if (recommendationsDataManager != null && currentAsset != null) {
                    recommendationsDataManager.setLastSeenAsset(currentAsset);
                }
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.toString());
            }
        }

        // The VOD root shows a fixed list with no paging; every other type goes through
        // listResults and may need a first load.
        if (type == ItvObjectType.VOD) {
            listRootCategories(list);
        } else {
            boolean categoryNeedsToLoad = listResults(list);
            if (categoryNeedsToLoad) {
                loadableCategory.postLoadCategory(getParentObject());
            }
        }

        return resultList;
    }

    private void updateTitle(CommonInfo parentObj, View content) {
        ItvObjectType type = parentObj.getType();
        // Only categories and recommendations show their title; for other types the title and its
        // delimiter are hidden.
        if (type == ItvObjectType.CATEGORY || type == ItvObjectType.RECOMMENDATION) {
            ((TextView) content.findViewById(R.id.vod_content_title)).setText(parentObj.getTitle());
        } else {
            content.findViewById(R.id.vod_content_title).setVisibility(View.GONE);
            content.findViewById(R.id.vod_content_delimiter).setVisibility(View.GONE);
        }
    }

    private void listRootCategories(RecyclerView list) throws InstantiationException {
        final ItvList<CommonInfo> categoriesList = new ItvList<>();
        // The recommendations root, when that manager exists, is the first row ahead of the root
        // categories.
        if (recommendationsDataManager != null) {
            categoriesList.add(recommendationsDataManager.getVodRecommendationsRoot());
        }
        categoriesList.addAll(new ItvList<>(vodDataManager.getAllRootCategories()));

        mAdapter = new VodListAdapter(getActivity(), categoriesList, getParentObject(), vodDataManager, brandingDataManager);

        list.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(clickListener);
    }

    /**
     * Lists the content of the parent category.
     *
     * @return true if the category is still empty and has to be loaded
     */
    private boolean listResults(RecyclerView list) throws InstantiationException {
        Context activity = getActivity();
        boolean categoryNeedsToLoad = false;

        if (activity != null) {
            CommonInfo category = getParentObject();

            // Recommendations come from recommendationsDataManager when present; everything else
            // comes from vodDataManager. If neither branch applies, loadableCategory keeps its
            // previous value.
            if (category.getType() == ItvObjectType.RECOMMENDATION && recommendationsDataManager != null) {
                loadableCategory = recommendationsDataManager;
            } else if (vodDataManager != null) {
                loadableCategory = vodDataManager;
            }

            ItvList<CommonInfo> content = loadableCategory.getCategory(category, false);
            endOfCategoryReached = loadableCategory.isEndOfCategoryReached(category);

            mAdapter = new VodListAdapter(activity, content, category, loadableCategory, brandingDataManager);
            list.setAdapter(mAdapter);
            mAdapter.setOnItemClickListener(clickListener);
            mAdapter.setOnDataPresentedListener(scrollListener);

            // Empty content with more to come returns true, so getContentView posts the first
            // load; empty content at its end returns false and the list stays empty.
            categoryNeedsToLoad = content.isEmpty() && !endOfCategoryReached;
        }

        return categoryNeedsToLoad;
    }

    @Override
    public void notifyDataChanged(AbsDataManager manager, CommonInfo root, Exception error) {
        // Only updates from the manager this fragment reads, for this fragment's own parent
        // object, are handled; all others are ignored.
        if (manager == loadableCategory && root.equals(getParentObject())) {
            ItvLog.d(TAG, "got update for " + root.getTitle() + " exception " + error);
            if (error == null) {
                postRefresh();
            } else {
                // The failed page request is over, so scrolling may ask for the page again.
                loadingMore = false;
                try {
                    postOnCommError();
                } catch (FragmentDetachedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View getTitleView(ViewGroup container) {
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (loadingTask != null) {
            loadingTask.cancel(true);
        }
    }

    @Override
    public Bundle saveState() {
        return new Bundle();
    }

    @Override
    public void refresh() {
        if (mAdapter != null) {
            if (loadableCategory != null) {
                CommonInfo root = getParentObject();
                // A recommendation that is not a root is replaced by the first subcategory of its
                // root, and the title is redrawn for that new parent.
                if (root.getType() == ItvObjectType.RECOMMENDATION && !loadableCategory.isRootCategory(root)) {
                    ItvList<CommonInfo> lastSeen = loadableCategory.getAllSubCategories(loadableCategory.getRootForCategory(root));
                    if (lastSeen != null && !lastSeen.isEmpty()) {
                        CommonInfo relatedTo = lastSeen.get(0);
                        try {
                            setRootObject(relatedTo);
                        } catch (java.lang.InstantiationException e) {
                        }
                        root = getParentObject();
                        View view = getView();
                        if (view != null) {
                            updateTitle(root, view);
                        }
                    }
                }
                // The content is read again from the manager, so the adapter matches what has been
                // loaded so far.
                ItvList<CommonInfo> content = loadableCategory.getCategory(root, false);
                mAdapter.replaceAll(content);
                // Any pending page has arrived by now, so scrolling may request the next one.
                loadingMore = false;

                endOfCategoryReached = loadableCategory.isEndOfCategoryReached(root);
            }
            // Attaches again the click listener that was removed on tap.
            mAdapter.setOnItemClickListener(clickListener);
            mAdapter.notifyDataSetChanged();
        }
    }

    private RecyclerAdapter.OnDataPresentedListener scrollListener = new RecyclerAdapter.OnDataPresentedListener() {
        @Override
        public void onDataPresented(RecyclerView listView, View view, int position, int itemsCount) {
            // The load triggers when position is strictly greater than itemsCount minus 25. For
            // example, with 60 items, positions 36 to 59 trigger it. The flag blocks repeat
            // requests until refresh or a failed load clears it.
            if (!endOfCategoryReached && !loadingMore && position > itemsCount - 25) {
                ItvLog.d(TAG, "requesting more for " + getParentObject().getTitle());
                loadingMore = true;
                loadableCategory.postLoadCategory(getParentObject());
            }
        }
    };
}
