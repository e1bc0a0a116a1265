/*
 * Shows recordings from the recordings data manager as an expandable list of groups and their
 * child items, with a quota bar and four sort toggles above it. getContentView loads the groups
 * for the current time and builds the adapter. getTitleView wires the sort toggles and the
 * expand-all button, then clicks the title toggle to run a first sort, so it depends on
 * getContentView having already set groups and adapter. Sorting works on a shallow copy of groups,
 * and the direction comes from the checked toggle together with currentCriteriaBtnId. Item buttons
 * start background tasks that enable or remove a recording, and both tasks end in refresh, which
 * reloads the list, reapplies the sort and updates the quota.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.tablets.adapters.RecordingsAdapter;
import com.vallenex.android.remotescheduler.RSUser;
import com.vallenex.android.remotescheduler.RecTask;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Calendar;

public class RecordingsFragment extends ItvFragment{
    private static final String TAG = RecordingsFragment.class.getSimpleName();
	/**
	 * One format resource used by both quota text updates, so the label built in onCreateView and
	 * in updateQuota stays the same.
	 */
	private static final int QUOTA_STRING_RES = R.string.ndvr_values;
    /**
     * Progress dialog shown by ItemRemovalTask; it sits at fragment level so refresh can dismiss
     * it once a reload finishes.
     */
    private ProgressDialog dialog;
	private ToggleButton titleBtn;
    private ToggleButton dateBtn;
    private ToggleButton channelBtn;
    private ToggleButton deviceBtn;
    /**
     * Id of the sort toggle whose last click sorted ascending; 0 means the last click on the
     * checked toggle sorted descending, or that no sort has run yet.
     */
    private int currentCriteriaBtnId = 0;
    private TextView quotaValues;
    private ProgressBar quotaProgress;
    private View recordingsFragment;
    /**
     * Latest recordings loaded from the data manager; sorting is applied to clones of this list,
     * and the clones are what the adapter shows.
     */
    private ArrayList<UIRecItem> groups;
    private ExpandableListView expandableList;
    private RecordingsAdapter adapter;
    private View quotaView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The inflated root is kept in a field because presentView and the fullscreen icon update
        // both work on it.
        recordingsFragment = inflater.inflate(R.layout.recordings, container, false);
        recordingsFragment.setBackgroundColor(brandingDataManager.getBackground());
        recordingsFragment.findViewById(R.id.recordings_size_controller).setOnClickListener(sizeChangeClickListener);
        quotaView = recordingsFragment.findViewById(R.id.quota);
        quotaValues = (TextView) quotaView.findViewById(R.id.ndvr_quota_values);
        quotaProgress = (ProgressBar) quotaView.findViewById(R.id.ndvr_quota_progress);
        // Fills the quota label right away; updateQuota then decides whether the whole quota view
        // is shown at all.
        quotaValues.setText(recordingsDataManager.getQuotaString(getContext(), QUOTA_STRING_RES, R.string.hour_short, R.string.minute_short));
        initIncreaseQuotaBtn();
        updateQuota();
        try {
            // The icon reflects the current fullscreen state; if the fragment is detached, the
            // exception is only logged and the icon keeps its layout default.
            if (isFullscreen())
                ((ImageView)recordingsFragment.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            else
                ((ImageView)recordingsFragment.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
        presentView(recordingsFragment);
        return recordingsFragment;
    }

	/**
	 * Shows the increase-quota button only when the link string resource is non-empty; otherwise
	 * the button is removed from layout with GONE.
	 */
	private void initIncreaseQuotaBtn() {
		Button increaseQuotaBtn = (Button) quotaView.findViewById(R.id.btn_increase_quota);
		final String linkOut = getString(R.string.ndvr_increase_quota_linkout);
		if (TextUtils.isEmpty(linkOut)) {
			increaseQuotaBtn.setVisibility(View.GONE);
		} else {
			increaseQuotaBtn.setVisibility(View.VISIBLE);
			increaseQuotaBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The link is captured as a final local so the click listener opens the same
					// URL that was checked for emptiness.
					AppUtils.goToExternalUrl(getActivity(), linkOut, getContext());
				}
			});		
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The data manager can be null at this point, so resume is skipped in that case rather
		// than failing.
		if (recordingsDataManager != null) {
			recordingsDataManager.resume();
		}
	}


	@Override
	public ItvFragmentType getType() {
		return ItvFragmentType.RECORDINGS;
	}
	
	@Override
	public void notifyDataChanged(AbsDataManager manager, CommonInfo commonInfo, Exception e) {
		super.notifyDataChanged(manager, commonInfo, e);
		// Exact class comparison: only notifications from a RecordingsDataManager instance trigger
		// a reload, not those from subclasses or other managers.
		if (manager.getClass() == RecordingsDataManager.class) {
			refresh();
		}
	}
	
	/**
	 * Toggles the fragment between normal and fullscreen size; a detached fragment is logged
	 * instead of crashing.
	 */
	private OnClickListener sizeChangeClickListener = new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            try {
	                switchSize();
	            } catch (FragmentDetachedException e) {
	                ItvLog.e(TAG, e.getMessage());
	            }
	    }
	};

    /**
     * Shared by every row of the adapter: the tree button's tag is the group position, and the
     * management button's tag is the UIRecItem itself.
     */
    private OnClickListener listener = new OnClickListener(){

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.recordings_item_tree){
                int pos = (Integer) v.getTag();
                // Flips the group at the tagged position, so one button both opens and closes its
                // group.
                if (expandableList.isGroupExpanded(pos)) {
                    expandableList.collapseGroup(pos);
                } else {
                    expandableList.expandGroup(pos);
                }
            } 
            else if (viewId == R.id.recordings_item_management_btn){
                UIRecItem item = (UIRecItem) v.getTag();
                // An enabled item is removed only after the user confirms; a disabled one is
                // enabled at once, which needs the tag to actually be a RecTask for the cast to
                // succeed.
                if (item.isEnabled()) {
                    removeItem(item);
                } else {
                    ItemAddTask addTask = new ItemAddTask((RecTask) item);
                    addTask.setCtx(getActivity());
                    addTask.exec();
                }
            }
        }

    };

    /**
     * Asks for confirmation first; the removal task starts only from the positive button, and the
     * negative button just closes the dialog.
     */
    private void removeItem(final UIRecItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.confirm)
        .setMessage(R.string.remove_recording)
        .setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                ItemRemovalTask removeTask = new ItemRemovalTask();
	                removeTask.setCtx(getActivity());
	                removeTask.exec(item);
	            }
	        })
        .setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
		        }
	        });
        builder.create().show();
    }

    private OnClickListener titleButtonsListener = new OnClickListener(){

        @Override
        public void onClick(View v) {
            // Sorting happens on a shallow clone, so groups keeps the order the data manager
            // returned and sortAfterListReorder can rebuild from it.
            ArrayList<UIRecItem> clonedGroups = (ArrayList<UIRecItem>) groups.clone();
            int viewId = v.getId();
            if (viewId == R.id.title_expand_btn){
                // The tag holds the current expanded state as a Boolean, which getTitleView sets
                // to false at start; each click flips it and swaps the icon.
                boolean areGroupsExpanded = (Boolean) v.getTag();
                if (areGroupsExpanded == false) {
                    for (int i=0; i<adapter.getGroupCount(); i++) {
                        if (expandableList.isGroupExpanded(i) == false)
                            expandableList.expandGroup(i);
                    }
                    v.setTag(!areGroupsExpanded);
                    ((ImageView)v).setImageResource(R.drawable.icon_collapse);
                }
                else {
                    for (int i=0; i<adapter.getGroupCount(); i++) {
                        if (expandableList.isGroupExpanded(i) == true)
                            expandableList.collapseGroup(i);
                    }
                    v.setTag(areGroupsExpanded ? false : true);
                    ((ImageView)v).setImageResource(R.drawable.icon_expand);
                }
            }
            else if (viewId == R.id.title_title_btn){
                // The first click on a criterion sorts ascending and remembers it; a second click
                // sorts descending and resets the id to 0, so a third click sorts ascending again.
                if (currentCriteriaBtnId != R.id.title_title_btn){
                    RecordingsDataManager.sortScheduleGroupsByTitle(clonedGroups, "asc");
                    currentCriteriaBtnId = R.id.title_title_btn;
                } else {
                    RecordingsDataManager.sortScheduleGroupsByTitle(clonedGroups, "desc");
                    currentCriteriaBtnId = 0;
                }
                // Child lists are derived from the sorted groups, so that groups and children
                // passed to the adapter line up by position.
                ArrayList<ArrayList<UIRecItem>> children = RecordingsDataManager.expandRecordings(clonedGroups);
                adapter.changeListsAndNotifyDataSet(clonedGroups, children);
                // The checked states are set by hand on all four toggles, so exactly one stays
                // checked even though clicking a ToggleButton flips its own state.
                titleBtn.setChecked(true);
                dateBtn.setChecked(false);
                channelBtn.setChecked(false);
                deviceBtn.setChecked(false);
            } 

            else if (viewId == R.id.title_date_btn){
                if (currentCriteriaBtnId != R.id.title_date_btn){
                    RecordingsDataManager.sortScheduleGroupsByDate(clonedGroups, "asc");
                    currentCriteriaBtnId = R.id.title_date_btn;
                } else {
                    RecordingsDataManager.sortScheduleGroupsByDate(clonedGroups, "desc");
                    currentCriteriaBtnId = 0;
                }
                ArrayList<ArrayList<UIRecItem>> children = RecordingsDataManager.expandRecordings(clonedGroups);
                // Only the date sort also orders the items inside each group, in the same
                // direction as the groups; the other criteria keep the child order from
                // expandRecordings.
                for (ArrayList<UIRecItem> child : children) {
                    if (currentCriteriaBtnId == R.id.title_date_btn)
                        RecordingsDataManager.sortScheduleGroupsByDate(child, "asc");
                    else
                        RecordingsDataManager.sortScheduleGroupsByDate(child, "desc");
                }
                adapter.changeListsAndNotifyDataSet(clonedGroups, children);
                titleBtn.setChecked(false);
                dateBtn.setChecked(true);
                channelBtn.setChecked(false);
                deviceBtn.setChecked(false);
            }

            else if (viewId == R.id.title_channel_btn){
                if (currentCriteriaBtnId != R.id.title_channel_btn){
                    RecordingsDataManager.sortScheduleGroupsByChannel(clonedGroups, "asc");
                    currentCriteriaBtnId = R.id.title_channel_btn;
                } else {
                    RecordingsDataManager.sortScheduleGroupsByChannel(clonedGroups, "desc");
                    currentCriteriaBtnId = 0;
                }
                ArrayList<ArrayList<UIRecItem>> children = RecordingsDataManager.expandRecordings(clonedGroups);
                adapter.changeListsAndNotifyDataSet(clonedGroups, children);
                titleBtn.setChecked(false);
                dateBtn.setChecked(false);
                channelBtn.setChecked(true);
                deviceBtn.setChecked(false);
            }
            else if (viewId == R.id.title_device_btn) {
                if (currentCriteriaBtnId != R.id.title_device_btn) {
                    RecordingsDataManager.sortScheduleGroupsByDevice(clonedGroups, "asc");
                    currentCriteriaBtnId = R.id.title_device_btn;
                } else {
                    RecordingsDataManager.sortScheduleGroupsByDevice(clonedGroups, "desc");
                    currentCriteriaBtnId = 0;
                }
                ArrayList<ArrayList<UIRecItem>> children = RecordingsDataManager.expandRecordings(clonedGroups);
                adapter.changeListsAndNotifyDataSet(clonedGroups, children);
                titleBtn.setChecked(false);
                dateBtn.setChecked(false);
                channelBtn.setChecked(false);
                deviceBtn.setChecked(true);
            }
        }

    };


    /**
     * Reapplies the active sort after groups has been reloaded. The checked toggle picks the
     * criterion and currentCriteriaBtnId picks the direction: after two clicks on date, dateBtn is
     * checked and the id is 0, so date descending is reapplied.
     */
    private void sortAfterListReorder(){
        ArrayList<UIRecItem> clonedGroups = (ArrayList<UIRecItem>) groups.clone();
        // If no toggle is checked, the clone keeps the data manager's order and is only expanded
        // and handed to the adapter.
        if (titleBtn.isChecked()){
            if (currentCriteriaBtnId == R.id.title_title_btn){
                RecordingsDataManager.sortScheduleGroupsByTitle(clonedGroups, "asc");
            } 
            else {
                RecordingsDataManager.sortScheduleGroupsByTitle(clonedGroups, "desc");
            }
        }
        else if (dateBtn.isChecked()){
            if (currentCriteriaBtnId == R.id.title_date_btn){
                RecordingsDataManager.sortScheduleGroupsByDate(clonedGroups, "asc");
            } 
            else {
                RecordingsDataManager.sortScheduleGroupsByDate(clonedGroups, "desc");
            }
        }
        else if (channelBtn.isChecked()){
            if (currentCriteriaBtnId == R.id.title_channel_btn){
                RecordingsDataManager.sortScheduleGroupsByChannel(clonedGroups, "asc");
            } 
            else {
                RecordingsDataManager.sortScheduleGroupsByChannel(clonedGroups, "desc");
            }
        }
        else if (deviceBtn.isChecked()) {
            if (currentCriteriaBtnId == R.id.title_device_btn) {
                RecordingsDataManager.sortScheduleGroupsByDevice(clonedGroups, "asc");
            }
            else {
                RecordingsDataManager.sortScheduleGroupsByDevice(clonedGroups, "desc");
            }
        }
        ArrayList<ArrayList<UIRecItem>> children = RecordingsDataManager.expandRecordings(clonedGroups);
        // Matches the date branch of titleButtonsListener, so children inside each group are also
        // reordered by date in the active direction.
        if (dateBtn.isChecked()){
            for (ArrayList<UIRecItem> child : children)
                if (currentCriteriaBtnId == R.id.title_date_btn)
                    RecordingsDataManager.sortScheduleGroupsByDate(child, "asc");
                else
                    RecordingsDataManager.sortScheduleGroupsByDate(child, "desc");
        }
        adapter.changeListsAndNotifyDataSet(clonedGroups, children);
    }


    @Override
    public View getContentView(ViewGroup parent) throws InstantiationException{

        FrameLayout recordingsContent = (FrameLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.recordings_content, parent, false);

        // Built-in group and child indicators are turned off; expand state is shown by each row's
        // own tree button instead.
        expandableList = (ExpandableListView)recordingsContent.findViewById(android.R.id.list);
        expandableList.setDividerHeight(2);
        expandableList.setGroupIndicator(null);
        expandableList.setChildIndicator(null);
        expandableList.setClickable(false);

        // Returning true consumes the click, so the group neither expands nor collapses. That only
        // happens on API level REMOTE_SCHEDULER_20 or higher for an item forced to single, which
        // opens its details instead. Otherwise false lets the list toggle the group as usual.
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                boolean toShowDetails = false;
                // The row's tag can be null, in which case the click falls through to the default
                // expand behaviour.
                UIRecItem recItem = (UIRecItem) v.getTag();
                if(recItem != null) {
                    try {
                        if (recordingsDataManager.getApiLevel() >= RSUser.REMOTE_SCHEDULER_20) {
                            if (recItem.isForcedToSingle()) {
                                getMainActivity().previewDetails(recItem);
                                toShowDetails = true;
                            }
                        }
                    } catch (FragmentDetachedException e) {
                        ItvLog.e(TAG, e.toString());
                    }
                }
                return toShowDetails;
            }
        });


        // Child rows open details only on newer API levels; below that no child listener is set,
        // so child clicks are not handled here.
        if (recordingsDataManager.getApiLevel() >= RSUser.REMOTE_SCHEDULER_20) {
            expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    try {
                        getMainActivity().previewDetails((UIRecItem) v.getTag());
                    } catch (FragmentDetachedException e) {
                        ItvLog.e(TAG, e.toString());
                    }
                    // Always consumes the child click, even when details could not be shown
                    // because the fragment was detached.
                    return true;
                }
            });
        }
        // Recordings are fetched relative to the current time in milliseconds; refresh uses the
        // same call, so both see the same selection rule.
        long currDate = Calendar.getInstance().getTimeInMillis();
        groups = recordingsDataManager.getAllRecordings(currDate);
        ArrayList<ArrayList<UIRecItem>> children = RecordingsDataManager.expandRecordings(groups);
        // The adapter gets the item-button listener, so tree and management buttons inside rows
        // are routed to listener.
        adapter = new RecordingsAdapter(getActivity(), groups, children, listener, brandingDataManager);
        expandableList.setAdapter(adapter);
        expandableList.setEmptyView(recordingsContent.findViewById(android.R.id.empty));

        return recordingsContent;
    }

    @Override
    public View getTitleView(ViewGroup parent) throws InstantiationException{

        //title view
        View recordingsTitle = LayoutInflater.from(getActivity()).inflate(R.layout.recordings_title, parent, false);

        // The expand-all button starts with a false tag, meaning its first click expands every
        // group.
        View v = recordingsTitle.findViewById(R.id.title_expand_btn);
        v.setTag(false);
        v.setOnClickListener(titleButtonsListener);

        titleBtn = (ToggleButton) recordingsTitle.findViewById(R.id.title_title_btn);
        dateBtn = (ToggleButton) recordingsTitle.findViewById(R.id.title_date_btn);
        channelBtn = (ToggleButton) recordingsTitle.findViewById(R.id.title_channel_btn);
        deviceBtn = (ToggleButton) recordingsTitle.findViewById(R.id.title_device_btn);
        
        titleBtn.setOnClickListener(titleButtonsListener);
        dateBtn.setOnClickListener(titleButtonsListener);
        channelBtn.setOnClickListener(titleButtonsListener);
        deviceBtn.setOnClickListener(titleButtonsListener);
        // The unchecked text colour is taken from the toggle's existing colours before the new
        // colour list replaces them.
        ColorStateList defaultColors = titleBtn.getTextColors();
        int[] defaultState = new int[0];
        int[] checkedState = new int[] { android.R.attr.state_checked };
        int checkedColor = brandingDataManager.getSelectedTabTextColor();
        // The checked state comes first because ColorStateList uses the first spec that matches;
        // the empty spec matches any state and acts as the fallback.
        int[][] states = new int[][] { checkedState, defaultState };
        int[] colors = new int[] { checkedColor, defaultColors.getDefaultColor() };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        titleBtn.setTextColor(colorStateList);
        dateBtn.setTextColor(colorStateList);
        channelBtn.setTextColor(colorStateList);
        deviceBtn.setTextColor(colorStateList);
        // Resetting to 0 makes the click below sort by title ascending and set the id to the title
        // toggle; this needs groups and adapter from getContentView.
        currentCriteriaBtnId = 0;
        titleBtn.performClick();

        return recordingsTitle;

    }

    @Override
    public void refresh() {
        // Reloads from the manager, then reapplies the current sort, which already passes new
        // lists to the adapter.
        long currDate = Calendar.getInstance().getTimeInMillis();
        groups = recordingsDataManager.getAllRecordings(currDate); 
        sortAfterListReorder();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        updateQuota();
        // Closes the removal progress dialog if it is still open; ItemAddTask uses its own dialog
        // field, which this does not reach.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Hides the quota view when there is no quota pair, the first value is negative, or the
     * manager reports no NDVR. Otherwise it shows the view with the bar's max set from the first
     * value and its progress from the second.
     */
    private void updateQuota(){
        Pair<Long, Long> quotaPair = recordingsDataManager.getQuotaPair();
        // The quota is shown only when the available amount (first) is non-negative
        if(quotaPair != null && quotaPair.first >=0 && recordingsDataManager.hasNDVR()){
        	quotaView.setVisibility(View.VISIBLE);
            quotaValues.setText(recordingsDataManager.getQuotaString(getContext(), QUOTA_STRING_RES, R.string.hour_short, R.string.minute_short));
            // Integer division by 60000 drops the remainder, e.g. 150000 becomes 2, so small
            // amounts can round down to 0.
            int availableQuota  = (int) (quotaPair.first/60000);
            int usedQuota  = (int) (quotaPair.second/60000);
            // Keep the progress bar filled when both values are zero
            if ((availableQuota == 0) && (usedQuota == 0)) {
            	// With both values at 0, max 1 and progress 1 draw a full bar instead of an empty
            	// one.
            	availableQuota = 1;
            	usedQuota = 1;
            }
            quotaProgress.setMax(availableQuota);
            quotaProgress.setProgress(usedQuota);
        } else {
            quotaView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes a single item, passed as the first exec argument, in the background. It stores its
     * progress dialog in the fragment's dialog field, so refresh and onPostExecute can both close
     * it.
     */
    private class ItemRemovalTask extends ParallelTask<UIRecItem, Void, Void>{

        private Context ctx;

        public void setCtx(Context ctx){
            this.ctx = ctx;
        }

        @Override
        protected void onPreExecute() {
            // Context must be set with setCtx before exec, because the dialog is built here from
            // it.
            dialog = new ProgressDialog(ctx);
            dialog.setTitle(R.string.purchase_dialog_message);
            dialog.show();
        }

        @Override
        protected Void doInBackground(UIRecItem... params) {
            // Failures are only logged; the user sees no error, and the list is still reloaded
            // afterwards.
            try {
                recordingsDataManager.removeItem(params[0]);
            } catch (RemoteSchedulerException e) {
                ItvLog.e(TAG, e.getMessage());
            } catch (java.lang.InstantiationException e) {
                ItvLog.e(TAG, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Reload first so the list and quota reflect the removal, then close the progress
            // dialog.
            refresh();
            dialog.dismiss();
        }

    }

    /**
     * Enables a recording task in the background and reports a scheduler failure to the user once
     * the task has finished.
     */
    private class ItemAddTask extends ParallelTask<Void, Void, Void>{
        /**
         * This dialog field hides the fragment's own dialog, so refresh never closes it;
         * onPostExecute does that itself.
         */
        private ProgressDialog dialog;
        private Context mContext;
        /**
         * The exception is kept so it can be shown from onPostExecute rather than from the
         * background thread.
         */
        private RemoteSchedulerException recordingException;
        private RecTask mTask;

        public ItemAddTask(RecTask task) {
            mTask = task;
        }

        public void setCtx(Context ctx){
            mContext = ctx;
        }

        @Override
        protected void onPreExecute() {
            // Cleared before each run so an error from an earlier run is never shown again.
            recordingException = null;
            dialog = new ProgressDialog(mContext);
            dialog.setTitle(R.string.purchase_dialog_message);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                recordingsDataManager.enableRecording(mTask);
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (RemoteSchedulerException e) {
                ItvLog.w(TAG, e.toString());
                recordingException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog closes before any error alert so the two do not overlap, and the list is
            // reloaded even after a failure.
            dialog.dismiss();
            if (recordingException != null) {
                showRSError(recordingException);
            }
            refresh();
        }

        /**
         * Shows one generic error message whatever the exception carries; OK has no listener and
         * just closes the alert, and a touch outside it also closes it.
         */
        private void showRSError(RemoteSchedulerException exception) {
            exception.getService().ordinal();
            AlertDialog.Builder dialogBuilder;
            dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setTitle(R.string.error);
            dialogBuilder.setMessage(R.string.recording_unhandled_error);
            dialogBuilder.setPositiveButton(android.R.string.ok, null);
            dialogBuilder.show().setCanceledOnTouchOutside(true);
        }

    }

	/**
	 * No settings are kept for this fragment, so null is returned and restoreState ignores its
	 * bundle.
	 */
	@Override
	public Bundle saveSettings() {
		return null;
	}

	@Override
	public void restoreState(Bundle settings) {
	}
}
