/*
 * Feeds an expandable list of recordings and scheduled recording tasks, with top-level items taken
 * from `groups` and their children from the list at the same index in `children`. A group with no
 * children is drawn as a full standalone row (title, date, channel, device, management button),
 * and any other group is drawn as a header with an expand arrow and a "last recorded/scheduled on"
 * line. Group and child rows inflate the same layout, and every date goes through `getDateString`,
 * which changes the pattern of one shared formatter on each call. Clicks on the tree arrow and the
 * management button go to the listener passed in, with view tags carrying the group position or
 * the item. New data arrives through `changeListsAndNotifyDataSet`, which swaps both lists and
 * refreshes on the main looper.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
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

/**
 * ExpandableListAdapter that displays recorded assets and scheduled recording tasks.
 * A group without children is shown as a single (non-expandable) item.
 */
public class RecordingsAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;


    private final View.OnClickListener listener;
    private final Context ctx;

    /**
     * Top-level rows; `children` is matched to it by index, and a group index at or past
     * `children.size()` counts as having no children.
     */
    private ArrayList<UIRecItem> groups;
    private ArrayList<ArrayList<UIRecItem>> children;

    // Date formats
    private SimpleDateFormat mDateFormatter;
    /**
     * Filled in by the constructor: the current-year pattern with a weekday prefix, the other-year
     * pattern, and the locale's short time pattern.
     */
    private String datePattern = "";
    private String dateYearPattern = "";
    private String timePattern = "";
    /**
     * One Date reused by every `getDateString` call instead of allocating one per row.
     */
    private final Date mDateInstance;

    /**
     * White only until the constructor overwrites both colours with the branding values.
     */
    private int titleColor = Color.WHITE;
    private int contentColor = Color.WHITE;


    public RecordingsAdapter(Context ctx, ArrayList<UIRecItem> groups,
                             ArrayList<ArrayList<UIRecItem>> children, View.OnClickListener listener,
                             BrandingDataManager brandingDataManager) {
        this.ctx = ctx;
        this.groups = groups;
        this.children = children;
        this.listener = listener;
        inflater = LayoutInflater.from(ctx);

        mDateFormatter = UIUtils.createOtherYearDateFormat();
        dateYearPattern = UIUtils.getOtherYearDatePattern();
        datePattern = UIUtils.getCurrentYearDatePattern();
        // Current-year dates get a short weekday name in front, so "EEE, " plus the current-year
        // pattern gives something like a weekday followed by day and month.
        datePattern = "EEE, " + datePattern;
        mDateFormatter = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT);

        // The locale's short time pattern is saved as text because `getDateString` reapplies it
        // after each date pattern.
        timePattern = mDateFormatter.toPattern();
        mDateInstance = new Date();

        titleColor = brandingDataManager.getRecordingsTitleTextColor();
        contentColor = brandingDataManager.getContenetTextColor();

    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        // A group whose child count is zero is drawn as a standalone item rather than as an
        // expandable header.
        boolean isForcedToSingle = (getChildrenCount(groupPosition) == 0);
        View mainView = convertView;
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.recordings_item, parent, false);
        }
        // The id separates standalone rows from group headers; a recycled view gets its id reset
        // on every call.
        mainView.setId(isForcedToSingle ? R.id.item_id : R.id.group_id);

        ImageView treeArrow = (ImageView) mainView.findViewById(R.id.recordings_item_tree);
        TextView title = (TextView) mainView.findViewById(R.id.recordings_item_title);
        TextView dateSubtitle = (TextView) mainView.findViewById(R.id.recordings_item_date_subtitle);
        TextView channel = (TextView) mainView.findViewById(R.id.recordings_item_channel);
        TextView device = (TextView) mainView.findViewById(R.id.recordings_item_device_status);

        ImageView deviceIcon = (ImageView) mainView.findViewById(R.id.recordings_item_device);
        ImageView managementBtn = (ImageView) mainView.findViewById(R.id.recordings_item_management_btn);

        title.setTextColor(titleColor);
        dateSubtitle.setTextColor(contentColor);
        channel.setTextColor(contentColor);
        device.setTextColor(contentColor);

        UIRecItem schedule = getGroup(groupPosition);

        // A new selector drawable is built on every bind, with a translucent black state and a
        // white state.
        mainView.setBackgroundDrawable(
                AppUtils.makeSelector(ctx, Color.argb(100, 0, 0, 0), Color.WHITE));

        if (isForcedToSingle) {
            managementBtn.setVisibility(View.VISIBLE);
            device.setVisibility(View.VISIBLE);
            deviceIcon.setVisibility(View.VISIBLE);

            if (schedule.isRestricted()) {
                title.setText(R.string.restricted);
            } else {
                String titleStr = schedule.getTitle();
                if (titleStr != null) {
                    title.setText(titleStr);
                } else {
                    title.setText(R.string.no_title);
                }
            }
            setDeviceName(device, schedule);

            if (schedule.isEnabled()) {
                managementBtn.setImageResource(R.drawable.cell_delete);
            } else {
                managementBtn.setImageResource(R.drawable.cell_add);
            }

            // Standalone rows use the state's single-cell icon instead of a tree connector.
            treeArrow.setImageResource(getRecordingState(schedule).getSingleResource());
            if (schedule.isNetworkDVR()) {
                deviceIcon.setImageResource(R.drawable.device_ndvr);
            } else {
                deviceIcon.setImageResource(R.drawable.device_scheduled);
            }

            dateSubtitle.setText(getDateString(schedule));
            TvChannel recChannel = schedule.getChannel();
            // The channel text is blank both when the item has no channel and when the channel is
            // restricted, so restricted channel names are never shown.
            channel.setText(
                    (recChannel == null || recChannel.isRestricted()) ? "" : recChannel.getTitle());
        } else {
            if (isExpanded) {
                treeArrow.setImageResource(R.drawable.cell_group_expanded);
            } else {
                treeArrow.setImageResource(R.drawable.cell_group_collapsed);
            }

            // Only the last child decides whether the header says "last recorded" or "last
            // scheduled". The date shown next to it comes from the group item itself.
            ArrayList<UIRecItem> subChildren = children.get(groupPosition);
            UIRecItem childSchedule = subChildren.get(subChildren.size() - 1);
            if (childSchedule instanceof ExtendedRecAsset) {
                dateSubtitle.setText(R.string.last_recorded_on);
                channel.setText(getDateString(schedule));
            } else if (childSchedule instanceof ExtendedRecTask) {
                dateSubtitle.setText(R.string.last_scheduled_on);
                channel.setText(getDateString(schedule));
            }

            // Headers hide the management button and the device views that a recycled standalone
            // row may have left visible.
            managementBtn.setVisibility(View.GONE);
            device.setVisibility(View.GONE);
            deviceIcon.setVisibility(View.GONE);

            if (schedule.isRestricted()) {
                title.setText(R.string.restricted);
            } else {
                String titleStr = schedule.getTitle();
                if (titleStr != null) {
                    title.setText(titleStr);
                } else {
                    title.setText(R.string.no_title);
                }
            }
        }



        // The arrow carries the group position as an Integer and the management button carries the
        // item, so the shared listener can tell which row was clicked.
        treeArrow.setTag(Integer.valueOf(groupPosition));
        managementBtn.setTag(schedule);

        treeArrow.setOnClickListener(listener);
        managementBtn.setOnClickListener(listener);

        // Headers get a null tag so a recycled view does not keep the item of the standalone row
        // it showed before.
        if (isForcedToSingle) { // if group view is single item in list
            mainView.setTag(schedule);
        } else {
            mainView.setTag(null);
        }
        return mainView;
    }

    /**
     * Builds a date string from the recorded item start date time
     *
     * @param schedule single UIRecItem
     * @return never null
     */
    private String getDateString(UIRecItem schedule) {
        // The result is "<date> <at> <time>", with the locale's word for "at" in the middle.
        final String at = ctx.getString(R.string.at);
        String pattern = datePattern;
        long startDateTime = schedule.getStartDateTime();
        // The current year is read from the fresh Calendar before it is moved to the start time,
        // so one instance serves both years.
        Calendar date = Calendar.getInstance();
        int currentYear = date.get(Calendar.YEAR);
        date.setTimeInMillis(startDateTime);
        int recordingYear = date.get(Calendar.YEAR);
        // If the start time falls in an earlier or later year, the pattern with the year is used.
        // For example, a recording from last year shows its year, while one from this year shows
        // the weekday instead.
        if (currentYear != recordingYear) {
            pattern = dateYearPattern;
        }
        mDateInstance.setTime(startDateTime);
        // The date pattern must be applied before formatting, and the time pattern restored before
        // the second format, because the formatter's pattern is shared state.
        mDateFormatter.applyPattern(pattern);
        String dateString = mDateFormatter.format(mDateInstance);
        mDateFormatter.applyPattern(timePattern);
        String timeString = mDateFormatter.format(mDateInstance);
        return dateString + " " + at + " " + timeString;
    }

    /**
     * Sets device name for existing schedule. Falls back to an "unknown" text when there is no
     * device name and shows a localized name for network DVR.
     *
     * @param textView View to display status of scheduled recording
     * @param schedule UIRecItem
     */
    private void setDeviceName(TextView textView, UIRecItem schedule) {
        String name = schedule.getDeviceName();

        // A null device name is replaced with the "unknown" text before the comparison below, so
        // that text is never mapped to the network DVR name.
        if (name == null) {
            name = ctx.getString(R.string.rec_schedule_on_unknown);
        }
        // Only the exact English name "Network DVR" is swapped for its localized string; any other
        // name is shown as given.
        if ("Network DVR".equals(name)) {
            name = ctx.getString(R.string.network_dvr);
        }
        textView.setText(name);
    }

    /**
     * The given lists are stored as they are, so later changes to them show through this adapter.
     */
    public void changeListsAndNotifyDataSet(final ArrayList<UIRecItem> groups,
                                            final ArrayList<ArrayList<UIRecItem>> children) {
        // The lists are swapped and notifyDataSetChanged is called together on the main thread.
        // Off it, both are posted to the main looper.
        Runnable swap = new Runnable() {
            @Override
            public void run() {
                RecordingsAdapter.this.groups = groups;
                RecordingsAdapter.this.children = children;
                notifyDataSetChanged();
            }
        };
        // A thread with no looper gets null here, so any thread other than the main one posts the
        // swap.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            swap.run();
        } else {
            new Handler(Looper.getMainLooper()).post(swap);
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        View mainView = convertView;
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.recordings_item, parent, false);
        }

        // Child rows always use the item id, since a child is never an expandable group.
        mainView.setId(R.id.item_id);

        ImageView treeArrow = (ImageView) mainView.findViewById(R.id.recordings_item_tree);
        TextView title = (TextView) mainView.findViewById(R.id.recordings_item_title);
        TextView dateSubtitle = (TextView) mainView.findViewById(R.id.recordings_item_date_subtitle);
        TextView channel = (TextView) mainView.findViewById(R.id.recordings_item_channel);
        TextView device = (TextView) mainView.findViewById(R.id.recordings_item_device_status);

        ImageView deviceIcon = (ImageView) mainView.findViewById(R.id.recordings_item_device);
        ImageView managementBtn = (ImageView) mainView.findViewById(R.id.recordings_item_management_btn);

        // Child titles use the content colour rather than the title colour used by group rows.
        title.setTextColor(contentColor);
        dateSubtitle.setTextColor(contentColor);
        channel.setTextColor(contentColor);
        device.setTextColor(contentColor);

        UIRecItem schedule = getChild(groupPosition, childPosition);


        // The last child gets the end connector and the others get the middle one. With three
        // children, positions 0 and 1 get the middle icon and position 2 gets the end icon.
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            treeArrow.setImageResource(getRecordingState(schedule).getEndResource());
        } else {
            treeArrow.setImageResource(getRecordingState(schedule).getMiddleResource());
        }

        if (schedule.isEnabled()) {
            managementBtn.setImageResource(R.drawable.cell_delete);
        } else {
            managementBtn.setImageResource(R.drawable.cell_add);
        }

        if (schedule.isNetworkDVR()) {
            deviceIcon.setImageResource(R.drawable.device_ndvr);
        } else {
            deviceIcon.setImageResource(R.drawable.device_scheduled);
        }

        managementBtn.setVisibility(View.VISIBLE);
        device.setVisibility(View.VISIBLE);
        deviceIcon.setVisibility(View.VISIBLE);

        if (schedule.isRestricted()) {
            title.setText(R.string.restricted);
        } else {
            String titleStr = schedule.getTitle();
            if (titleStr != null) {
                title.setText(titleStr);
            } else {
                title.setText(R.string.no_title);
            }
        }
        setDeviceName(device, schedule);

        dateSubtitle.setText(getDateString(schedule));
        TvChannel recChannel = schedule.getChannel();
        channel.setText(
                (recChannel == null || recChannel.isRestricted()) ? "" : recChannel.getTitle());

        // Only the management button gets a click listener here, because child rows have no expand
        // arrow to handle.
        managementBtn.setTag(schedule);
        managementBtn.setOnClickListener(listener);

        // The row tag is always the child item, and it overwrites whatever a recycled view held
        // before.
        mainView.setTag(schedule);
        return mainView;
    }

    /**
     * Maps the item's type and status to the set of icons for its row.
     */
    private RecordingStates getRecordingState(UIRecItem schedule) {
        if (schedule instanceof ExtendedRecTask) {
            if (ScheduleStatus.TASK_PENDING == schedule.getStatus()) {
                return RecordingStates.SCHEDULED;
            } else if (ScheduleStatus.TASK_RECORDING == schedule.getStatus()) {
                return RecordingStates.RECORDING;
            } else if (ScheduleStatus.TASK_DISABLED == schedule.getStatus()) {
                return RecordingStates.DISABLED;
            } else if (ScheduleStatus.INVALID == schedule.getStatus()) {
                return RecordingStates.WARNING;
            } else {
                // A task status not listed above shows as disabled when the item is not enabled,
                // and as a warning otherwise.
                if (!schedule.isEnabled()) {
                    return RecordingStates.DISABLED;
                }
                return RecordingStates.WARNING;
            }
        } else if (schedule instanceof ExtendedRecAsset) {
            // recorded asset
            if (ScheduleStatus.ASSET_WRITABLE == schedule.getStatus()) {
                // Writable, full and ingested assets all show as done.
                return RecordingStates.DONE;
            } else if (ScheduleStatus.ASSET_FULL == schedule.getStatus()) {
                return RecordingStates.DONE;
            } else if (ScheduleStatus.ASSET_INGESTED == schedule.getStatus()) {
                return RecordingStates.DONE;
            } else if (ScheduleStatus.ASSET_FAILED == schedule.getStatus()) {
                return RecordingStates.WARNING;
            } else if (ScheduleStatus.INVALID == schedule.getStatus()) {
                return RecordingStates.WARNING;
            } else {
                // An asset status not listed above follows the same rule as tasks: disabled if not
                // enabled, otherwise a warning.
                if (!schedule.isEnabled()) {
                    return RecordingStates.DISABLED;
                }
                return RecordingStates.WARNING;
            }
        }
        // An item that is neither a task nor an asset gets empty icons.
        return RecordingStates.DEFAULT;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not stable because both id methods return 0 for every row.
        return false;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Groups past the end of `children` report zero children instead of throwing, so `groups`
        // may be longer than `children`.
        return groupPosition >= children.size() ? 0 : children.get(groupPosition).size();

    }

    @Override
    public UIRecItem getGroup(int groupPosition) {
        return groups.get(groupPosition);

    }

    @Override
    public UIRecItem getChild(int groupPosition, int childPosition) {
        // Returns null when the group has no child list; otherwise it indexes straight into that
        // list.
        return groupPosition >= children.size() ? null : children.get(groupPosition).get(childPosition);

    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Each state holds three drawables: a middle tree connector, an end tree connector, and the
     * icon for a standalone row.
     */
    enum RecordingStates {
        DONE(R.drawable.cell_tree_done, R.drawable.cell_end_tree_done, R.drawable.cell_done),
        RECORDING(R.drawable.cell_tree_recording, R.drawable.cell_end_tree_recording, R.drawable.cell_recording),
        SCHEDULED(R.drawable.cell_tree_scheduled, R.drawable.cell_end_tree_scheduled, R.drawable.cell_scheduled),
        DISABLED(R.drawable.cell_tree_disabled, R.drawable.cell_end_tree_disabled, R.drawable.cell_disabled),
        WARNING(R.drawable.cell_tree_warning, R.drawable.cell_end_tree_warning, R.drawable.cell_warning),
        /**
         * DEFAULT uses the empty cell in all three places.
         */
        DEFAULT(R.drawable.cell_empty, R.drawable.cell_empty, R.drawable.cell_empty);

        int middleResource;
        int endResource;
        int singleResource;

        RecordingStates(int middleResource, int endResource, int singleResource) {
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
}
