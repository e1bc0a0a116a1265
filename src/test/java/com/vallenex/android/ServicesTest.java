package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenex.android.analytics.AnalyticsEventFactory;
import com.vallenex.android.analytics.AnalyticsManager;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayerCommunicator;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.remotescheduler.RecordingsDataManager;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The remote scheduler, analytics and the multiscreen relay, through the app's core. */
public class ServicesTest extends StandInTest {

    @After
    public void releaseStb() {
        StbManager.release();
    }

    /** Runs the main looper until the condition holds (at most 15 s). */
    private static boolean until(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
        }
        return false;
    }

    private static List<TvRecording> children(List<UIRecItem> groups) {
        List<TvRecording> out = new ArrayList<>();
        for (UIRecItem group : groups) {
            for (UIRecItem child : group.getRecChildren()) out.add((TvRecording) child);
        }
        return out;
    }

    @Test
    public void recordingsListScheduledAndRecordedItems() throws Exception {
        final RecordingsDataManager recordings = login("1001", "alex-pass").getRecordings();
        assertNotNull("no remote scheduler session", recordings);
        assertTrue(recordings.hasNDVR());

        recordings.resume();
        assertTrue(until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !recordings.getAssets(System.currentTimeMillis()).isEmpty();
            }
        }));
        long now = System.currentTimeMillis();
        List<TvRecording> scheduled = children(recordings.getTasks(now));
        List<TvRecording> recorded = children(recordings.getAssets(now));
        assertFalse(scheduled.isEmpty());
        for (TvRecording task : scheduled) {
            assertTrue(task.isTask());
            assertTrue(task.getTitle(), task.getStartDateTime() + task.getDuration() > now);
        }
        for (TvRecording asset : recorded) {
            assertFalse(asset.isTask());
            assertTrue(asset.getTitle(), asset.getStartDateTime() < now);
        }
        assertTrue(recordings.getQuotaPercentage() > 0);
    }

    @Test
    public void analyticsDeliversABatchOfEvents() throws Throwable {
        ItvSession session = login("1001", "alex-pass");
        final int before = server.analytics().events().size();
        AnalyticsManager.startWorkerThread();
        session.getAnalytics().addEvent(AnalyticsEventFactory.createEvent(AnalyticsEventFactory.Event.ENTER_EPG));
        session.getAnalytics().addEvent(AnalyticsEventFactory.createEvent(AnalyticsEventFactory.Event.EXIT_EPG));
        session.getAnalytics().pause();

        assertTrue(until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.analytics().events().size() >= before + 2;
            }
        }));
        Map<String, Object> event = server.analytics().events().get(before);
        assertEquals("1001", String.valueOf(event.get("5")));
    }

    @Test
    public void stbManagerPullsWhatTheSetTopBoxShows() throws Exception {
        ItvSession session = login("1001", "alex-pass");
        final List<String> pushed = new ArrayList<>();
        StbManager.initialize(ItvFusionApp.getInstance(), session.getSessionData(), ItvScreenType.ANDROID_PHONE, "Test device");
        StbManager.instantiate(ItvFusionApp.getInstance(), session.getSessionData(), session.getEdgeManager());
        final StbManager stb = StbManager.getInstance();
        stb.setPlayerCommunicator(new PlayerCommunicator() {
            public Playable pullContent() {
                return null;
            }

            public boolean pushContent(ItvScreenDevice device, int id, String uri, int position, String source) {
                pushed.add(uri);
                return true;
            }

            public void onNotificationReceived(ItvScreenDevice device, int id, PlayStatus status) {
            }

            public void stopPlayback(int id) {
            }

            public void availableContent(ItvScreenDevice device, int id, String uri, String url) {
            }
        });
        stb.start(ItvFusionApp.getInstance(), 0);

        assertTrue("no set-top box on the relay", until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !stb.getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.PULL).isEmpty();
            }
        }));
        stb.sendPullCommand(stb.getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.PULL).get(0));
        assertTrue("no push answer", until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !pushed.isEmpty();
            }
        }));
        assertEquals(server.setTopBox("C100").showing(), pushed.get(0));
    }
}
