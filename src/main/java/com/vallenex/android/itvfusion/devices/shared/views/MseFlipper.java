/*
 * A two-page ViewFlipper: child 0 is an inflated device list and child 1 a panel of action rows
 * for one chosen device. showList stores the playable on the ListView and flips to the list.
 * Tapping a row reads the device from that row's tag and the playable from the list's tag, then
 * calls showActions, which fills the action rows and flips to page 1. If exactly one action row
 * exists, it is clicked at once. Action rows come from addAction, which records whether each row
 * is allowed when the device has no communicator class. showActions combines that flag, the
 * device's icons and the session's playback state to enable, tag and show each row.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.interfaces.VisibilitySwitcher;
import com.vallenex.android.multiscreen.ItvScreenDevice;

/*****************
 * MseFlipper: switches between the device list and the actions for a chosen device.
 */
public class MseFlipper extends ViewFlipper implements AdapterView.OnItemClickListener, VisibilitySwitcher {
    private LinearLayout mList;
    private LinearLayout mActions;
    private ArrayAdapter<ItvScreenDevice> mAdapter;
    /**
     * -1 means no title resource. The two-argument constructor sets this from the styled attribute
     * before calling initializeMseFlipper, which reads it, so that order must be kept.
     */
    private int mListTitle = -1;

    /**
     * Instantiates a new mse flipper.
     *
     * @param context the context
     */
    public MseFlipper(Context context) {
        super(context);
        initializeMseFlipper(context);
    }

