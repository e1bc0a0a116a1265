/*
 * Shows recordings as an expandable list: each group is a recording item with an optional list of
 * child items at the same index in a parallel list. A group with no children is drawn as a single
 * item. It gets a management button, device name and the state cell picked by getRecordingState. A
 * group with children instead shows an expand arrow and a "last recorded/scheduled on" label taken
 * from its last child. Group and child rows share one layout and one click listener. Tags on the
 * arrow, the management button and the row tell the listener which group or schedule was clicked.
 * Dates are built by getDateString on one formatter and one Date object that every row reuses.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.remotescheduler.ExtendedRecAsset;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.utils.UIUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RecordingsAdapter extends BaseExpandableListAdapter {
	/**
	 * Each state holds three cell drawables: middle for a child that is not last, end for the last
	 * child, and single for a group with no children.
	 */
	enum RecordingStates{
		INGESTED(R.drawable.cell_tree_done, R.drawable.cell_end_tree_done, R.drawable.cell_done),
		DONE(R.drawable.cell_tree_done, R.drawable.cell_end_tree_done, R.drawable.cell_done),
		RECORDING(R.drawable.cell_tree_recording, R.drawable.cell_end_tree_recording, R.drawable.cell_recording),
		SCHEDULED(R.drawable.cell_tree_scheduled, R.drawable.cell_end_tree_scheduled, R.drawable.cell_scheduled),
		DISABLED(R.drawable.cell_tree_disabled, R.drawable.cell_end_tree_disabled, R.drawable.cell_disabled),
		WARNING(R.drawable.cell_tree_warning, R.drawable.cell_end_tree_warning, R.drawable.cell_warning),
		/**
		 * Used when an item is neither an ExtendedRecTask nor an ExtendedRecAsset; all three of
		 * its cells are empty.
		 */
		DEFAULT(R.drawable.cell_empty, R.drawable.cell_empty, R.drawable.cell_empty);
		int middleResource;
		int endResource;
		int singleResource;

		RecordingStates(int middleResource, int endResource, int singleResource){
			this.middleResource = middleResource;
			this.endResource = endResource;
			this.singleResource = singleResource;
		}

		public int getSingleResource() {
			return singleResource;
		}

		public int getMiddleResource() {
			return middleResource;
		}

		public int getEndResource() {
			return endResource;
		}
	}
	
	private final LayoutInflater inflater;
	private final View.OnClickListener listener;

	final int titleTextColor;
	final int contentTextColor;
	
	private ArrayList<UIRecItem> groups;
	private ArrayList<ArrayList<UIRecItem>> children;
	/**
	 * This formatter is reused by every getDateString call, which switches its pattern back and
	 * forth, so it holds whichever pattern was applied last.
	 */
	private SimpleDateFormat mDateFormatter;
	/**
	 * One Date is reset to each item's start time before formatting, so no new Date is made per
	 * row.
	 */
	private final Date mDateInstance;
	private String datePattern = "";
	private String dateYearPattern = "";
	private String timePattern = "";
	private final Context ctx;
	

	public RecordingsAdapter(Context ctx, ArrayList<UIRecItem> groups, ArrayList<ArrayList<UIRecItem>> children, View.OnClickListener listener, BrandingDataManager brandingDataManager) {
		super();
		this.ctx = ctx;
		this.groups = groups;
		this.children = children;
		this.listener = listener;
		this.inflater = LayoutInflater.from(ctx);

		// The formatter kept is the short time instance assigned further down; its pattern becomes
		// timePattern, while the date patterns are only stored as strings.
		mDateFormatter = UIUtils.createOtherYearDateFormat();
		dateYearPattern = UIUtils.getOtherYearDatePattern();
		datePattern = UIUtils.getCurrentYearDatePattern();
		// The current-year pattern gets a weekday prefix, whereas other-year dates use the plain
		// other-year pattern.
		datePattern = "EEE, " + datePattern;
		mDateFormatter = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT);
		timePattern = mDateFormatter.toPattern();

		mDateInstance = new Date();
		titleTextColor = brandingDataManager.getRecordingsTitleTextColor();
		contentTextColor = brandingDataManager.getContenetTextColor();
	}


	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Groups without children, including positions past the end of the children list, are
		// drawn as single recordings.
		boolean isForcedToSingle = getChildrenCount(groupPosition) == 0;
		View view = null;
		if (convertView == null) {
			view = inflater.inflate(R.layout.recordings_item, parent, false);
		} else 
			view = convertView;
		// The row id tells a single item (item_id) apart from an expandable group (group_id), even
		// though both use the same layout.
		view.setId(isForcedToSingle ? R.id.item_id : R.id.group_id);
		ImageView treeArrow = (ImageView) view.findViewById(R.id.recordings_item_tree);
		TextView title = (TextView) view.findViewById(R.id.recordings_item_title);
		TextView dateTitle = (TextView) view.findViewById(R.id.recordings_item_date_title);
		TextView dateSubtitle = (TextView) view.findViewById(R.id.recordings_item_date_subtitle);
		TextView channel = (TextView) view.findViewById(R.id.recordings_item_channel);
		TextView device = (TextView) view.findViewById(R.id.recordings_item_device_status);
		ImageView deviceIcon = (ImageView) view.findViewById(R.id.recordings_item_device);
		ImageView managementBtn = (ImageView) view.findViewById(R.id.recordings_item_management_btn);

		title.setTextColor(titleTextColor);
		dateTitle.setTextColor(contentTextColor);
		dateSubtitle.setTextColor(contentTextColor);
		channel.setTextColor(contentTextColor);
		device.setTextColor(contentTextColor);
		
		UIRecItem schedule = getGroup(groupPosition);

		view.setBackgroundDrawable(AppUtils.makeSelector(ctx, Color.argb(100, 0, 0, 0), Color.WHITE));
		
		// The expand or collapse arrow is set first; for single items it is replaced below by the
		// recording state cell.
		if (isExpanded)
			treeArrow.setImageResource(R.drawable.cell_group_expanded);
		else	
			treeArrow.setImageResource(R.drawable.cell_group_collapsed);
		
		channel.setVisibility(View.VISIBLE);
		if (isForcedToSingle) {			
			managementBtn.setVisibility(View.VISIBLE);
			device.setVisibility(View.VISIBLE);
			deviceIcon.setVisibility(View.VISIBLE);
			dateTitle.setVisibility(View.GONE);
			if (schedule.isRestricted())
				title.setText(R.string.restricted);
			else {
				String titleStr = schedule.getTitle();
				if (titleStr != null)
					title.setText(titleStr);
				else
					title.setText(R.string.no_title);				
			}

			setDeviceName(device, schedule);
			
			if (schedule.isEnabled())
				managementBtn.setImageResource(R.drawable.cell_delete);
			else
				managementBtn.setImageResource(R.drawable.cell_add);
			
			treeArrow.setImageResource(getRecordingState(schedule).getSingleResource());
			
			if (schedule.isNetworkDVR())
				deviceIcon.setImageResource(R.drawable.device_ndvr);
			else
				deviceIcon.setImageResource(R.drawable.device_scheduled);
				
		} else {
			dateTitle.setVisibility(View.VISIBLE);
			
			ArrayList<UIRecItem> subChildren = children.get(groupPosition);
			// The label depends on the type of the last child: an asset gives "last recorded on",
			// a task gives "last scheduled on".
			UIRecItem childSchedule = subChildren.get(subChildren.size() - 1);
			
			if (childSchedule instanceof ExtendedRecAsset)
				dateTitle.setText(R.string.last_recorded_on);
			else if (childSchedule instanceof ExtendedRecTask)
				dateTitle.setText(R.string.last_scheduled_on);
			
			managementBtn.setVisibility(View.INVISIBLE);
			device.setVisibility(View.INVISIBLE);
			deviceIcon.setVisibility(View.INVISIBLE);

			if (schedule.isRestricted())
				title.setText(R.string.restricted);
			else {
				String titleStr = schedule.getTitle();
				if (titleStr != null)
					title.setText(titleStr);
				else
					title.setText(R.string.no_title);				
			}
		}

		// Both branches show the group item's own start date, not the last child's.
		dateSubtitle.setText(getDateString(schedule));
		
		TvChannel recChannel = schedule.getChannel();
		String channelName;
		// A missing or restricted channel shows an empty channel name instead of hiding the view.
		if(recChannel!=null && !recChannel.isRestricted()) {
			channelName = recChannel.getTitle();
		}
		else{
			channelName = "";
		}
		channel.setText(channelName);
		
		//assign listener
		treeArrow.setTag(groupPosition);
		// The arrow carries the group position and the button carries the schedule, so the shared
		// listener can tell an expand click from a management click.
		managementBtn.setTag(schedule);
		treeArrow.setOnClickListener(listener);
		managementBtn.setOnClickListener(listener);
		
		// Only single items carry their schedule as the row tag; expandable groups have a null
		// tag.
		if (isForcedToSingle)
			view.setTag(schedule);
		else
			view.setTag(null);

		return view;
		
	}

	private void setDeviceName(TextView device, UIRecItem schedule ) {
		// A null device name becomes the "unknown" string, and the literal "Network DVR" name is
		// replaced with its localized string.
		String deviceStr = schedule.getDeviceName();
		if (deviceStr == null) {
			deviceStr = ctx.getString(R.string.rec_schedule_on_unknown);
		}

		if("Network DVR".equals(deviceStr)) {
			deviceStr = ctx.getString(R.string.network_dvr);
		}
		device.setText(deviceStr);
	}

	/**
	 * The result is the date, the localized "at", then the short time, joined by spaces. A start
	 * time in another calendar year than now uses the other-year pattern; a start time in the
	 * current year uses the weekday-prefixed pattern.
	 */
	private String getDateString( UIRecItem schedule) {
		String at = ctx.getString(R.string.at);
		String pattern = datePattern;
		long startDateTime = schedule.getStartDateTime();

		Calendar date = Calendar.getInstance();
		int currentYear = date.get(Calendar.YEAR);
		date.setTimeInMillis(startDateTime);
		int recordingYear = date.get(Calendar.YEAR);
		if(currentYear != recordingYear) {
			pattern = dateYearPattern;
		}

		mDateInstance.setTime(startDateTime);
		// The date pattern must be applied and formatted before the time pattern is applied, since
		// both use the same formatter and Date.
		mDateFormatter.applyPattern(pattern);
		String dateString = mDateFormatter.format(mDateInstance);

		mDateFormatter.applyPattern(timePattern);
		String timeString = mDateFormatter.format(mDateInstance);

		StringBuilder strDate = new StringBuilder();
		strDate.append(dateString).append(" ").append(at).append(" ").append(timeString);

		return strDate.toString();
	}

	public void changeListsAndNotifyDataSet(ArrayList<UIRecItem> groups, ArrayList<ArrayList<UIRecItem>> children){
		this.groups = groups;
		this.children = children;
		notifyDataSetChanged();
	}
	

	/**
	 * Child rows use the group layout but always show as items, with content colour for the title
	 * and no date label.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			 view = inflater.inflate(R.layout.recordings_item, parent, false);
		}
		
		view.setId(R.id.item_id);
		
		ImageView treeArrow = (ImageView) view.findViewById(R.id.recordings_item_tree);
		TextView title = (TextView) view.findViewById(R.id.recordings_item_title);
		TextView dateTitle = (TextView) view.findViewById(R.id.recordings_item_date_title);
		TextView dateSubtitle = (TextView) view.findViewById(R.id.recordings_item_date_subtitle);
		TextView device = (TextView) view.findViewById(R.id.recordings_item_device_status);
		ImageView deviceIcon = (ImageView) view.findViewById(R.id.recordings_item_device);
		ImageView managementBtn = (ImageView) view.findViewById(R.id.recordings_item_management_btn);

		title.setTextColor(contentTextColor);
		dateTitle.setTextColor(contentTextColor);
		dateSubtitle.setTextColor(contentTextColor);
		device.setTextColor(contentTextColor);

		UIRecItem schedule = getChild(groupPosition, childPosition);

		// The last child in its group gets the end cell, so the tree drawing closes there; earlier
		// children get the middle cell.
		if (childPosition == getChildrenCount(groupPosition) - 1)
			treeArrow.setImageResource(getRecordingState(schedule).getEndResource());
		else				
			treeArrow.setImageResource(getRecordingState(schedule).getMiddleResource());

		if (schedule.isEnabled())
			managementBtn.setImageResource(R.drawable.cell_delete);
		else
			managementBtn.setImageResource(R.drawable.cell_add);

		if (schedule.isNetworkDVR())
			deviceIcon.setImageResource(R.drawable.device_ndvr);
		else
			deviceIcon.setImageResource(R.drawable.device_scheduled);

		dateTitle.setVisibility(View.GONE);
		managementBtn.setVisibility(View.VISIBLE);
		device.setVisibility(View.VISIBLE);
		deviceIcon.setVisibility(View.VISIBLE);

		if (schedule.isRestricted())
			title.setText(R.string.restricted);
		else {
			String titleStr = schedule.getTitle();
			if (titleStr != null)
				title.setText(titleStr);
			else
				title.setText(R.string.no_title);
		}

		setDeviceName(device, schedule);
		dateSubtitle.setText(getDateString(schedule));

		managementBtn.setTag(schedule);
		managementBtn.setOnClickListener(listener);
		view.setTag(schedule);
		return view;
	}

	/**
	 * Tasks map pending to SCHEDULED, recording to RECORDING, disabled or INVALID to their own
	 * states. Assets map writable or full to DONE, ingested to INGESTED, and failed or INVALID to
	 * WARNING.
	 */
	private RecordingStates getRecordingState(UIRecItem schedule) {
		if (schedule instanceof ExtendedRecTask) {
			if (ScheduleStatus.TASK_PENDING == schedule.getStatus())
				return RecordingStates.SCHEDULED;
			else if (ScheduleStatus.TASK_RECORDING == schedule.getStatus())
				return RecordingStates.RECORDING;
			else if (ScheduleStatus.TASK_DISABLED == schedule.getStatus())
				return RecordingStates.DISABLED;
			else if (ScheduleStatus.INVALID == schedule.getStatus())
				return RecordingStates.WARNING;
			else if (!schedule.isEnabled()) {
				return RecordingStates.DISABLED;
			} else
				return RecordingStates.WARNING;
		} else if (schedule instanceof ExtendedRecAsset) {
			if (ScheduleStatus.ASSET_WRITABLE == schedule.getStatus())
				return RecordingStates.DONE;
			else if (ScheduleStatus.ASSET_FULL == schedule.getStatus())
				return RecordingStates.DONE;
			else if (ScheduleStatus.ASSET_INGESTED == schedule.getStatus())
				return RecordingStates.INGESTED;
			else if (ScheduleStatus.ASSET_FAILED == schedule.getStatus())
				return RecordingStates.WARNING;
			else if (ScheduleStatus.INVALID == schedule.getStatus())
				return RecordingStates.WARNING;
			else if (!schedule.isEnabled()) {
				return RecordingStates.DISABLED;
			} else
				return RecordingStates.WARNING;
		}
		return RecordingStates.DEFAULT;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group index beyond the children list counts as having 0 children rather than failing.
		return groupPosition >= children.size() ? 0 : children.get(groupPosition).size();
	}

	@Override
	public UIRecItem getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public UIRecItem getChild(int groupPosition, int childPosition) {
		// Returns null for a group with no entry in the children list.
		return groupPosition >= children.size() ? null : children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// All group and child ids are 0, and hasStableIds reports false, so ids cannot tell rows
		// apart.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
