package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.RecordingsDataManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The recording rules the screens rest on, through the core against the remote scheduler stand-in
 * as seeded (customer C100): the Harbour Lights series on the network DVR since three days, The
 * Long Harbour at 09:00 tomorrow on the one-tuner box, and Weather Today at the same time on the
 * box, at risk.
 */
public class RecordingsRulesTest extends StandInTest {

    private static final long HOUR = 3600000L;

    /** Counts the recordings updates the app's screens would be told of (the listener is held weakly). */
    private static final AtomicInteger refreshes = new AtomicInteger();
    private static final DataUpdateListener counter = new DataUpdateListener() {
        @Override
        public void onDataManagerUpdate(AbsDataManager manager, CommonInfo source, Exception e) {
            if (manager instanceof RecordingsDataManager) refreshes.incrementAndGet();
        }
    };

    private static void awaitRefreshes(int count) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; refreshes.get() < count && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(refreshes.get() >= count);
    }

    /** Logs in; the session refreshes the recordings once it has logged in to the scheduler. */
    private static RecordingsDataManager refreshedRecordings() throws Exception {
        refreshes.set(0);
        AbsDataManager.setDataUpdateListener(counter);
        RecordingsDataManager recordings = login("1001", "alex-pass").getRecordings();
        awaitRefreshes(1);
        return recordings;
    }

    private static long tomorrowAt(int hour) {
        return LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() + hour * HOUR;
    }

    @Test
    public void guideStatesComeFromTheTaskStates() throws Exception {
        RecordingsDataManager recordings = refreshedRecordings();
        EpgDataManager epg = ItvSession.getInstance().getEpg();
        TvChannel[] lineup = epg.getChannelLineup();
        long from = tomorrowAt(9);
        int span = (int) (12 * HOUR / 1000);
        epg.getMultithreadedEpgPage(0, 4, from, span, lineup);
        EpgPage page = null;
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            page = epg.optEpgPage(0, 4, from, span, lineup);
            if (page.getProgram(3, from) != null && page.getProgram(0, tomorrowAt(20)) != null) break;
        }
        TvProgram kitchenDuel = page.getProgram(0, from), harbourLights = page.getProgram(0, tomorrowAt(20));
        TvProgram weather = page.getProgram(1, from), longHarbour = page.getProgram(3, from);
        assertEquals("Harbour Lights", harbourLights.getTitle());
        assertEquals("Weather Today", weather.getTitle());
        assertEquals("The Long Harbour", longHarbour.getTitle());

        // "IDLE.SCHEDULED" tasks of a series and of a single airing, an "IDLE.ATRISK" one, none
        assertEquals(Task.SERIES_RECORDING, recordings.getScheduledState(harbourLights));
        assertEquals(Task.SINGLE_RECORDING, recordings.getScheduledState(longHarbour));
        assertEquals(Task.SINGLE_RECORDING_DISABLED, recordings.getScheduledState(weather));
        assertEquals(Task.UNSCHEDULED, recordings.getScheduledState(kitchenDuel));
        // and the page the guide draws carries the same marks
        assertEquals(Task.SINGLE_RECORDING_DISABLED, weather.isScheduled());
        assertEquals(Task.SERIES_RECORDING, harbourLights.isScheduled());
    }

    @Test
    public void seriesAreGroupedAroundTheAiringClosestToNowAndSorted() throws Exception {
        RecordingsDataManager recordings = refreshedRecordings();
        long now = System.currentTimeMillis();
        ArrayList<UIRecItem> groups = recordings.getAllRecordings(now);
        ArrayList<ArrayList<UIRecItem>> children = RecordingsDataManager.expandRecordings(groups);

        UIRecItem series = null;
        for (int i = 0; i < groups.size(); i++) {
            UIRecItem group = groups.get(i);
            if (group.getTitle().equals("Harbour Lights")) {
                series = group;
                int recorded = 0, scheduled = 0;
                for (UIRecItem child : children.get(i)) {
                    assertEquals("Harbour Lights", child.getTitle());
                    if (((TvRecording) child).isTask()) scheduled++; else recorded++;
                    assertTrue(Math.abs(group.getStartDateTime() - now) <= Math.abs(child.getStartDateTime() - now));
                }
                assertEquals(3, recorded);
                assertTrue(scheduled >= 7);
            } else {
                // a single airing is a group of its own, with nothing to expand
                assertTrue(children.get(i).isEmpty());
            }
        }
        assertNotNull(series);
        assertEquals(3, groups.size());

        RecordingsDataManager.sortScheduleGroupsByDate(groups, "desc");
        for (int i = 1; i < groups.size(); i++) assertTrue(groups.get(i - 1).getStartDateTime() >= groups.get(i).getStartDateTime());
        RecordingsDataManager.sortScheduleGroupsByTitle(groups, "asc");
        assertEquals("Harbour Lights", groups.get(0).getTitle());
        assertEquals("Weather Today", groups.get(2).getTitle());
        // by device: groups with more items first ("asc"), then by the recorder's name
        RecordingsDataManager.sortScheduleGroupsByDevice(groups, "asc");
        assertEquals("Network DVR", groups.get(0).getDeviceName());
        RecordingsDataManager.sortScheduleGroupsByDevice(groups, "desc");
        assertEquals("Network DVR", groups.get(2).getDeviceName());
        RecordingsDataManager.sortScheduleGroupsByChannel(groups, "asc");
        assertEquals("Cinema Plus", groups.get(0).getChannel().getTitle());
    }

    @Test
    public void quotaPercentageIsTheUsedShareCappedAtAHundred() throws Exception {
        RecordingsDataManager recordings = refreshedRecordings();
        // three hours recorded of twenty
        long used = recordings.getQuotaPair().second;
        assertEquals(20 * HOUR, (long) recordings.getQuotaPair().first);
        assertEquals((int) (used * 100 / (20 * HOUR)), recordings.getQuotaPercentage());
        assertEquals("17h  of 20h  free", recordings.getQuotaString(RuntimeEnvironment.getApplication(),
                R.string.ndvr_values, R.string.hour_short, R.string.minute_short));

        server.remoteScheduler().setQuotaHours("C100", "Network DVR", 2);
        try {
            recordings.resume();
            awaitRefreshes(2);
            assertEquals(100, recordings.getQuotaPercentage());
        } finally {
            server.remoteScheduler().setQuotaHours("C100", "Network DVR", 20);
        }
    }

    @Test
    public void anExpiredSchedulerSessionIsLoggedInAgain() throws Exception {
        RecordingsDataManager recordings = refreshedRecordings();
        server.remoteScheduler().expireSessions();
        // the scheduler now answers 413, on which the app logs in again and repeats the call
        recordings.resume();
        awaitRefreshes(2);
        assertEquals(3, recordings.getAllRecordings(System.currentTimeMillis()).size());
        assertEquals(20 * HOUR, (long) recordings.getQuotaPair().first);
    }
}
