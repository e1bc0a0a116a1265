/*
 * Binds an expandable list of episodes and broadcast sources, choosing a layout from the group or
 * child type reported by the base adapter. Type 0 groups are treated as episodes and type 1 groups
 * as sources. Type 0 children are sources and type 1 children are loading placeholders. Recycled
 * views are reused when supplied and inflated only when null. Each binder resets what it might
 * have left behind, such as the logo, the source icons and the type icon. It then stores the bound
 * object as the view's tag.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.SourcedItem;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.BaseMultipleSourcesAdapter;
import com.vallenex.android.utils.ItvLog;

public class MultipleEpisodesAdapter extends BaseMultipleSourcesAdapter {

    private static final String TAG = MultipleEpisodesAdapter.class.getSimpleName();

    public MultipleEpisodesAdapter(final Context context,
            final CommonInfo[] data,
            final SessionDataManager sessionDataManager,
            final ItvEdgeManager edgeManager,
            final EpgDataManager epgDataManager) {
        super(context, data, sessionDataManager, edgeManager, epgDataManager);
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {
        View v = convertView;
        switch (getGroupType(groupPosition)) {
            // episode group
            case 0:
                if (v == null)
                    v = LayoutInflater.from(mContext).inflate(R.layout.preview_episode_item, parent, false);

                setEpisodeViewContent((ItvTvEpisodeItemObject) getGroup(groupPosition), v);
                break;

            // source group
            case 1:
                // The margin change is made only on a fresh inflation, so a recycled source row is
                // not adjusted a second time. It edits the poster's existing layout params object
                // in place, copying the right margin onto the left so the poster sits evenly
                // between both sides.
                if (v == null) {
                    v = LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);
                    View poster = v.findViewById(R.id.poster);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) poster.getLayoutParams();
                    params.leftMargin = params.rightMargin;
                }
                setSourceViewContent((TvProgram) getGroup(groupPosition), v);
                break;

            default:
                break;
        }

        // A group row is marked activated only when it is the activated group and no child is
        // activated (-1). A selected child therefore never also highlights its parent group.
        v.setActivated(groupPosition == mActivatedGroup && -1 == mActivatedChild);
        return v;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {
        View v = convertView;
        switch (getChildType(groupPosition, childPosition)) {
            // source child
            case 0:
                if (v == null)
                    v = LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);
                setSourceViewContent(getChild(groupPosition, childPosition), v);
                break;

            // loading child
            case 1:
                if (v == null)
                    v = LayoutInflater.from(mContext).inflate(R.layout.preview_loading_item, parent, false);
                break;

            default:
                break;
        }

        v.setActivated(groupPosition == mActivatedGroup && childPosition == mActivatedChild);
        return v;
    }

    private void setEpisodeViewContent(final ItvTvEpisodeItemObject episode, final View container) {
        // set episode title
        if (episode.isRestricted()) {
            ((TextView) container.findViewById(R.id.title)).setText(R.string.restricted);
        } else {
            ((TextView) container.findViewById(R.id.title)).setText(episode.getTitle());
        }

        int number = episode.getNumber();
        TextView numberView = (TextView) container.findViewById(R.id.number);
        ImageView imageView = (ImageView) container.findViewById(R.id.channel_logo);
        // The logo is cleared first because a recycled row may still show another episode's
        // channel logo, and it is only refilled when there is no episode number.
        imageView.setImageDrawable(null);
        MultipleAvailableSources.MainSource mainSource = episode.getMainSource();

        if (number > 0) {
            // The text size depends on the label length: a label of up to 4 characters uses the
            // larger integer resource, and one of 5 or more uses the other.
            String num = episode.getNumberAsString(mContext.getString(R.string.episode_brief), 2);
            numberView.setTextSize(num.length() <= 4 ? mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_four) : mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_six));
            numberView.setText(num);
        } else // Show channel logo when there is no episode number
        {

            numberView.setText("");

            TvChannel channel = epgDataManager.getChannelWithId(mainSource.getChannelId());
            if (channel != null) {
                // The logo is requested at 90% of the inherited channel logo size, truncated to
                // int. For example, a size of 55 gives (int) 49.5 = 49 pixels per side.
                epgDataManager.putThumbnail(channel, (int) (channelLogoSize * 0.9f), (int) (channelLogoSize * 0.9f), imageView);
            }
        }

        // get "available on" date
        long availableOnTimestamp = mainSource.getStartDateTime();
        // A start time of zero or less counts as unknown, so the row shows the plain available-on
        // label instead of a formatted date.
        if (availableOnTimestamp > 0) {
            String date = getFormattedDate(availableOnTimestamp);
            ((TextView) container.findViewById(R.id.available_on)).setText(date);
        } else {
            ((TextView) container.findViewById(R.id.available_on)).setText(R.string.available_on);
        }

        // set available sources
        LinearLayout availableSources = (LinearLayout) container.findViewById(R.id.sources);
        // Recycled containers still hold the icons of the previous episode, so they are removed
        // before new ones are added.
        availableSources.removeAllViews();

        for (MultipleAvailableSources.Source source : episode.getAvailableSources()) {

            if (source != null) {
                ImageView imageSource = new ImageView(mContext);
                int drawableRes = getSourceIconRes(source);
                // A resource of 0 means no icon is known; the empty ImageView is still added and
                // keeps its left margin.
                if (drawableRes != 0)
                    imageSource.setImageResource(drawableRes);
                availableSources.addView(imageSource);
                // The params are read after addView because LinearLayout supplies them there.
                // LinearLayout's params are margin params, so the cast holds, and setLayoutParams
                // applies the new margin.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageSource.getLayoutParams();
                lp.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.ten_dp);
                imageSource.setLayoutParams(lp);
            }
        }

        container.setTag(episode);
    }

    private void setSourceViewContent(final TvProgram source, final View container) {
        // set used source thumbnail
        TvChannel channel = source.getChannel();
        if (channel != null) {
            // A missing logo resource is only logged, so the title, time and type icon below are
            // still bound.
            try {
                epgDataManager.putThumbnail(channel, channelLogoSize, channelLogoSize, (ImageView) container.findViewById(R.id.poster));
            } catch (Resources.NotFoundException ex) {
                ItvLog.w(TAG, ex.toString());
            }

            // set channel number + title
            ((TextView) container.findViewById(R.id.title)).setText(channel.getChannelNumber() + " | " + channel.getCallSign());
        }

        // set used source start timing
        ((TextView) container.findViewById(R.id.time)).setText(getSourceTiming(source));

        // set used source icon
        ImageView imageView = (ImageView) container.findViewById(R.id.type);
        // The program must also implement SourcedItem, or this cast throws ClassCastException.
        int drawableRes = getSourceIconRes(((SourcedItem) source).getSource());
        // The icon is cleared when no resource is found, so a recycled row does not keep an
        // earlier source's icon.
        if (drawableRes != 0)
            imageView.setImageResource(drawableRes);
        else
            imageView.setImageDrawable(null);


        container.setTag(source);
    }
}
