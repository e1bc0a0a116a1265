/*
 * Shows the live TV programme guide: an EpgView grid of channels against time, a strip of day tabs
 * above it, and a drawer list for jumping to a channel. onCreateView reads the reverse and forward
 * day counts from the session. getContentView then builds the grid and restores the channel filter
 * and scroll positions from the bundle given to restoreState. getTitleView builds the day tabs and
 * reads epgView, so it must run after getContentView. The epgListener turns grid scrolls and
 * clicks into day-tab selection, EPG page and thumbnail requests, playback or details. A static
 * RefreshHandler holds the fragment through a weak reference and updates the grid about once a
 * minute between attach/onResume and onPause/onDetach.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.QuickChannelNavigationHelper;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.itvfusion.devices.shared.views.ExtendedHorizontalScrollView;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LiveTvFragment extends ItvFragment {

    private static final String TAG = LiveTvFragment.class.getSimpleName();

    // half-hour slots per day
    private static final int CALENDAR_SLOTS_PER_DAY = 48;

    private EpgView epgView;
    private DrawerLayout drawer;
    private View thumb;
    private ListView quickChannelsList;
    private DetailedInfoProvider.Formatter mFormatter;
    /**
     * Either 0 or 1; getTitleView sets it to 1 when the EPG asks for one extra day, which adds one
     * day tab at index maxDisplayedDays.
     */
    private int dayOffset = 0;

    /**
     * Each tab's plain tag holds that day's midnight in milliseconds, or -1 for the today tab. The
     * value is passed unchanged to EpgView through goToTime.
     */
    private View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long timestamp = ((Long) v.getTag()).longValue();
            goToTime(timestamp);
        }
    };

    /**
     * Builds max tabs, one per calendar day, starting reverseEpgDays before today. Setting
     * HOUR_OF_DAY to 24 on the lenient calendar resolves to next midnight, and adding -1 -
     * reverseEpgDays steps back. With reverseEpgDays = 2 the tabs are two days ago, yesterday
     * (index 1), today (index 2), tomorrow (index 3), then formatted dates.
     */
    private void populateDays(LinearLayout daysHolder, int max) throws InstantiationException {
        this.daysHolder = daysHolder;

        ItvLog.i(TAG, daysHolder.getWidth() + "");
        final ViewGroup.LayoutParams dayParams = new ViewGroup.LayoutParams((int) getActivity().getResources().getDimension(R.dimen.day_width), ViewGroup.LayoutParams.MATCH_PARENT);
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.add(Calendar.DATE, -1 - reverseEpgDays);

        int selectedTextColor = brandingDataManager.getSelectedTabTextColor();
        int nonselectedTextColor = brandingDataManager.getNonselectedTabTextColor();
        int[][] state = new int[][] { new int[] { android.R.attr.state_selected}, new int[] {}};
        int[] color = new int[] {selectedTextColor, nonselectedTextColor};
        ColorStateList csl = new ColorStateList(state, color);

        // TODO need to refactor this, too many hard coded transitions in here
        for (int i = 0; i < max; i++) {
            TextView day = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.epg_day, daysHolder, false);
            day.setLayoutParams(dayParams);
            // The plain tag is what a click sends, and the today tab overwrites it below. The
            // epg_day_timestamp tag always keeps the real midnight, which setSelectedDay compares
            // against scroll times.
            day.setTag(calendar.getTimeInMillis());
            day.setTag(R.id.epg_day_timestamp, calendar.getTimeInMillis());
            if (i == reverseEpgDays - 1) {
                day.setText(R.string.yesterday);
            } else if (i == reverseEpgDays) {
                day.setText(R.string.today);
                day.setTag(-1L);
            } else if (i == reverseEpgDays + 1) {
                day.setText(R.string.tomorrow);
            } else {
                day.setText(mFormatter.formatStartDateTime(calendar.getTimeInMillis(), mFormatter.dayOfWeekDatePattern));
            }
            day.setOnClickListener(dayClickListener);

            day.setTextColor(csl );
            daysHolder.addView(day);

            // roll does not carry into larger fields, so a wrap to day 1 is carried by hand. For
            // example, Jan 31 rolls to Jan 1 and then to Feb 1. Dec 31 goes to Dec 1, then Jan 1,
            // then the year is rolled forward.
            calendar.roll(Calendar.DAY_OF_MONTH, true);
            if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
                calendar.roll(Calendar.MONTH, true);
                if (calendar.get(Calendar.MONTH) == 0) {
                    calendar.roll(Calendar.YEAR, true);
                }
            }
        }

        // Posted so it runs after the strip has been attached and laid out. It then jumps the grid
        // with setTime using -1, the same value the today tab sends.
        daysHolder.post(new Runnable() {

            @Override
            public void run() {
                goToTime(-1, true);
            }
        });

        // Index reverseEpgDays is the today tab, so today starts selected.
        setSelectedDayByIndex(reverseEpgDays);
    }

    private void goToTime(long timestamp) {
        goToTime(timestamp, false);
    }

    /**
     * immediately=true calls setTime, which the initial post uses. Otherwise it calls
     * EpgView.goToTime, which tab clicks use.
     */
    private void goToTime(long timestamp, boolean immediately) {
        if (immediately) {
            epgView.setTime(timestamp);
        } else {
            epgView.goToTime(timestamp);
        }
    }

    /**
     * Called from onScroll with the grid's horizontal time in milliseconds. When an extra day tab
     * exists and the grid is at its right end, that last tab is selected and every earlier one is
     * cleared. Otherwise each tab is selected only if time falls in its span of midnight to
     * midnight + 24h. For example, a tab at midnight M is chosen for M + 5h but not for M + 24h.
     * The loop bound equals the number of tabs populateDays created.
     */
    private void setSelectedDay(long time) {
        if (daysHolder != null) {
            if (dayOffset != 0 && epgView.isScrolledToTheEnd() && daysHolder.getChildAt(maxDisplayedDays) != null) {
                setSelectedDayByIndex(maxDisplayedDays);
                for (int i = 0; i < maxDisplayedDays; i++) {
                    daysHolder.getChildAt(i).setSelected(false);
                }
            } else {
                int i = 0;
                for (; i < maxDisplayedDays + dayOffset; i++) {
                    Long timestamp = (Long) daysHolder.getChildAt(i).getTag(R.id.epg_day_timestamp);
                    if (timestamp <= time && timestamp + TimeUnit.DAYS.toMillis(1) > time) {
                        setSelectedDayByIndex(i);
                    } else {
                        daysHolder.getChildAt(i).setSelected(false);
                    }
                }
            }
        }
    }

    /**
     * Does nothing if the index has no child. It only acts on a tab that is not yet selected, so
     * repeated scroll events do not re-request focus. requestChildFocus passes the request up to
     * the scrolling parent. Other tabs are left for the caller to clear.
     */
    private void setSelectedDayByIndex(int index) {
        if(daysHolder != null) {
            if (daysHolder.getChildAt(index) != null) {
                final View view = daysHolder.getChildAt(index);
                if (!view.isSelected()) {
                    view.setSelected(true);
                    daysHolder.requestChildFocus(view, view);
                }
            }
        }
    }

    /**
     * Static and shared by all instances; only the fragment last passed to attach receives
     * updates.
     */
    private static final RefreshHandler refreshHandler = new RefreshHandler();
    private int reverseEpgDays;
    /**
     * Forward plus reverse EPG days, set in onCreateView. It sizes the grid slots and the tab
     * count.
     */
    private int maxDisplayedDays;
    /**
     * Pixel offset that scrolls the tab strip past the reverse days, for example 2 days × a 120px
     * day_width = 240.
     */
    private int titleScrollPosition;
    private LinearLayout daysHolder;

    @Override
    public void refresh() {
        // All refresh work uses message what 0, so repeated calls collapse in handleMessage.
        refreshHandler.sendEmptyMessage(0);
    }

    private static class RefreshHandler extends Handler {

        /**
         * Starts empty, so messages arriving before attach are dropped and do not reschedule.
         */
        private WeakReference<LiveTvFragment> mFragmentRef = new WeakReference<>(null);

        void attach(@NonNull LiveTvFragment fragment) {
            mFragmentRef = new WeakReference<LiveTvFragment>(fragment);
        }

        /**
         * Clears the link only if it still points to this fragment, so a newer instance that
         * attached later keeps receiving updates.
         */
        void detach(@NonNull LiveTvFragment fragment) {
            if (fragment == mFragmentRef.get()) {
                mFragmentRef = new WeakReference<LiveTvFragment>(null);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            ItvLog.d(TAG, "update message received");
            // Drops any other pending what-0 messages, so at most one refresh stays queued however
            // often refresh() is called.
            removeMessages(0);
            LiveTvFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                try {
                    if (fragment != null && fragment.epgView != null && fragment.epgDataManager != null) {
                        fragment.epgView.updateBeginTime(fragment.epgDataManager.getStartTime(TimeUnit.MINUTES.toMillis(30)));
                        fragment.epgView.setCurrentPlayable(fragment.getMainActivity().getCurrentPlayback(), false);
                        fragment.epgView.setCurrentPlaybackDateTime(fragment.getMainActivity().getCurrentPlaybackDateTime());
                        // Data is requested only once scrolling has settled.
                        if (fragment.epgView.isScrollerFinished()) {
                            fragment.epgView.requestDataUpdate();
                        }
                    }
                } catch (FragmentDetachedException e) {
                    ItvLog.w(TAG, e.toString());
                }
                // Reschedules itself every minute while a fragment is linked. onPause and onDetach
                // clear the queue, and a missing fragment ends the loop.
                sendEmptyMessageDelayed(0, TimeUnit.MINUTES.toMillis(1));
            }
        }
    }

    /**
     * The highlight flag is true only for non-null, unrestricted content. For a channel or
     * schedule item the grid also jumps to the playback's date and time.
     */
    public void playbackChanged(CommonInfo commonInfo) {
        if (epgView != null) {
            epgView.setCurrentPlayable(commonInfo, commonInfo != null && !commonInfo.isRestricted());
            if (commonInfo != null && (commonInfo.getType() == ItvObjectType.TV_CHANNEL || commonInfo.getType() == ItvObjectType.TV_SCHEDULE)) {

                try {
                    long time = getMainActivity().getCurrentPlaybackDateTime();
                    epgView.setCurrentPlaybackDateTime(time);
                    epgView.goToTime(time, true);
                } catch (FragmentDetachedException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }
    }

    @Override
    public View getContentView(ViewGroup container) throws InstantiationException {

        final View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.live_tv_content, container, false);
        thumb = contentView.findViewById(R.id.thumb);
        drawer = (DrawerLayout) contentView.findViewById(R.id.drawer_layout);
        quickChannelsList = (ListView) contentView.findViewById(R.id.channels_list);

        final ViewStub stub = (ViewStub) contentView.findViewById(R.id.epg_view_stub);
        // Servers at API level SERVER_60 or above get a different EPG layout. Both layouts must
        // contain an EpgView with id epg_view.
        final int layoutResource = (ItvEdgeManager.getApiLevel() >= ItvEdgeManager.SERVER_60) ? R.layout.epg_view_new_server : R.layout.epg_view_old_server;
        stub.setLayoutResource(layoutResource);
        stub.inflate();

        epgView = (EpgView) contentView.findViewById(R.id.epg_view);
        epgView.setEpgListener(epgListener);

        List<EpgDataManager.ChannelFilter> filters = epgDataManager.getChannelFilters();
        EpgDataManager.ChannelFilter filter;

        // Default filter: the first one the data manager offers, or ALL when it offers none.
        if (filters.size() > 0) {
            filter = filters.get(0);
        } else {
            filter = EpgDataManager.ChannelFilter.ALL;
        }

        // If no filter was saved, valueOf gets null and throws NullPointerException; an unknown
        // name throws IllegalArgumentException. Both are caught, so the default stays.
        try {
            // saved filter overrides the default one
            filter = EpgDataManager.ChannelFilter.valueOf(getSavedState().getString("CHANNEL_FILTER"));
        }
        catch (Exception e){
            ItvLog.w(TAG, e.toString());
        }

        TvChannel[] channels = epgDataManager.getChannelLineupForFilter(filter);
        epgView.setChannelLineup(channels, filter);
        // One slot per half hour, for example 7 days × 48 = 336 slots, with reverseEpgDays × 48 of
        // them before today.
        epgView.setMaxSlots(maxDisplayedDays * CALENDAR_SLOTS_PER_DAY);
        epgView.setReverseEpgSlots(reverseEpgDays * CALENDAR_SLOTS_PER_DAY);

        // restore scroll position EPG_POSITIONS
        int[] positions = getSavedState().getIntArray("EPG_POSITIONS");
        // With nothing saved, {-1, -1} is passed to EpgView unchanged.
        if (positions == null) {
            positions = new int[]{-1, -1};
        }
        epgView.setScrollPositions(positions);

        // handleMessage clears pending what-0 messages, so whichever message runs first replaces
        // this one with a fresh one-minute delay.
        refreshHandler.sendEmptyMessageDelayed(0, TimeUnit.MINUTES.toMillis(1) + 1000); // one extra second past the minute
        epgView.setBeginTime(epgDataManager.getStartTime(TimeUnit.MINUTES.toMillis(30)));

        try {
            epgView.setCurrentPlayable(getMainActivity().getCurrentPlayback(), false);
            epgView.setCurrentPlaybackDateTime(getMainActivity().getCurrentPlaybackDateTime());
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }

        // Attached before the immediate send so that message finds this fragment.
        refreshHandler.attach(this);
        refreshHandler.sendEmptyMessage(0);

        // Each list row's tag is cast to TvChannel; the grid jumps to that channel and the drawer
        // closes.
        quickChannelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                TvChannel channel = (TvChannel) v.getTag();
                epgView.goToChannel(channel);
                drawer.closeDrawer(Gravity.LEFT);
            }
        });

        return contentView;
    }

    /**
     * A locked-closed drawer and hidden thumb mean the user cannot open an empty channel list.
     */
    private void setDrawerEnabled(boolean enabled) {
        if (enabled) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            thumb.setVisibility(View.VISIBLE);
        } else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            thumb.setVisibility(View.GONE);
        }
    }

    private EpgView.EpgListener epgListener = new EpgView.EpgListener() {
        @Override
        public void onScroll(int verticalPosition, long horizontalPosition) {
            setSelectedDay(horizontalPosition);
        }

        @Override
        public void onScrollStopped(Rect area, TvChannel[] lineup, EpgView.EpgHandler handler) {
            if (!isFullScreenPlayback) {
                try {
                    // area holds the visible channels horizontally and seconds from the EPG start vertically
                    final EpgDataManager manager = epgDataManager;
                    final long start = manager.getStartTime() + (area.top * 1000L);
                    final int x = area.left;
                    final int numberOfVisibleChannels = area.width() + 1;

                    // The result of optEpgPage is sent at once under message what -1 with the
                    // area, before the thumbnail and full page requests below.
                    final EpgPage firstEpgPage = manager.optEpgPage(x, numberOfVisibleChannels, start, area.height() + 1, lineup);
                    handler.sendMessage(handler.obtainMessage(-1, new EpgView.EpgData(area, firstEpgPage)));

                    // Capped at the lineup length so an area reaching past the last channel does
                    // not index out of range.
                    int end = Math.min(lineup.length, x + numberOfVisibleChannels);
                    for(int i = x; i < end; i++) {
                        TvChannel channel = lineup[i];
                        // Each thumbnail reply uses the channel's hashCode as what and its row
                        // index as arg2. The same hash is stored at that index in
                        // getChannelHashes, which must be at least as long as the lineup.
                        Message msg = handler.obtainMessage(channel.hashCode());
                        if(epgView.getEpgListener() != null) {
                            msg.arg2 = i;
                            epgView.getEpgListener().needChannelThumbnail(channel, (int)epgView.getThumbnailWidth(), (int)epgView.getThumbnailHeight(),
                                    msg);
                        }
                        epgView.getChannelHashes()[i] = channel.hashCode();
                    }
                    // Asks the manager for the same area again through getMultithreadedEpgPage
                    // after the first page was sent.
                    manager.getMultithreadedEpgPage(x, numberOfVisibleChannels, start, area.height() + 1, lineup);

                    epgView.setCurrentPlaybackDateTime(getMainActivity().getCurrentPlaybackDateTime());
                } catch (FragmentDetachedException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }

        @Override
        public void needChannelThumbnail(TvChannel channel, int width, int height, Message msg) {
            // The message travels with the request. If the manager throws InstantiationException,
            // the row simply gets no thumbnail and the failure is logged.
            try{
                epgDataManager.getBitmap(channel, width, height, msg);
            }
            catch (java.lang.InstantiationException e) {
                    ItvLog.d(TAG, "Unable to get channel thumbnail " + channel, e);
            }
        }

        @Override
        public void onClick(CommonInfo commonInfo) {
            // Channels start playback and schedule items open details; other types and null are
            // ignored. requireVerification only feeds the log line.
            if (commonInfo != null) {
                switch (commonInfo.getType()) {
                    case TV_CHANNEL:

                        boolean requireVerification = ((Playable) commonInfo).getDefaultPlayableResource() != null && (((Playable) commonInfo).getDefaultPlayableResource().isEncrypted());
                        ItvLog.d(TAG, "channel clicked, content is encrypted " + requireVerification);

                        try {
                            startPlaybackOf(commonInfo);
                        } catch (FragmentDetachedException e) {
                            ItvLog.e(TAG, e.getMessage());
                        }
                        break;
                    case TV_SCHEDULE:
                        try {
                            previewDetails(commonInfo);
                        } catch (FragmentDetachedException e) {
                            ItvLog.e(TAG, e.getMessage());
                        }
                        break;
                }
            }
        }

        @Override
        public void onLongClick(CommonInfo itvObject, int x, int y) {
        }

        @Override
        public void onFilterClick(EpgView epgView, EpgDataManager.ChannelFilter currentFilter) {
            Pair<EpgDataManager.ChannelFilter, TvChannel[]> pair = epgDataManager.getNextFilteredLineup(currentFilter);
            epgView.setChannelLineup(pair.second, pair.first);
            refresh();
        }

        @Override
        public void onChannelLineupChanged(TvChannel[] channels) {
            Context context = getActivity();
            if (context != null) {
                final ArrayAdapter<TvChannel> adapter = QuickChannelNavigationHelper.getAdapterForLineup(getActivity(), channels);
                setDrawerEnabled(adapter != null);
                quickChannelsList.setAdapter(adapter);
            }
        }
    };

    private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };

    @Override
    public View getTitleView(ViewGroup container) throws InstantiationException {
        titleScrollPosition = reverseEpgDays * (int) getActivity().getResources().getDimension(R.dimen.day_width);

        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.live_tv_title, container, false);


        if(epgView.shouldAddOneDayToEpg()) {
            dayOffset = 1;
        }
        populateDays((LinearLayout) view.findViewById(R.id.live_tv_days_holder), maxDisplayedDays + dayOffset);
        ((ExtendedHorizontalScrollView) view.findViewById(R.id.live_tv_days_selector)).setInitialScrollPosition(titleScrollPosition);
        return view;
    }

    @Override
    public Bundle saveState() {
        final Bundle b = new Bundle();

        if (epgView != null) {
            b.putLongArray("CONTENT_STATE", new long[]{0L, 0L});

            b.putInt("SCROLL_POSITION", titleScrollPosition);
            b.putIntArray("EPG_POSITIONS", epgView.getScrollPositions());
            b.putString("CHANNEL_FILTER", epgView.getChannelFilter().name());
        }

        return b;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ItvLog.d(TAG, "getView()");
        reverseEpgDays = sessionDataManager.getReverseEpgDays();
        mFormatter = sessionDataManager.getInfoProvider().getNewFormatter(getActivity());

        maxDisplayedDays = sessionDataManager.getForwardEpgDays() + reverseEpgDays;

        final View view = inflater.inflate(R.layout.live_tv, container, false);
        view.setBackgroundColor(brandingDataManager.getBackground());

        view.findViewById(R.id.live_tv_size_controller).setOnClickListener(sizeChangeClickListener);

        try {
            // The size button's icon reflects whether the fragment is in full-screen mode; a
            // detached fragment keeps the layout's default icon.
            if (isFullscreen()) {
                ((ImageView) view.findViewById(R.id.live_tv_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView) view.findViewById(R.id.live_tv_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.toString());
        }

        presentView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the loop that onPause stopped.
        refreshHandler.sendEmptyMessage(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes every queued message, which stops the loop until onResume.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        // Unlinks first, so a message already being handled cannot reschedule for this fragment,
        // then empties the queue.
        refreshHandler.detach(this);
        refreshHandler.removeCallbacksAndMessages(null);
        super.onDetach();
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.LIVE_TV;
    }

    @Override
    public void notifyPlaybackChanged(CommonInfo commonInfo) {
        playbackChanged(commonInfo);
    }

    @Override
    public void notifyLayoutChanged(boolean isFullScreen) {
        super.notifyLayoutChanged(isFullScreen);
        // Forces the grid to redraw, then schedules a refresh one second later.
        epgView.forceRefresh(10);
        refreshHandler.sendEmptyMessageDelayed(0, 1000L);
    }

    @Override
    public void notifyDataChanged(AbsDataManager manager, CommonInfo commonInfo, Exception e) {
        super.notifyDataChanged(manager, commonInfo, e);
        ItvLog.d(TAG, manager.getClass().getSimpleName() + " update received");
        // Compares exact classes, so subclasses of these managers do not trigger a refresh.
        if (manager.getClass() == EpgDataManager.class || manager.getClass() == RecordingsDataManager.class) {
            postRefresh();
        }
    }

    @Override
    public void notifyParentalLockChanged() {
        // Rebuilds the lineup for the same filter. It then re-applies the current playback so its
        // highlight is checked again against isRestricted.
        final EpgDataManager.ChannelFilter currentFilter = epgView.getChannelFilter();
        final TvChannel[] lineup = epgDataManager.getChannelLineupForFilter(currentFilter);
        epgView.setChannelLineup(lineup, currentFilter);

        super.notifyParentalLockChanged();

        try {
            notifyPlaybackChanged(getMainActivity().getCurrentPlayback());
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void restoreState(Bundle savedState) {
        // Must be called before getContentView for the saved filter and scroll positions to apply.
        // Without it the empty default bundle leaves the defaults in place.
        this.savedState = savedState;
    }

    private Bundle savedState = new Bundle();

    private Bundle getSavedState() {
        return savedState;
    }
}