    /* (non-Javadoc)
     * @see android.widget.ViewFlipper#ViewFlipper(android.content.Context, android.util.AttributeSet)
     */
    public MseFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);        
        // The TypedArray is recycled in finally so it is released even if reading the attribute
        // throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MseFlipper, 0, 0);
        try {
            // index of the list title attribute
            mListTitle = a.getResourceId(1, -1);
        } finally {
            a.recycle();
        }
        initializeMseFlipper(context);
    }

    /**
     * Initialize mse flipper.
     *
     * @param context the context
     */
    private void initializeMseFlipper(Context context) {
        // The layouts are inflated without a root. The list is added first and the actions second,
        // and setDisplayedChild(0) and setDisplayedChild(1) rely on that order.
        mList = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.mse_list, null);
        if (mListTitle != -1) {
            ((TextView) mList.findViewById(R.id.mse_list_title)).setText(mListTitle);
        }
        ((ListView) mList.findViewById(R.id.mse_list)).setOnItemClickListener(this);
        mActions = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.mse_actions, null);
        addView(mList);
        addView(mActions);
    }

    /**
     * Show list.
     *
     * @param companionDevice the companion device
     * @param playable the playable
     */
    public void showList(ItvScreenDevice companionDevice, CommonInfo playable) {
        // onItemClick reads this tag back through parent.getTag() to get the playable for the
        // chosen device.
        mList.findViewById(R.id.mse_list).setTag(playable);
        setVisibility(View.VISIBLE);
        setDisplayedChild(0);
    }

    /**
     * Show actions.
     *
     * @param device the device
     * @param playable the playable
     */
    private void showActions(ItvScreenDevice device, CommonInfo playable) {
        setVisibility(View.VISIBLE);
        // Iterates the action rows that addAction placed in the holder.
        int childCount = ((LinearLayout) mActions.findViewById(R.id.mse_actions_holder)).getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View item = ((LinearLayout) mActions.findViewById(R.id.mse_actions_holder)).getChildAt(i);
            int id = item.getId();
            if (device != null) {
                ImageView icon = (ImageView) item.findViewById(R.id.itv_screen_action_icon);
                // Push and pull rows take the device's own icons. Any other row gets the generic
                // companion-screen icon.
                if (id == R.id.mse_list_push) {
                    icon.setImageResource(device.getPushIconRes());
                } else if (item.getId() == R.id.mse_list_pull) {
                    icon.setImageResource(device.getPullIconRes());
                } else {
                    icon.setImageResource(R.drawable.mse_companion_screen);
                }
                // A device without a communicator class enables a row only if its
                // allowed_for_local flag from addAction is true. Devices with a communicator class
                // enable every row. When device is null, icons and enabled state keep their
                // previous values.
                if (device.getCommunicatorClass() == null) {
                    if ((Boolean) item.getTag(R.id.allowed_for_local)) {
                        item.setEnabled(true);
                    } else {
                        item.setEnabled(false);
                    }
                } else {
                    item.setEnabled(true);
                }
            }
            // The row's tag carries the device only when the device has an identifier. Otherwise
            // the tag is cleared, so a click listener reading the tag gets null.
            if (device != null && device.getIdentifier() != null) {
                item.setTag(device);
            } else {
                item.setTag(null);
            }
            // Push and pull rows are hidden with INVISIBLE, keeping their space, unless a session
            // exists and has playback.
            if (id == R.id.mse_list_pull || id == R.id.mse_list_push) {
                SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
                if (sessionData != null && sessionData.hasPlayback()) {
                    item.setVisibility(View.VISIBLE);
                } else {
                    item.setVisibility(View.INVISIBLE);
                }
            }
        }
        if (device != null) {
            ((TextView) mActions.findViewById(R.id.mse_actions_title)).setText(device.getName());
        }
        setDisplayedChild(1);
    }

    /* (non-Javadoc)
     * @see com.vallenex.android.itvfusion.devices.shared.interfaces.VisibilitySwitcher#hide()
     */
    @Override
    public void hide() {
        setVisibility(View.GONE);
    }

    /* (non-Javadoc)
     * @see com.vallenex.android.itvfusion.devices.shared.interfaces.VisibilitySwitcher#show()
     */
    @Override
    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * Checks if is showing actions.
     *
     * @return true, if is showing actions
     */
    public boolean isShowingActions() {
        // Relies on the overridden isShown, so only this view's own visibility and the current
        // page index count.
        return isShown() && getDisplayedChild() == 1;
    }

    /* (non-Javadoc)
     * @see android.view.View#isShown()
     */
    @Override
    public boolean isShown() {
        // Unlike View.isShown, ancestors and window attachment are ignored.
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Sets the list adapter.
     *
     * @param adapter the new list adapter
     */
    public void setListAdapter(ArrayAdapter<ItvScreenDevice> adapter) {
        mAdapter = adapter;
        ((ListView) mList.findViewById(R.id.mse_list)).setAdapter(mAdapter);
    }

    /**
     * Update devices list.
     */
    public void update() {
        // The adapter is null until setListAdapter is called, and update does nothing before then.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds the action.
     *
     * @param resourceId the resource id
     * @param id the id
     * @param enabledForThisDevice the enabled for this device
     * @param listener the listener
     */
    public void addAction(int resourceId, int id, boolean enabledForThisDevice, OnClickListener listener) {
        LinearLayout parent = (LinearLayout) mActions.findViewById(R.id.mse_actions_holder);
        // Inflated against the parent for its layout params but not attached; the row is added
        // explicitly at the end.
        View item = LayoutInflater.from(getContext()).inflate(R.layout.itv_screen_actions, parent, false);
        item.setId(id);
        item.setOnClickListener(listener);
        // showActions reads this flag for devices without a communicator class. Every row added
        // here carries it, so the Boolean cast there succeeds.
        item.setTag(R.id.allowed_for_local, enabledForThisDevice);
        TextView action = (TextView) item.findViewById(R.id.itv_screen_action_name);
        action.setTextAppearance(getContext(), android.R.style.TextAppearance_Holo_Medium);
        action.setMaxLines(2);
        action.setGravity(Gravity.CENTER_VERTICAL);
        action.setText(resourceId);
        parent.addView(item);
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int childCount = ((LinearLayout) mActions.findViewById(R.id.mse_actions_holder)).getChildCount();
        showActions((ItvScreenDevice) view.getTag(), (CommonInfo) parent.getTag());
        // With a single action, e.g. only a push row, the choice is made for the user by clicking
        // that row right after the actions page is shown.
        if (childCount == 1) {
            ((LinearLayout) mActions.findViewById(R.id.mse_actions_holder)).getChildAt(0).performClick();
        }
    }
}
