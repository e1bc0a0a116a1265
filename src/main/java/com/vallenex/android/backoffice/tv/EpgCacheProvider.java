package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * EPG cache of one channel lineup. Channel indexes are positions in the lineup given to the
 * constructor, and spans are in seconds. Each row holds the collected programs of a channel, sorted
 * by start time; the subclasses decide which time ranges are fetched and when a range counts as
 * collected. Every returned list is a copy, so callers never see a row change under them.
 */
public abstract class EpgCacheProvider {

    private static final long DEFAULT_UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    private static final Comparator<TvProgram> BY_START = new Comparator<TvProgram>() {
        @Override
        public int compare(TvProgram lhs, TvProgram rhs) {
            return Long.compare(lhs.getStartDateTime(), rhs.getStartDateTime());
        }
    };

    protected final ItvEdgeManager edgeManager;
    protected final EpgDataManager dataManager;
    protected final TvChannel[] lineup;

    private final ItvList<TvProgram>[] epg;
    protected final boolean[] endOfEpgReached;

    @SuppressWarnings("unchecked")
    EpgCacheProvider(ItvEdgeManager edgeManager, EpgDataManager dataManager, TvChannel[] lineup) {
        this.edgeManager = edgeManager;
        this.dataManager = dataManager;
        this.lineup = lineup;
        epg = new ItvList[lineup.length];
        for (int i = 0; i < lineup.length; i++) {
            epg[i] = new ItvList<TvProgram>();
        }
        endOfEpgReached = new boolean[lineup.length];
    }

    public abstract boolean isEpgBeingRequestedFor(int channelIndex, long start, int span);

    public abstract void setEpgBeingRequestedFor(int channelIndex, long start, int span);

    public abstract boolean isEpgCollected(int channelIndex, long start, int span);

    /**
     * Fetches the channel's programs for the span, stores them and notifies the data manager.
     */
    public abstract Runnable getChannelBrowseRunnable(TvChannel channel, long start, int span, Class<? extends TvProgram> clazz);

    /**
     * The cached programs of the span, or null when the channel is unknown or the span is not
     * collected yet.
     */
    public List<TvProgram> getCollectedEpg(int channelIndex, long start, int span) {
        return isValid(channelIndex) && isEpgCollected(channelIndex, start, span) ? getTimeSpan(channelIndex, start, span) : null;
    }

