package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenex.android.analytics.AnalyticsEventFactory;
import com.vallenex.android.analytics.AnalyticsManager;

import org.junit.Test;

import java.util.Map;
import java.util.concurrent.Callable;

/** Analytics, through the app's core. */
public class ServicesTest extends StandInTest {

    /** Runs the main looper until the condition holds (at most 15 s). */
    private static boolean until(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms until 15000 ms have passed, which is about 750 rounds. Idling the main
        // looper each round runs the callbacks that other threads have posted to it.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
        }
        return false;
    }

    @Test
    public void analyticsDeliversABatchOfEvents() throws Throwable {
        ItvSession session = login("1001", "alex-pass");
        // The server is shared by the whole class, so this count is a baseline that leaves out
        // events from earlier tests. The first new event is at index before.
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
        // The recorded event is a map of objects, so String.valueOf compares the account under key
        // "5" whether it came back as a number or as text.
        assertEquals("1001", String.valueOf(event.get("5")));
    }
}
