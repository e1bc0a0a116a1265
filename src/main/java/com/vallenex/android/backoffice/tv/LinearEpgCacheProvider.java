package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;

import org.json.JSONArray;

/**
 * Caches the EPG of a channel as one continuous line: first the reverse EPG (when enabled), then
 * the edge's EPG pages in order, until the line reaches the end of the requested span. A span
 * counts as collected once the line reaches its end, or once the server has no more pages.
 */
class LinearEpgCacheProvider extends EpgCacheProvider {

    private static final String TAG = LinearEpgCacheProvider.class.getSimpleName();

    private final boolean[] started;
    private final boolean[] fetching;
    // Time up to which the line of each channel has been requested.
    private final long[] requestedUntil;

    LinearEpgCacheProvider(ItvEdgeManager edgeManager, EpgDataManager dataManager, TvChannel[] lineup) {
        super(edgeManager, dataManager, lineup);
        started = new boolean[lineup.length];
        fetching = new boolean[lineup.length];
        requestedUntil = new long[lineup.length];
    }

    @Override
    public synchronized boolean isEpgBeingRequestedFor(int channelIndex, long start, int span) {
        return isValid(channelIndex) && requestedUntil[channelIndex] >= getEnd(start, span);
    }

    @Override
    public synchronized void setEpgBeingRequestedFor(int channelIndex, long start, int span) {
        if (isValid(channelIndex)) {
            requestedUntil[channelIndex] = Math.max(requestedUntil[channelIndex], getEnd(start, span));
        }
    }

    /**
     * An unknown channel counts as collected: there is nothing to fetch for it.
     */
    @Override
    public synchronized boolean isEpgCollected(int channelIndex, long start, int span) {
        return !isValid(channelIndex) || started[channelIndex]
                && (endOfEpgReached[channelIndex] || getCollectedEnd(channelIndex) >= getEnd(start, span));
    }

    /**
     * Each run fetches one step of the channel's line: on the first run the reverse EPG and the
     * first page, afterwards the next page. While the line is short of the requested time the
     * runnable queues itself again. Only one runnable per channel fetches at a time; another one
     * returns at once, and the running one picks up its request. After a failure the request is
     * dropped, so a later page request asks again.
     */
    @Override
    public Runnable getChannelBrowseRunnable(final TvChannel channel, final long start, final int span, final Class<? extends TvProgram> clazz) {
        return new Runnable() {
            @Override
            public void run() {
                final int channelIndex = indexOf(channel);
                synchronized (LinearEpgCacheProvider.this) {
                    if (channelIndex == -1 || fetching[channelIndex]) {
                        return;
                    }
                    fetching[channelIndex] = true;
                }
                boolean changed = false;
                boolean more;
                try {
                    if (!started[channelIndex]) {
                        // Page counters live in the edge manager and outlive an earlier cache.
                        edgeManager.resetPaging(channel);
                        if (dataManager.isReverseEpgEnabled()) {
                            changed = store(channelIndex, parse(edgeManager.getReverseEpg(channel), clazz));
                        }
                        synchronized (LinearEpgCacheProvider.this) {
                            started[channelIndex] = true;
                        }
                    }
                    long collectedEnd = getCollectedEnd(channelIndex);
                    if (!isEndOfEpgReached(channelIndex) && collectedEnd < getRequestedUntil(channelIndex)) {
                        JSONArray json = edgeManager.getNextEpgPage(channel);
                        ItvList<TvProgram> programs = parse(json, clazz);
                        synchronized (LinearEpgCacheProvider.this) {
                            changed |= store(channelIndex, programs);
                            // A short page is the last one; a page that does not extend the line
                            // is treated the same, so paging cannot loop forever.
                            if (json.length() < ItvEdgeManager.REQUEST_PAGE_SIZE || getCollectedEnd(channelIndex) <= collectedEnd) {
                                endOfEpgReached[channelIndex] = true;
                            }
                        }
                    }
                } catch (EdgeCommException | IOException e) {
                    ItvLog.w(TAG, "collecting epg for " + channel.getCallSign() + " failed: " + e.toString());
                    synchronized (LinearEpgCacheProvider.this) {
                        requestedUntil[channelIndex] = 0;
                    }
                } finally {
                    synchronized (LinearEpgCacheProvider.this) {
                        fetching[channelIndex] = false;
                        more = started[channelIndex] && !endOfEpgReached[channelIndex]
                                && getCollectedEnd(channelIndex) < requestedUntil[channelIndex];
                    }
                }
                if (changed) {
                    dataManager.notifyForUpdate(channel);
                }
                if (more) {
                    dataManager.queueForExecution(this, System.currentTimeMillis(), lineup.length - channelIndex);
                }
            }
        };
    }

    private synchronized long getRequestedUntil(int channelIndex) {
        return requestedUntil[channelIndex];
    }

    /**
     * End of the span in ms, not later than the end of the EPG window.
     */
    private long getEnd(long start, int span) {
        return Math.min(start + span * 1000L, dataManager.maxTime);
    }
}
