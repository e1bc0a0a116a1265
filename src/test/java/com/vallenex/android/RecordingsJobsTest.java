/*
 * Runs the app's recordings screens end to end on phone and tablet layouts: listing and sorting
 * recordings, scheduling single and series recordings from the guide, resuming a bookmarked
 * recording into the player error, and re-enabling, cancelling and deleting items. Each test logs
 * in, moves through the UI by clicking views and dispatching touch events, then polls with until()
 * while the main looper idles, so results that arrive through several looper passes can reach the
 * screen. Assertions compare what the lists, dialogs and drawn guide show with the tasks and
 * assets that the remote scheduler behind `server` holds for account C100. The quota test changes
 * that scheduler's quota and restores it in a finally block.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.itvfusion.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The recordings jobs on phone and tablet screens, from the launcher and login, against the remote
 * scheduler stand-in (customer C100: a network DVR with a 20 h quota and the living-room box).
 * The stand-in keeps its state for the whole class, so each test works on its own programmes, and
 * what one test removes (a recorded episode, the seeded recording at risk) no other relies on.
 * Graphics are native so that the guide's record marker can be read from its drawing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingsJobsTest extends AppTest {

    /**
     * Predicate polled by until(). Some implementations also act before they answer, such as
     * tapping the guide, so that action is repeated on every poll until the answer is true.
     */
    private interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds (at most 15 s). */
    private static boolean until(Condition condition) {
        // The deadline uses wall-clock time, so the 15 s is real time and not looper time.
        // idle(20) runs between checks as the loop's update step, which lets queued UI work
        // progress before the next check.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; idle(20)) {
            if (condition.holds()) return true;
        }
        // One last check after the deadline, so a condition that became true during the final idle
        // still passes. Callers wrap the result in assertTrue, except tabletLoginToMain's second
        // wait.
        return condition.holds();
    }

    /** From the launcher through the tablet's account chooser (the first avatar) to the main screen. */
    private static Activity tabletLoginToMain() {
        // On the tablet layout this login leads to an account chooser pager instead of the main
        // screen, so the pager's appearance is awaited first.
        final Activity login = typeLogin(launch(), "1001", "alex-pass");
        assertTrue("no account chooser", until(new Condition() {
            public boolean holds() {
                return login.findViewById(R.id.login_users_pager) != null;
            }
        }));
        // The pager's first page, and on it the first child, which is the first avatar; clicking
        // it picks that account.
        ViewGroup page = (ViewGroup) ((ViewGroup) login.findViewById(R.id.login_users_pager)).getChildAt(0);
        page.getChildAt(0).performClick();
        // Waits, without asserting the outcome, until the login activity has started another
        // activity, which follow(login) then receives.
        until(new Condition() {
            public boolean holds() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        return follow(login);
    }

    /** Taps the tablet action bar tab with this label (its icon carries the label as description). */
    private static void tapTab(Activity main, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches content descriptions
        // that contain the label, ignoring case, so the first match in tree order is the one used.
        main.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue("no tab " + label, !found.isEmpty());
        ((View) found.get(0).getParent()).performClick();
    }

    /** The visible view with this id whose tag is the given object. */
    private static View tagged(View root, int id, Object tag) {
        // Collects every view in the tree with this id, depth-first and including the root, then
        // returns the first whose tag equals the given object. Tags are compared with equals, so
        // an int group position passed by a caller is autoboxed and matched by value. Returns null
        // when nothing matches, and callers that click the result then fail with a
        // NullPointerException.
        ArrayList<View> out = new ArrayList<>();
        collect(root, id, out);
        for (View v : out) if (tag.equals(v.getTag())) return v;
        return null;
    }

    /**
     * Pre-order walk: a view is added before its children are visited, so matches come out in tree
     * order.
     */
    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /**
     * Reads groups from the adapter rather than from row views, so it includes groups scrolled off
     * screen. Each group is cast to UIRecItem.
     */
    private static List<UIRecItem> groups(ExpandableListView list) {
        List<UIRecItem> out = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) out.add((UIRecItem) adapter.getGroup(i));
        return out;
    }

    /**
     * Index of the first group with exactly this title. On a miss the AssertionError lists the
     * groups to show what the list held.
     */
    private static int position(List<UIRecItem> groups, String title) {
        for (int i = 0; i < groups.size(); i++) if (title.equals(groups.get(i).getTitle())) return i;
        throw new AssertionError("no group " + title + " in " + groups);
    }

    /** The network DVR's recorded minutes, summed from the stand-in's assets. */
    private static long recordedMinutes() {
        // recordedDuration is summed in seconds over assets whose "deviceID" is the network DVR,
        // and the total is divided down once at the end. Integer division drops the remainder:
        // 7290 s gives 121 minutes.
        long seconds = 0;
        for (Map<String, Object> asset : server.remoteScheduler().assets("C100")) {
            if ("Network DVR".equals(asset.get("deviceID"))) seconds += ((Number) asset.get("recordedDuration")).longValue();
        }
        return seconds / 60;
    }

    /** The quota bar of the network DVR: 20 h, as much used as the stand-in has recorded. */
    private static void assertQuota(Activity main) {
        assertEquals(View.VISIBLE, main.findViewById(R.id.quota).getVisibility());
        ProgressBar bar = (ProgressBar) main.findViewById(R.id.ndvr_quota_progress);
        // 20 h × 60 = 1200, so the bar's units are minutes.
        assertEquals(20 * 60, bar.getMax());
        // A delta of 1 allows one minute of rounding between this count and the app's: 121 against
        // 122 still passes.
        assertEquals(recordedMinutes(), bar.getProgress(), 1);
        String text = ((TextView) main.findViewById(R.id.ndvr_quota_values)).getText().toString();
        assertTrue(text, text.endsWith("of 20h  free"));
    }

    // ------------------------------------------------------------------------- 1. the lists

    @Test
    public void phoneListsRecordingsByDateAndExpandsASeries() {
        // Phone layout: the first login goes straight to the main screen.
        final Activity main = loginToMain("1001", "alex-pass");
        main.findViewById(R.id.main_content_dvr).performClick();
        idle(300);
        assertQuota(main);

        // After sorting by date, the wait asks for at least two groups so that the ordering loop
        // has a pair to compare.
        main.findViewById(R.id.recordings_sort_date).performClick();
        assertTrue(until(new Condition() {
            public boolean holds() {
                View list = main.findViewById(android.R.id.list);
                return list != null && ((ExpandableListView) list).getExpandableListAdapter().getGroupCount() >= 2;
            }
        }));
        ExpandableListView list = (ExpandableListView) main.findViewById(android.R.id.list);
        List<UIRecItem> groups = groups(list);
        // Start times must not decrease; equal neighbours pass.
        for (int i = 1; i < groups.size(); i++) {
            assertTrue(groups.toString(), groups.get(i - 1).getStartDateTime() <= groups.get(i).getStartDateTime());
        }
        // the seeded series: what it recorded these three days and its coming airings, in one group
        int series = position(groups, "Harbour Lights");
        // The series group must hold at least four children: its recorded episodes and coming
        // airings together.
        assertTrue(list.getExpandableListAdapter().getChildrenCount(series) >= 4);
        // The tree button's tag is its group position, so the int series is matched by value. The
        // first click expands the group and the second collapses it; idle(100) lets each change
        // settle before the check.
        tagged(list, R.id.recordings_item_tree, series).performClick();
        idle(100);
        assertTrue(list.isGroupExpanded(series));
        tagged(list, R.id.recordings_item_tree, series).performClick();
        idle(100);
        assertTrue(!list.isGroupExpanded(series));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSortsRecordingsWithTheToggles() {
        // Tablet layout: login goes through the account chooser, and the recordings open from an
        // action bar tab.
        final Activity main = tabletLoginToMain();
        tapTab(main, "Recordings");
        assertTrue(until(new Condition() {
            public boolean holds() {
                View list = main.findViewById(android.R.id.list);
                return list != null && ((ExpandableListView) list).getExpandableListAdapter().getGroupCount() >= 2;
            }
        }));
        assertQuota(main);
        ExpandableListView list = (ExpandableListView) main.findViewById(android.R.id.list);
        List<UIRecItem> groups = groups(list);
        for (int i = 1; i < groups.size(); i++) {
            // The tablet's default order is ascending by title, ignoring case.
            assertTrue(groups.toString(), groups.get(i - 1).getTitle().compareToIgnoreCase(groups.get(i).getTitle()) <= 0);
        }

        // Two clicks on the channel toggle are followed by a check for descending order by channel
        // title. groups is read again because the adapter's order has changed.
        main.findViewById(R.id.title_channel_btn).performClick();
        main.findViewById(R.id.title_channel_btn).performClick();
        groups = groups(list);
        for (int i = 1; i < groups.size(); i++) {
            assertTrue(groups.toString(), groups.get(i - 1).getChannel().getTitle().compareToIgnoreCase(groups.get(i).getChannel().getTitle()) >= 0);
        }

        // The expand toggle opens every group; each index of the groups read above is checked.
        main.findViewById(R.id.title_expand_btn).performClick();
        for (int i = 0; i < groups.size(); i++) assertTrue(list.isGroupExpanded(i));
    }

    // ------------------------------------------------------------------ 2. record from details

    /** 09:00 tomorrow (the stand-in's guide is in UTC): Kitchen Duel on Vallenex One, The Long Harbour on Cinema Plus. */
    private static long tomorrowAt9() {
        // Midnight UTC tomorrow in epoch milliseconds plus 9 × 3 600 000 = 32 400 000 ms.
        return LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() + 9 * 3600000L;
    }

    /**
     * Down, move and up events of one gesture share the same downTime; the event time is the
     * current uptime and metaState is 0. recycle returns the event to MotionEvent's pool once it
     * has been dispatched.
     */
    private static void touch(View view, int action, long downTime, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Swipes the guide left until the given time is at its left edge, and lets it settle. */
    private static void swipeGuideTo(View guide, long time) {
        // The guide is treated as a 150 dp channel column followed by epg_timeslot_count half-hour
        // slots across the rest of its width, so secondWidth is pixels per second. Example: width
        // 1080 px at density 2 with 6 slots gives (1080 − 300) / 10800 ≈ 0.072 px/s.
        float channelWidth = 150 * guide.getResources().getDisplayMetrics().density;
        float secondWidth = (guide.getWidth() - channelWidth) / (guide.getResources().getInteger(R.integer.epg_timeslot_count) * 30 * 60f);
        long shown;
        try {
            // Called by reflection because guide is typed as View. The result is treated as epoch
            // milliseconds like time. Any reflective failure, including a missing method, becomes
            // an AssertionError.
            shown = (Long) guide.getClass().getMethod("getCurrentTime").invoke(guide);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The difference is divided by 1000 as a long before it is multiplied by the float, so it
        // is truncated to whole seconds. Three hours ahead: 10800 s × 0.072 ≈ 780 px.
        float distance = (time - shown) / 1000 * secondWidth;
        // The drag starts 10 px inside the right edge at mid-height and moves left, which moves
        // the guide forward in time.
        float x = guide.getWidth() - 10, y = guide.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(guide, MotionEvent.ACTION_DOWN, down, x, y);
        // A 20 px move comes before the full distance, so the pointer travels distance + 20 px in
        // total before the up event.
        touch(guide, MotionEvent.ACTION_MOVE, down, x - 20, y);
        touch(guide, MotionEvent.ACTION_MOVE, down, x - 20 - distance, y);
        touch(guide, MotionEvent.ACTION_UP, down, x - 20 - distance, y);
        // the guide snaps to its time slots in an animation
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idle(300);
    }

    /** Taps a programme in the guide: the row of the channel, some minutes after the guide's left edge. */
    private static void tapGuide(View guide, int row, int minutes) {
        // x is the channel column plus the given minutes converted to pixels; y is the 40 dp
        // header plus 56 dp per row plus 28 dp, the middle of that row. Row 1 at density 2: (40 +
        // 56 + 28) × 2 = 248 px.
        float density = guide.getResources().getDisplayMetrics().density;
        float secondWidth = (guide.getWidth() - 150 * density) / (guide.getResources().getInteger(R.integer.epg_timeslot_count) * 30 * 60f);
        float x = 150 * density + minutes * 60 * secondWidth, y = (40 + 56 * row + 28) * density;
        long down = SystemClock.uptimeMillis();
        touch(guide, MotionEvent.ACTION_DOWN, down, x, y);
        touch(guide, MotionEvent.ACTION_UP, down, x, y);
    }

    @Test
    public void phoneRecordsASeriesOnTheBoxAndShowsTheConflict() {
        final Activity main = loginToMain("1001", "alex-pass");
        main.findViewById(R.id.main_content_live_tv).performClick();
        idle(500);
        View guide = main.findViewById(R.id.epg_view);
        swipeGuideTo(guide, tomorrowAt9());
        // The tap is repeated inside the condition because the guide's programmes may not be
        // loaded yet. Each poll taps row 0 at ten minutes past the left edge until the details
        // screen's record button exists.
        assertTrue(until(new Condition() {
            public boolean holds() {
                tapGuide(main.findViewById(R.id.epg_view), 0, 10);
                idle(200);
                return main.findViewById(R.id.details_record_btn) != null;
            }
        }));
        main.findViewById(R.id.details_record_btn).performClick();
        idle(300);

        // The account offers two recorders: the network DVR and the living-room box.
        ViewGroup dvrs = (ViewGroup) main.findViewById(R.id.recordings_dvr_list);
        assertEquals(2, dvrs.getChildCount());
        View box = null;
        // Keeps the last row named "Living room box". box stays null if none matches, and the
        // click below then fails.
        for (int i = 0; i < dvrs.getChildCount(); i++) {
            TextView name = (TextView) dvrs.getChildAt(i).findViewById(R.id.dvr_item_name);
            if (name.getText().toString().equals("Living room box")) box = dvrs.getChildAt(i);
        }
        box.performClick();
        // Clicking a recorder marks it activated; that is the selection the series request uses.
        assertTrue(box.isActivated());
        main.findViewById(R.id.recordings_series_rec).performClick();
        assertTrue(until(new Condition() {
            public boolean holds() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(android.R.id.message) != null;
            }
        }));
        // the box has one tuner, and The Long Harbour is already set to record there at 09:00
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The conflict reaches the user as the generic recording_unhandled_error message, not as a
        // specific conflict text.
        assertEquals(main.getString(R.string.recording_unhandled_error), message.getText().toString());
        // Counts Kitchen Duel tasks on the box: a series gives more than one airing, and exactly
        // one of them, the 09:00 airing that collides with The Long Harbour on the box's single
        // tuner, is at risk.
        int onBox = 0, atRisk = 0;
        for (Map<String, Object> task : server.remoteScheduler().tasks("C100")) {
            if ("Kitchen Duel".equals(task.get("title")) && "127.0.0.1:8101".equals(task.get("deviceId"))) {
                onBox++;
                if ("IDLE.ATRISK".equals(task.get("state"))) atRisk++;
            }
        }
        assertTrue(onBox > 1);
        assertEquals(1, atRisk);
    }

    /** The tablet's preview popup, once it shows the programme's details. */
    private static Dialog preview() {
        // Returns the latest dialog only once it is showing and contains the record button, so
        // polling preview() != null waits for the programme's details to load, not just for the
        // popup to open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.details_record_btn) != null ? dialog : null;
    }

    /**
     * First recorder row whose name matches exactly; AssertionError when there is none.
     */
    private static View dvrNamed(ViewGroup dvrs, String name) {
        for (int i = 0; i < dvrs.getChildCount(); i++) {
            if (name.equals(((TextView) dvrs.getChildAt(i).findViewById(R.id.dvr_item_name)).getText().toString())) {
                return dvrs.getChildAt(i);
            }
        }
        throw new AssertionError("no recorder " + name);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletRecordsAProgrammeOnTheNetworkDvrPastTheQuotaWarning() {
        // a quota of the whole hours the network DVR has recorded is used up
        server.remoteScheduler().setQuotaHours("C100", "Network DVR", recordedMinutes() / 60);
        // The finally block restores the 20 h quota even when the test fails, because assertQuota
        // in the other tests expects a 20 h maximum.
        try {
            final Activity main = tabletLoginToMain();
            tapTab(main, "Guide");
            idle(500);
            // Weather Today again at 12:00 tomorrow, on Vallenex News
            swipeGuideTo(main.findViewById(R.id.epg_view), tomorrowAt9() + 3 * 3600000L);
            // Row 1 must have no record marker before scheduling, so the marker found later comes
            // from this request.
            assertTrue(!hasRecordMarker(main.findViewById(R.id.epg_view), 1));
            assertTrue(until(new Condition() {
                public boolean holds() {
                    tapGuide(main.findViewById(R.id.epg_view), 1, 10);
                    idle(200);
                    return preview() != null;
                }
            }));
            final Dialog preview = preview();
            assertEquals("Weather Today", ((TextView) preview.findViewById(R.id.popup_c1)).getText().toString());
            preview.findViewById(R.id.details_record_btn).performClick();
            idle(200);
            ViewGroup dvrs = (ViewGroup) preview.findViewById(R.id.live_tv_preview_dvr_list);
            assertEquals(2, dvrs.getChildCount());
            dvrNamed(dvrs, "Network DVR").performClick();
            preview.findViewById(R.id.live_tv_preview_single_rec).performClick();
            final ViewFlipper pages = (ViewFlipper) preview.findViewById(R.id.popup_switcher);
            // Choosing a single recording on a full quota switches the flipper to child 4, the
            // page whose continue button is clicked next.
            assertEquals(4, pages.getDisplayedChild());

            preview.findViewById(R.id.btn_quota_warning_continue).performClick();
            assertTrue(until(new Condition() {
                public boolean holds() {
                    // The request is done once the flipper is back on page 2 and the progress
                    // indicator is no longer visible.
                    return pages.getDisplayedChild() == 2 && preview.findViewById(R.id.preview_progress).getVisibility() != View.VISIBLE;
                }
            }));
            boolean scheduled = false;
            for (Map<String, Object> task : server.remoteScheduler().tasks("C100")) {
                // The flag is OR-ed over all tasks; a match needs the title, the network DVR as
                // device and the single-programme status together.
                scheduled |= "Weather Today".equals(task.get("title")) && "Network DVR".equals(task.get("deviceId"))
                        && "SINGLE_PROGRAM".equals(task.get("additionalStatusInfo"));
            }
            assertTrue(scheduled);
            // The popup is dismissed before the guide is polled, and the guide must then draw the
            // marker for the new task.
            preview.dismiss();
            assertTrue(until(new Condition() {
                public boolean holds() {
                    return hasRecordMarker(main.findViewById(R.id.epg_view), 1);
                }
            }));
            // The new recording must also appear as a group on the network DVR in the recordings
            // list.
            tapTab(main, "Recordings");
            assertTrue(until(new Condition() {
                public boolean holds() {
                    View list = main.findViewById(android.R.id.list);
                    if (list == null) return false;
                    for (UIRecItem group : groups((ExpandableListView) list)) {
                        if ("Weather Today".equals(group.getTitle()) && "Network DVR".equals(group.getDeviceName())) return true;
                    }
                    return false;
                }
            }));
        } finally {
            server.remoteScheduler().setQuotaHours("C100", "Network DVR", 20);
        }
    }

    /** Whether the guide draws the (single) record marker at the start of the row's first programme. */
    private static boolean hasRecordMarker(View guide, int row) {
        // Draws the whole guide into an ARGB_8888 bitmap; native graphics mode makes the pixels
        // real, so colours can be compared.
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(guide.getWidth(), guide.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        guide.draw(new android.graphics.Canvas(drawn));
        float density = guide.getResources().getDisplayMetrics().density;
        // One fixed column 11 dp into the first programme cell (150 + 5 + 6 dp) is scanned down
        // the row's band. Row 1 at density 2: x = 322, and y runs from 192 to 303.
        int x = (int) ((150 + 5 + 6) * density);
        for (int y = (int) ((40 + 56 * row) * density); y < (40 + 56 * (row + 1)) * density; y++) {
            // Each channel may differ from the marker colour by less than 8, which absorbs
            // blending with the cell behind it.
            int pixel = drawn.getPixel(x, y);
            // the marker's red (#E53935), drawn nearly opaque
            if (Math.abs(android.graphics.Color.red(pixel) - 0xE5) < 8 && Math.abs(android.graphics.Color.green(pixel) - 0x39) < 8
                    && Math.abs(android.graphics.Color.blue(pixel) - 0x35) < 8) return true;
        }
        return false;
    }

    // ------------------------------------------------------------- 4. play a recorded item

    /** A recorded episode of the seeded series, with a bookmark at 10 minutes set through the edge. */
    private static TvRecording bookmarkedEpisode() throws Exception {
        // Takes the first recorded child titled Harbour Lights across all groups; the episode ==
        // null test keeps the first match. The position 600 is stored as a bookmark through the
        // edge manager and then set back to 0, so the 600 asserted later is read from the bookmark
        // and not from the position.
        ItvSession session = ItvSession.getInstance();
        TvRecording episode = null;
        for (UIRecItem group : session.getRecordings().getAssets(System.currentTimeMillis())) {
            for (UIRecItem child : group.getRecChildren()) {
                if ("Harbour Lights".equals(child.getTitle()) && episode == null) episode = (TvRecording) child;
            }
        }
        assertNotNull(episode);
        ((Playable) episode).setPosition(600);
        session.getEdgeManager().setBookmark((Playable) episode);
        ((Playable) episode).setPosition(0);
        return episode;
    }

    /** Expands the Harbour Lights group of the recordings list and taps the given episode in it. */
    private static void tapEpisode(ExpandableListView list, TvRecording episode) {
        // Expands the group in code and idles so its rows are laid out. Only the rows on screen
        // are searched, since getChildCount counts visible children. The flat position is the
        // first visible position plus the row index, and performItemClick sends the list's own
        // item click. An episode scrolled out of view ends in an AssertionError.
        int series = position(groups(list), "Harbour Lights");
        list.expandGroup(series);
        idle(200);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getTag() instanceof TvRecording && ((TvRecording) row.getTag()).getId().equals(episode.getId())) {
                int flat = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
                return;
            }
        }
        throw new AssertionError("episode not shown");
    }

    /** The player stand-in refused its licence after the source was opened (the player's own error). */
    private static boolean playerRefusedItsLicence() {
        // Searches every log message Robolectric captured in this test for the player's
        // licence-failure text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains("VO_OSMP_CB_LICENSE_FAIL")) return true;
        }
        return false;
    }

    private static boolean playbackErrorShown(Activity main) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // message stays null when there is no dialog, it is not showing, or it has no message
        // view.
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message != null && message.getText().toString().equals(main.getString(R.string.playback_error));
    }

    @Test
    public void phoneResumesARecordingToThePlayerError() throws Exception {
        final Activity main = loginToMain("1001", "alex-pass");
        // The bookmark is set before the recordings open, so the details screen can offer to
        // resume.
        final TvRecording episode = bookmarkedEpisode();
        main.findViewById(R.id.main_content_dvr).performClick();
        idle(300);
        main.findViewById(R.id.recordings_sort_title).performClick();
        assertTrue(until(new Condition() {
            public boolean holds() {
                return main.findViewById(android.R.id.list) != null;
            }
        }));
        tapEpisode((ExpandableListView) main.findViewById(android.R.id.list), episode);
        // The resume button must exist and be enabled; on the phone the details replace the list
        // in the main activity.
        assertTrue(until(new Condition() {
            public boolean holds() {
                View resume = main.findViewById(R.id.details_resume_btn);
                return resume != null && resume.isEnabled();
            }
        }));
        main.findViewById(R.id.details_resume_btn).performClick();
        assertTrue(until(new Condition() {
            public boolean holds() {
                return playbackErrorShown(main);
            }
        }));
        // Playback fails in the player itself after the source opens, and the bookmark is still
        // 600 after the failure.
        assertTrue(playerRefusedItsLicence());
        assertEquals(600, ItvSession.getInstance().getEdgeManager().getRecordingsBookmark(episode));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletResumesARecordingToThePlayerError() throws Exception {
        final Activity main = tabletLoginToMain();
        final TvRecording episode = bookmarkedEpisode();
        tapTab(main, "Recordings");
        assertTrue(until(new Condition() {
            public boolean holds() {
                return main.findViewById(android.R.id.list) != null;
            }
        }));
        tapEpisode((ExpandableListView) main.findViewById(android.R.id.list), episode);
        // On the tablet the details open in a dialog, so the resume button is looked up there and
        // must also be visible.
        assertTrue(until(new Condition() {
            public boolean holds() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                View resume = dialog == null ? null : dialog.findViewById(R.id.details_resume_btn);
                return resume != null && resume.isEnabled() && resume.getVisibility() == View.VISIBLE;
            }
        }));
        ShadowDialog.getLatestDialog().findViewById(R.id.details_resume_btn).performClick();
        assertTrue(until(new Condition() {
            public boolean holds() {
                return playbackErrorShown(main);
            }
        }));
        assertTrue(playerRefusedItsLicence());
        assertEquals(600, ItvSession.getInstance().getEdgeManager().getRecordingsBookmark(episode));
    }

    // ------------------------------------------------------ 3. cancel, re-enable, delete

    private static final String BOX = "127.0.0.1:8101";

    /** The stand-in's task of this title on this recorder, or null. */
    private static Map<String, Object> task(String title, String deviceId) {
        // First task with this title on this device. Returns null once the task is gone, which is
        // how the cancellation checks detect removal.
        for (Map<String, Object> task : server.remoteScheduler().tasks("C100")) {
            if (title.equals(task.get("title")) && deviceId.equals(task.get("deviceId"))) return task;
        }
        return null;
    }

    /**
     * Waits for the recordings list to exist, then returns it.
     */
    private static ExpandableListView recordingsList(final Activity main) {
        assertTrue(until(new Condition() {
            public boolean holds() {
                return main.findViewById(android.R.id.list) != null;
            }
        }));
        return (ExpandableListView) main.findViewById(android.R.id.list);
    }

    /**
     * groups is called twice, each time reading the adapter afresh, and position throws when the
     * title is missing.
     */
    private static UIRecItem group(ExpandableListView list, String title) {
        return groups(list).get(position(groups(list), title));
    }

    /** The single item of this title on the living-room box, or null. */
    private static UIRecItem onTheBox(ExpandableListView list, String title) {
        // Matches title and device name together, because the same title can exist on both
        // recorders.
        for (UIRecItem group : groups(list)) {
            if (title.equals(group.getTitle()) && "Living room box".equals(group.getDeviceName())) return group;
        }
        return null;
    }

    /**
     * Waits until the latest dialog is a support AlertDialog that is showing, then clicks its
     * positive button.
     */
    private static void confirm() {
        assertTrue(until(new Condition() {
            public boolean holds() {
                return ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        }));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void phoneReEnablesCancelsAndDeletesRecordings() throws Exception {
        final Activity main = loginToMain("1001", "alex-pass");
        // the seeded Weather Today at 09:00 tomorrow on the box finds its one tuner taken by The Long Harbour
        assertEquals("IDLE.ATRISK", task("Weather Today", BOX).get("state"));
        main.findViewById(R.id.main_content_dvr).performClick();
        idle(300);
        main.findViewById(R.id.recordings_sort_title).performClick();
        final ExpandableListView list = recordingsList(main);
        assertTrue(until(new Condition() {
            public boolean holds() {
                return onTheBox(list, "Weather Today") != null;
            }
        }));

        // re-enable: a disabled item's button enables it at once
        final UIRecItem disabled = onTheBox(list, "Weather Today");
        // At-risk items are listed as disabled; their management button enables them without a
        // confirmation.
        assertTrue(!disabled.isEnabled());
        // The management button's tag is the item itself, so tagged finds the button by comparing
        // it with the group.
        tagged(list, R.id.recordings_item_management_btn, disabled).performClick();
        assertTrue(until(new Condition() {
            public boolean holds() {
                return onTheBox(list, "Weather Today").isEnabled();
            }
        }));
        // Enabling gives the box's single tuner to Weather Today, so the two tasks swap states:
        // Weather Today is scheduled and The Long Harbour becomes at risk.
        assertEquals("IDLE.SCHEDULED", task("Weather Today", BOX).get("state"));
        assertEquals("IDLE.ATRISK", task("The Long Harbour", BOX).get("state"));

        // cancel it, after the confirmation
        tagged(list, R.id.recordings_item_management_btn, onTheBox(list, "Weather Today")).performClick();
        confirm();
        assertTrue(until(new Condition() {
            public boolean holds() {
                return onTheBox(list, "Weather Today") == null;
            }
        }));
        // After cancelling, the task is gone and The Long Harbour gets the tuner back.
        assertEquals(null, task("Weather Today", BOX));
        assertEquals("IDLE.SCHEDULED", task("The Long Harbour", BOX).get("state"));

        // delete a recorded episode of the series, after the confirmation
        final int series = position(groups(list), "Harbour Lights");
        list.expandGroup(series);
        idle(200);
        TvRecording recorded = null;
        for (UIRecItem child : group(list, "Harbour Lights").getRecChildren()) {
            if (!((TvRecording) child).isTask()) recorded = (TvRecording) child;
        }
        final String id = recorded.getId();
        // The asset count before deletion; exactly one asset must disappear.
        final int before = server.remoteScheduler().assets("C100").size();
        View button = null;
        // Only rows on screen are searched; if the chosen episode's row is not visible, button
        // stays null and the click fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getTag() instanceof TvRecording && id.equals(((TvRecording) row.getTag()).getId())) {
                button = row.findViewById(R.id.recordings_item_management_btn);
            }
        }
        button.performClick();
        confirm();
        // Waits until the adapter's Harbour Lights children no longer include the deleted id.
        assertTrue(until(new Condition() {
            public boolean holds() {
                for (UIRecItem child : group(list, "Harbour Lights").getRecChildren()) {
                    if (id.equals(((TvRecording) child).getId())) return false;
                }
                return true;
            }
        }));
        assertEquals(before - 1, server.remoteScheduler().assets("C100").size());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletCancelsASeriesAndDeletesARecording() {
        // Tablet flow: a series is scheduled from the guide, removed from the preview's schedule
        // page, and then a recorded episode is deleted from the list.
        final Activity main = tabletLoginToMain();
        tapTab(main, "Guide");
        idle(500);
        // Star Pups at 08:00 tomorrow on Little Ones
        swipeGuideTo(main.findViewById(R.id.epg_view), tomorrowAt9() - 3600000L);
        assertTrue(until(new Condition() {
            public boolean holds() {
                tapGuide(main.findViewById(R.id.epg_view), 2, 10);
                idle(200);
                return preview() != null;
            }
        }));
        final Dialog preview = preview();
        preview.findViewById(R.id.details_record_btn).performClick();
        idle(200);
        dvrNamed((ViewGroup) preview.findViewById(R.id.live_tv_preview_dvr_list), "Network DVR").performClick();
        preview.findViewById(R.id.live_tv_preview_series_rec).performClick();
        final ViewFlipper pages = (ViewFlipper) preview.findViewById(R.id.popup_switcher);
        final ViewGroup schedules = (ViewGroup) preview.findViewById(R.id.live_tv_preview_schedules_list);
        // Scheduling is done once page 2 shows more than two schedule rows, and the network DVR
        // must then hold a Star Pups task.
        assertTrue(until(new Condition() {
            public boolean holds() {
                return pages.getDisplayedChild() == 2 && schedules.getChildCount() > 2;
            }
        }));
        assertNotNull(task("Star Pups", "Network DVR"));

        // the first row is the series itself: removing it, after the confirmation, cancels every airing
        schedules.getChildAt(0).findViewById(R.id.rec_schedule_item_button).performClick();
        assertEquals(3, pages.getDisplayedChild());
        preview.findViewById(R.id.btn_yes).performClick();
        // Done once the flipper returns to page 0 and the progress indicator is hidden; no Star
        // Pups task may remain on the network DVR.
        assertTrue(until(new Condition() {
            public boolean holds() {
                return pages.getDisplayedChild() == 0 && preview.findViewById(R.id.preview_progress).getVisibility() != View.VISIBLE;
            }
        }));
        assertEquals(null, task("Star Pups", "Network DVR"));
        preview.dismiss();

        // delete a recorded episode from the list, after the confirmation
        tapTab(main, "Recordings");
        final ExpandableListView list = recordingsList(main);
        list.expandGroup(position(groups(list), "Harbour Lights"));
        idle(200);
        View button = null;
        String id = null;
        // Takes the first visible recorded row that is not a task; the loop stops as soon as a
        // button is found.
        for (int i = 0; i < list.getChildCount() && button == null; i++) {
            View row = list.getChildAt(i);
            if (row.getTag() instanceof TvRecording && !((TvRecording) row.getTag()).isTask()) {
                id = ((TvRecording) row.getTag()).getId();
                button = row.findViewById(R.id.recordings_item_management_btn);
            }
        }
        // deleted is a final copy of id so that the anonymous Condition can read it.
        final String deleted = id;
        button.performClick();
        confirm();
        assertTrue(until(new Condition() {
            public boolean holds() {
                for (UIRecItem child : group(list, "Harbour Lights").getRecChildren()) {
                    if (deleted.equals(((TvRecording) child).getId())) return false;
                }
                return true;
            }
        }));
        // The deleted id must be absent from every asset the scheduler still holds.
        for (Map<String, Object> asset : server.remoteScheduler().assets("C100")) assertTrue(!deleted.equals(asset.get("id")));
    }
}
