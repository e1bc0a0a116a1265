/*
 * Displays a flat list of recording tasks as a tree, relying on list order. A master task heads a
 * group and the non-master tasks after it are shown as its sub-items. A task forced to single is
 * drawn as its own row, whatever its other flags. Every row's button gets the same click listener
 * and carries the task and the shared video details as tags, so one listener can handle every row.
 * The rows themselves report as disabled.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.remotescheduler.RecTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RecSchedulesAdapter extends ArrayAdapter<ExtendedRecTask> {

    private View.OnClickListener mListener;
    private VideoDetails mDetails;

    /**
     * The details object is attached to every row's button, next to that row's task.
     */
    public RecSchedulesAdapter(Context context, int resource, List<ExtendedRecTask> objects, VideoDetails details) {
        super(context, resource, objects);
        mDetails = details;
    }

    /**
     * The listener is attached while rows are bound, so rows bound before this call keep the old
     * listener until they are bound again.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // Inflating with a null parent means the root layout params from the XML are ignored.
            v = LayoutInflater.from(getContext()).inflate(R.layout.rec_schedule_item, null);
        }

        ExtendedRecTask task = getItem(position);
        ImageView button = (ImageView) v.findViewById(R.id.rec_schedule_item_button);
        // Forced single recording
        if (task.isForcedToSingle()) {
            String name = task.getTitle();
            if (name != null && !name.equals("")) {
                ((TextView) v.findViewById(R.id.rec_schedule_item_name)).setText(name);
            } else {
                ((TextView) v.findViewById(R.id.rec_schedule_item_name)).setText(R.string.no_title);
            }
            String deviceName = task.getDeviceName();
            // The duration is in seconds and is multiplied by 1000L in long arithmetic. For
            // example, a start time plus 5400 s gives an end time 90 minutes later.
            String startTime = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(task.getStartDateTime()));
            String endTime = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(task.getStartDateTime() + task.getDuration() * 1000L));
            String timeText = startTime + " - " + endTime;
            // With no device name, the whole time text is replaced by the unknown-device label, so
            // the start and end times are not shown.
            if (deviceName != null) {
                timeText = getContext().getString(R.string.rec_schedule_on) + " " + deviceName + ", " + timeText;
            } else {
                timeText = getContext().getString(R.string.rec_schedule_on_unknown);
            }
            ((TextView) v.findViewById(R.id.rec_schedule_item_time)).setText(timeText);
            // Enabled tasks offer removal, and disabled tasks offer adding back. The tree icon
            // shows the same enabled or disabled state.
            if (task.isEnabled()) {
                button.setImageResource(R.drawable.remove_item);
                ((ImageView) v.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec);
            } else {
                button.setImageResource(R.drawable.add_item);
                ((ImageView) v.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_disabled);
            }
            v.setBackgroundResource(R.drawable.rec_schedule_master_bg);
        } else if (task.isMasterTask()) {
            if (task.isSeries()) {
                ((ImageView) v.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_ser);
            } else {
                ((ImageView) v.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec);
            }
            if (task.isForcedToSingle() && !task.isEnabled()) {
                button.setImageResource(R.drawable.add_item);
            } else {
                button.setImageResource(R.drawable.remove_item);
            }
            String name = task.getTitle();
            if (name != null && !name.equals("")) {
                ((TextView) v.findViewById(R.id.rec_schedule_item_name)).setText(name);
            } else {
                ((TextView) v.findViewById(R.id.rec_schedule_item_name)).setText(R.string.no_title);
            }
            // A master row shows only the device, without times; its sub-items carry the date and
            // time range.
            String deviceName = task.getDeviceName();
            String timeText;
            if (deviceName != null) {
                timeText = getContext().getString(R.string.rec_schedule_on) + " " + deviceName;
            } else {
                timeText = getContext().getString(R.string.rec_schedule_on_unknown);
            }

            ((TextView) v.findViewById(R.id.rec_schedule_item_time)).setText(timeText);
            v.setBackgroundResource(R.drawable.rec_schedule_master_bg);
        } else {
            // A sub-item closes its group when it is the last item or the next item is a master.
            // For example, in [M, a, b, M2], b gets the end-of-list glyph and a gets the middle
            // glyph. The check on position comes first so getItem(position + 1) never reads past
            // the end.
            if (position == getCount() - 1 || getItem(position + 1).isMasterTask()) {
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
            if (task.isEnabled()) {
                button.setImageResource(R.drawable.remove_subitem);
            } else {
                button.setImageResource(R.drawable.add_subitem);
            }
            ((TextView) v.findViewById(R.id.rec_schedule_item_name)).setText(getEventDate(task));
            ((TextView) v.findViewById(R.id.rec_schedule_item_time)).setText(getEventDuration(task));
            // The current task is highlighted. Otherwise the background is cleared, because a
            // recycled view may still carry a master row's background.
            if (task.isCurrentTask()) {
                v.setBackgroundResource(R.drawable.rec_schedule_current_bg);
            } else {
                v.setBackgroundDrawable(null);
            }
        }

        // The tags are keyed by resource ids so the shared listener can tell which task and which
        // details the button belongs to.
        button.setTag(R.id.recording_task, task);
        button.setTag(R.id.detailed_object, mDetails);
        button.setOnClickListener(mListener);
        return v;
    }

    private String getEventDate(RecTask task) {
        long time = task.getStartDateTime();
        String onString = getContext().getString(R.string.rec_schedule_event_on);
        String timeString = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(new Date(time));
        return onString + " " + timeString;
    }

    private String getEventDuration(RecTask task) {
        long time = task.getStartDateTime();
        int duration = task.getDuration();
        // The duration is cast to long before multiplying: 3,000,000 s × 1000 would overflow int
        // arithmetic.
        long endTime = time + ((long)duration) * 1000l;

        String durationText = getContext().getString(R.string.rec_schedule_duration);
        String from = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(time));
        String to = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(endTime));

        return durationText + " " + from + " - " + to;
    }

    /**
     * Every row reports as disabled, so the list does not treat rows as clickable items;
     * interaction goes through each row's own button.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
