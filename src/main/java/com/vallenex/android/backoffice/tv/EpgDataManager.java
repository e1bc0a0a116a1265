/*
 * Loads the live TV channel lineup from the edge manager once, at construction, and serves EPG
 * data for it: lineups filtered by catch-up, direct playback or parental state, grid pages,
 * current programs, detail objects and channel navigation. Collecting and storing schedules is
 * left to a cache provider. That provider is rebuilt whenever setChannelLineup replaces the active
 * lineup, and every derived lineup and detail cache is reset at the same time.
 * getMultithreadedEpgPage marks each missing channel and time window as requested before it queues
 * a browse runnable, and it may queue one bulk fetch that upgrades schedules already collected to
 * a detailed class. Where this class turns a channel into an index for the cache provider, it
 * looks the channel up in the unfiltered active lineup. getChannel, findChannel(TvChannel) and
 * next/previous navigation use the parental-filtered lineup instead.
 */
package com.vallenex.android.backoffice.tv;

import android.content.Context;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Work is queued through the inherited execute(runnable, p1, p2). Every call here passes the page
 * request time as the first priority and a per-channel rank, or 0 for bulk fetches, as the second.
 */
public class EpgDataManager extends AbsDataManager {

    /**
     * The active lineup. This class assigns it only in setChannelLineup, which keeps the caches
     * below consistent with it.
     */
    protected TvChannel[] channelLineup;
    /**
     * Detailed channel objects fetched by getDetailedInfo, keyed by the URI of the requested
     * asset. It is replaced by a new empty map on every lineup change.
     */
    protected HashMap<String, TvChannel> channelsCache;
    /**
     * Detail objects keyed by the requested TvProgram, so hits depend on TvProgram equals and
     * hashCode. getFromCache picks one of the three maps by comparing the program's start and end
     * with the current clock.
     */
    protected HashMap<TvProgram, VideoDetails> pastSchedulesCache;
    protected HashMap<TvProgram, VideoDetails> presentSchedulesCache;
    protected HashMap<TvProgram, VideoDetails> futureSchedulesCache;

	private static final String TAG = EpgDataManager.class.getSimpleName();

    /**
     * Slot length used by getStartTime() to align the grid start down to a 30-minute boundary.
     */
    private static final long DEFAULT_EPG_TIME_SLOT = TimeUnit.MINUTES.toMillis(30);
    public static final ItvRootObject LIVE_CHANNELS_ROOT = new ItvChannelsRoot();

    private final SessionDataManager sessionDataManager;
    private final ParentalControlManager parentalControlManager;

    // region Cache objects
    private static boolean DAY_BASED_CACHE = true;

    /**
     * A DailyEpgCacheProvider or a LinearEpgCacheProvider, chosen from the static DAY_BASED_CACHE.
     * Every constructor rewrites that flag from resources, so the most recently constructed
     * manager decides the mode for later lineup changes in any instance.
     */
    protected EpgCacheProvider cacheProvider;

    /**
     * These three filtered lineups are built lazily on first use and reset to null by
     * setChannelLineup. Channels whose adult value is exactly 1 are excluded.
     */
    protected TvChannel[] nonAdultChannelLineup;
    protected TvChannel[] nonAdultCutvChannelLineup;
    private TvChannel[] nonAdultHlsChannelLineup;
    // endregion

    public final long minTime;
    /**
     * minTime and maxTime are fixed from the clock at construction: the reverse-EPG day count
     * back, and 14 days ahead. Neither moves forward while the manager lives.
     */
    public final long maxTime;
    private final boolean reverseEpgEnabled;
    private ItvRootObject rootObject;
    /**
     * Filters offered for cycling, in the order the session lists them, keeping only those that
     * apply to this lineup and session.
     */
    private List<ChannelFilter> channelFilters;
    /**
     * The lineup exactly as received from the server, kept so restoreChannelLineup can undo
     * deleteNonPlayableChannels.
     */
    private TvChannel[] receivedLineup;

    /**
     * Throws InstantiationException only when the LIVE_TV root is missing. A failed lineup fetch
     * is logged and leaves an empty lineup, so the manager still starts.
     */
    public EpgDataManager(Context context, SessionDataManager sessionDataManager, ItvEdgeManager edgeManager, ParentalControlManager parentalControlManager) throws InstantiationException {
        super(edgeManager);
        DAY_BASED_CACHE = context.getResources().getBoolean(R.bool.epg_day_based_cache);
        this.sessionDataManager = sessionDataManager;
        this.parentalControlManager = parentalControlManager;

        rootObject = edgeManager.getRoot(ItvObjectType.LIVE_TV);
        if(rootObject == null)
            throw new InstantiationException("could not find LIVE_TV root object");
        try {
            ItvList<ItvChannelObject> lineup = new ItvList<ItvChannelObject>().parseFromJSONArray(edgeManager.getAll(rootObject, false, true, ItvEdgeManager.REQUEST_PAGE_SIZE_ALL), ItvChannelObject.class);
            receivedLineup = lineup.toCastArray(ItvChannelObject.class);
            ItvLog.d(TAG, "got " + receivedLineup.length + " channels");
        } catch (EdgeCommException e) {
            ItvLog.w(TAG, e.toString());
            // The exception came before receivedLineup was assigned, so it is still null and an
            // empty array is used as the lineup.
            if(receivedLineup == null) {
                receivedLineup = new ItvList<ItvChannelObject>().toCastArray(ItvChannelObject.class);
            }
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            if(receivedLineup == null) {
                receivedLineup = new ItvList<ItvChannelObject>().toCastArray(ItvChannelObject.class);
            }
        }

        reverseEpgEnabled = sessionDataManager.hasReverseEpg();
        // With getReverseEpgDays() returning 3, minTime lands exactly three calendar days before
        // the moment of construction.
        Calendar tempCal = GregorianCalendar.getInstance();
        tempCal.add(Calendar.DATE, -(sessionDataManager.getReverseEpgDays()));
        minTime = tempCal.getTimeInMillis();
        tempCal = GregorianCalendar.getInstance();
        tempCal.add(Calendar.DATE, 14);
        maxTime = tempCal.getTimeInMillis();

        // Must run after receivedLineup is assigned, because the HLS filter check scans the
        // received channels.
        initFilters(sessionDataManager);
        setChannelLineup(receivedLineup);

        // The session is told only after the lineup, the filters and the cache provider all exist.
        sessionDataManager.onDataManagerInstantiated(rootObject);
    }

