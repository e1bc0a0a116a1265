/*
 * Binds recording tasks into rows of three kinds: a task forced to single, a master task, and any
 * other task drawn as a sub-item under the master above it. Each kind sets its own tree icon,
 * action button image, texts and background, and each branch resets what it touches so recycled
 * views keep nothing from earlier rows. The action button carries its task as a tag and forwards
 * clicks to the listener from setOnClickListener. getView attaches the listener held at bind time,
 * so a listener set later reaches only rows bound afterwards. Rows report themselves disabled, so
 * the button is the only control.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.remotescheduler.RecTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RecSchedulesAdapter extends ArrayAdapter<ExtendedRecTask> {
    private int titleColor = -1;

    private int contentColor = -1;

    private View.OnClickListener mListener;

    public RecSchedulesAdapter(Context context, int textViewResourceId, List<ExtendedRecTask> objects, BrandingDataManager brandingDataManager) {
        super(context, textViewResourceId, objects);
        // Branding colors are read once here, with no fallback, and applied on every bind.
        titleColor = brandingDataManager.getTitleTextColor();
        contentColor = brandingDataManager.getContenetTextColor();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.rec_schedule_item, parent, false);
        }

        ExtendedRecTask task = getItem(position);
        ImageView actionBtn = (ImageView) v.findViewById(R.id.rec_schedule_item_button);
        ((TextView) v.findViewById(R.id.rec_schedule_item_name)).setTextColor(titleColor);
        ((TextView)v.findViewById(R.id.rec_schedule_item_time)).setTextColor(contentColor);
        // Forced-to-single tasks show a title and a device line with start and end times, master
        // tasks a title and the device only; both use the master background.
        if (task.isForcedToSingle()) {
            String title = task.getTitle();
            // A null or empty title shows the no_title string.
            if (title == null || title.equals("")) {
                ((TextView) v.findViewById(R.id.rec_schedule_item_name)).setText(R.string.no_title);
            } else {
                ((TextView) v.findViewById(R.id.rec_schedule_item_name)).setText(title);
            }

            String device = task.getDeviceName();
            long startTime = task.getStartDateTime();
            // Duration is in seconds and is widened to long before multiplying, so large durations
            // cannot overflow int: 5400 gives 5,400,000 ms, ninety minutes after the start. In
            // int, overflow would begin above 2,147,483 seconds.
            long endTime = task.getStartDateTime() + ((long) task.getDuration()) * 1000;

            String startTimeString = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(startTime));
            String endTimeString = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(endTime));

            String timeString = startTimeString + " - " + endTimeString;

            if (device != null) {
                timeString = getContext().getString(R.string.rec_schedule_on) + " " + device + ", " + timeString;
            } else {
                // With no device name the times are dropped and only the rec_schedule_on_unknown
                // text is shown.
                timeString = getContext().getString(R.string.rec_schedule_on_unknown);
            }
            ((TextView) v.findViewById(R.id.rec_schedule_item_time)).setText(timeString);

            // Enabled tasks show a remove button and the rec icon; disabled ones show an add
            // button and rec_disabled.
            if (task.isEnabled()) {
                actionBtn.setImageResource(R.drawable.remove_item);
                ((ImageView) v.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec);
            } else {
                actionBtn.setImageResource(R.drawable.add_item);
                ((ImageView) v.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_disabled);
            }
            v.setBackgroundResource(R.drawable.rec_schedule_master_bg);
        } else if (task.isMasterTask()) {
            // Series masters get the rec_ser tree icon, other masters the plain rec icon.
            if (task.isSeries()) {
                ((ImageView) v.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_ser);
            } else {
                ((ImageView) v.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec);
            }
            if (task.isForcedToSingle() && !task.isEnabled()) {
                actionBtn.setImageResource(R.drawable.add_item);
            } else {
                actionBtn.setImageResource(R.drawable.remove_item);
            }

            String title = task.getTitle();
            if (title == null || title.equals("")) {
                ((TextView) v.findViewById(R.id.rec_schedule_item_name)).setText(R.string.no_title);
            } else {
                ((TextView) v.findViewById(R.id.rec_schedule_item_name)).setText(title);
            }

            String device = task.getDeviceName();

            if (device != null) {
                device = getContext().getString(R.string.rec_schedule_on) + " " + device;
            } else {
                device = getContext().getString(R.string.rec_schedule_on_unknown);
            }
            ((TextView) v.findViewById(R.id.rec_schedule_item_time)).setText(device);
            v.setBackgroundResource(R.drawable.rec_schedule_master_bg);
        } else {
            // A sub-item draws the end-of-list branch when it is the last row or the next row is a
            // master, and the middle branch otherwise. In [master, sub, sub, master], the first
            // sub gets rec_subitem and the second rec_subitem_endlist.
            if (position != getCount() - 1) {
                if (getItem(position + 1).isMasterTask()) {
                    if (task.isEnabled()) {
                        ((ImageView) v.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_endlist);
                    } else {
                        ((ImageView) v.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_endlist_disabled);
                    }
                } else {
                    if (task.isEnabled()) {
                        ((ImageView) v.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem);
                    } else {
                        ((ImageView) v.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_disabled);
                    }
                }
            } else {
                if (task.isEnabled()) {
                    ((ImageView) v.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_endlist);
                } else {
                    ((ImageView) v.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_endlist_disabled);
                }
            }
            if (task.isEnabled()) {
                actionBtn.setImageResource(R.drawable.remove_subitem);
            } else {
                actionBtn.setImageResource(R.drawable.add_subitem);
            }
            ((TextView) v.findViewById(R.id.rec_schedule_item_name)).setText(getEventDate(task));
            ((TextView) v.findViewById(R.id.rec_schedule_item_time)).setText(getEventDuration(task));
            // Other sub-items get no background, so a recycled row does not keep the current-task
            // one.
            if (task.isCurrentTask()) {
                v.setBackgroundResource(R.drawable.rec_schedule_current_bg);
            } else {
                v.setBackgroundDrawable(null);
            }
        }
        // The listener reads the task back from this tag to know which row's button was pressed.
        actionBtn.setTag(task);
        actionBtn.setOnClickListener(mListener);
        return v;
    }

    private String getEventDate(RecTask task){
        long startDate = task.getStartDateTime();
        // The MEDIUM date format follows the device locale.
        String dateString = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(new Date(startDate));

        return getContext().getString(R.string.rec_schedule_event_on) + " " + dateString;
    }

    private String getEventDuration(RecTask task){
        long startTime = task.getStartDateTime();
        long endTime = task.getStartDateTime() + ((long)task.getDuration() * 1000);

        String startTimeString = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(startTime));
        String endTimeString = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(endTime));

        // The times use the same seconds-to-milliseconds arithmetic as the forced-to-single row,
        // prefixed by the duration label.
        return getContext().getString(R.string.rec_schedule_duration) + " "+ startTimeString +" - "+ endTimeString;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position makes no row clickable or selectable as a list item;
        // only the action button responds.
        return false;
    }
}
