package com.vallenex.android.itvfusion.devices.shared.utils;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vallenex.android.interfaces.TvChannel;

/**
 * The guide's quick channel drawer: a list of the lineup's channels to jump to.
 */
public final class QuickChannelNavigationHelper {

    private QuickChannelNavigationHelper() {
    }

    /**
     * @return an adapter listing the channels by number and call sign, each row tagged with its
     * channel; null when the lineup is empty, which disables the drawer
     */
    public static ArrayAdapter<TvChannel> getAdapterForLineup(Context context, TvChannel[] lineup) {
        if (lineup == null || lineup.length == 0) {
            return null;
        }
        return new ArrayAdapter<TvChannel>(context, android.R.layout.simple_list_item_1, android.R.id.text1, lineup) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TvChannel channel = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getLabel(channel));
                // The drawer's item click reads the channel from the row.
                row.setTag(channel);
                return row;
            }
        };
    }

    /**
     * @return a listener that moves the drawer's thumb along with the drawer edge
     */
    public static DrawerLayout.DrawerListener newDrawerListener(final View thumb) {
        return new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (thumb != null) {
                    thumb.setTranslationX(drawerView.getWidth() * slideOffset);
                }
            }
        };
    }

    private static String getLabel(TvChannel channel) {
        String number = channel.getChannelNumber();
        String callSign = channel.getCallSign();
        if (number == null || number.isEmpty()) {
            return callSign != null ? callSign : "";
        }
        return callSign != null ? number + "  " + callSign : number;
    }
}
