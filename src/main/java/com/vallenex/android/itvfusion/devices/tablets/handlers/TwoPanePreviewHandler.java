/*
 * Shows a two-pane preview: a left ExpandableListView lists a season's episodes or an item's
 * sources, and the right pane shows details of the chosen entry. showDetails picks the branch by
 * object type. A season fills the list with its episodes. An episode, movie or show fills the list
 * with its sources and also shows its own details on the right. The list's tag holds the object
 * whose children it lists, and the click listeners read that tag to decide how to react. Each
 * selection goes through getAndShowDetailedInfo, which cancels any running fetch first.
 */
package com.vallenex.android.itvfusion.devices.tablets.handlers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.itvfusion.devices.tablets.adapters.MultipleEpisodesAdapter;
import com.vallenex.android.utils.ItvLog;

/**
 * This handler is created specifically for preview in dual pane VOD feature
 */
public class TwoPanePreviewHandler extends BasicPreviewHandler implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener{
	
	private static final String TAG = TwoPanePreviewHandler.class.getName();
	
	/**
	 * Replaced whenever a fresh episode or source list is bound, and cast to
	 * MultipleEpisodesAdapter wherever it is used.
	 */
	private ExpandableListAdapter mAdapter = null;
	
	protected 
	TwoPanePreviewHandler ( AbsPreviewHandler handler, CommonInfo itvObject) {
		super(handler, itvObject);
	}
	
	/**
	 * A restricted item starts its fetch only from the unlock dialog's callback. When group and
	 * child positions are passed, that item is marked activated right after the fetch starts.
	 */
	private void getAndShowDetailedInfo(CommonInfo itvObject, final int... selectedPosition){
		stopTaskIfRunning();
		
		Runnable runOnUnlock = new Runnable() {
			
			@Override
			public void run() {
				task = new GetDetailedInfoTask().exec(itvObject);
				
				if (selectedPosition!=null && selectedPosition.length>0)
					((MultipleEpisodesAdapter)mAdapter).setActivatedItem(selectedPosition[0], selectedPosition[1]);
			}
		};
		
		if (itvObject.isRestricted()) {
			((MainActivity)getActivity()).showUnlockDialog(runOnUnlock);
		} else {
			runOnUnlock.run();
		}
	}
	
	private void showEpisodesList(TvSeason season, ExpandableListView episodesList) {
		// Tagging the list with the season lets both click listeners and showSourcesList see that
		// the list belongs to a season.
		mAdapter = new MultipleEpisodesAdapter(mContext, season.getEpisodes(), sessionDataManager, edgeManager, epgDataManager);
		episodesList.setAdapter(mAdapter);
		episodesList.setTag(season);
		episodesList.setOnGroupClickListener(this);
		episodesList.setOnChildClickListener(this);
		
		//We don't want an indicator in the group & child
		episodesList.setGroupIndicator(null);
		episodesList.setChildIndicator(null);
		
		NumberedItem[] episodes = season.getEpisodes();
		
    	int count = episodes.length;
 	    if (count>0) {
    		int autoSelectedPosition  = 0;
    		
    		// The first episode to open is chosen by episode number when that number is positive,
    		// and otherwise by the main source's start time. With no match, position 0 is kept;
    		// with several matches, the last one wins. For example, number 3 among episodes
    		// numbered 1 to 5 selects position 2.
    		if (preNavigation!=null && preNavigation instanceof TvProgram && preNavigation instanceof Episodic) {
    			TvProgram program = (TvProgram) preNavigation;
    			int number = ((Episodic) program).getEpisodeNumber();
    			if (number>0) {
    				for (int i=0; i<count; i++) {
    					if (episodes[i].getNumber()==number) autoSelectedPosition = i;
    				}
    			} else {
    				long start = program.getStartDateTime();
    				for (int i=0; i<count; i++) {
    					// The cast requires each episode of the season to be an
    					// ItvTvEpisodeItemObject.
    					ItvTvEpisodeItemObject episode = (ItvTvEpisodeItemObject) episodes[i];
    					if (episode.getMainSource().getStartDateTime()==start) autoSelectedPosition = i;
    				}
    			}
    		} 

    		((MultipleEpisodesAdapter)mAdapter).setLoading(autoSelectedPosition);
    		episodesList.expandGroup(autoSelectedPosition);
    		
    		getAndShowDetailedInfo(season.getEpisodes()[autoSelectedPosition]);
    		
    		//we want to activate the item - has to be placed after getAndShowDetailedInfo in order to activate after the child closes (we collapse the other groups)
    		((MultipleEpisodesAdapter)mAdapter).setActivatedItem(autoSelectedPosition, -1);
    		
    	} else{
    		// An empty season has nothing to select, so its own details go straight to the right
    		// pane. The flipper then leaves child 0, which clearDetails restores.
    		super.showDetails((VideoDetails) season,(FrameLayout) 	previewDialog.findViewById(R.id.two_pane_preview_content));
        	((ViewFlipper) previewDialog.findViewById(R.id.two_pane_preview_content_flipper)).setDisplayedChild(1);
    	}
	}
	
