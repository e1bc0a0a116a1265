package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.MinervaActivity;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.multiscreen.ItvScreenDevice;

import java.util.List;

/**
 * Lists the screen devices of the multiscreen overlay. Each row shows the device's icon, the
 * highlighted one for the current companion device, and its name; the row's tag is the device.
 */
public class ItvScreenAdapter extends ArrayAdapter<ItvScreenDevice> {

    private final int resId;

    public ItvScreenAdapter(Context context, @LayoutRes int resource, List<ItvScreenDevice> objects) {
        super(context, resource, objects);
        this.resId = resource;
    }

    /**
     * @return the devices listed, in list order
     */
    public ItvScreenDevice[] getAllDevices() {
        ItvScreenDevice[] devices = new ItvScreenDevice[getCount()];
        for (int i = 0; i < devices.length; i++) {
            devices[i] = getItem(i);
        }
        return devices;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(resId, parent, false);
        }

        ItvScreenDevice device = getItem(position);
        ItvScreenDevice companion = getContext() instanceof MinervaActivity
                ? ((MinervaActivity) getContext()).getCompanionDevice() : null;
        int iconRes = device.equals(companion) ? device.getHighlightedIconRes() : device.getIconRes();

        ((ImageView) v.findViewById(R.id.itv_screen_icon)).setImageResource(iconRes);
        ((TextView) v.findViewById(R.id.itv_screen_name)).setText(device.getName());
        // MseFlipper reads the clicked device from the row.
        v.setTag(device);
        return v;
    }
}
