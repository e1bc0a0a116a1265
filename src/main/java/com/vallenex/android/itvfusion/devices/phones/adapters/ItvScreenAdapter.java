/*
 * Shows multiscreen devices as rows with an icon, a name in the branded title color and a pull
 * button, and turns a press on that button into a pull command. getView tags the row and the pull
 * button with the device when the device has an identifier, and makes the adapter the button's
 * listener. onClick reads the device back from the tag, sends the command through the StbManager
 * singleton and passes the returned command id to the hosting MainActivity. Both methods cast the
 * context to MainActivity, so that activity must be the context.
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
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class ItvScreenAdapter extends ArrayAdapter<ItvScreenDevice> implements View.OnClickListener {

    private static final String TAG = ItvScreenAdapter.class.getName();

    /**
     * Layout inflated for each new row; it is the same id given to the ArrayAdapter constructor.
     */
    int resId;

    private final BrandingDataManager brandingDataManager;

    /**
     * -1 as an ARGB int is opaque white, which stays in use when branding throws in the
     * constructor.
     */
    private int titleColor = -1;

    public ItvScreenAdapter(Context context, int textViewResourceId, List<ItvScreenDevice> objects,
                            BrandingDataManager brandingDataManager) {
        super(context, textViewResourceId, objects);

        this.brandingDataManager = brandingDataManager;

        this.resId = textViewResourceId;

        try {
            initBranding();
        } catch (InstantiationException e) {
            // branding unavailable, the default title color stays
        }
    }

    private void initBranding() throws InstantiationException {
        titleColor = brandingDataManager.getTitleTextColor();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(resId, null);
        }

        ItvScreenDevice device = getItem(position);

        // The companion is looked up on every bind, so the highlighted icon follows it whenever
        // rows are rebound.
        ItvScreenDevice companion = ((MainActivity) getContext()).getCompanionDevice();
        int iconRes = device.getIconRes();

        if (device.equals(companion)) {
            iconRes = device.getHighlightedIconRes();
        }

        ((ImageView) v.findViewById((R.id.itv_screen_icon))).setImageResource(iconRes);
        ((TextView) v.findViewById(R.id.itv_screen_name)).setText(device.getName());

        ((TextView) v.findViewById(R.id.itv_screen_name)).setTextColor(titleColor);

        View pullBnt = v.findViewById(R.id.itv_screen_pull);
        // The button is offered only when the device supports PULL and has an identifier;
        // INVISIBLE keeps its space in the row, and clearing the listener stops a recycled row
        // from keeping an old one.
        if (device.hasCapability(ItvScreenDevice.ItvScreenCapability.PULL)
                && device.getIdentifier() != null) {
            pullBnt.setVisibility(View.VISIBLE);
            pullBnt.setOnClickListener(this);
        } else {
            pullBnt.setVisibility(View.INVISIBLE);
            pullBnt.setOnClickListener(null);
        }

        // A null tag makes onClick ignore this view.
        if(device.getIdentifier() != null)
        {
            v.findViewById(R.id.itv_screen_pull).setTag(device);
            v.setTag(device);
        }
        else
        {
            v.findViewById(R.id.itv_screen_pull).setTag(null);
            v.setTag(null);
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        ItvScreenDevice device = (ItvScreenDevice) v.getTag();

        if (device != null) {
            try {
                // A DeviceNotFoundException is only logged, and an InstantiationException drops
                // the command without a message.
                int commandId = StbManager.getInstance().sendPullCommand(device);
                ((MainActivity) getContext()).msePullCommandSent(commandId);
            } catch (StbManager.DeviceNotFoundException e) {
                ItvLog.d(TAG, e.getDevice()+ " not found");
            } catch (InstantiationException e) {
                // manager unavailable, the pull command is dropped
            }
        }
    }
}
