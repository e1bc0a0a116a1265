/*
 * Binds mixed search results to RecyclerView rows. getItemViewType maps each item's type to a
 * layout resource, createViewHolder maps that layout to one of four holders, and each holder's
 * presentItem fills in posters, titles, tints and times. Shows, seasons and movies always use the
 * series layout. Every other item uses the layout passed to the constructor, so that layout must
 * be the tv, channel or vod layout or holder creation throws. All holders share the adapter's data
 * managers, tint color, date formatters and one reused Date.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ChannelScheduleCarrier;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SearchResultsAdapter extends RecyclerAdapter<CommonInfo> {

    private static final String TAG = SearchResultsAdapter.class.getSimpleName();

    /**
     * SeriesVH skips thumbnails when this is null, but ScheduleVH and ChannelVH call it directly,
     * so those rows need a non-null manager.
     */
    private final EpgDataManager epgDataManager;
    /**
     * May be null; AssetVH then skips loading the poster.
     */
    private final VodDataManager vodDataManager;
    // -1 means no branding tint color
    private int unplayableTintColor = -1;

    // Date time Formatters
    private String datePattern = "";
    /**
     * Used only for recordings whose start falls in a different year from now; datePattern covers
     * the current year.
     */
    private String dateYearPattern = "";
    private String timePattern = "";
    /**
     * Used only by ChannelVH for air-time spans. It is kept apart from mDateFormatter, whose
     * pattern is switched on every getFormattedTime call.
     */
    private DateFormat timeFormatter;
    /**
     * Its pattern is overwritten twice per getFormattedTime call, so after any call it holds the
     * time pattern.
     */
    private SimpleDateFormat mDateFormatter;

    /**
     * Created once and shared: the RECORDING branch of ScheduleVH overwrites its time with the
     * recording start, and ChannelVH passes it to UIUtils.getTimeSpan.
     */
    private Date mDateInstance;
    private int channelLogoHeight;

    /**
     * Joiner text placed between the date and the time in getFormattedTime output.
     */
    private String at;
    private String mSeason;
    /**
     * Pixel size used both as the shadow offsets for season thumbnails and as the extra right
     * padding of season text.
     */
    private final int seriesPosterShadow;
    /**
     * Layout for every non-series row. It also serves as that row's view type, so createViewHolder
     * must recognise it.
     */
    private int resId;
    /**
     * Held by reference, not copied: addAll appends to the caller's list.
     */
    private List<CommonInfo> mDataset;


    /**
     * The 24-hour setting, pattern strings and resource sizes are read once here, so later changes
     * to the system time format do not reach an existing adapter.
     */
    public SearchResultsAdapter(Context context, int textViewResourceId, List<CommonInfo> objects,
                                EpgDataManager epgDataManager, VodDataManager vodDataManager,
                                BrandingDataManager branding) {
        super(context);
        this.epgDataManager = epgDataManager;
        this.vodDataManager = vodDataManager;
        seriesPosterShadow = context.getResources().getDimensionPixelSize(R.dimen.series_poster_shadow);
        this.resId = textViewResourceId;
        this.mDataset = objects;

        //region date-time
        boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(context);
        // For 14:05 this gives "14:05" with the 24-hour pattern and "2:05 PM" with the 12-hour
        // pattern in an English locale.
        if (is24HourFormat) {
            timePattern = "HH:mm";
        } else {
            timePattern = "h:mm a";
        }
        mDateFormatter = UIUtils.createOtherYearDateFormat();
        dateYearPattern = UIUtils.getOtherYearDatePattern();
        datePattern = UIUtils.getCurrentYearDatePattern();
        mDateInstance = new Date();
        channelLogoHeight = context.getResources().getDimensionPixelSize(R.dimen.channel_logo_search_height);
        at = context.getString(R.string.search_tv_schedule_time);
        mSeason = context.getString(R.string.season);
        timeFormatter = new SimpleDateFormat(timePattern, Locale.getDefault());
        //endregion

        unplayableTintColor = branding.getUnplayableTintColor();
    }

    /**
     * Always uses the current-year date pattern; ScheduleVH uses it for TV schedule start times.
     */
    private String getFormattedTime(Date date) {
        return getFormattedTime(date, datePattern, timePattern);
    }

    /**
     * Builds "date at time" by switching the shared formatter to the date pattern, formatting,
     * then switching it to the time pattern and formatting again. For example, a 14:05 start with
     * the 24-hour setting yields the formatted date, the at string, then "14:05", joined by single
     * spaces.
     */
    private String getFormattedTime(Date date, String datePattern, String timePattern) {

        StringBuilder builder = new StringBuilder();
        mDateFormatter.applyPattern(datePattern);
        builder.append(mDateFormatter.format(date));
        builder.append(" ").append(at).append(" ");
        mDateFormatter.applyPattern(timePattern);
        builder.append(mDateFormatter.format(date));
        return builder.toString();
    }

    @Override
    public CommonInfo getItem(int position) {
        return mDataset.get(position);
    }


    @Override
    public void addAll(List<CommonInfo> next) {
        // Appends to the same list the caller passed in; getItemCount reflects it immediately.
        mDataset.addAll(next);
    }

    @Override
    protected List<CommonInfo> getData() {
        return mDataset;
    }

    @Override
    public int getItemViewType(int position) {
        CommonInfo item = getItem(position);
        switch (item.getType()) {
            case SHOW:
            case SEASON:
            case MOVIE:
                return R.layout.series_assets_item;
            default:
                return resId;
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public RecyclerVH createViewHolder(View view, int viewType) {
        final RecyclerVH vh;
        switch (viewType) {
            case R.layout.series_assets_item:
                vh = new SeriesVH(view);
                break;
            case R.layout.tv_assets_item:
                vh = new ScheduleVH(view);
                break;
            case R.layout.channel_assets_item:
                vh = new ChannelVH(view);
                break;
            case R.layout.vod_assets_item:
                vh = new AssetVH(view);
                break;
            default:
                throw new IllegalArgumentException("cannot present view for " + viewType);
        }
        return vh;
    }

    /**
     * Presents VOD assets and bundles with a poster, a tint overlay and two title views.
     */
    private class AssetVH extends RecyclerVH<CommonInfo> {
        private final ImageView poster;
        private final TextView title;
        private final View tint;
        private final TextView titleBelowPoster;

        public AssetVH(View itemView) {
            super(itemView);
            poster = (ImageView) itemView.findViewById(R.id.assets_item_poster);
            title = (TextView) itemView.findViewById(R.id.assets_subcat_title);
            tint = itemView.findViewById(R.id.assets_item_tint);
            titleBelowPoster = (TextView) itemView.findViewById(R.id.assets_title_below_poster);
            // -1 means no branding color, so the layout's own tint background stays.
            if (unplayableTintColor != -1) {
                tint.setBackgroundColor(unplayableTintColor);
            }
        }
        @Override
        public void presentItem( CommonInfo item ) throws InstantiationException {
            ItvObjectType type = item.getType();
            // Other types are logged and the row keeps whatever a previous binding left in it.
            if (type != ItvObjectType.ASSET && type != ItvObjectType.BUNDLE) {
                ItvLog.e(TAG, getClass().getName() + " cannot present " + type.name());
                return;
            }

            boolean restricted = item.isRestricted();
            // The tint shows only when the item is neither technically playable nor restricted.
            // Restricted items are masked by the replacement title instead.
            tint.setVisibility(item.isTechnicallyPlayable() ? View.INVISIBLE : (restricted ? View.INVISIBLE : View.VISIBLE));

            if (vodDataManager != null) {
                vodDataManager.putThumbnail(item, ImageUsage.DETAILS, posterWidth, posterHeight, poster);
            }

            String title = item.getTitle();
            if (restricted) {
                title = mRestricted;
            }
            // The overlay title appears only when hasDefaultImage is false; the title below the
            // poster is set in both cases.
            if (!item.hasDefaultImage()) {
                this.title.setVisibility(View.VISIBLE);
                this.title.setText(title);
            } else {
                this.title.setVisibility(View.INVISIBLE);
            }
            titleBelowPoster.setText(title);
         }
    }

    /**
     * Presents TV schedule entries and recordings, both of which are cast to TvProgram.
     */
    private class ScheduleVH extends RecyclerVH<CommonInfo> {
        private final ImageView poster;
        private final TextView title;
        private final TextView channelTitle;
        private final TextView on;
        private final TextView startTime;
        private final View tint;

        public ScheduleVH(View itemView) {
            super(itemView);

            poster = (ImageView) itemView.findViewById( R.id.assets_item_poster );
            channelTitle = (TextView) itemView.findViewById( R.id.assets_channel_title );
            title = (TextView) itemView.findViewById( R.id.assets_subcat_title );
            on = (TextView)itemView.findViewById(R.id.assets_subcat_on);
            startTime = (TextView)itemView.findViewById(R.id.assets_subcat_starttime);
            tint = itemView.findViewById(R.id.assets_item_tint);
            if (unplayableTintColor != -1) {
                tint.setBackgroundColor(unplayableTintColor);
            }
        }

        @Override
        public void presentItem( CommonInfo item ) throws InstantiationException {
            String titleString = "";
            boolean restricted = item.isRestricted();
            ItvObjectType type = item.getType();

            // Clears the recycled poster first, because some branches below load no image at all.
            poster.setImageBitmap(null);
            poster.setVisibility(View.VISIBLE);

            if (type == ItvObjectType.TV_SCHEDULE) {
                // Looks up the channel by the program's channel id. When none is found, the call
                // sign is blanked and the tint hidden.
                TvChannel channel = epgDataManager.getChannelWithId(((TvProgram)item).getChannelId());

                if (channel != null) {

                    // The tint is visible only if the channel is not technically playable, the
                    // program is running now and the item is not restricted. Otherwise it is GONE.
                    tint.setVisibility(!channel.isTechnicallyPlayable() && ((TvProgram)item).isCurrentlyRunning() ? (restricted ? View.GONE : View.VISIBLE) : View.GONE);

                    // Shows the call sign text instead of a logo when the channel has no default
                    // image and either the server API level is at least SERVER_60 or the channel
                    // has no thumbnail. Otherwise it loads the logo at channelLogoHeight.
                    if(!channel.hasDefaultImage() && (ItvEdgeManager.getApiLevel() >= ItvEdgeManager.SERVER_60 || channel.getThumbnail() == null)) {
                        channelTitle.setText(channel.getCallSign());
                        channelTitle.setVisibility(View.VISIBLE);
                    } else {
                        epgDataManager.putThumbnail(channel, posterWidth, channelLogoHeight, poster);
                        channelTitle.setVisibility(View.GONE);
                    }


                } else {
                    tint.setVisibility(View.GONE);
                    channelTitle.setText("");
                }


                title.setVisibility(View.VISIBLE);
                titleString = item.getTitle();
                if (restricted) {
                    titleString = mRestricted;
                }

                long now = System.currentTimeMillis();
                TvProgram program = (TvProgram) item;
                // A program with catch-up enabled at this moment that has already ended, for
                // example one that finished ten minutes ago, gets the catch-up background and the
                // "recorded on" label. Anything else gets the default background and the schedule
                // date label.
                if (program.isCatchupEnabled(now) && program.getEndDateTime() < now) {
                    ((View) poster.getParent()).setBackgroundResource(R.drawable.search_catch_up_bkg);
                    on.setText(R.string.recorded_on);
                } else {
                    ((View) poster.getParent()).setBackgroundResource(R.drawable.default_background);
                    on.setText(R.string.search_tv_schedule_date);
                }

                title.setText(titleString);
                Date date = new Date(((TvProgram) item).getStartDateTime());
                // Formats with the current-year pattern regardless of the program's year.
                startTime.setText(getFormattedTime(date));

            } else if (type == ItvObjectType.RECORDING) {
                channelTitle.setVisibility(View.GONE);
                tint.setVisibility(View.GONE);

                TvChannel channel = epgDataManager.getChannelWithId(((TvProgram) item).getChannelId());

                // Recomputes the tint from the recording itself: it is visible only when the
                // recording is neither technically playable nor restricted.
                tint.setVisibility(item.isTechnicallyPlayable() ? View.GONE : (item.isRestricted() ? View.GONE : View.VISIBLE));

                titleString = item.getTitle();

                // A missing title or a restricted channel both show mRestricted.
                if (titleString == null || (channel != null && channel.isRestricted())) {
                    titleString = mRestricted;
                }

                title.setText(titleString);
                on.setText(R.string.recorded_on);

                String pattern = datePattern;

                long timeInMillis = ((TvProgram) item).getStartDateTime();

                // The current year is read before setTimeInMillis replaces the calendar's time. A
                // recording from an earlier year therefore switches to dateYearPattern.
                Calendar calendar = Calendar.getInstance();
                int curYear = calendar.get(Calendar.YEAR);
                calendar.setTimeInMillis(timeInMillis);
                int recYear = calendar.get(Calendar.YEAR);

                if (curYear != recYear) {
                    pattern = dateYearPattern;
                }
                // Writes into the shared mDateInstance, which ChannelVH also reads.
                mDateInstance.setTime(timeInMillis);

                startTime.setText(getFormattedTime(mDateInstance, pattern, timePattern));

                // The channel logo is used only if the channel has an image or a thumbnail. A
                // restricted channel hides the poster but keeps its space (INVISIBLE), and a
                // channel without images falls back to the default recording drawable.
                if( channel != null && (channel.getImage() != null || channel.getThumbnail() != null )) {
                    if( channel.isRestricted() ) {
                        poster.setVisibility( View.INVISIBLE );
                    } else {
                        epgDataManager.putThumbnail(channel, posterWidth, channelLogoHeight, poster);
                        poster.setVisibility( View.VISIBLE );
                    }
                } else {
                    poster.setImageResource(R.drawable.default_rec);
                    poster.setVisibility( View.VISIBLE);
                }

            } else {
                // Other types are logged; the poster was already cleared above.
                ItvLog.e(TAG, getClass().getName() + " cannot present " + type.name());
            }
        }
    }

    /**
     * Bound to ChannelScheduleCarrier rather than CommonInfo. It is created when the constructor's
     * layout is channel_assets_item.
     */
    private class ChannelVH extends RecyclerVH<ChannelScheduleCarrier>{
        private final ImageView channelLogo;
        private final TextView channelCallSign;
        private final TextView channelNumberTitle;
        private final TextView currentScheduleTitle;
        private final TextView airTime;
        private final View tint;

        public ChannelVH(View itemView) {
            super(itemView);

            channelLogo = (ImageView) itemView.findViewById(R.id.channel_logo);
            channelCallSign = (TextView) itemView.findViewById(R.id.channel_callsign);
            channelNumberTitle = (TextView) itemView.findViewById(R.id.channel_number_title);
            currentScheduleTitle = (TextView) itemView.findViewById(R.id.current_schedule_title);
            airTime = (TextView) itemView.findViewById(R.id.schedule_air_time);
            tint = itemView.findViewById(R.id.assets_item_tint);
            if (unplayableTintColor != -1) {
                tint.setBackgroundColor(unplayableTintColor);
            }
        }

        @Override
        protected void setTag(Object tag, int position) {
            if (!(tag instanceof ChannelScheduleCarrier)) {
                throw new IllegalArgumentException("tag is not a ChannelScheduleCarrier");
            }
            super.setTag(((ChannelScheduleCarrier)tag).getChannel(), position);
        }

        @Override
        public void presentItem(ChannelScheduleCarrier item) throws InstantiationException {
            TvProgram schedule = item.getSchedule();
            TvChannel channel = item.getChannel();
            if (channel == null) {
                throw new IllegalArgumentException("channel cannot be null");
            }

            // Only channel playability drives this tint; restriction is not considered.
            tint.setVisibility(channel.isTechnicallyPlayable() ? View.GONE : View.VISIBLE);

            if( !channel.hasDefaultImage() && ( ItvEdgeManager.getApiLevel() >= ItvEdgeManager.SERVER_60 || channel.getThumbnail() == null) ) {
                channelCallSign.setText( channel.getCallSign() );
                channelCallSign.setVisibility( View.VISIBLE );
            } else {
                epgDataManager.putThumbnail(channel, posterWidth, channelLogoHeight, channelLogo);
                channelCallSign.setVisibility( View.GONE );
            }

            String channelTitle = channel.getTitle();
            if (channel.isRestricted()) {
                channelTitle = mRestricted;
            }

            // Puts the channel number and title on two lines. Restriction replaces only the title,
            // so the number still shows. Gravity is TOP when schedule lines follow and CENTER when
            // they are hidden.
            channelNumberTitle.setText(channel.getChannelNumber().concat("\n").concat(channelTitle));
            if (schedule != null) {
                channelNumberTitle.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

                boolean restricted = schedule.isRestricted();


                currentScheduleTitle.setVisibility(View.VISIBLE);
                airTime.setVisibility(View.VISIBLE);
                currentScheduleTitle.setText(restricted ? mRestricted : schedule.getTitle());

                // Builds the air-time span from the program's start and end with the shared
                // mDateInstance and timeFormatter.
                String timeFrame = UIUtils.getTimeSpan(schedule.getStartDateTime(), schedule.getEndDateTime(),
                        mDateInstance, timeFormatter);

                airTime.setText(timeFrame);
            } else {
                channelNumberTitle.setGravity(Gravity.CENTER);
                currentScheduleTitle.setVisibility(View.GONE);
                airTime.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Presents seasons, movies and shows in the series poster layout.
     */
    private class SeriesVH extends RecyclerVH<CommonInfo> {
        private final ImageView poster;
        private final View textViews;
        private final TextView title;
        private final TextView season;

        public SeriesVH(View itemView) {
            super(itemView);
            poster = (ImageView) itemView.findViewById(R.id.assets_item_poster);
            textViews = itemView.findViewById(R.id.text_views);
            title = (TextView) itemView.findViewById(R.id.assets_subcat_title);
            season = (TextView) itemView.findViewById(R.id.assets_subcat_season);
        }

        @Override
        public void presentItem(CommonInfo info) throws InstantiationException {
            boolean restricted = info.isRestricted();
            ItvObjectType type = info.getType();
            if (type == ItvObjectType.SEASON) {
                // Clears the background left over on recycled views.
                view.setBackgroundDrawable(null);
                // Season rows get right padding equal to the shadow size; movies and shows reset
                // it to 0.
                setPaddingRight(seriesPosterShadow);
                ItvTvSeasonItemObject seasonObject = (ItvTvSeasonItemObject) info;
                if (epgDataManager != null) {
                    epgDataManager.putThumbnail(info, ImageUsage.BROWSE, posterWidth, posterHeight, seriesPosterShadow, seriesPosterShadow, poster);
                }
                String titleString;
                String seasonString;
                // The title and season label show only when the item is not restricted and has no
                // BROWSE image. Season number 0 is labelled with the extras string, and a negative
                // number gets no label.
                if (!restricted && seasonObject.hasImage(ImageUsage.BROWSE) == false) {
                    titleString = seasonObject.getTitle();
                    if (seasonObject.getNumber() > 0) {
                        seasonString = seasonObject.getNumberAsString(mSeason, 2);
                    } else if (seasonObject.getNumber() == 0) {
                        seasonString = season.getResources().getString(R.string.extras);
                    } else {
                        seasonString = "";
                    }
                } else if (restricted) {
                        titleString = mRestricted;
                        seasonString = "";
                } else {
                    titleString = "";
                    seasonString = "";
                }
                title.setText(titleString);
                season.setText(seasonString);
            } else if (type == ItvObjectType.MOVIE || type == ItvObjectType.SHOW) {
                view.setBackgroundDrawable(null);
                setPaddingRight(0);
                if (epgDataManager != null) {
                    epgDataManager.putThumbnail(info, ImageUsage.BROWSE, posterWidth, posterHeight, poster);
                }
                String titleString = "";
                // Same rule for movies and shows: the title shows only without a BROWSE image, and
                // a restricted item always shows mRestricted.
                if (!restricted && info.hasImage(ImageUsage.BROWSE) == false) {
                    titleString = info.getTitle();
                }
                if (restricted) {
                    titleString = mRestricted;
                }
                title.setText(titleString);
                season.setText("");
            } else {
                ItvLog.e(TAG, getClass().getName() + " cannot present " + type.name());
            }
        }

        /**
         * Keeps the left, top and bottom padding, and sets the right padding to the left padding
         * plus the given amount.
         */
        private void setPaddingRight(int padding) {
            textViews.setPadding(textViews.getPaddingLeft(),
                    textViews.getPaddingTop(), textViews.getPaddingLeft() + padding,
                    textViews.getPaddingBottom());
        }
    }

}
