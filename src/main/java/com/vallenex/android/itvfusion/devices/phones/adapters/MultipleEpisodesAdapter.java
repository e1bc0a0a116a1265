/*
 * Binds an expandable list in which each group row is either an episode or a single program
 * source, and each child row is either a program source or a loading placeholder. The inherited
 * getGroupType and getChildType pick the layout. The base class also supplies the context, logo
 * size, activated group, date and timing text and source icon lookup. Branded title and content
 * colors are applied only when a row is first inflated, and only if branding_applies_to_sources is
 * set. Every bound row is tagged with the object it shows.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.backoffice.BrandingDataManager;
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
    /**
     * Both colors start at -1, opaque white as an ARGB int, and keep it unless the branding flag
     * is on.
     */
    private int mTitleTextColor = -1;
    private int mContentTextColor = -1;

    public MultipleEpisodesAdapter(Context context, CommonInfo[] items, SessionDataManager sessionDataManager, BrandingDataManager brandingDataManager, ItvEdgeManager itvEdgeManager, EpgDataManager epgDataManager) {
        super(context, items, sessionDataManager, itvEdgeManager, epgDataManager);
        if (context.getResources().getBoolean(R.bool.branding_applies_to_sources)) {
            mTitleTextColor = brandingDataManager.getTitleTextColor();
            mContentTextColor = brandingDataManager.getContenetTextColor();
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        switch (getGroupType(groupPosition)) {
            case 0:
                // Colors are set only at inflation because recycled views keep them, while content
                // is rebound on every call.
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_episode_item, parent, false);

                    ((TextView) convertView.findViewById(R.id.title)).setTextColor(mTitleTextColor);
                    ((TextView) convertView.findViewById(R.id.number)).setTextColor(mContentTextColor);
                    ((TextView) convertView.findViewById(R.id.available_on)).setTextColor(mContentTextColor);
                }
                setEpisodeViewContent((ItvTvEpisodeItemObject) getGroup(groupPosition), convertView);
                break;
            case 1:
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);

                    ((TextView) convertView.findViewById(R.id.title)).setTextColor(mTitleTextColor);
                    ((TextView) convertView.findViewById(R.id.time)).setTextColor(mContentTextColor);
                }
                setSourceViewContent((TvProgram) getGroup(groupPosition), convertView);
                break;
        }

        // Only the group at the inherited mActivatedGroup is activated, so a recycled view drops
        // an earlier activated state.
        convertView.setActivated(groupPosition == mActivatedGroup);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Type 1 uses a layout with no bound data, so only type 0 calls setSourceViewContent.
        switch (getChildType(groupPosition, childPosition)) {
            case 0:
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);

                    ((TextView) convertView.findViewById(R.id.title)).setTextColor(mTitleTextColor);
                    ((TextView) convertView.findViewById(R.id.time)).setTextColor(mContentTextColor);
                }
                setSourceViewContent(getChild(groupPosition, childPosition), convertView);
                break;
            case 1:
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_loading_item, parent, false);
                }
                break;
        }
        return convertView;
    }

    private void setEpisodeViewContent(ItvTvEpisodeItemObject episode, View convertView) {

        if (episode.isRestricted()) {
            ((TextView) convertView.findViewById(R.id.title)).setText(R.string.restricted);
        } else {
            ((TextView) convertView.findViewById(R.id.title)).setText(episode.getTitle());
        }
        int episodeNumber = episode.getNumber();

        TextView numTv = (TextView) convertView.findViewById(R.id.number);
        ImageView posterIv = (ImageView) convertView.findViewById(R.id.channel_logo);
        // The logo is cleared first because a recycled row may still show another channel's logo;
        // it is reloaded only for episodes without a number.
        posterIv.setImageDrawable(null);

        MultipleAvailableSources.MainSource mainSource = episode.getMainSource();

        // Numbered episodes show a text label and no logo; a number of 0 or below shows an empty
        // label and, when the main source's channel is found, that channel's logo.
        if (episodeNumber > 0) {
            String numString = episode.getNumberAsString(mContext.getString(R.string.episode_brief), 2);

            // Labels of up to four characters use the up_to_four size and longer ones the
            // up_to_six size: a five-character label gets up_to_six.
            numTv.setTextSize(numString.length() <= 4 ? (float) mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_four) : mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_six));

            numTv.setText(numString);
        } else {
            numTv.setText("");
            TvChannel channel = epgDataManager.getChannelWithId(mainSource.getChannelId());
            if (channel != null) {
                // The logo is drawn at 90% of channelLogoSize, truncated by the cast: a size of 55
                // gives 49.5, passed as 49.
                epgDataManager.putThumbnail(channel, (int) (channelLogoSize * .9f), (int) (channelLogoSize * .9f), posterIv);
            }
        }

        long availableDate = mainSource.getStartDateTime();

        // A start time of 0 or less counts as unknown, and the generic available_on text replaces
        // the date.
        if (availableDate > 0) {
            String availOn = getFormattedDate(availableDate);

            ((TextView) convertView.findViewById(R.id.available_on)).setText(availOn);
        } else {
            ((TextView) convertView.findViewById(R.id.available_on)).setText(R.string.available_on);
        }

        LinearLayout sourceContainer = (LinearLayout) convertView.findViewById(R.id.sources);
        // A recycled row still holds the previous episode's icons, so they are removed before the
        // new set is added; null entries in the array are skipped.
        sourceContainer.removeAllViews();

        MultipleAvailableSources.Source[] availableSources = episode.getAvailableSources();

        for (MultipleAvailableSources.Source source : availableSources) {
            if (source != null) {
                ImageView sourceIcon = new ImageView(mContext);
                int resId = getSourceIconRes(source);
                if (resId != 0) {
                    sourceIcon.setImageResource(resId);
                }
                // The icon is added before its layout params are read, since getLayoutParams
                // returns null until then; LinearLayout supplies params extending
                // MarginLayoutParams, so the cast holds.
                sourceContainer.addView(sourceIcon);
                ViewGroup.MarginLayoutParams sourceIconParams = (ViewGroup.MarginLayoutParams) sourceIcon.getLayoutParams();
                sourceIconParams.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.ten_dp);
                sourceIcon.setLayoutParams(sourceIconParams);
            }
        }

        convertView.setTag(episode);
    }

    private void setSourceViewContent(TvProgram source, View convertView) {
        TvChannel sourceChannel = source.getChannel();
        // Without a channel, the poster and title are cleared so a recycled row shows nothing from
        // its previous program.
        if (sourceChannel != null) {
            try {
                epgDataManager.putThumbnail(sourceChannel, channelLogoSize, channelLogoSize, (ImageView) convertView.findViewById(R.id.poster));
            } catch (Resources.NotFoundException e) {
                ItvLog.w(TAG, e.toString());
            }
            ((TextView) convertView.findViewById(R.id.title)).setText(sourceChannel.getChannelNumber() + " | " + sourceChannel.getCallSign());
        } else {
            ((ImageView) convertView.findViewById(R.id.poster)).setImageDrawable(null);
            ((TextView) convertView.findViewById(R.id.title)).setText("");
        }
        ((TextView) convertView.findViewById(R.id.time)).setText(getSourceTiming(source));
        ImageView provIconHandler = (ImageView) convertView.findViewById(R.id.type);
        // The program must also implement SourcedItem or this cast fails; an icon id of 0 means no
        // icon and clears the image.
        int iconResId = getSourceIconRes(((SourcedItem) source).getSource());
        if (iconResId != 0) {
            provIconHandler.setImageResource(iconResId);
        } else {
            provIconHandler.setImageDrawable(null);
        }

        convertView.setTag(source);
    }

}