    /**
     * The HLS filter is added only when the session enables it and at least one received channel
     * is not directly playable. The inner break stops the scan at the first such channel, so one
     * entry is added per session entry. Catch-up needs catch-up TV on the session, and ALL is
     * added unconditionally. Duplicate entries in the session's list become duplicates here.
     */
    private void initFilters(SessionDataManager sessionDataManager) {
        ItvSession session = ItvSession.getInstance();
        channelFilters = new LinkedList<ChannelFilter>();
        for(ChannelFilter filter : session.getFilters()) {
            switch (filter) {
                case HLS_CHANNELS:
                    if(session.isHlsFilterEnabled()) {
                        for (TvChannel channel : receivedLineup) {
                            if (channel.isPlayableDirectly() == false) {
                                channelFilters.add(ChannelFilter.HLS_CHANNELS);
                                break;
                            }
                        }
                    }
                    break;
                case CATCHUP_ENABLED:
                    if(sessionDataManager.hasCatchupTV()) {
                        channelFilters.add(ChannelFilter.CATCHUP_ENABLED);
                    }
                    break;
                case ALL:
                    channelFilters.add(ChannelFilter.ALL);
                    break;
            }
        }
    }

    public int getChannelFiltersCount() {
        return channelFilters.size();
    }

    /**
     * Returns the internal list itself, so changes made by a caller also change what
     * getNextFilteredLineup cycles through.
     */
    public List<ChannelFilter> getChannelFilters() {
        return channelFilters;
    }

    /**
     * Makes two passes. The first counts playable channels to size the array, and the second
     * copies them, with i - unplayable as the next free slot. Example: [A playable, B not, C
     * playable] gives a count of 2. A goes to slot 0, B raises unplayable to 1, and C goes to slot
     * 2 - 1 = 1. The method returns 1.
     */
    public int deleteNonPlayableChannels() {
        int playableChannelsCount = 0;
        for(TvChannel channel : channelLineup) {
            if(channel.isTechnicallyPlayable()) {
                ++playableChannelsCount;
            }
        }

        TvChannel[] playableLineup = new TvChannel[playableChannelsCount];
        int unplayable = 0;
        for (int i = 0; i < channelLineup.length; ++i) {
            if (channelLineup[i].isTechnicallyPlayable()) {
                playableLineup[i - unplayable] = channelLineup[i];
            } else {
                ++unplayable;
                ItvLog.d(TAG, channelLineup[i].getTitle() + " is unplayable");
            }
        }
        // Replacing the lineup discards the cache provider and the detail caches, so all EPG
        // collected so far must be requested again.
        setChannelLineup(playableLineup);
        ItvLog.d(TAG, "removed " + unplayable + " unplayable channels");
        return unplayable;
    }

    /**
     * Puts back the full server lineup; this too resets every cache.
     */
    public void restoreChannelLineup() {
        setChannelLineup(receivedLineup);
    }

    public int getChannelLineupSize() {
        return channelLineup.length;
    }

    /**
     * Every lineup change must go through here. The new provider is built for this exact array,
     * and the channel indexes used with it are positions in that array.
     */
    private void setChannelLineup(TvChannel[] newLineup) {
        channelLineup = newLineup;
        nonAdultChannelLineup = null;
        nonAdultCutvChannelLineup = null;
        nonAdultHlsChannelLineup = null;
        channelsCache = new HashMap<String, TvChannel>();
        pastSchedulesCache = new HashMap<TvProgram, VideoDetails>();
        presentSchedulesCache = new HashMap<TvProgram, VideoDetails>();
        futureSchedulesCache = new HashMap<TvProgram, VideoDetails>();

        if (DAY_BASED_CACHE) {
            cacheProvider = new DailyEpgCacheProvider(edgeManager, this, channelLineup);
        } else {
            cacheProvider = new LinearEpgCacheProvider(edgeManager, this, channelLineup);
        }
    }

    /**
     * Uses ItvProgramObject as the schedule class.
     */
    public void getMultithreadedEpgPage(int startingChannel, int channelSpan, long startDateTime, int timeSpan, TvChannel[] lineup) {
        getMultithreadedEpgPage(startingChannel, channelSpan, startDateTime, timeSpan, lineup, ItvProgramObject.class);
    }

