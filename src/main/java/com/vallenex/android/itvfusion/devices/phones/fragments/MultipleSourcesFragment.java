/*
 * Shows the sources or episodes of the parent object in an expandable list under a title, which
 * becomes a restricted label when the parent is restricted. Each time the fragment is shown,
 * GetDetailedInfo fetches the parent's details in the background. A season result makes its
 * episodes the groups and chains a second fetch for one auto-selected episode; when that episode's
 * details return, its sources go into the adapter and its group is expanded. For a parent that is
 * not a season, the result's sources become the groups directly. Tapping an episode group loads
 * that episode, and tapping a schedule group or a child opens DetailsFragment.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.MultipleEpisodesAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;

public class MultipleSourcesFragment extends ItvFragment<CommonInfo> implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener {

    private static final String TAG = MultipleSourcesFragment.class.getSimpleName();

    /**
     * Replaced by each season or sources result. The group and child listeners are set on the list
     * only together with a new adapter, so the click handlers can use mAdapter without a null
     * check.
     */
    private MultipleEpisodesAdapter mAdapter = null;
    /**
     * The episode to expand when a season loads. setSelected sets it only for TvProgram
     * selections, and a child tap also sets it, so when the fragment is shown again and the season
     * reloads, the last tapped item is chosen again.
     */
    TvProgram autoSelectedProgram = null;

    public MultipleSourcesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout sourcesFragment = (RelativeLayout) inflater.inflate(R.layout.main_fragment, container, false);

        sourcesFragment.setBackgroundColor(brandingDataManager.getBackground());

        presentView(sourcesFragment);

        return sourcesFragment;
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
        return ItvFragmentType.SOURCES;
    }

    @Override
    protected View getContentView(ViewGroup parent) throws InstantiationException {
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.multiple_sources_content, parent, false);
        CommonInfo root = getParentObject();
        if (root.isRestricted()) {
            ((TextView) content.findViewById(R.id.sources_title)).setText(R.string.restricted);
        } else {
            ((TextView) content.findViewById(R.id.sources_title)).setText(getParentObject().getTitle());
        }
        return content;
    }

    /**
     * Selections that are not TvProgram are ignored. Returns this so the call can be chained.
     */
    public MultipleSourcesFragment setSelected(CommonInfo selection) {
        if (selection instanceof TvProgram) {
            autoSelectedProgram = (TvProgram) selection;
        }
        return this;
    }

    @Override
    protected View getTitleView(ViewGroup parent) throws InstantiationException {
        return null;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The adapter's child views carry their object as the view tag. The tapped item becomes
        // the auto-selection before DetailsFragment opens.
        CommonInfo itvObject = (CommonInfo) v.getTag();

        try {
            autoSelectedProgram = (TvProgram) itvObject;
            getMainActivity().presentNewFragment(ItvFragment.newInstance(DetailsFragment.class, itvObject).setActionBarTitle(getString(R.string.details)));
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
        // Returns true even when the fragment is detached, so the list does no default handling of
        // the tap.
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        CommonInfo itvObject = (CommonInfo) v.getTag();

        // An EPISODE group is fetched only while it is collapsed, and is marked loading until its
        // details arrive. onPostExecute then collapses every group and expands the matching one.
        // Returning true stops the list's own expand or collapse, so tapping an already expanded
        // episode does nothing. A TV_SCHEDULE group opens its details, and any other type is
        // ignored.
        switch (itvObject.getType()) {
            case EPISODE:
                if (!parent.isGroupExpanded(groupPosition)) {
                    mAdapter.setLoading(groupPosition);
                    new GetDetailedInfo(v.getContext(), parent).exec(itvObject);
                }
                break;
            case TV_SCHEDULE:
                try {
                    getMainActivity().presentNewFragment(ItvFragment.newInstance(DetailsFragment.class, itvObject).setActionBarTitle(getString(R.string.details)));
                } catch (FragmentDetachedException e) {
                    ItvLog.w(TAG, e.toString());
                }
                break;
        }

        return true;
    }

    @Override
    public void refresh() {
        // Recomputes the title with the same restricted rule as getContentView. getView is null
        // before the view is created, and the adapter is null before the first result.
        CommonInfo root = getParentObject();
        View content = getView();
        String title = root.getTitle();

        if (root.isRestricted()) {
            title = getString(R.string.restricted);
        }
        if (content != null) {
            ((TextView) content.findViewById(R.id.sources_title)).setText(title);
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFragmentShown() throws FragmentDetachedException {
        // The base class runs first and may throw if detached. After that the parent's details are
        // reloaded on every show, which rebuilds the list.
        super.onFragmentShown();
        View view = getView();
        if (view != null) {
            ExpandableListView list = ((ExpandableListView) view.findViewById(R.id.sources_list));
            if (list != null) {
                new GetDetailedInfo(getActivity(), list).exec(getParentObject());
            }
        }
    }

    /**
     * Fetches VideoDetails for one object off the main thread and applies the result to the list
     * in onPostExecute. A single run can start a follow-up run for an episode.
     */
    private class GetDetailedInfo extends ParallelTask<CommonInfo, Void, VideoDetails> {
        ExpandableListView list;
        Context context;

        public GetDetailedInfo(Context context, ExpandableListView list) {
            ItvLog.d(TAG, "creating new get task");
            this.list = list;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected VideoDetails doInBackground(CommonInfo... params) {
            CommonInfo itvObject = params[0];
            ItvLog.d(TAG, "executing task for itvObject");
            try {
                // The data manager comes from the object's type. Each failure is logged and turns
                // into null, which onPostExecute treats as nothing to show.
                return (VideoDetails) itvObject.getType().getDefaultDataManager().get(itvObject);
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (EdgeCommException e) {
                ItvLog.w(TAG, e.toString());
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(VideoDetails result) {
            // A cancelled run, a missing list or a null result changes nothing on screen, and the
            // task releases its list and context.
            if (!isCancelled() && list != null && result != null) {
                switch (result.getType()) {
                    case SEASON:
                        CommonInfo[] episodes = ((TvSeason) result).getEpisodes();
                        mAdapter = new MultipleEpisodesAdapter(context, episodes, sessionDataManager, brandingDataManager, edgeManager, epgDataManager);
                        list.setAdapter(mAdapter);
                        list.setOnGroupClickListener(MultipleSourcesFragment.this);
                        list.setOnChildClickListener(MultipleSourcesFragment.this);
                        list.setGroupIndicator(null);
                        list.setChildIndicator(null);
                        // Defaults to the first episode. An Episodic selection with a positive
                        // episode number uses that episode's index in the season when it is found.
                        // Otherwise episodes are matched on their main source's start time, and
                        // the loop does not stop, so the last match wins. For example, episode
                        // number 3 with indexOfEpisode returning 2 selects position 2. The chosen
                        // group is marked loading and a follow-up task fetches that episode.
                        if (episodes.length > 0) {
                            int autoSelectedPosition = 0;
                            if (autoSelectedProgram != null && autoSelectedProgram instanceof Episodic) {
                                int number = ((Episodic) autoSelectedProgram).getEpisodeNumber();
                                if (number > 0) {
                                    int index = ((TvSeason) result).indexOfEpisode(number);
                                    if (index >= 0) {
                                        autoSelectedPosition = index;
                                    }
                                } else {
                                    long start = autoSelectedProgram.getStartDateTime();
                                    for (int i = 0; i < episodes.length; i++) {
                                        ItvTvEpisodeItemObject episode = (ItvTvEpisodeItemObject) episodes[i];
                                        if (episode.getMainSource().getStartDateTime() == start)
                                            autoSelectedPosition = i;
                                    }
                                }
                            }
                            mAdapter.setLoading(autoSelectedPosition);
                            new GetDetailedInfo(context, list).exec(episodes[autoSelectedPosition]);
                        }
                        break;
                    case EPISODE:
                    case MOVIE:
                    case SHOW:
                        // When the parent is a season, this result is one of its episodes. All
                        // groups collapse and setSources returns the episode's group index, with a
                        // negative value when none matches. That group is then expanded with
                        // animation.
                        if (getParentObject().getType() == ItvObjectType.SEASON) {
                            int count = mAdapter.getGroupCount();
                            for (int i = 0; i < count; i++) {
                                list.collapseGroup(i);
                            }
                            TvEpisode episode = (TvEpisode) result;
                            int episodeIndex = mAdapter.setSources(episode);
                            if (episodeIndex >= 0) {
                                ItvLog.d(TAG, "found episode index " + episodeIndex);
                                list.expandGroup(episodeIndex, true);
                            }
                            break;
                        }
                        // For any other parent, such as a single episode, movie or show, the
                        // result's own sources become the groups and the listeners are wired as in
                        // the season case.
                        mAdapter = new MultipleEpisodesAdapter(context, ((MultipleSources) result).getSources(), sessionDataManager, brandingDataManager, edgeManager, epgDataManager);
                        list.setAdapter(mAdapter);
                        list.setOnGroupClickListener(MultipleSourcesFragment.this);
                        list.setOnChildClickListener(MultipleSourcesFragment.this);
                        list.setGroupIndicator(null);
                        list.setChildIndicator(null);
                        break;
                }
            } else {
                list = null;
                context = null;
            }
            super.onPostExecute(result);
        }
    }
}
