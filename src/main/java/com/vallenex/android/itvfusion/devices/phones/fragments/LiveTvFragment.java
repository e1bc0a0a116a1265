/*
 * Shows a scrollable programme guide grid for the channel lineup, with a bar of day tabs above it
 * and a side drawer for jumping to a channel. getContentView builds the grid, picks the starting
 * channel filter and starts a refresh cycle. getTitleView builds the day tabs, and it reads the
 * grid to decide whether an extra day tab is needed. A single static RefreshHandler, shared by
 * every instance and holding only the most recently attached fragment, re-reads the guide start
 * time and playback state about once a minute. The grid reports scrolling through epgListener:
 * scroll positions select the matching day tab, and a finished scroll asks the data manager for
 * the guide page and channel thumbnails of the visible area.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.interfaces.CommonInfo;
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

public class LiveTvFragment extends ItvFragment<ItvRootObject> {
    private static final String TAG = LiveTvFragment.class.getSimpleName();
    /**
     * Static, so every instance shares this handler and its message queue; RefreshHandler.stop()
     * cancels pending refreshes for all of them.
     */
    private static final RefreshHandler refreshHandler = new RefreshHandler();
    private EpgView epgView;
    private LinearLayout daysHolder;
    private DetailedInfoProvider.Formatter mFormatter;
    /**
     * Total tabs before any extra day: forward days plus reverse days, e.g. 5 forward and 2
     * reverse give 7.
     */
    private int maxDisplayedDays;
    private int reverseEpgDays;
    /**
     * Becomes 1 only when getTitleView runs after epgView exists and the grid asks for an extra
     * day; it adds one tab at the end.
     */
    private int dayOffset = 0;
    /**
     * Last start time passed to setSelectedDay, reported by getContentRoot and saved by saveState.
     */
    private long currentStartTime;
    /**
     * Pixel offset of today's tab, so the tab bar opens with today at its left edge.
     */
    private int titleScrollPosition;
    private DrawerLayout drawer;
    private ListView quickChannelsList;
    private View thumb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        reverseEpgDays = sessionDataManager.getReverseEpgDays();
        mFormatter = sessionDataManager.getInfoProvider().getNewFormatter(getActivity());
        maxDisplayedDays = sessionDataManager.getForwardEpgDays() + reverseEpgDays;
        RelativeLayout tvFragment = (RelativeLayout) inflater.inflate(R.layout.live_tv, container, false);
        tvFragment.setBackgroundColor(brandingDataManager.getBackground());
        tvFragment.findViewById(R.id.live_tv_size_controller).setOnClickListener(sizeChangeClickListener);

        presentView(tvFragment);
        return tvFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the lineup on every start so filter or lock changes made while stopped appear in
        // the grid.
        updateChannelLineup();
        View view = getView();
        if (view != null) {
            // Posted so the focus request runs after the view hierarchy is laid out; the view is
            // looked up again because it may be gone by then.
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null && getView().findViewById(R.id.live_tv_size_controller) != null) {
                        getView().findViewById(R.id.live_tv_size_controller).requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Does nothing until getContentView has created the grid. It reloads the lineup for the grid's
     * current filter, then scrolls to the channel that setChannelLineup returns, forcing the jump
     * with true.
     */
    private void updateChannelLineup() {
        if (epgView != null && epgDataManager != null) {
            EpgDataManager.ChannelFilter currentFilter = epgView.getChannelFilter();
            TvChannel[] lineup = epgDataManager.getChannelLineupForFilter(currentFilter);
            TvChannel current = epgView.setChannelLineup(lineup, currentFilter);
            epgView.goToChannel(current, true);
        }
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }


    @Override
    public void restoreState(Bundle state) {
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.LIVE_TV;
    }

    @Override
    public void notifyLayoutChanged(boolean isFullLayout) {
        super.notifyLayoutChanged(isFullLayout);
        // The one-second delay gives the new layout time to settle before the grid is refreshed.
        refreshHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void notifyDataChanged(AbsDataManager source, CommonInfo root, Exception e) {
        super.notifyDataChanged(source, root, e);
        ItvLog.d(TAG, source.getClass().getSimpleName() + " received update");
        // Compares exact classes, so updates from subclasses of these two managers do not trigger
        // a refresh.
        if (source.getClass() == EpgDataManager.class ||
                source.getClass() == RecordingsDataManager.class) {
            postRefresh();
        }
    }

    /**
     * Adds one tab per day starting reverseEpgDays before today. Each tab stores its midnight
     * timestamp, which day clicks and setSelectedDay use later.
     */
    private void populateDays(LinearLayout daysHolder, int total) throws InstantiationException {
        this.daysHolder = daysHolder;
        int width = getActivity().getResources().getDimensionPixelSize(R.dimen.day_width);
        ViewGroup.LayoutParams daysLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        // The calendar is lenient, so hour 24 becomes the coming midnight; stepping back 1 +
        // reverseEpgDays days then gives the midnight reverseEpgDays days before today. With 2
        // reverse days, tab 0 is two days ago, tab 1 yesterday and tab 2 today.
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.add(Calendar.DAY_OF_MONTH, -1 - reverseEpgDays);

        int selectedDayColor = brandingDataManager.getSelectedTabTextColor();
        int unselectedDayColor = brandingDataManager.getNonselectedTabTextColor();
        // The empty state set matches every view, so it must come after the selected state;
        // otherwise the selected color would never apply.
        int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}};
        int[] colors = new int[]{selectedDayColor, unselectedDayColor};
        ColorStateList textColors = new ColorStateList(states, colors);

        for (int i = 0; i < total; i++) {
            TextView item = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.epg_day, daysHolder, false);
            item.setLayoutParams(daysLayout);
            item.setSingleLine(true);
            item.setMinWidth(width);
            // Two tags: the plain tag is what a click passes to goToTime, and the keyed tag always
            // keeps the real midnight for matching in setSelectedDay.
            item.setTag(calendar.getTimeInMillis());
            item.setTag(R.id.epg_day_timestamp, calendar.getTimeInMillis());
            if (i == reverseEpgDays - 1) {
                item.setText(R.string.yesterday);
            } else if (i == reverseEpgDays) {
                item.setText(R.string.today);
                // Today's click tag is replaced with -1, the same value the initial scroll below
                // passes to goToTime. Its keyed tag keeps the real midnight.
                item.setTag(-1L);
            } else if (i == reverseEpgDays + 1) {
                item.setText(R.string.tomorrow);
            } else {
                item.setText(mFormatter.formatStartDateTime(calendar.getTimeInMillis(), mFormatter.dayOfWeekDatePattern));
            }
            item.setOnClickListener(dayClickListener);
            item.setBackgroundResource(R.drawable.day_selector_doublesided);
            item.setTextColor(textColors);
            daysHolder.addView(item);
            // Rolling the day never changes the month, so wraps are carried by hand. Jan 31 rolls
            // to Jan 1, then the month roll gives Feb 1. Dec 31 rolls to Dec 1, the month roll
            // gives Jan 1, and because the month is now 0 the year is rolled too.
            calendar.roll(Calendar.DAY_OF_MONTH, true);
            if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
                calendar.roll(Calendar.MONTH, true);
                if (calendar.get(Calendar.MONTH) == 0) {
                    calendar.roll(Calendar.YEAR, true);
                }
            }
        }
        // Posted so the grid receives the initial time only after the tab bar has been attached.
        daysHolder.post(new Runnable() {
            @Override
            public void run() {
                goToTime(-1, true);
            }
        });
        setSelectedDayByIndex(reverseEpgDays);
    }

    private void goToTime(long time) {
        goToTime(time, false);
    }

    /**
     * With isForceSet the time is applied through setTime; otherwise it goes through the grid's
     * goToTime.
     */
    private void goToTime(long time, boolean isForceSet) {
        if (epgView == null) {
            return;
        }
        if (isForceSet) {
            epgView.setTime(time);
        } else {
            epgView.goToTime(time);
        }
    }

    /**
     * Called for every grid scroll. It selects the tab whose day contains startTime and deselects
     * the rest, e.g. a tab at midnight T covers T up to but not including T plus 24 hours.
     */
    private void setSelectedDay(long startTime) {
        if (daysHolder != null) {
            // When the extra day tab exists and the grid is scrolled fully to the end, that last
            // tab at index maxDisplayedDays is selected and all the regular tabs are cleared.
            if (dayOffset != 0 && epgView.isScrolledToTheEnd()) {
                setSelectedDayByIndex(maxDisplayedDays);
                for (int i = 0; i < maxDisplayedDays; i++) {
                    daysHolder.getChildAt(i).setSelected(false);
                }
            } else {
                for (int i = 0; i < maxDisplayedDays + dayOffset; i++) {
                    // Unboxing: every tab must have the keyed timestamp tag set in populateDays,
                    // or this line throws.
                    Long timestamp = (Long) daysHolder.getChildAt(i).getTag(R.id.epg_day_timestamp);
                    if (timestamp <= startTime && timestamp + TimeUnit.DAYS.toMillis(1) > startTime) {
                        setSelectedDayByIndex(i);
                    } else {
                        daysHolder.getChildAt(i).setSelected(false);
                    }
                }
            }
            currentStartTime = startTime;
        }
    }

    private void setSelectedDayByIndex(int index) {
        // A missing child makes this a no-op, so out-of-range indexes are ignored.
        if (daysHolder != null && daysHolder.getChildAt(index) != null) {
            View item = daysHolder.getChildAt(index);
            item.setSelected(true);
            // Passes the focus request up the parent chain with the item as focused child, which
            // lets an enclosing scroll view bring the tab into view.
            daysHolder.requestChildFocus(item, item);
        }
    }

    @Override
    public void refresh() {
        ItvLog.d(TAG, "refresh, send empty message");
        // Queues an immediate refresh on the shared handler. handleMessage then cancels any
        // pending refresh and schedules the next one, so the one-minute cycle restarts from now.
        refreshHandler.sendEmptyMessage(0);
    }

    /**
     * epgView is used without a null check, so this requires getContentView to have built the
     * grid.
     */
    public void playbackChanged(CommonInfo playable) {
        epgView.setCurrentPlayable(playable, true);
        try {
            epgView.setCurrentPlaybackDateTime(getMainActivity().getCurrentPlaybackDateTime());
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };

    private View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends the timestamp from the tab's plain tag, so clicking the today tab sends -1.
            goToTime((long) v.getTag());
        }
    };

    /**
     * Everything except the inflate is skipped when there is no EPG data manager; the grid, drawer
     * and handler attachment then stay unset.
     */
    @Override
    public View getContentView(ViewGroup container) throws InstantiationException {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.live_tv_content, container, false);
        if (epgDataManager != null) {
            drawer = (DrawerLayout) v.findViewById(R.id.drawer_layout);
            thumb = v.findViewById(R.id.thumb);

            quickChannelsList = (ListView) v.findViewById(R.id.channels_list);

            ViewStub epgHolder = (ViewStub) v.findViewById(R.id.epg_view_stub);
            // The grid layout depends on the backend API level: one layout for SERVER_60 and
            // later, another for older servers.
            int epgLayoutId = ItvEdgeManager.getApiLevel() >= ItvEdgeManager.SERVER_60 ? R.layout.epg_view_new_server : R.layout.epg_view_old_server;
            epgHolder.setLayoutResource(epgLayoutId);
            // The stub must be inflated before the grid can be found by id.
            epgHolder.inflate();
            epgView = (EpgView) v.findViewById(R.id.epg_view);
            epgView.setEpgListener(epgListener);
            List<EpgDataManager.ChannelFilter> filters = epgDataManager.getChannelFilters();
            EpgDataManager.ChannelFilter filter;
            // Starts on the first filter the manager offers, falling back to ALL when it offers
            // none.
            if (filters.size() > 0) {
                filter = filters.get(0);
            } else {
                filter = EpgDataManager.ChannelFilter.ALL;
            }

            TvChannel[] channels = epgDataManager.getChannelLineupForFilter(filter);
            epgView.setChannelLineup(channels, filter);
            // The grid is sized at 48 slots per day, e.g. 7 days give 336 slots in total, with the
            // first 2 × 48 = 96 for the past when reverse days is 2.
            epgView.setMaxSlots(maxDisplayedDays * 48);
            epgView.setReverseEpgSlots(reverseEpgDays * 48);

            // ===== MARK -- Start regular refreshes ===== //
            refreshHandler.sendEmptyMessageDelayed(0, TimeUnit.MINUTES.toMillis(1) + 1000);
            epgView.setBeginTime(epgDataManager.getStartTime(TimeUnit.MINUTES.toMillis(30)));

            quickChannelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each drawer row carries its TvChannel as the view tag.
                    TvChannel channel = (TvChannel) view.getTag();
                    epgView.goToChannel(channel);
                    drawer.closeDrawer(Gravity.LEFT);
                }
            });

            drawer.addDrawerListener(QuickChannelNavigationHelper.newDrawerListener(thumb));
            // ===== MARK -- attach Fragment to local Handler object. ===== //
            refreshHandler.attach(this);
        }
        return v;
    }

    private void setDrawerEnabled(boolean enabled) {
        if (enabled) {
            // A lineup with a drawer adapter unlocks the drawer and shows its thumb; without one
            // the drawer is locked closed and the thumb hidden.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            thumb.setVisibility(View.VISIBLE);
        } else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            thumb.setVisibility(View.GONE);
        }
    }

    @Override
    public View getTitleView(ViewGroup container) throws InstantiationException {
        // Tabs before today times the tab width, e.g. 3 reverse days at 120 px give 360 px, the
        // left edge of today's tab.
        titleScrollPosition = reverseEpgDays * (int) getActivity().getResources().getDimension(R.dimen.day_width);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.live_tv_title, container, false);
        // Depends on the grid already existing; if the content view has not been built yet, no
        // extra day tab is added.
        if (epgView != null && epgView.shouldAddOneDayToEpg()) {
            dayOffset = 1;
        }
        populateDays((LinearLayout) v.findViewById(R.id.live_tv_days_holder), maxDisplayedDays + dayOffset);
        ExtendedHorizontalScrollView selectorScroll = (ExtendedHorizontalScrollView) v.findViewById(R.id.live_tv_days_selector);
        selectorScroll.setInitialScrollPosition(titleScrollPosition);
        return v;
    }

    public Long[] getContentRoot() {
        // The first element is always 0; the second is the start time from the latest scroll.
        return new Long[]{0L, currentStartTime};
    }

    @Override
    public Bundle saveState() {
        Bundle savedState = new Bundle();
        Long[] contentRoot = getContentRoot();
        savedState.putLongArray("CONTENT_STATE", new long[]{contentRoot[0], contentRoot[1]});
        savedState.putInt("SCROLL_POSITION", titleScrollPosition);
        if (epgView != null) {
            savedState.putIntArray("EPG_POSITIONS", epgView.getScrollPositions());
            // Saved by enum name, so renaming a ChannelFilter constant breaks restoring older
            // saved state.
            savedState.putString("CHANNEL_FILTER", epgView.getChannelFilter().name());
        }
        return savedState;
    }

    @Override
    public void notifyParentalLockChanged() {
        // The lineup is reloaded first so locked channels are updated before the base class and
        // the playback notice run.
        updateChannelLineup();
        super.notifyParentalLockChanged();
        try {
            notifyPlaybackChanged(getMainActivity().getCurrentPlayback());
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public void onFragmentShown() throws FragmentDetachedException {
        updateChannelLineup();
        if (epgView != null) {
            epgView.restoreCurrentY();
        }
        super.onFragmentShown();
    }

    @Override
    public void onFragmentHidden() {
        // Cancels every pending refresh on the shared handler, including ones queued for other
        // instances.
        refreshHandler.stop();
        if (epgView != null) {
            epgView.saveCurrentY();
        }
        super.onFragmentHidden();
    }

    @Override
    public void onDetach() {
        ItvLog.d(TAG, "Detach");
        // Checked before detach clears the reference, so a fragment that is no longer attached
        // does not cancel the refreshes of the instance that replaced it.
        boolean attached = refreshHandler.mFragmentRef.get() == this;
        refreshHandler.detach(this);
        if (attached) {
            refreshHandler.stop();
        }
        super.onDetach();
    }

    /* Holds the fragment weakly so it is not leaked */
    private static class RefreshHandler extends Handler {
        /**
         * Starts empty, so messages sent before any attach are dropped.
         */
        private WeakReference<LiveTvFragment> mFragmentRef = new WeakReference<>(null);

        void attach(@NonNull LiveTvFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Clears the reference only when it still points at the given fragment.
         */
        void detach(@NonNull LiveTvFragment fragment) {
            if (fragment == mFragmentRef.get()) {
                mFragmentRef = new WeakReference<>(null);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper, since the handler is created without an explicit looper.
            // Each message first removes all pending ones and then queues exactly one more, so
            // repeated refresh calls never stack up parallel cycles.
            LiveTvFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                try {
                    ItvLog.d(TAG, "update received");
                    stop();
                    long nextUpdateTime = TimeUnit.MINUTES.toMillis(1) + 1000;
                    if (fragment.epgView != null && fragment.epgDataManager != null) {
                        ItvLog.d(TAG, "Refreshing EPG");
                        fragment.epgView.updateBeginTime(fragment.epgDataManager.getStartTime(TimeUnit.MINUTES.toMillis(30)));
                        fragment.epgView.setCurrentPlayable(fragment.getMainActivity().getCurrentPlayback(), false);
                        fragment.epgView.setCurrentPlaybackDateTime(fragment.getMainActivity().getCurrentPlaybackDateTime());
                        // New guide data is requested only once the grid has stopped scrolling.
                        if (fragment.epgView.isScrollerFinished()) {
                            fragment.epgView.requestDataUpdate();
                        }
                    } else {
                        ItvLog.d(TAG, "missing refresh, view is null?");
                    }
                    ItvLog.d(TAG, "rescheduling refresh");
                    sendEmptyMessageDelayed(0, nextUpdateTime);
                } catch (
                        FragmentDetachedException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }

        public void stop() {
            ItvLog.d(TAG, "removing all updates");
            removeCallbacksAndMessages(null);
        }
    }

    private EpgView.EpgListener epgListener = new EpgView.EpgListener() {
        @Override
        public void onScroll(int channel, long time) {
            setSelectedDay(time);
        }

        @Override
        public void onScrollStopped(Rect scrolled, final TvChannel[] channelLineup, final EpgView.EpgHandler epgHandler) {
            if (!isFullScreenPlayback) {
                // The long factor 1000L keeps a large seconds offset from overflowing int.
                long time = epgDataManager.getStartTime() + scrolled.top * 1000L;
                int firstChannel = scrolled.left;
                int channelCount = scrolled.width() + 1;
                EpgPage page = epgDataManager
                        .optEpgPage(firstChannel, channelCount, time, scrolled.height() + 1, channelLineup);
                // The page goes to the grid handler with what set to -1; thumbnail messages below
                // use the channel hash as what and the lineup index in arg2, which keeps the two
                // kinds of message apart.
                epgHandler.sendMessage(epgHandler.obtainMessage(-1, new EpgView.EpgData(scrolled, page)));
                Message trumbnailMessage;
                TvChannel channel;
                // Clamped so a visible range reaching past the end of the lineup does not index
                // out of bounds.
                int endChannel = Math.min(channelLineup.length, firstChannel + channelCount);

                for (int i = firstChannel; i < endChannel; i++) {
                    channel = channelLineup[i];
                    trumbnailMessage = epgHandler.obtainMessage(channel.hashCode());
                    if (epgView.getEpgListener() != null) {
                        trumbnailMessage.arg2 = i;
                        epgView.getEpgListener().needChannelThumbnail(channel, (int) epgView.getThumbnailWidth(), (int) epgView.getThumbnailHeight(), trumbnailMessage);
                    }
                    // Records which channel each index had when its thumbnail was requested.
                    epgView.getChannelHashes()[i] = channel.hashCode();
                }
                // After the immediate page above, the same range is requested again through the
                // multithreaded loader.
                epgDataManager.getMultithreadedEpgPage(firstChannel, channelCount, time, scrolled.height() + 1, channelLineup);
            }
        }

        @Override
        public void needChannelThumbnail(TvChannel channel, int width, int height, Message message) {
            try {
                epgDataManager.getBitmap(channel, width, height, message);
            } catch (java.lang.InstantiationException e) {
                ItvLog.d(TAG, "Unable to get channel thumbnail " + channel, e);
            }
        }

        @Override
        public void onClick(CommonInfo clickedObject) {
            if (clickedObject != null) {
                try {
                    // Channels start playback and schedule entries open a details screen; other
                    // types are ignored.
                    switch (clickedObject.getType()) {
                        case TV_CHANNEL:
                            startPlaybackOf(clickedObject);
                            break;
                        case TV_SCHEDULE:
                            getMainActivity().presentNewFragment(ItvFragment.newInstance(DetailsFragment.class, clickedObject)
                                    .setActionBarTitle(getString(R.string.details)));
                            break;
                    }
                } catch (FragmentDetachedException e) {
                    ItvLog.e(TAG, e.getMessage());
                } catch (Fragment.InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }

        @Override
        public void onLongClick(CommonInfo clickedObject, int flagResId, int recordSettingResId) {

        }

        @Override
        public void onFilterClick(EpgView epgView, EpgDataManager.ChannelFilter currentFilter) {
            // Moves to the next filter after the current one and shows its lineup, then refreshes
            // at once instead of waiting for the next timed refresh.
            Pair<EpgDataManager.ChannelFilter, TvChannel[]> pair = epgDataManager.getNextFilteredLineup(currentFilter);
            epgView.setChannelLineup(pair.second, pair.first);
            refresh();
        }

        @Override
        public void onChannelLineupChanged(TvChannel[] newLineup) {
            Context context = getActivity();
            if (context != null) {
                // Passes getActivity() again rather than the checked context, and the adapter may
                // be null, which disables the drawer.
                ArrayAdapter<TvChannel> adapter = QuickChannelNavigationHelper.getAdapterForLineup(getActivity(), newLineup);
                setDrawerEnabled(adapter != null);
                quickChannelsList.setAdapter(adapter);
            }
        }
    };
}