    /**
     * Gets the EPG page in a multithreaded fashion.
     * all the calls are fired at one go.
     * @param startingChannel
     * @param channelSpan
     * @param start
     * @param span
     */
    public void getMultithreadedEpgPage(int startingChannel, int channelSpan, long start, int span, TvChannel[] lineup, Class<? extends TvProgram> clazz) {
        // One timestamp is shared as the first priority by every runnable queued for this page.
        long pageRequestTime = System.currentTimeMillis();
        ItvList<TvProgram> bulkGetObjects = null;

        // When the requested class implements VideoDetails, channels are browsed with its
        // superclass. Schedules already collected are then upgraded through a single bulk fetch.
        boolean shouldMakeBulkGet = VideoDetails.class.isAssignableFrom(clazz);
        for (int i = 0; i < channelSpan; ++i) {
            // The index wraps in both directions. With 10 channels and startingChannel -3, i = 0
            // gives -3 % 10 = -3, and adding 10 gives 7.
            int lineupIndex = (startingChannel + i) % lineup.length;
            if(lineupIndex < 0) {
                lineupIndex += lineup.length;
            }
            TvChannel channel = lineup[lineupIndex];

            // lineupIndex is a position in the caller's lineup, which may be filtered. realIndex
            // is the position in the unfiltered active lineup that the cache provider works with.
            int realIndex = findChannel(channel, channelLineup);
            if (isEpgCollected(realIndex, start, span) == false) {
                if (isEpgBeingRequestedFor(realIndex, start, span) == false) {
                    // The window is marked before queueing, so a repeated page request arriving
                    // before the browse finishes does not queue a second browse for it.
                    setEpgBeingRequestedFor(realIndex, start, span);
                    // The second priority, channelLineup.length - realIndex, is larger for
                    // channels earlier in the lineup. With 50 channels, index 0 gets 50 and index
                    // 49 gets 1.
                    execute(getChannelBrowseRunnable(channel, start, span, shouldMakeBulkGet ? (Class<? extends TvProgram>)clazz.getSuperclass() : clazz), pageRequestTime, channelLineup.length - realIndex);
                }
            } else if(shouldMakeBulkGet) {
                // For windows already collected, every schedule that is not yet a VideoDetails is
                // gathered, so one request can upgrade all of them.
                List<TvProgram> collectedEpgData = getCollectedEpg(realIndex, start, span);
                if(collectedEpgData != null) {
                    for(TvProgram schedule : collectedEpgData) {
                        if(!VideoDetails.class.isAssignableFrom(schedule.getClass())) {
                            if(bulkGetObjects == null) {
                                bulkGetObjects = new ItvList<TvProgram>();
                            }
                            bulkGetObjects.add(schedule);
                        }
                    }
                }
            }
        }

        if(bulkGetObjects != null) {
            ItvLog.d(TAG, "scheduling a bulk get for " + bulkGetObjects.size() + " schedules");
            execute(getBulkScheduleGetRunnable(bulkGetObjects, clazz), pageRequestTime, 0);
        }
    }

    /**
     * Returns the end of the viewing window and whether a restricted program cut it short.
     * Example: with a 2-hour timeout and a restricted program starting 30 minutes from now, the
     * result is (now + 30 min, true). With no restricted program it is (now + 2 h, false).
     */
    public Pair<Long, Boolean> getParentlyRestrictedUntil(long sessionTimeoutWhenParentlyLocked, TvChannel channel) throws EdgeCommException, IOException {
        long currentTime = System.currentTimeMillis();
        long endOfSessionTimeout = currentTime + sessionTimeoutWhenParentlyLocked;
        boolean isParentalLock = false;
        ItvList<TvProgram> programsList = new ItvList<TvProgram>().parseFromJSONArray(edgeManager.getTimeFrame(currentTime, endOfSessionTimeout, channel), ItvProgramObject.class);
        for(TvProgram program : programsList) {
            if(program.isRestricted()) {
                long programStartDateTime = program.getStartDateTime();
                // Keeps the earliest restricted start. The strict comparison ignores a restricted
                // program that starts exactly at the end of the window.
                if(programStartDateTime < endOfSessionTimeout) {
                    endOfSessionTimeout = programStartDateTime;
                    isParentalLock = true;
                }
            }
        }
        return new Pair<Long, Boolean>(endOfSessionTimeout, isParentalLock);
    }

    private boolean isEpgBeingRequestedFor(int channelIndex, long start, int span) {
        return cacheProvider.isEpgBeingRequestedFor(channelIndex, start, span);
    }

    private void setEpgBeingRequestedFor(int channelIndex, long start, int span) {
        cacheProvider.setEpgBeingRequestedFor(channelIndex, start, span);
    }

    private List<TvProgram> getCollectedEpg(int channelIndex, long start, int span) {
        return cacheProvider.getCollectedEpg(channelIndex, start, span);
    }

    private boolean isEpgCollected(int channelIndex, long start, int span) {
        return cacheProvider.isEpgCollected(channelIndex, start, span);
    }

    private Runnable getChannelBrowseRunnable(final TvChannel channel, final long start, final int span, final Class<? extends TvProgram> clazz) {
        return cacheProvider.getChannelBrowseRunnable(channel, start, span, clazz);
    }

