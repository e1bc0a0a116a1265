package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

/**
 * Caches the EPG by whole local days: a channel's day is fetched at once with a time-frame request
 * from midnight to midnight. Only days inside [minTime, maxTime] of the data manager are fetched.
 */
class DailyEpgCacheProvider extends EpgCacheProvider {

    private static final String TAG = DailyEpgCacheProvider.class.getSimpleName();

    // Day starts (local midnight, in ms) per channel.
    private final HashSet<Long>[] collectedDays;
    private final HashSet<Long>[] requestedDays;
    private final HashSet<Long>[] fetchingDays;

    @SuppressWarnings("unchecked")
    DailyEpgCacheProvider(ItvEdgeManager edgeManager, EpgDataManager dataManager, TvChannel[] lineup) {
        super(edgeManager, dataManager, lineup);
        collectedDays = new HashSet[lineup.length];
        requestedDays = new HashSet[lineup.length];
        fetchingDays = new HashSet[lineup.length];
        for (int i = 0; i < lineup.length; i++) {
            collectedDays[i] = new HashSet<Long>();
            requestedDays[i] = new HashSet<Long>();
            fetchingDays[i] = new HashSet<Long>();
        }
    }

    /**
     * True when every day of the span that is not collected has been requested already.
     */
    @Override
    public synchronized boolean isEpgBeingRequestedFor(int channelIndex, long start, int span) {
        if (!isValid(channelIndex)) {
            return false;
        }
        for (long day : getDays(start, span)) {
            if (!collectedDays[channelIndex].contains(day) && !requestedDays[channelIndex].contains(day)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized void setEpgBeingRequestedFor(int channelIndex, long start, int span) {
        if (isValid(channelIndex)) {
            requestedDays[channelIndex].addAll(getDays(start, span));
        }
    }

    /**
     * Unknown channels and spans outside the EPG window count as collected: there is nothing to
     * fetch for them.
     */
    @Override
    public synchronized boolean isEpgCollected(int channelIndex, long start, int span) {
        return !isValid(channelIndex) || collectedDays[channelIndex].containsAll(getDays(start, span));
    }

    /**
     * Fetches, one request per day, the days of the span that are neither collected nor being
     * fetched by another runnable. A failed day is no longer marked as requested, so a later page
     * request asks for it again.
     */
    @Override
    public Runnable getChannelBrowseRunnable(final TvChannel channel, final long start, final int span, final Class<? extends TvProgram> clazz) {
        return new Runnable() {
            @Override
            public void run() {
                int channelIndex = indexOf(channel);
                if (channelIndex == -1) {
                    return;
                }
                long today = getDayStart(System.currentTimeMillis());
                long lastDay = getDayStart(dataManager.maxTime - 1);
                boolean changed = false;
                for (long day : getDays(start, span)) {
                    synchronized (DailyEpgCacheProvider.this) {
                        if (collectedDays[channelIndex].contains(day) || !fetchingDays[channelIndex].add(day)) {
                            continue;
                        }
                    }
                    try {
                        JSONArray json = edgeManager.getTimeFrame(day, getNextDayStart(day), channel);
                        ItvList<TvProgram> programs = parse(json, clazz);
                        synchronized (DailyEpgCacheProvider.this) {
                            changed |= store(channelIndex, programs);
                            collectedDays[channelIndex].add(day);
                            // An empty day from today on means the server has no more programs.
                            if (day == lastDay || (json.length() == 0 && day >= today)) {
                                endOfEpgReached[channelIndex] = true;
                            }
                        }
                    } catch (EdgeCommException | IOException e) {
                        ItvLog.w(TAG, "collecting epg for " + channel.getCallSign() + " failed: " + e.toString());
                    } finally {
                        synchronized (DailyEpgCacheProvider.this) {
                            fetchingDays[channelIndex].remove(day);
                            requestedDays[channelIndex].remove(day);
                        }
                    }
                }
                if (changed) {
                    dataManager.notifyForUpdate(channel);
                }
            }
        };
    }

    /**
     * Start of every day overlapping [start, start + span seconds), clipped to the EPG window.
     */
    private List<Long> getDays(long start, int span) {
        List<Long> days = new ArrayList<Long>();
        long end = Math.min(start + span * 1000L, dataManager.maxTime);
        for (long day = getDayStart(Math.max(start, dataManager.minTime)); day < end; day = getNextDayStart(day)) {
            days.add(day);
        }
        return days;
    }

    private static long getDayStart(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static long getNextDayStart(long dayStart) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayStart);
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }
}
