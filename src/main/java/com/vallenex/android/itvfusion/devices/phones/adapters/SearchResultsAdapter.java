/*
 * Feeds search results into a RecyclerView, picking one of four phone row layouts per item type
 * and optionally adding a footer row after the data. getItemViewType maps each item's
 * ItvObjectType to a layout resource, and createViewHolder maps that resource back to a holder
 * class. Each holder's presentItem then fills the row, starting from BasicViewHolder's title,
 * description and icon handling. Holders share the adapter's branding colours, poster
 * LayoutParams, data managers, one date formatter and one Date instance, so these are reused
 * across binds rather than made per row. The footer is a fixed placeholder that is never bound;
 * setShowFooter adds or removes it, and addAll appends results ahead of it.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ChannelScheduleCarrier;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.utils.UIUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SearchResultsAdapter extends RecyclerAdapter<CommonInfo> {

    /**
     * When true, getItemCount reports one extra row at index mDataset.size(), which
     * isFooterPosition treats as the footer.
     */
    private boolean showFooter;
    /**
     * The footer's view type is its layout resource id, the same way every other row type is
     * identified in getItemViewType and createViewHolder.
     */
    private static final int TYPE_FOOTER = R.layout.search_footer;

    /**
     * Placeholder returned by getItem for the footer position, so getItemId still has an object to
     * hash there.
     */
    private static final CommonInfo FOOTER_INFO = new ItvCommonObject();

    static{
        FOOTER_INFO.setUri("search://FOOTER");
    }


    /**
     * Backing list kept by reference, so addAll grows the very list passed to the constructor.
     */
    private List<CommonInfo> mDataset;
    protected final EpgDataManager epgDataManager;
    protected final VodDataManager vodDataManager;

    protected final String datePattern;
    protected final String dateYearPattern;
    protected final String timePattern;

    private final DateFormat timeFormatter;
    /**
     * One formatter whose pattern getFormattedTime switches between the date part and the time
     * part on every call.
     */
    private final SimpleDateFormat mDateFormatter;
    /**
     * Mutable Date reused across binds: presentRecording overwrites it with each recording's
     * start, and ChannelVH passes it to UIUtils.getTimeSpan.
     */
    protected final Date mDateInstance;
    /**
     * Localized connector words placed before the date and before the time in getFormattedTime.
     */
    private final String on;
    private final String at;
    protected final String mRestricted;
    protected final String mSeason;
    private final int channelHeight;
    private final RelativeLayout.LayoutParams mPosterParams;
    private final int titleColor;
    private final int contentColor;
    private final int unplayableTintColor;

    public SearchResultsAdapter(Context context,
                                List<CommonInfo> results,
                                EpgDataManager epgDataManager,
                                VodDataManager vodDataManager,
                                BrandingDataManager branding) {
        super(context);
        // Ids come from getItemId, which hashes each item, so RecyclerView can keep row identity
        // across the notify calls below.
        setHasStableIds(true);
        mDataset = results;
        this.epgDataManager = epgDataManager;
        this.vodDataManager = vodDataManager;
        // The time pattern follows the device's 12/24-hour setting; for example 18:05 prints as
        // "18:05" or, in an English locale, "6:05 PM".
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            timePattern = "HH:mm";
        } else {
            timePattern = "h:mm a";
        }
        Resources res = context.getResources();
        // The initial pattern never reaches output, because getFormattedTime applies a pattern
        // before each format call.
        mDateFormatter = UIUtils.createOtherYearDateFormat();
        dateYearPattern = UIUtils.getOtherYearDatePattern();
        datePattern = UIUtils.getCurrentYearDatePattern();
        mDateInstance = new Date();
        timeFormatter = new SimpleDateFormat(timePattern, Locale.getDefault());
        on = res.getString(R.string.search_tv_schedule_date);
        at = res.getString(R.string.search_tv_schedule_time);
        mRestricted = res.getString(R.string.restricted);
        mSeason = res.getString(R.string.season);
        channelHeight = res.getDimensionPixelSize(R.dimen.channel_logo_search_height);
        posterWidth = res.getDimensionPixelSize(R.dimen.poster_list_width);
        posterHeight = res.getDimensionPixelSize(R.dimen.poster_list_height);
        // One LayoutParams object is shared by every holder's poster frame, sized to the list
        // poster and centred vertically in its RelativeLayout parent.
        mPosterParams = new RelativeLayout.LayoutParams(posterWidth, posterHeight);
        mPosterParams.addRule(RelativeLayout.CENTER_VERTICAL);

        this.titleColor = branding.getSearchTitleTextColor();
        contentColor = branding.getContenetTextColor();
        unplayableTintColor = branding.getUnplayableTintColor();
    }

    @Override
    public CommonInfo getItem(int position) {
        // With the footer shown it sits at mDataset.size(); every other position indexes mDataset
        // directly.
        return isFooterPosition(position) ? FOOTER_INFO : mDataset.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode widened to long; the footer's id is FOOTER_INFO's hash.
        return getItem(position).hashCode();
    }

    @Override
    public void addAll(List<CommonInfo> next) {
        // The start index is read before appending: with 20 results and 10 new ones, rows 20 to 29
        // are announced, and a visible footer moves from 20 to 30.
        int positionStart = mDataset.size();
        int itemCount = next.size();
        mDataset.addAll(next);
        notifyItemRangeInserted(positionStart, itemCount);
    }

    @Override
    protected List<CommonInfo> getData() {
        return mDataset;
    }

    @Override
    public RecyclerVH createViewHolder(View view, int layoutRes) {
        RecyclerVH vh;
        // The footer is checked first, since its layout is not among the switch cases; any other
        // unmatched layout gets a plain BasicViewHolder.
        if (TYPE_FOOTER == layoutRes) {
            vh = createFooterHolder(view);
        } else {
            switch (layoutRes) {
                case R.layout.search_phone_asset:
                    vh = new AssetVH(view);
                    break;
                case R.layout.search_phone_live_channel:
                    vh = new ChannelVH(view);
                    break;
                case R.layout.search_phone_schedule:
                    vh = new ScheduleVH(view);
                    break;
                case R.layout.search_phone_series:
                    vh = new SeriesVH(view);
                    break;
                default:
                    vh = new BasicViewHolder(view);
            }
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerVH adapterVH, int position) {
        // The footer row is skipped entirely, so super never binds FOOTER_INFO into the footer
        // holder.
        if (!isFooterPosition(position)) {
            super.onBindViewHolder(adapterVH, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        final int resId;
        if (isFooterPosition(position)) {
            resId = TYPE_FOOTER;
        } else {
            final CommonInfo item = getItem(position);
            // For example SEASON uses the series row and RECORDING the schedule row; types outside
            // the eight listed throw, so a new result type needs a case here and a holder in
            // createViewHolder.
            switch (item.getType()) {
                case TV_CHANNEL:
                    resId = R.layout.search_phone_live_channel;
                    break;

                case SHOW:
                case MOVIE:
                case SEASON:
                    resId = R.layout.search_phone_series;
                    break;

                case BUNDLE:
                case ASSET:
                    resId = R.layout.search_phone_asset;
                    break;

                case RECORDING:
                case TV_SCHEDULE:
                    resId = R.layout.search_phone_schedule;
                    break;

                default:
                    throw new IllegalArgumentException("No resource defined for item type: " + item.getType());
            }
        }
        return resId;
    }


    @Override
    public int getItemCount() {
        int count = mDataset.size();
        if (showFooter) {
            count++;
        }
        return count;
    }

    private boolean isFooterPosition(int position) {
        // getItemCount already includes the footer, so with 5 results and showFooter true the
        // footer is position 5.
        return showFooter && position == (getItemCount() - 1);
    }

    @SuppressWarnings("ConstantConditions")
    public void setShowFooter(boolean showFooter) {
        // Only a real change notifies; the footer's index equals mDataset.size() whether it is
        // being inserted or removed.
        if (this.showFooter != showFooter) {
            this.showFooter = showFooter;
            if (showFooter) {
                notifyItemInserted(mDataset.size());
            } else {
                notifyItemRemoved(mDataset.size());
            }
        }
    }

    private RecyclerVH createFooterHolder(View view) {
        RecyclerVH<CommonInfo> viewHolder = new RecyclerVH<CommonInfo>(view) {
            @Override
            public void presentItem(CommonInfo item) throws InstantiationException {

            }
        };
        // Removes any click listener from the footer view.
        view.setOnClickListener(null);
        return viewHolder;
    }

    private class SeriesVH extends BasicViewHolder {

        public SeriesVH(View view) {
            super(view);
            // Icon that BasicViewHolder.presentItem shows beside the title.
            this.iconId = R.drawable.search_epg_icon;
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {
            super.presentItem(item);
            // Shows and movies get a browse poster and an empty description; seasons get a season
            // label; other types keep the description set by super.
            switch (item.getType()) {
                case SHOW:
                case MOVIE:
                    epgDataManager.putThumbnail(item, ImageUsage.BROWSE, posterWidth,
                            posterHeight, poster);
                    description.setText("");
                    break;
                case SEASON:
                    ItvTvSeasonItemObject season = (ItvTvSeasonItemObject) item;
                    epgDataManager.putThumbnail(season, ImageUsage.BROWSE, posterWidth,
                            posterHeight, 20, 20, poster);
                    String seasonString;
                    // A positive number is formatted by the season with mSeason and 2; 0 shows the
                    // extras string; a negative number shows nothing.
                    if (season.getNumber() > 0) {
                        seasonString = season.getNumberAsString(mSeason, 2);
                    } else if (season.getNumber() == 0) {
                        seasonString = description.getResources().getString(R.string.extras);
                    } else {
                        seasonString = "";
                    }
                    description.setText(seasonString);
                    break;
            }
        }
    }

    private class ChannelVH extends BasicViewHolder {
        private final TextView nowAiring;
        private final TextView scheduleTitle;


        public ChannelVH(View view) {
            super(view);
            this.iconId = R.drawable.search_channel_icon;
            nowAiring = (TextView) view.findViewById(R.id.vod_phone_channel_now_airing_label);
            scheduleTitle = (TextView) view.findViewById(R.id.vod_phone_schedule_title);

            // Here -1 counts as unset and keeps the layout's own colours for these two labels.
            if (contentColor != -1) {
                nowAiring.setTextColor(contentColor);
                scheduleTitle.setTextColor(contentColor);
            }
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {
            super.presentItem(item);
            // The frame background is reset on every bind because holders are recycled across
            // rows.
            posterFrame.setBackgroundResource(R.drawable.default_background);

            // Channel rows carry the channel plus its current program; a null channel is rejected
            // because the number, title, callsign and logo all come from it.
            ChannelScheduleCarrier cws = (ChannelScheduleCarrier) item;
            TvChannel channel = cws.getChannel();
            if (channel == null) {
                throw new IllegalArgumentException("channel cannot be null");
            }
            view.setTag(channel);
            TvProgram schedule = cws.getSchedule();

            setChannelImage(channel, R.drawable.default_epg);

            boolean hasSchedule;
            String scheduleTitle = null;
            String seasonEpisode = null;
            String timeFrame = null;
            if (null != schedule) {
                hasSchedule = true;
            } else {
                hasSchedule = false;
            }
            if (hasSchedule) {
                // A restricted program shows the restricted text and no season/episode line; an
                // episodic one prefers its episode title and falls back to the program title when
                // that is empty.
                if (schedule.isRestricted()) {
                    scheduleTitle = mRestricted;
                    seasonEpisode = "";
                } else {
                    if (schedule instanceof Episodic) {
                        Episodic episodic = (Episodic) schedule;
                        scheduleTitle = episodic.getEpisodeTitle();
                        if (scheduleTitle.isEmpty()) {
                            scheduleTitle = schedule.getTitle();
                        }
                        seasonEpisode = episodic.getSeasonEpisodeString(view.getContext());
                    } else {
                        scheduleTitle = schedule.getTitle();
                        seasonEpisode = "";
                    }
                }

                // Without a program, timeFrame, scheduleTitle and seasonEpisode stay null for the
                // setTextOrGone calls below.
                timeFrame = UIUtils.getTimeSpan(schedule.getStartDateTime(),
                        schedule.getEndDateTime(), mDateInstance, timeFormatter);
            }
            // For example channel 101 titled News shows "101 | News".
            title.setText(channel.getChannelNumber() + " | " + channel.getTitle());
            nowAiring.setVisibility(hasSchedule ? View.VISIBLE : View.GONE);
            UIUtils.setTextOrGone(this.scheduleTitle, scheduleTitle);
            UIUtils.setTextOrGone(description, seasonEpisode);
            UIUtils.setTextOrGone(assetTime, timeFrame);
            markUnplayableTint(item);
        }
    }

    private class ScheduleVH extends BasicViewHolder {
        public ScheduleVH(View view) {
            super(view);
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {
            super.presentItem(item);
            posterFrame.setBackgroundResource(R.drawable.default_background);
            TvProgram program = (TvProgram) item;
            // The channel is looked up by the program's channel id and may be null; both present
            // methods handle that.
            TvChannel channel = epgDataManager.getChannelWithId(program.getChannelId());
            if (ItvObjectType.RECORDING == item.getType()) {
                presentRecording(program, channel);
            } else {
                presentTvSchedule(program, channel);
            }
        }

        @Override
        protected void markUnplayableTint(CommonInfo item) {
            int visibility;

            if (item.getType() == ItvObjectType.TV_SCHEDULE) {
                TvProgram schedule = (TvProgram) item;
                TvChannel channel = schedule.getChannel();

                if (!schedule.isCurrentlyRunning() || (channel != null && channel.isTechnicallyPlayable())) {
                    visibility = View.GONE;
                } else if (schedule.isRestricted()) {
                    visibility = View.GONE;
                } else {
                    visibility = View.VISIBLE;
                }
                unplayableTint.setVisibility(visibility);
            } else {
                super.markUnplayableTint(item);
            }
        }

        private void presentRecording(TvProgram item, TvChannel channel) throws InstantiationException {
            // The channel logo is used when the channel has a default image, or below SERVER_60
            // when it has a thumbnail; otherwise the recording placeholder. This is the inverse of
            // the test in setChannelImage.
            if (channel != null && (channel.hasDefaultImage() || (ItvEdgeManager.getApiLevel() < ItvEdgeManager.SERVER_60
                    && channel.getThumbnail() != null))) {
                epgDataManager.putThumbnail(channel, ImageUsage.CH_LOGO, posterWidth, channelHeight, poster);
            } else {
                poster.setImageResource(R.drawable.default_rec);
            }

            // Current-year recordings show weekday plus date; a recording from the previous year
            // fails the year match and uses dateYearPattern, which carries the year.
            String pattern = "EEE, " + datePattern;
            long startDateTime = item.getStartDateTime();
            Calendar date = Calendar.getInstance();
            int currentYear = date.get(Calendar.YEAR);
            date.setTimeInMillis(startDateTime);
            int recordingYear = date.get(Calendar.YEAR);
            if (currentYear != recordingYear) {
                pattern = dateYearPattern;
            }

            // The shared Date now holds this recording's start, used by the format call below.
            mDateInstance.setTime(startDateTime);

            assetTime.setText(getFormattedTime(mDateInstance, pattern, timePattern));
            if (channel != null) {
                assetCallsign.setText(channel.getCallSign());
            }
            posterFrame.setBackgroundResource(R.drawable.default_background);

            markUnplayableTint(item);
            // The base presentItem hid the poster, so recordings make it visible again after
            // choosing the image.
            poster.setVisibility(View.VISIBLE);

            // The recording icon is set here because ScheduleVH leaves iconId at -1, so super set
            // none.
            titleIcon.setImageResource(R.drawable.search_pvr_icon);
        }

        private void presentTvSchedule(TvProgram program, TvChannel channel) throws InstantiationException {
            assetTime.setText(getFormattedTime(new Date(program.getStartDateTime())));
            markUnplayableTint(program);
            long now = System.currentTimeMillis();
            int iconId;
            // Catch-up styling applies only to programs that have already ended and allow catch-up
            // now; running or future programs get the normal EPG icon.
            if (program.isCatchupEnabled(now) && program.getEndDateTime() < now) {
                posterFrame.setBackgroundResource(R.drawable.search_catch_up_bkg);
                iconId = R.drawable.channel_cutv;
            } else {
                posterFrame.setBackgroundResource(R.drawable.default_background);
                iconId = R.drawable.search_epg_icon;
            }
            setChannelImage(channel, R.drawable.default_tv);
            titleIcon.setImageResource(iconId);
        }
    }

    private class AssetVH extends BasicViewHolder {

        public AssetVH(View view) {
            super(view);
            this.iconId = R.drawable.search_vod_icon;
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {
            super.presentItem(item);
            // Asset rows use the base tint rule: unplayable, unrestricted assets are dimmed.
            markUnplayableTint(item);
            vodDataManager.putThumbnail(item, ImageUsage.DETAILS, posterWidth,
                    posterHeight, poster);
        }
    }

    private class BasicViewHolder extends RecyclerVH<CommonInfo> {

        protected final View posterFrame;
        protected final ImageView poster;
        protected final TextView title;
        protected final ImageView titleIcon;
        protected final TextView assetTime;
        protected final TextView assetCallsign;
        protected final TextView description;
        protected final View unplayableTint;
        /**
         * -1 means presentItem sets no title icon; subclasses assign a drawable in their
         * constructors.
         */
        protected int iconId = -1;

        public BasicViewHolder(View view) {
            super(view);
            assetCallsign = (TextView) view.findViewById(R.id.vod_phone_asset_callsign);
            assetTime = (TextView) view.findViewById(R.id.vod_phone_asset_time);
            description = (TextView) view.findViewById(R.id.vod_phone_asset_description);
            posterFrame = view.findViewById(R.id.vod_poster_callsign_frame);
            poster = (ImageView) view.findViewById(R.id.vod_phone_asset_poster);
            title = (TextView) view.findViewById(R.id.vod_phone_asset_title);
            titleIcon = (ImageView) view.findViewById(R.id.title_icon);
            unplayableTint = view.findViewById(R.id.vod_phone_asset_tint);
            posterFrame.setLayoutParams(mPosterParams);
            description.setTextColor(contentColor);
            title.setTextColor(contentColor);
            // The time and callsign views may be absent from a row layout, hence the null checks.
            if (assetTime != null) {
                assetTime.setTextColor(contentColor);
            }
            if (assetCallsign != null) {
                assetCallsign.setTextColor(contentColor);
            }

            // This later call decides the title colour, replacing the contentColor set above.
            title.setTextColor(titleColor);

            if (unplayableTint != null) {
                unplayableTint.setBackgroundColor(unplayableTintColor);
            }
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {
            // The poster starts invisible on each bind; setChannelImage and presentRecording make
            // it visible when they set a drawable.
            poster.setVisibility(View.INVISIBLE);
            // Restricted items hide their real title and description.
            if (!item.isRestricted()) {
                title.setText(item.getTitle());
                description.setText(item.getDescription());
            } else {
                title.setText(R.string.restricted);
                description.setText("");
            }
            if (this.iconId != -1) {
                titleIcon.setImageResource(iconId);
            }
        }

        /**
         * Shows the callsign and loads the channel thumbnail, or falls back to defaultDrawable for
         * a null channel or for a channel with no default image when the server is at SERVER_60 or
         * above or the thumbnail is null.
         */
        protected void setChannelImage(TvChannel channel, int defaultDrawable) throws InstantiationException {
            if (channel != null) {
                assetCallsign.setText(channel.getCallSign());
                if (!channel.hasDefaultImage() && (ItvEdgeManager.getApiLevel() >= ItvEdgeManager.SERVER_60 || channel.getThumbnail() == null)) {
                    poster.setImageResource(defaultDrawable);
                    poster.setVisibility(View.VISIBLE);
                } else {
                    epgDataManager.putThumbnail(channel, posterWidth, channelHeight, poster);
                }
            } else {
                assetCallsign.setText("");
                poster.setImageResource(defaultDrawable);
                poster.setVisibility(View.VISIBLE);
            }
        }

        protected void markUnplayableTint(CommonInfo item) {
            int visibility;
            // Playable and restricted items get no tint; only unrestricted, unplayable items are
            // dimmed.
            if (item.isTechnicallyPlayable()) {
                visibility = View.GONE;
            } else if (item.isRestricted()) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            unplayableTint.setVisibility(visibility);
        }

        protected String getFormattedTime(Date date) {
            // Uses the current-year date pattern, which has no weekday, unlike the recording path.
            return this.getFormattedTime(date, datePattern, timePattern);
        }

        protected String getFormattedTime(Date date, String datePattern, String timePattern) {
            // Builds "<on> <date> <at> <time>"; the shared formatter's pattern is swapped between
            // the parts and is left as timePattern after the call.
            final StringBuilder sb = new StringBuilder(on).append(" ");
            mDateFormatter.applyPattern(datePattern);
            sb.append(mDateFormatter.format(date));
            sb.append(" ").append(at).append(" ");
            mDateFormatter.applyPattern(timePattern);
            sb.append(mDateFormatter.format(date));
            return sb.toString();
        }
    }
}