    /**
     * Each queued schedule is resolved to its current cached copy by channel id and URI. Only
     * copies whose class is not exactly clazz are requested, and a subclass counts as different.
     * Schedules that are no longer in the cache are skipped. Listeners get one notification for
     * the whole batch if any setSchedule call reported a change. Failures are only logged, with no
     * retry.
     */
    private <T extends TvProgram> Runnable getBulkScheduleGetRunnable(final ItvList<TvProgram> schedules, final Class<T> clazz) {
        return new Runnable() {
            @Override
            public void run() {
                ItvLog.d(TAG, "Executing the bulk get runnable, initial request is for "+schedules.size()+" schedules");
                ArrayList<String> reverseUris = null;
                TvProgram schedule;
                for(TvProgram bulkGetSchedule : schedules) {
                    schedule = getSchedule(bulkGetSchedule);
                    if(schedule != null && schedule.getClass() != clazz) {
                        if(reverseUris == null) {
                            reverseUris = new ArrayList<String>();
                        }
                        reverseUris.add(bulkGetSchedule.getUri());
                    }
                }

                if(reverseUris != null) {
                    ItvLog.d(TAG, "Only " + reverseUris.size() + " are not instances of " + clazz.getSimpleName());
                    String[] uris = new String[reverseUris.size()];

                    boolean changed = false;

                    try {
                        ItvList<T> bulkResult = new ItvList<T>().parseFromJSONArray(edgeManager.getAsBulk(reverseUris.toArray(uris), rootObject), clazz);
                        ItvLog.d(TAG, "received " + bulkResult.size() + " schedules from the bulk get request");
                        for(T bulkGetResult : bulkResult) {
                            setChannelForProgram(bulkGetResult);
                            if(setSchedule(bulkGetResult)) {
                                changed = true;
                            }
                        }
                    } catch (EdgeCommException e) {
                        ItvLog.w(TAG, e.toString());
                    } catch (IOException e) {
                        ItvLog.w(TAG, e.toString());
                    }

                    if(changed) {
                        notifyForUpdate(null, null);
                    }
                }
            }
        };
    }