	private  void showSourcesList(MultipleSources episode, ExpandableListView episodesList) {
		// A null tag means the list is not bound yet, so the item's sources become the groups.
		// Otherwise a season list is already shown, and the sources are attached under the
		// matching episode.
		CommonInfo parent = ((CommonInfo)episodesList.getTag());
		
		if (parent==null) {
			CommonInfo[] sources = episode.getSources();
			mAdapter = new MultipleEpisodesAdapter(mContext, sources, sessionDataManager, edgeManager, epgDataManager);
			((MultipleEpisodesAdapter)mAdapter).setActivatedItem(-1, -1);
			episodesList.setAdapter(mAdapter);
			episodesList.setTag(episode);

			episodesList.setOnGroupClickListener(this);
			// Sources have no children, so only group clicks are handled.
			episodesList.setOnChildClickListener(null);

			//We don't want an indicator in the group & child
			episodesList.setGroupIndicator(null);
			episodesList.setChildIndicator(null);
			
			int autoNavigation = -1;
			// Selects the source equal to the item navigated from, the last one if several match.
			// With no match, nothing is fetched or activated.
			if (preNavigation!=null && preNavigation instanceof TvProgram ) {
				for (int i=0; i<sources.length; i++) {
					if (preNavigation.equals(sources[i])) autoNavigation = i;
			   	}
			}
    		
			if (autoNavigation>=0) {
				getAndShowDetailedInfo(sources[autoNavigation]);
				((MultipleEpisodesAdapter)mAdapter).setActivatedItem(autoNavigation, -1);
			}
		} else {
			TvEpisode episodeItem = (TvEpisode) episode;
			
			// Only a non-negative index returned by setSources is expanded, and it is expanded
			// with animation.
			int episodeIndex = ((MultipleEpisodesAdapter)mAdapter).setSources(episodeItem);
			if (episodeIndex>=0) {
				ItvLog.d(TAG, "found episode index "+episodeIndex);
				episodesList.expandGroup(episodeIndex, true);
			}
		}
		
    	
	}

	private void showRightPaneDetails(VideoDetails episode, FrameLayout rightPane) {
		((ViewFlipper)previewDialog.findViewById(R.id.two_pane_preview_content_flipper)).setDisplayedChild(1);
		// Season objects never get right-pane details from this method.
		if (episode.getType()!= ItvObjectType.SEASON) 
			super.showDetails(episode, rightPane);
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		CommonInfo parentInfo = ((CommonInfo)parent.getTag());
		// Only children of a season list react, and each child view carries its episode in its
		// tag. Returning true consumes every child click.
		switch(parentInfo.getType()){
		case SEASON:
			getAndShowDetailedInfo((CommonInfo) v.getTag(), groupPosition, childPosition);
			break;
			
		}
		
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		CommonInfo parentInfo = (CommonInfo) parent.getTag();
		CommonInfo currentInfo = (CommonInfo) v.getTag();
		
		// In a season list, a click on a collapsed group collapses all groups and expands only
		// that one. A click on the expanded group leaves it open, because returning true stops the
		// list's own toggle.
		if (parentInfo instanceof TvSeason) {
			//If the group is not loaded yet, lets load it
			boolean anotherGroupIsExpanding = !parent.isGroupExpanded(groupPosition);
			if (anotherGroupIsExpanding) {
				if (mAdapter != null) {
			        int count = mAdapter.getGroupCount();
			        for (int i = 0; i < count; i++) {
			            parent.collapseGroup(i);
			        }
				}
				((MultipleEpisodesAdapter)mAdapter).setLoading(groupPosition);
				parent.expandGroup(groupPosition);
			}
				
		} 
		
		//we want to activate the item - has to be placed here in order to activate after the child closes (we collapse the other groups)
		((MultipleEpisodesAdapter)mAdapter).setActivatedItem(groupPosition, -1);
		// Every group click, in either kind of list, fetches details of the entry held in the
		// clicked view's tag.
		getAndShowDetailedInfo(currentInfo);
		
		return true;
	}

	@Override
	protected void showDetails(VideoDetails detailedInfo, ViewGroup detailsFrame) {
		ExpandableListView previewList = (ExpandableListView) detailsFrame.findViewById(R.id.two_pane_preview_list);

		switch(detailedInfo.getType()){
			case SEASON:
				showEpisodesList((TvSeason)detailedInfo, previewList);
				break;
			case EPISODE:
			case MOVIE:	
			case SHOW:
				showSourcesList((MultipleSources)detailedInfo, previewList);
				// falls through to show the details in the right pane as well
			default:
				showRightPaneDetails(detailedInfo, (FrameLayout) detailsFrame.findViewById(R.id.two_pane_preview_content));
		}
	}
	
	@Override
	protected void clearDetails(ViewGroup detailsFrame) {
		// After this reset, showRightPaneDetails has to switch the flipper back to child 1 for
		// details to appear.
		ItvLog.d(TAG, "" + detailsFrame);
		((ViewFlipper)detailsFrame.findViewById(R.id.two_pane_preview_content_flipper)).setDisplayedChild(0);
		((FrameLayout)detailsFrame.findViewById(R.id.two_pane_preview_content)).removeAllViews();
	}
	
	@Override
	protected int getDialogContentLayoutResource() {
		return R.layout.two_pane_preview;
	}

	@Override
	protected FrameLayout.LayoutParams getDialogLayoutParams() {
		// Both dimensions come back in pixels as floats and are truncated to int.
		return new FrameLayout.LayoutParams((int)mContext.getResources().getDimension(R.dimen.two_pane_preview_width),(int)mContext.getResources().getDimension(R.dimen.preview_height) );
	}
	
}