    /**
     * Replaces the cached program with the same URI on the schedule's channel, usually by its
     * detailed version. Returns true if a program was replaced.
     */
    public synchronized boolean setSchedule(TvProgram schedule) {
        for (int i = 0; i < lineup.length; i++) {
            if (lineup[i].getChannelId() == schedule.getChannelId()) {
                ItvList<TvProgram> programs = epg[i];
                for (int j = 0; j < programs.size(); j++) {
                    TvProgram program = programs.get(j);
                    if (program != schedule && program.getUri().equals(schedule.getUri())) {
                        programs.set(j, schedule);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * All cached programs of the channel; empty for an unknown index.
     */
    public synchronized ItvList<TvProgram> getChannelEpg(int channelIndex) {
        return isValid(channelIndex) ? new ItvList<TvProgram>(epg[channelIndex]) : new ItvList<TvProgram>();
    }

    /**
     * The cached programs overlapping [start, start + span seconds); empty for an unknown index.
     */
    public synchronized ItvList<TvProgram> getTimeSpan(int channelIndex, long start, int span) {
        ItvList<TvProgram> result = new ItvList<TvProgram>();
        if (isValid(channelIndex)) {
            long end = start + span * 1000L;
            for (TvProgram program : epg[channelIndex]) {
                if (program.getStartDateTime() < end && program.getEndDateTime() > start) {
                    result.add(program);
                }
            }
        }
        return result;
    }

    /**
     * The next time the channel's program changes: the end of the program running now, or the
     * start of the next one. 0 when the cache does not know.
     */
    public long getNextProgramStartTime(TvChannel channel) {
        return getNextChange(indexOf(channel), System.currentTimeMillis());
    }

    /**
     * Start of the last cached program of the channel, or 0 when none is cached.
     */
    public synchronized long getLastProgramStartTime(int channelIndex) {
        if (isValid(channelIndex) && !epg[channelIndex].isEmpty()) {
            return epg[channelIndex].get(epg[channelIndex].size() - 1).getStartDateTime();
        }
        return 0;
    }

    /**
     * True once the server has no programs beyond the cached ones for this channel.
     */
    public synchronized boolean isEndOfEpgReached(int channelIndex) {
        return isValid(channelIndex) && endOfEpgReached[channelIndex];
    }

    public synchronized boolean[] getEndOfEpgReachedData() {
        return endOfEpgReached.clone();
    }

    /**
     * The earliest time after currentTime at which a cached program starts or ends, so what is
     * "now" in the guide changes. Without cached programs after currentTime, one minute later.
     */
    public long getNextEpgUpdateTime(long currentTime) {
        long next = Long.MAX_VALUE;
        for (int i = 0; i < lineup.length; i++) {
            long change = getNextChange(i, currentTime);
            if (change > 0) {
                next = Math.min(next, change);
            }
        }
        return next != Long.MAX_VALUE ? next : currentTime + DEFAULT_UPDATE_INTERVAL;
    }

    /**
     * The cached programs of each given channel; channels not in this lineup get an empty list.
     */
    @SuppressWarnings("unchecked")
    public ItvList<TvProgram>[] getCachedEpg(TvChannel[] channels) {
        ItvList<TvProgram>[] result = new ItvList[channels.length];
        for (int i = 0; i < channels.length; i++) {
            result[i] = getChannelEpg(indexOf(channels[i]));
        }
        return result;
    }

    private synchronized long getNextChange(int channelIndex, long time) {
        if (isValid(channelIndex)) {
            // Sorted by start, so the first program ending after time is either running or next.
            for (TvProgram program : epg[channelIndex]) {
                if (program.getStartDateTime() > time) {
                    return program.getStartDateTime();
                }
                if (program.getEndDateTime() > time) {
                    return program.getEndDateTime();
                }
            }
        }
        return 0;
    }

    protected boolean isValid(int channelIndex) {
        return channelIndex >= 0 && channelIndex < lineup.length;
    }

    protected int indexOf(TvChannel channel) {
        if (channel != null) {
            for (int i = 0; i < lineup.length; i++) {
                if (lineup[i].equals(channel)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Parses programs of the given class and gives them their channels.
     */
    protected ItvList<TvProgram> parse(JSONArray programs, Class<? extends TvProgram> clazz) {
        ItvList<TvProgram> result = new ItvList<TvProgram>().parseFromJSONArray(programs, clazz);
        dataManager.setChannelForProgram(result);
        return result;
    }

    /**
     * Adds the programs whose URI is not cached yet, keeping the row sorted by start. Cached
     * programs win, since they may already be detailed. Returns true if the row changed.
     */
    protected synchronized boolean store(int channelIndex, List<TvProgram> programs) {
        ItvList<TvProgram> row = epg[channelIndex];
        HashSet<String> uris = new HashSet<String>();
        for (TvProgram program : row) {
            uris.add(program.getUri());
        }
        boolean changed = false;
        for (TvProgram program : programs) {
            if (uris.add(program.getUri())) {
                row.add(program);
                changed = true;
            }
        }
        if (changed) {
            Collections.sort(row, BY_START);
        }
        return changed;
    }

    /**
     * End of the last cached program of the channel, or 0 when none is cached.
     */
    protected synchronized long getCollectedEnd(int channelIndex) {
        long end = 0;
        for (TvProgram program : epg[channelIndex]) {
            end = Math.max(end, program.getEndDateTime());
        }
        return end;
    }
}