    /**
     * Linear scan of the unfiltered lineup that returns the first match, or -1 when no channel has
     * the id.
     */
    private int findChannelWithId(int id) {
        for (int i = 0; i < channelLineup.length; ++i) {
            if (channelLineup[i].getChannelId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null when the channel id is unknown or when no collected program has the same URI.
     */
    private TvProgram getSchedule(TvProgram schedule) {
        int channelIndex = findChannelWithId(schedule.getChannelId());
        if (channelIndex != -1) {
            ItvList<TvProgram> collectedSchedules = getChannelEpg(channelIndex);
            for (TvProgram program : collectedSchedules) {
                if (program.getUri().equals(schedule.getUri())) {
                    return program;
                }
            }
        }
        return null;
    }

    private boolean setSchedule(TvProgram schedule) {
        return cacheProvider.setSchedule(schedule);
    }

	/**
	 * Unlike getMultithreadedEpgPage there is no wrap-around; the span is cut at the end of the
	 * lineup. With 10 channels, startingChannel 8 and span 5, only rows 0 and 1 are filled, from
	 * channels 8 and 9. A row whose channel is not in the active lineup stays unset.
	 */
	public EpgPage optEpgPage(int startingChannel, int channelSpan, long startDateTime, int timeSpan, TvChannel[] lineup) {
		EpgPage result = new EpgPage(startingChannel, channelSpan, startDateTime);

		int realChannelSpan = channelSpan;
		if (startingChannel + channelSpan > lineup.length) {
			realChannelSpan = lineup.length - startingChannel;
		}

		for (int i = 0; i < realChannelSpan; ++i) {
            int realIndex = findChannel(lineup[startingChannel + i], channelLineup);
            if(realIndex != -1) {
                result.set(i, getTimeSpan(realIndex, startDateTime, timeSpan));
            }
		}
        // Recordings are marked on the page only when the session has a recordings manager.
        RecordingsDataManager recordingsDataManager = ItvSession.getInstance().getRecordings();
        if(recordingsDataManager != null) recordingsDataManager.mark(result);
		return result;
	}

	/**
	 * Exact URI match against the unfiltered lineup; returns null when nothing matches.
	 */
	public TvChannel getChannelByUri(String uri) {
		for (TvChannel channel : channelLineup) {
			if (channel.getUri().equals(uri)) {
				return channel;
			}
		}
		return null;
	}

	public Pair<ChannelFilter, TvChannel[]> getNextFilteredLineup(ChannelFilter currentFilter) {
		// indexOf returns -1 for a filter that is not in the list, and the increment turns that
		// into 0. So an unknown current filter starts at the first entry, and the last entry wraps
		// back to the first.
		int index = channelFilters.indexOf(currentFilter);

		if (++index >= channelFilters.size()) {
			index = 0;
		}

        ChannelFilter filter = channelFilters.get(index);
		return new Pair<ChannelFilter, TvChannel[]>(filter, getChannelLineupForFilter(filter));
	}

    /**
     * Never returns null. A filter whose lineup could not be produced yields an empty array.
     */
    public TvChannel[] getChannelLineupForFilter(ChannelFilter filter) {
        TvChannel[] channels = null;
        try {
            switch (filter) {
                case HLS_CHANNELS:
                    channels = getHlsChannels();
                    break;
                case CATCHUP_ENABLED:
                    channels = getCutvChannels();
                    break;
                case ALL:
                    channels = getChannelLineup();
                    break;
            }
        } catch(InstantiationException ie) {
            ItvLog.w(TAG, ie.getMessage());
        }

        if (channels == null) {
            channels = new TvChannel[0];
        }

        return channels;
    }

    /**
     * While parental control is locked, the memoized adult-free list is returned. Otherwise a
     * fresh list is built on every call.
     */
    private TvChannel[] getCutvChannels() throws InstantiationException {
        return parentalControlManager.isLocked() ? getNonAdultCutvChannels() : getAllCutvChannels();
    }

    private TvChannel[] getHlsChannels() throws InstantiationException {
        return parentalControlManager.isLocked() ? getNonAdultHlsChannels() : getAllHlsChannels();
    }

    /**
     * Case-insensitive substring match on title or call sign over the parental-filtered lineup. An
     * empty query matches every channel.
     */
    public ItvList<TvChannel> filterChannels(String query) {
        query = query.toLowerCase();
        TvChannel[] lineup = getChannelLineup();
        ItvList<TvChannel> matchingChannels = new ItvList<TvChannel>();
        for (TvChannel currentChannel : lineup) {
            String title = currentChannel.getTitle().toLowerCase();
            String callsign = currentChannel.getCallSign().toLowerCase();
            if (title.contains(query) || callsign.contains(query)) {
                matchingChannels.add(currentChannel);
            }
        }
        return matchingChannels;
    }

    /**
     * Every matching channel yields exactly one entry, even when its current program cannot be
     * found, in which case the schedule is null. The cached EPG is tried first. The exception
     * means the channel's EPG is incomplete, and one direct lookup follows.
     */
    public ItvList<CommonInfo> searchChannels(String query) {
        ItvList<CommonInfo> result = new ItvList<CommonInfo>();
        ItvList<TvChannel> matchingChannels = filterChannels(query);
        TvProgram schedule;
        for(TvChannel channel : matchingChannels) {
            try {
                schedule = getCurrentScheduledProgram(channel);
            } catch (EpgNotCollectedException e) {
                try {
                    schedule = browseCurrentProgram(channel);
                } catch (EdgeCommException e1) {
                    schedule =  null;
                    ItvLog.w(TAG, "collecting epg for "+channel.getCallSign()+" failed: " +e1.toString());
                } catch (IOException e1) {
                    schedule = null;
                    ItvLog.w(TAG, "collecting epg for "+channel.getCallSign()+" failed: " + e1.toString());
                } catch (InstantiationException e1) {
                    schedule = null;
                    ItvLog.w(TAG, "collecting epg for "+channel.getCallSign()+" failed: " + e1.toString());
                }
            }

            result.add(new ItvChannelWithSchedule(channel, schedule));
        }
        return result;
    }

    /**
     * Built from the parental-filtered lineup and not memoized, so it is rebuilt on every call.
     * The same holds for getAllHlsChannels.
     */
    private TvChannel[] getAllCutvChannels() {
        ItvList<TvChannel> result = new ItvList<TvChannel>();
        for(TvChannel channel : getChannelLineup()) {
            if(channel.isCatchupEnabled()) {
                result.add(channel);
            }
        }
        return result.toCastArray(ItvChannelObject.class);
    }

    private TvChannel[] getAllHlsChannels() {
        ItvList<TvChannel> result = new ItvList<TvChannel>();
        for(TvChannel channel : getChannelLineup()) {
            if(channel.isPlayableDirectly()) {
                result.add(channel);
            }
        }
        return result.toCastArray(ItvChannelObject.class);
    }

    /**
     * Computed from the unfiltered lineup once per lineup, then reused until setChannelLineup
     * clears it.
     */
    private TvChannel[] getNonAdultChannels() {
        if (nonAdultChannelLineup == null) {
            ItvList<TvChannel> result = new ItvList<TvChannel>();
            for (TvChannel channel : channelLineup) {
                if (channel.getAdult() != 1) {
                    result.add(channel);
                }
            }

            nonAdultChannelLineup = result.toCastArray(ItvChannelObject.class);
            ItvLog.d(TAG, "there are only " + nonAdultChannelLineup.length + " non restricted channels");
        }
        return nonAdultChannelLineup;
    }

    /**
     * Memoized until the next setChannelLineup, even if catch-up flags are read again later.
     */
    private TvChannel[] getNonAdultCutvChannels() {
        if(nonAdultCutvChannelLineup == null) {
            ItvList<TvChannel> result = new ItvList<TvChannel>();
            for(TvChannel channel : getAllCutvChannels()) {
                if(channel.getAdult() != 1) {
                    result.add(channel);
                }
            }

            nonAdultCutvChannelLineup = result.toCastArray(ItvChannelObject.class);
        }
        return nonAdultCutvChannelLineup;
    }

    private TvChannel[] getNonAdultHlsChannels() {
        if(nonAdultHlsChannelLineup == null) {
            ItvList<TvChannel> result = new ItvList<TvChannel>();
            for(TvChannel channel : getAllHlsChannels()) {
                if(channel.getAdult() != 1) {
                    result.add(channel);
                }
            }
            nonAdultHlsChannelLineup = result.toCastArray(ItvChannelObject.class);
        }
        return nonAdultHlsChannelLineup;
    }

    private ItvList<TvProgram> getChannelEpg(int channelNum) {
        return cacheProvider.getChannelEpg(channelNum);
    }

	/**
	 * channelNum is a position in the parental-filtered lineup. Out-of-range values give null.
	 */
	public TvChannel getChannel(int channelNum) {
		return getChannel(channelNum, getChannelLineup());
	}

	private TvChannel getChannel(int channelNum, TvChannel[] lineup) {
		if (channelNum >= 0 && channelNum < lineup.length) {
			return lineup[channelNum];
		}
		return null;
	}

	private ItvList<TvProgram> getTimeSpan(int channelNum, long startDateTime, int timeSpan) {
        return cacheProvider.getTimeSpan(channelNum, startDateTime, timeSpan);
	}

    /**
     * Sets the given channel directly, without looking up any id.
     */
    private void setChannelForProgram(ItvList<? extends TvProgram> nextPageList, TvChannel channel) {
        for (TvProgram program : nextPageList) {
            program.setChannel(channel);
        }
    }

    /**
     * Resolves the channel by id in the unfiltered lineup. When no channel has that id, the
     * program's channel is set to null.
     */
    public void setChannelForProgram(TvProgram program) {
        program.setChannel(getChannelWithId(program.getChannelId()));
    }

    public void setChannelForProgram(ItvList<? extends TvProgram> list) {
        for(TvProgram program : list) {
            setChannelForProgram(program);
        }
    }

    public void setChannelForProgram(TvProgram[] array) {
        for(TvProgram program : array) {
            setChannelForProgram(program);
        }
    }

	/**
	 * The full lineup is returned only when adult channels are allowed and parental control is
	 * unlocked. Otherwise the memoized non-adult lineup is returned.
	 */
	public TvChannel[] getChannelLineup() {
        return parentalControlManager.isAdultChannelsAllowed() && !parentalControlManager.isLocked() ? channelLineup : getNonAdultChannels();
	}

    /**
     * Returns the active lineup regardless of parental state.
     */
    public TvChannel[] getAllChannels() {
        return channelLineup;
    }

    @Nullable
	public TvChannel getChannelWithId(int id) {
        int index = -1;
        for(int i = 0; i < channelLineup.length; ++i) {
            if(channelLineup[i].getChannelId() == id) {
                index = i;
                break;
            }
        }

        if(index == -1) return null;
        ItvLog.d(TAG, "Found channel index: " + index);
        return channelLineup[index];
    }

	public long getStartTime() {
		return getStartTime(DEFAULT_EPG_TIME_SLOT);
	}

    /**
     * Subtracts the reverse-EPG span from now, then rounds down to a multiple of timeSpan counted
     * from the epoch. Example: with a 30-minute span, a difference that falls at 10:47 UTC becomes
     * 10:30 UTC.
     */
    public long getStartTime(long timeSpan) {
        return ((System.currentTimeMillis() - sessionDataManager.getReverseEpgMillis()) / timeSpan) * timeSpan;
    }

    public ItvRootObject getRoot() {
        return rootObject;
    }

    /**
     * The returned index is a position in the parental-filtered lineup. Do not pass it to
     * cache-provider methods such as isEndOfEpgReached, which take positions in the unfiltered
     * lineup.
     */
    public int findChannel(TvChannel channel) {
        return findChannel(channel, getChannelLineup());
    }

    /**
     * Compares with equals. A null channel and a missing channel both return -1 and log a warning.
     */
    private int findChannel(TvChannel channel, TvChannel[] lineup) {
        int result = -1;
        if (channel != null) {
            for (int i = 0; i < lineup.length; ++i) {
                if (lineup[i].equals(channel)) {
                    result = i;
                    break;
                }
            }
        }

        if(result == -1) {
            ItvLog.w(TAG, "Channel not found in the lineup");
        }
        return result;
    }

    /**
     * currentChannel is a position in getChannelLineup(). The search steps forward one channel at
     * a time, skipping channels that have no default resource or no playback URL. Example: with 5
     * channels, current 3 and wrap on, it tries 4, 0, 1 and 2, and returns null on reaching 3
     * again. With wrap off at the last index, it returns null at once.
     */
    public TvChannel getNextPlayableChannel(int currentChannel, boolean wrap) {
		int nextChannel = currentChannel;
        TvChannel[] currentLineup = getChannelLineup();
        PlayableResource res;
        do {
            if (nextChannel < currentLineup.length - 1) {
                nextChannel++;
            }
            else {
                if (!wrap) {
                    ItvLog.d(TAG, "Next playable channel not found, wrap is false");
                    return null;
                }
                nextChannel = 0;

            }
            if (nextChannel == currentChannel) {
                ItvLog.d(TAG, "Next playable channel not found, wrap is "+wrap+", got to "+currentChannel+" again");
                return null;
            }
            res = currentLineup[nextChannel].getDefaultPlayableResource();
            ItvLog.d(TAG, "" + currentLineup[nextChannel].getCallSign() + " <" + (res != null ? res.getPlaybackUrl() : "") + ">");
        } while (res == null || !res.hasPlaybackUrl());

		ItvLog.d(TAG, "Next playable channel found: "+nextChannel);
        return currentLineup[nextChannel];
	}

    /**
     * The backward mirror of getNextPlayableChannel. From index 0 with wrap on, it continues at
     * the last channel; with wrap off, it returns null immediately.
     */
    public TvChannel getPrevPlayableChannel(int currentChannel, boolean wrap) {
        int prevChannel = currentChannel;
        TvChannel[] currentLineup = getChannelLineup();
        PlayableResource res;
        do {
            if (prevChannel > 0) {
                prevChannel--;
            }
            else {
                if (!wrap) {
                    ItvLog.d(TAG, "Prev playable channel not found, wrap is false");
                    return null;
                }
                prevChannel = currentLineup.length - 1;
            }
            if (prevChannel == currentChannel) {
                ItvLog.d(TAG, "Prev playable channel not found, wrap is " + wrap + ", got to " + currentChannel + " again");
                return null;
            }
            res = currentLineup[prevChannel].getDefaultPlayableResource();
            ItvLog.d(TAG, "" + currentLineup[prevChannel].getCallSign() + " <" + (res != null ? res.getPlaybackUrl() : "") + ">");
        } while (res == null || !res.hasPlaybackUrl());

        ItvLog.d(TAG, "Previous playable channel found: "+prevChannel);
        return currentLineup[prevChannel];
    }

    public long getNextProgramStartTime(TvChannel channel) {
        return cacheProvider.getNextProgramStartTime(channel);
    }

    public long getLastProgramStartTime(int channelNum) {
        return cacheProvider.getLastProgramStartTime(channelNum);
    }

    public boolean isEndOfEpgReached(int channelNum) {
        return cacheProvider.isEndOfEpgReached(channelNum);
    }

    public boolean[] getEndOfEpgReachedData() {
        return cacheProvider.getEndOfEpgReachedData();
    }

    /**
     * A generic way to display an object on a UI component
     * @param itvObject
     * @param width
     * @param height
     * @param msg
     */
    public void getBitmap(final CommonInfo itvObject, int width, int height, final Message msg) throws InstantiationException {
        // Uses the object's own default image usage.
        getBitmap(itvObject, itvObject.getDefaultImageUsage(), width, height, msg);
    }

    public void getBitmap(final CommonInfo itvObject, ImageUsage usage, int width, int height, final Message msg) throws InstantiationException {
        ItvSession.getInstance().getImageManager().displayImage(itvObject, usage, width, height, msg, edgeManager);
    }

    /**
     * Returns null when the channel is not in the unfiltered lineup. It also returns null when its
     * EPG is complete and the collected programs do not cover now. Throws when the EPG is still
     * incomplete, or when the covered range has no program running at this moment.
     */
    public TvProgram getCurrentScheduledProgram(TvChannel channel) throws EpgNotCollectedException {
        long currentTime = System.currentTimeMillis();
        int index = findChannel(channel, channelLineup);
        if(index == -1) return null;
        ItvList<TvProgram> scheduledPrograms = getChannelEpg(index);
        boolean channelEpgCollected = isEndOfEpgReached(index);
        int collectedPrograms = scheduledPrograms.size();

        // Durations are in seconds, hence the * 1000. Example: one program starting at 10:00 with
        // duration 1800. At exactly 10:30 the outer range test passes (>=) but the per-program
        // test fails (>), so the exception is thrown.
        if(!channelEpgCollected || collectedPrograms != 0 && scheduledPrograms.get(0).getStartDateTime() <= currentTime && scheduledPrograms.get(collectedPrograms - 1).getStartDateTime() + scheduledPrograms.get(collectedPrograms - 1).getDuration() * 1000l >= currentTime) {
            for(int i = 0; i < collectedPrograms; ++i) {
                if(scheduledPrograms.get(i).getStartDateTime() <= currentTime && scheduledPrograms.get(i).getStartDateTime() + scheduledPrograms.get(i).getDuration() * 1000l > currentTime) {
                    return scheduledPrograms.get(i);
                }
            }

            // Callers treat this as a cue to fall back, as searchChannels does by browsing the
            // current program directly.
            throw new EpgNotCollectedException(channel);
        } else {
            return null;
        }
    }

    /**
     * Finds the current program, then fetches its details through get, which consults the detail
     * caches first. Returns null when no current program is found.
     */
    public ItvTvAssetObject getCurrentProgram(TvChannel channel) throws EdgeCommException, IOException, InstantiationException  {
        TvProgram currentProgram = browseCurrentProgram(channel);
        CommonInfo detailedProgram;

        if(currentProgram != null) {
            if(currentProgram instanceof ItvTvAssetObject) {
                detailedProgram = currentProgram;
            } else {
                detailedProgram = get(currentProgram);
            }
            return (ItvTvAssetObject)detailedProgram;
        }
        return null;
    }

    /**
     * First reads the cached span starting now. Only when that span is empty does it ask the
     * server for the current schedule; that result gets its channel attached but is not handed to
     * the cache provider here.
     */
    private TvProgram browseCurrentProgram(TvChannel channel) throws EdgeCommException, IOException, InstantiationException {
        int channelIndex = findChannel(channel, channelLineup);
        if(channelIndex == -1) return null;

        ItvList<TvProgram> currentProgramList = getTimeSpan(channelIndex, System.currentTimeMillis(), 1);
        if(currentProgramList.size() != 0) {
            return currentProgramList.get(0);
        } else {
            currentProgramList = new ItvList<TvProgram>().parseFromJSONArray(edgeManager.getCurrentEpgSchedule(channel), ItvProgramObject.class);
            setChannelForProgram(currentProgramList, channel);
            return (currentProgramList.size() != 0) ? currentProgramList.get(0) : null;
        }
    }

    /**
     * A schedule is fetched as a detail object, and a channel is resolved to its current program.
     * Any other type logs a warning and returns null.
     */
    public ItvTvAssetObject getTvAssetObject(CommonInfo itvObject) throws EdgeCommException, IOException, InstantiationException {
        ItvTvAssetObject object;
        switch (itvObject.getType()) {
            case TV_SCHEDULE:
                object = (ItvTvAssetObject)get(itvObject);
                break;
            case TV_CHANNEL:
                object = getCurrentProgram((ItvChannelObject)itvObject);
                break;
            default:
                ItvLog.w(TAG, "Unexpected type: " + itvObject.getType().name());
                object = null;
                break;
        }
        return object;
    }

    public long getNextEpgUpdateTime(long currentTime) {
        return cacheProvider.getNextEpgUpdateTime(currentTime);
    }

    public ItvList<TvProgram>[] getCachedEpg(TvChannel[] lineup) {
        return cacheProvider.getCachedEpg(lineup);
    }

    /**
     * The index comes from the unfiltered lineup.
     */
    public ItvList<TvProgram> getCachedEpg(TvChannel channel) {
        int number = findChannel(channel, channelLineup);
        return cacheProvider.getChannelEpg(number);
    }

    /**
     * Only schedules and channels are handled; other types return null. Reflection failures during
     * parsing are logged and also give null. A schedule's details are cached under the requested
     * asset, which is the key getFromCache will use, not under the parsed result.
     */
    protected CommonInfo getDetailedInfo(CommonInfo asset) throws EdgeCommException, IOException, InstantiationException {
        CommonInfo result = null;
        try {
            switch (asset.getType()) {
                case TV_SCHEDULE:
                    result = ItvJSONParser.parse(ItvTvAssetObject.class, edgeManager.getDetails(asset));
                    setChannelForProgram((TvProgram)result);
                    if(asset instanceof TvProgram) {
                        putProgramInCache((TvProgram)asset, (VideoDetails)result);
                    }
                    break;
                case TV_CHANNEL:
                    result = ItvJSONParser.parse(ItvChannelObject.class, edgeManager.getDetails(asset));
                    channelsCache.put(asset.getUri(), (ItvChannelObject)result);
                    break;
            }
        } catch (NoSuchMethodException nsme) {
            ItvLog.w(TAG, nsme.toString(), nsme);
        } catch (IllegalAccessException iae) {
            ItvLog.w(TAG, iae.toString());
        } catch (IllegalArgumentException iae) {
            ItvLog.w(TAG, iae.toString(), iae);
        } catch (InvocationTargetException ite) {
            ItvLog.w(TAG, ite.toString(), ite);
        }
        return result;
    }

    private ItvTrailerObject getTrailerObject(ItvTvAssetObject asset) throws InstantiationException {
        try {
            // Any fetch or parse failure yields an empty ItvTrailerObject rather than null. Only
            // InstantiationException propagates.
            return ItvJSONParser.parse(ItvTrailerObject.class, edgeManager.getTrailer(asset));
        } catch (EdgeCommException e) {
            ItvLog.w(TAG, e.toString());
        } catch (NoSuchMethodException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        }
        return new ItvTrailerObject();
    }

    public ItvTrailerObject getTrailer(ItvTvAssetObject details) throws InstantiationException {
        // Returns null only when no details object is given.
        return details != null ? getTrailerObject(details) : null;
    }

    @Override
    public CommonInfo get(CommonInfo parent) throws EdgeCommException, IOException, InstantiationException {
        CommonInfo cached = null;
        if(parent.getUri() != null) {
            cached = getFromCache(parent);
        }

        if(cached == null) {
            cached = getDetailedInfo(parent);
        }
        return cached;
    }

    private void putProgramInCache(TvProgram program, VideoDetails asset) {
        long currentTime = System.currentTimeMillis();
        // The program is first removed from all three maps, so it ends up in at most one of them.
        pastSchedulesCache.remove(program);
        presentSchedulesCache.remove(program);
        futureSchedulesCache.remove(program);
        // only programs that have not started yet are cached
        if(program.getEndDateTime() >= currentTime && program.getStartDateTime() >= currentTime) {
            futureSchedulesCache.put(program, asset);
        }
    }

    /**
     * The map is chosen from the program's times at the moment of lookup. A program stored while
     * upcoming is therefore looked up in a different map once it has started.
     */
    private CommonInfo getFromCache(CommonInfo item) {
        CommonInfo info;
        if (item instanceof TvChannel) {
            info = channelsCache.get(item.getUri());
        } else if (item instanceof TvProgram) {
            TvProgram program = (TvProgram)item;
            long currentTime = System.currentTimeMillis();
            info = program.getEndDateTime() < currentTime ? pastSchedulesCache.get(program) : (program.getStartDateTime() < currentTime ? presentSchedulesCache.get(program) : futureSchedulesCache.get(program));
        } else {
            info = null;
        }
        return info;
    }

    @Override
    public CommonInfo parse(JSONObject parent) {
        CommonInfo info;
        try {
            info = ItvJSONParser.parse(ItvObjectType.valueOf(parent.getString("contentType")).getDefaultClass(), parent);
            if(info instanceof TvProgram) {
                setChannelForProgram((TvProgram)info);
            }
        } catch (Exception e) {
            ItvLog.w(TAG, e.toString());
            info = null;
        }
        return info;
    }

    /**
     * These package-private methods expose the reverse-EPG flag, update notification and queued
     * execution to classes in this package.
     */
    boolean isReverseEpgEnabled() {
        return reverseEpgEnabled;
    }

    void notifyForUpdate(CommonInfo channel) {
        notifyForUpdate(channel, null);
    }

    void queueForExecution(Runnable runnable, long priority1, long priority2) {
        execute(runnable, priority1, priority2);
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    /**
     * Extends Throwable directly, so it is checked and is not caught by catch (Exception). The
     * message includes the current time in milliseconds.
     */
    public static class EpgNotCollectedException extends Throwable {

        private static final long serialVersionUID = 8080307246009297963L;
        public TvChannel channel;

        private EpgNotCollectedException(TvChannel channel) {
            super(channel.getTitle() + " is still missing EPG data for " + System.currentTimeMillis());
            this.channel = channel;
        }

    }

    /**
     * The cycling order in getNextFilteredLineup follows the session's filter list, not the order
     * declared here.
     */
    public enum ChannelFilter {
        ALL,
        CATCHUP_ENABLED,
        HLS_CHANNELS
    }
}
