package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.visualon.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.utils.LayoutUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backoffice.stub.BackOffice;

/**
 * Playback, parental control and the stream limit, on phone and tablet screens. Every
 * local playback ends in the player stand-in's licence refusal, shown as the app's playback error;
 * each test checks the URL and start position the player was opened with and that error.
 * <p>
 * Tablet tests log the session in through the core, as the login screen leaves it (the layout set
 * up for a tablet first), and start the tablet main screen.
 */
public class PlaybackJobsTest extends AppTest {

    private static final String PLAYBACK_ERROR = "This video cannot be played.";

    /** Channel 103 plays no HLS in these tests: a channel without a playable resource. */
    @org.junit.BeforeClass
    public static void channelWithoutStream() {
        server.setChannelHls(103, false);
    }

    /** The main screen of the running test. */
    private static Activity current;

    /** Leaves the main screen (so its background work ends with it) and resets the licence check. */
    @After
    public void leaveMainScreen() {
        VOCommonPlayerImpl.licenceCheckMillis = 0;
        if (current != null) {
            pass(200);
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            instrumentation.callActivityOnPause(current);
            instrumentation.callActivityOnStop(current);
            instrumentation.callActivityOnDestroy(current);
            current = null;
        }
    }

    // ------------------------------------------------------------------------- watch

    @Test
    public void phoneWatchesLiveChannelFromGuide() throws Exception {
        watchLiveChannelFromGuide(phoneMain("1001", "alex-pass"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletWatchesLiveChannelFromGuide() throws Exception {
        watchLiveChannelFromGuide(tabletMain("1001", "alex-pass"));
    }

    private void watchLiveChannelFromGuide(Activity main) throws Exception {
        EpgView epg = guide(main);
        int streamRequests = thisDevice().streamRequests();

        tapChannel(epg, 1);

        assertPlaybackRefused(main, "/media/live/102.m3u8", 0);
        awaitTrue("stream request reported", () -> thisDevice().streamRequests() > streamRequests);
    }

    @Test
    public void phoneZapsWithFullscreenSwipes() throws Exception {
        zapWithSwipes(phoneMain("1001", "alex-pass"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletZapsWithFullscreenSwipes() throws Exception {
        zapWithSwipes(tabletMain("1001", "alex-pass"));
    }

    /**
     * The swipes come while the player still checks its licence (a check that takes a while, as
     * on a device); channel 103 has no playable resource, so the zap skips it both ways. Channel
     * 104's late films are above Alex's limits, so the zap runs unlocked whatever the hour.
     */
    private void zapWithSwipes(Activity main) throws Exception {
        VOCommonPlayerImpl.licenceCheckMillis = 5000;
        EpgView epg = guide(main);
        menu(main, R.id.menu_unlock);
        enterPin("1234", R.string.unlock_title);
        int opened = VOCommonPlayerImpl.openedUrls().size();

        tapChannel(epg, 1);
        awaitOpened(opened + 1);
        fullscreen(main);
        swipe(main, true);
        awaitOpened(opened + 2);
        swipe(main, false);
        awaitOpened(opened + 3);

        List<String> urls = VOCommonPlayerImpl.openedUrls();
        assertEquals(server.address() + "/media/live/102.m3u8", urls.get(opened));
        assertEquals(server.address() + "/media/live/104.m3u8", urls.get(opened + 1));
        assertPlaybackRefused(main, "/media/live/102.m3u8", 0);
    }

    @Test
    public void phoneWatchesCatchUpFromGuide() throws Exception {
        watchCatchUpFromGuide(phoneMain("1001", "alex-pass"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletWatchesCatchUpFromGuide() throws Exception {
        watchCatchUpFromGuide(tabletMain("1001", "alex-pass"));
    }

    /** On the news channel, whose programmes are all within Alex's limits and last up to 6 hours. */
    private void watchCatchUpFromGuide(Activity main) throws Exception {
        EpgView epg = guide(main);
        clickText(main, "Yesterday");
        pass(1500);
        long at = leftEdge(epg) + TimeUnit.MINUTES.toMillis(40);

        tapProgramme(main, epg, 1, at);
        click(detailsButton(main, R.id.details_play_btn));

        String url = assertPlaybackRefused(main, "/media/catchup/102-", 0);
        long start = TimeUnit.MINUTES.toMillis(startMinute(url));
        assertTrue(url, start <= at && at - start < TimeUnit.HOURS.toMillis(6));
    }

    @Test
    public void phoneRestartsRunningProgramme() throws Exception {
        restartRunningProgramme(phoneMain("1001", "alex-pass"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletRestartsRunningProgramme() throws Exception {
        restartRunningProgramme(tabletMain("1001", "alex-pass"));
    }

    /**
     * A restart plays the programme's own stream from its start: a negative offset from now. The
     * guide opens on the half hour now is in, and programmes change on the half hour only, so its
     * middle is in the programme running now (on the news channel, within Alex's limits).
     */
    private void restartRunningProgramme(Activity main) throws Exception {
        EpgView epg = guide(main);

        tapProgramme(main, epg, 1, leftEdge(epg) + TimeUnit.MINUTES.toMillis(15));
        click(detailsButton(main, R.id.details_restart_btn));

        String url = awaitPlaybackError(main);
        assertTrue(url, url.startsWith(server.address() + "/media/restart/102-"));
        long sinceStart = (System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(startMinute(url))) / 1000;
        assertEquals(-sinceStart, startPosition(main), 30);
    }

    @Test
    public void phoneResumesFreeAssetAtItsBookmark() throws Exception {
        resumeFreeAssetAtBookmark(phoneMain("1001", "alex-pass"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletResumesFreeAssetAtItsBookmark() throws Exception {
        resumeFreeAssetAtBookmark(tabletMain("1001", "alex-pass"));
    }

    /** The bookmark was left by another screen of the same account. */
    private void resumeFreeAssetAtBookmark(Activity main) throws Exception {
        new OtherScreen("1001", "alex-pass", null, null).bookmark("a-skies", 754);
        onDemand(main, "Movies", null, "Open Skies");

        click(detailsButton(main, R.id.details_resume_btn));

        assertPlaybackRefused(main, "/media/vod/a-skies.m3u8", 754);
    }

    @Test
    public void phoneWatchesTrailer() throws Exception {
        watchTrailer(phoneMain("1001", "alex-pass"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletWatchesTrailer() throws Exception {
        watchTrailer(tabletMain("1001", "alex-pass"));
    }

    private void watchTrailer(Activity main) throws Exception {
        onDemand(main, "Movies", null, "The Glass Orchard");

        click(detailsButton(main, R.id.details_trailer_btn));

        assertPlaybackRefused(main, "/media/trailer/t-orchard.m3u8", 0);
    }

    // ------------------------------------------------------------------------ gating

    @Test
    @Config(qualifiers = TABLET)
    public void tabletRentsUnpaidAssetWithPinBeforeItPlays() throws Exception {
        Activity main = tabletMain("1001", "alex-pass");
        onDemand(main, "Series", null, "Harbour Lights: season 1 pack");
        assertFalse(shown(main, R.id.details_play_btn));

        click(detailsButton(main, R.id.details_rent_btn));
        enterPin("1234", R.string.confirm_purchase);

        assertPlaybackRefused(main, "/media/vod/a-hl-arrival.m3u8", 0);
    }

    @Test
    public void phoneSaysWhenAssetIsDeniedOnThisDevice() throws Exception {
        deniedAssetIsSaid(phoneMain("1001", "alex-pass"), R.id.details_c11);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSaysWhenAssetIsDeniedOnThisDevice() throws Exception {
        deniedAssetIsSaid(tabletMain("1001", "alex-pass"), R.id.popup_c14);
    }

    private void deniedAssetIsSaid(Activity main, int messageView) throws Exception {
        onDemand(main, "Movies", "Thriller", "The Quiet Signal");

        TextView message = (TextView) await("details", () -> find(main, messageView));
        awaitTrue("denial said", () -> "Playback is not allowed on this device".contentEquals(message.getText()));
        assertFalse(shown(main, R.id.details_play_btn));
        assertFalse(shown(main, R.id.details_rent_btn));
    }

    @Test
    public void phoneRefusesChannelWithoutPlayableResource() throws Exception {
        refuseChannelWithoutResource(phoneMain("1001", "alex-pass"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletRefusesChannelWithoutPlayableResource() throws Exception {
        refuseChannelWithoutResource(tabletMain("1001", "alex-pass"));
    }

    private void refuseChannelWithoutResource(Activity main) throws Exception {
        EpgView epg = guide(main);
        int opened = VOCommonPlayerImpl.openedUrls().size();

        tapChannel(epg, 2);

        Dialog dialog = awaitDialogSaying("This channel cannot be watched on this device.");
        assertEquals("Channel unavailable", title(dialog));
        assertEquals(opened, VOCommonPlayerImpl.openedUrls().size());
    }

    // ------------------------------------------------------------------- stream limit

    @Test
    public void phoneStopsAtStreamLimitAndListsDevices() throws Exception {
        stopAtStreamLimit(phoneMain("1001", "alex-pass"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletStopsAtStreamLimitAndListsDevices() throws Exception {
        stopAtStreamLimit(tabletMain("1001", "alex-pass"));
    }

    /**
     * Both of the customer's streams are taken by two other screens; the licence check takes a
     * while, as on a device, so the server's answer comes first.
     */
    private void stopAtStreamLimit(Activity main) throws Exception {
        OtherScreen tv = new OtherScreen("1001", "alex-pass", "0A0000000001", "Living room TV");
        OtherScreen laptop = new OtherScreen("1002", "mia-pass", "0A0000000002", "Mia's laptop");
        tv.stream(true);
        laptop.stream(true);
        try {
            VOCommonPlayerImpl.licenceCheckMillis = 8000;
            EpgView epg = guide(main);

            tapChannel(epg, 1);

            Dialog dialog = awaitDialogTitled("Unable to play video");
            String message = message(dialog);
            assertTrue(message, message.contains("Your stream limit (2) is reached"));
            assertTrue(message, message.contains("Living room TV, Mia's laptop"));
            assertFalse(((SharedMain) main).getPlayer().isActive());
            click(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE));
            Intent link = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(main.getString(R.string.url_stream_management), link.getDataString());
        } finally {
            tv.stream(false);
            laptop.stream(false);
        }
    }

    // ---------------------------------------------------------------- parental control

    @Test
    public void phoneAsksPinBeforeRestrictedAssetDetails() throws Exception {
        restrictedAssetAsksPin(phoneMain("1001", "alex-pass"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletAsksPinBeforeRestrictedAssetDetails() throws Exception {
        restrictedAssetAsksPin(tabletMain("1001", "alex-pass"));
    }

    /** Blackwater Run (R) is above Alex's movie limit (PG-13): shown locked until the PIN. */
    private void restrictedAssetAsksPin(Activity main) throws Exception {
        onDemand(main, "Movies", "Thriller", null);
        View tile = await("locked tile", () -> findItem(main, "/api/vod/asset/a-blackwater"));
        assertNotNull(findText(tile, "Restricted"));

        click(tile);
        assertFalse(shown(main, R.id.details_rent_btn));
        enterPin("1234", R.string.unlock_title);

        assertFalse(ItvSession.getInstance().getParental().isLocked());
        assertNotNull(detailsButton(main, R.id.details_rent_btn));
    }

    @Test
    public void phoneUnlocksRestrictedChannelWithPinAndPlays() throws Exception {
        unlockRestrictedChannel(phoneMain("1002", "mia-pass"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletUnlocksRestrictedChannelWithPinAndPlays() throws Exception {
        unlockRestrictedChannel(tabletMain("1002", "mia-pass"));
    }

    /**
     * For Mia (kids account) every programme on the news channel is above her limit; it unlocks
     * with the parent's PIN (the primary account's, 1234), not with her own.
     */
    private void unlockRestrictedChannel(Activity main) throws Exception {
        EpgView epg = guide(main);
        int opened = VOCommonPlayerImpl.openedUrls().size();

        tapChannel(epg, 1);
        EditText pin = enterPin("0000", R.string.unlock_title);
        assertEquals(main.getString(R.string.wrong_pin), pin.getHint().toString());
        assertEquals(opened, VOCommonPlayerImpl.openedUrls().size());
        enterPin("1234", R.string.unlock_title);

        assertPlaybackRefused(main, "/media/live/102.m3u8", 0);
        assertEquals(opened + 1, VOCommonPlayerImpl.openedUrls().size());
    }

    @Test
    public void phoneUnlockMenuUnlocksUntilTimeout() throws Exception {
        unlockUntilTimeout(phoneMain("1001", "alex-pass"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletUnlockMenuUnlocksUntilTimeout() throws Exception {
        unlockUntilTimeout(tabletMain("1001", "alex-pass"));
    }

    /** Alex's unlock timeout is 60 minutes. */
    private void unlockUntilTimeout(Activity main) throws Exception {
        ParentalControlManager parental = ItvSession.getInstance().getParental();
        assertTrue(parental.isLocked());

        menu(main, R.id.menu_unlock);
        enterPin("1234", R.string.unlock_title);

        assertFalse(parental.isLocked());
        assertEquals(main.getString(R.string.lock), menuItem(main, R.id.menu_unlock).getTitle().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertFalse(parental.isLocked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(parental.isLocked());
        assertEquals(main.getString(R.string.unlock), menuItem(main, R.id.menu_unlock).getTitle().toString());
    }

    @Test
    public void phoneRelocksWhenResumedFromOutside() throws Exception {
        relockOnResume(phoneMain("1001", "alex-pass"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletRelocksWhenResumedFromOutside() throws Exception {
        relockOnResume(tabletMain("1001", "alex-pass"));
    }

    private void relockOnResume(Activity main) throws Exception {
        ParentalControlManager parental = ItvSession.getInstance().getParental();
        menu(main, R.id.menu_unlock);
        enterPin("1234", R.string.unlock_title);
        assertFalse(parental.isLocked());

        // the user leaves for another app and comes back
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        pass(300);

        assertTrue(parental.isLocked());
    }

    // ----------------------------------------------------------------------------------- rules

    /**
     * The server marks what is above the account's limits, on the TV and the movie scale; the app
     * holds those back while locked only. Alex: TV-14 and PG-13 are his limits, R is above.
     */
    @Test
    public void ratingAtTheLimitIsAllowedAndAboveItOnlyWhenUnlocked() throws Exception {
        ItvSession session = login("1001", "alex-pass");
        ParentalControlManager parental = session.getParental();
        CommonInfo atTvLimit = AbsDataManager.get("/api/vod/asset/a-hl-arrival", session.getEdgeManager());
        CommonInfo atMovieLimit = AbsDataManager.get("/api/vod/asset/a-orchard", session.getEdgeManager());
        CommonInfo above = AbsDataManager.get("/api/vod/asset/a-blackwater", session.getEdgeManager());

        parental.lock();
        assertFalse(atTvLimit.isRestricted());
        assertFalse(atMovieLimit.isRestricted());
        assertTrue(above.isRestricted());
        assertTrue(parental.unlock("1234"));
        assertFalse(above.isRestricted());
    }

    /**
     * With one of the two streams free the server allows it: playback goes on to the player. The
     * licence check takes a while, so a refusal by the server would have been shown first.
     */
    @Test
    public void streamWithinTheLimitReachesThePlayer() throws Exception {
        OtherScreen tv = new OtherScreen("1001", "alex-pass", "0A0000000001", "Living room TV");
        tv.stream(true);
        try {
            VOCommonPlayerImpl.licenceCheckMillis = 3000;
            Activity main = phoneMain("1001", "alex-pass");
            int streamRequests = thisDevice().streamRequests();

            tapChannel(guide(main), 1);

            assertPlaybackRefused(main, "/media/live/102.m3u8", 0);
            assertTrue(thisDevice().streamRequests() > streamRequests);
        } finally {
            tv.stream(false);
        }
    }

    // ------------------------------------------------------------------------------- helpers

    /** The phone main screen, from the launcher through the login form. */
    private static Activity phoneMain(String account, String password) {
        current = loginToMain(account, password);
        return current;
    }

    /** The tablet main screen, with the session logged in through the core. */
    private static Activity tabletMain(String account, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LayoutUtils.initialize(app, app.getResources().getDisplayMetrics(), true);
        login(account, password);
        final Activity main = Robolectric.buildActivity(
                com.vallenex.android.itvfusion.devices.tablets.MainActivity.class).setup().get();
        current = main;
        awaitTrue("tabs", () -> actionBar(main).getTabCount() > 0);
        return main;
    }

    private static ActionBar actionBar(Activity main) {
        return ((AppCompatActivity) main).getSupportActionBar();
    }

    private static boolean isTablet(Activity main) {
        return main instanceof com.vallenex.android.itvfusion.devices.tablets.MainActivity;
    }

    private static void selectTab(Activity main, String text) {
        ActionBar bar = actionBar(main);
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (text.contentEquals(bar.getTabAt(i).getText())) {
                bar.selectTab(bar.getTabAt(i));
                pass(300);
                return;
            }
        }
        throw new AssertionError("no tab " + text);
    }

    /** Opens the guide and returns it once it is laid out. */
    private static EpgView guide(Activity main) throws Exception {
        if (isTablet(main)) {
            selectTab(main, "TV Guide");
        } else {
            click(main.findViewById(R.id.main_content_live_tv));
        }
        EpgView epg = await("guide", () -> {
            EpgView view = (EpgView) find(main, R.id.epg_view);
            return view != null && view.getWidth() > 0 && view.getChannelLineup().length > 0 ? view : null;
        });
        pass(500);
        return epg;
    }

    /**
     * Opens On demand, the category and the item (if any). The phone lists a sub-category's items
     * on its own screen; the tablet shows them all in the category's galleries.
     */
    private static void onDemand(Activity main, String category, String phoneSubcategory, String item)
            throws Exception {
        if (isTablet(main)) {
            selectTab(main, "On Demand");
            phoneSubcategory = null;
        } else {
            click(main.findViewById(R.id.main_content_vod));
        }
        for (final String title : new String[]{category, phoneSubcategory, item}) {
            if (title != null) {
                click(await(title, () -> findTitled(main, title)));
            }
        }
    }

    private static float dp(float value) {
        return value * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
    }

    /** Taps a channel's logo in the guide's channel column (layout epg_view_*_server: 150/56/40 dp). */
    private static void tapChannel(EpgView epg, int row) {
        tap(epg, dp(150) / 2, dp(40) + (row + 0.5f) * dp(56));
    }

    /** The time at the guide's left edge (its current time is a second into the slot). */
    private static long leftEdge(EpgView epg) {
        return epg.getCurrentTime() - 1000;
    }

    /** Taps the programme on the row at the given time, again until its details start to open. */
    private static void tapProgramme(Activity main, EpgView epg, int row, long time) throws Exception {
        android.graphics.Rect visible = epg.getVisibleRect();
        float secondWidth = (epg.getWidth() - dp(150)) / (visible.bottom - visible.top);
        float x = dp(150) + (time - leftEdge(epg)) / 1000f * secondWidth;
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            tap(epg, x, dp(40) + (row + 0.5f) * dp(56));
            pass(500);
            if (find(main, isTablet(main) ? R.id.preview_progress : R.id.details_loading) != null) {
                return;
            }
        }
        throw new AssertionError("no details for the programme at " + time);
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        pass(100);
    }

    /** The guide shares the screen with the player: a tap on the player, then its fullscreen control. */
    private static void fullscreen(Activity main) throws Exception {
        View player = (View) main.findViewById(R.id.von_player_parent).getParent();
        tap(player, player.getWidth() / 2f, player.getHeight() / 2f);
        click(await("fullscreen control", () -> shown(main, R.id.hls_controls_fullscreen)
                ? main.findViewById(R.id.hls_controls_fullscreen) : null));
    }

    /** A vertical fling over the player. */
    private static void swipe(Activity main, boolean up) {
        View player = (View) main.findViewById(R.id.von_player_parent).getParent();
        float x = player.getWidth() / 2f;
        float from = player.getHeight() * (up ? 0.8f : 0.2f);
        float to = player.getHeight() * (up ? 0.2f : 0.8f);
        long t = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, (from + to) / 2, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, to, 0));
        pass(100);
    }

    /** The item of the options menu: the phone's bottom toolbar, the tablet's action bar. */
    private static MenuItem menuItem(Activity main, int id) {
        Menu menu = isTablet(main) ? shadowOf(main).getOptionsMenu()
                : ((Toolbar) main.findViewById(R.id.main_action_bar_bottom)).getMenu();
        return menu.findItem(id);
    }

    private static void menu(Activity main, int id) {
        main.onOptionsItemSelected(menuItem(main, id));
        pass(300);
    }

    private static void clickText(Activity main, final String text) throws Exception {
        click(await(text, () -> findText(main.getWindow().getDecorView(), text)));
    }

    private static void click(View view) {
        assertNotNull(view);
        assertTrue(view + " is not shown", view.isShown());
        view.performClick();
        pass(300);
    }

    /** A details button: in the phone's details screen, or in the tablet's preview popup. */
    private static View detailsButton(final Activity main, final int id) throws Exception {
        return await("button", () -> {
            View button = find(main, id);
            return button != null && button.isShown() ? button : null;
        });
    }

    private static boolean shown(Activity main, int id) {
        View view = find(main, id);
        return view != null && view.isShown();
    }

    /** The view with the id in the showing dialog (the tablet's preview) or else the screen. */
    private static View find(Activity main, int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : main.findViewById(id);
    }

    /** The visible view under root that matches, the last one first (the topmost of stacked fragments). */
    private static View findView(View root, Predicate<View> matches) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (matches.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findView(group.getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The tile or row of the item with the title. */
    private static View findTitled(Activity main, String title) {
        return findView(main.getWindow().getDecorView(),
                v -> v.getTag() instanceof CommonInfo && title.equals(((CommonInfo) v.getTag()).getTitle()));
    }

    /** The tile or row of the item with the URI. */
    private static View findItem(Activity main, String uri) {
        return findView(main.getWindow().getDecorView(),
                v -> v.getTag() instanceof CommonInfo && uri.equals(((CommonInfo) v.getTag()).getUri()));
    }

    private static View findText(View root, String text) {
        return findView(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** Types the PIN into the showing PIN dialog (titled as given) and confirms; returns its field. */
    private static EditText enterPin(String pin, int titleId) throws Exception {
        final String expectedTitle = RuntimeEnvironment.getApplication().getString(titleId);
        Dialog dialog = awaitDialogTitled(expectedTitle);
        EditText field = (EditText) findView(dialog.getWindow().getDecorView(), v -> v instanceof EditText);
        field.setText(pin);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(300);
        return field;
    }

    private static Dialog awaitDialogTitled(final String expectedTitle) throws Exception {
        return await("dialog " + expectedTitle, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && expectedTitle.equals(title(dialog)) ? dialog : null;
        });
    }

    private static Dialog awaitDialogSaying(final String expectedMessage) throws Exception {
        return await("dialog " + expectedMessage, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && expectedMessage.equals(message(dialog)) ? dialog : null;
        });
    }

    private static String title(Dialog dialog) {
        TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    private static String message(Dialog dialog) {
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Waits for the player's refusal and checks what the player was opened with: the last URL
     * (the server address plus the given start) and the start position.
     */
    private static String assertPlaybackRefused(Activity main, String urlStart, int position) throws Exception {
        String url = awaitPlaybackError(main);
        assertTrue(url, url.startsWith(server.address() + urlStart));
        assertEquals(position, startPosition(main));
        return url;
    }

    /** Waits for the app's playback error and returns the URL the player was last opened with. */
    private static String awaitPlaybackError(Activity main) throws Exception {
        awaitDialogSaying(PLAYBACK_ERROR);
        List<String> urls = VOCommonPlayerImpl.openedUrls();
        assertFalse("the player was never opened", urls.isEmpty());
        return urls.get(urls.size() - 1);
    }

    private static void awaitOpened(final int count) throws Exception {
        awaitTrue("player opened " + count, () -> VOCommonPlayerImpl.openedUrls().size() >= count);
    }

    /** The start position (seconds) the player holds for the item it was handed. */
    private static int startPosition(Activity main) throws Exception {
        Object player = ((SharedMain) main).getPlayer();
        Field field = player.getClass().getDeclaredField("m_nInitPos");
        field.setAccessible(true);
        return field.getInt(player);
    }

    private static long startMinute(String url) {
        Matcher m = Pattern.compile("/\\d+-(\\d+)\\.m3u8$").matcher(url);
        assertTrue(url, m.find());
        return Long.parseLong(m.group(1));
    }

    private static BackOffice.Device thisDevice() {
        return server.device(ItvSession.getInstance().getSessionData().getDeviceId());
    }

    private static <T> T await(String what, Callable<T> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; pass(50)) {
            T value = condition.call();
            if (value != null) {
                return value;
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        throw new AssertionError("timed out waiting for " + what + (dialog == null || !dialog.isShowing() ? ""
                : " (showing: " + title(dialog) + " / " + message(dialog) + ")"));
    }

    private static void awaitTrue(String what, Callable<Boolean> condition) throws Exception {
        await(what, () -> condition.call() ? Boolean.TRUE : null);
    }

    /** Runs the main looper with its clock moving on with real time, so delayed work runs too. */
    private static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Another screen of the household, talking to the back-office stand-in over its own socket
     * (the app's cookie store is the process default, so URL connections would share it).
     */
    private static final class OtherScreen {
        private final String cookie;
        private final String deviceId;

        /** Logs in; with a MAC address also registers the screen as one of the customer's devices. */
        OtherScreen(String account, String password, String mac, String name) throws IOException {
            String login = exchange("/api/login/auth", null,
                    "accountId=" + account + "&password=" + password + "&type=accountid",
                    "application/x-www-form-urlencoded");
            Matcher session = Pattern.compile("(?i)set-cookie: ([^;\\r]+)").matcher(login);
            assertTrue(login, session.find());
            cookie = session.group(1);
            if (mac == null) {
                deviceId = null;
            } else {
                String device = exchange("/api/user/device/subscribe", cookie, "{\"device\":{\"MACAddress\":\""
                        + mac + "\",\"deviceName\":\"" + name + "\",\"deviceType\":\"PC\"}}", "application/json");
                Matcher id = Pattern.compile("\"deviceId\":\"([^\"]+)\"").matcher(device);
                assertTrue(device, id.find());
                deviceId = id.group(1);
            }
        }

        void stream(boolean on) throws IOException {
            exchange("/api/user/stats/ins", cookie, "{\"DeviceRecordRequestData\":{\"deviceID\":\"" + deviceId
                    + "\",\"playTime\":0,\"counter\":0,\"playbackStatus\":\""
                    + (on ? "streaming" : "stopped") + "\"}}", "application/json");
        }

        void bookmark(String assetId, int position) throws IOException {
            exchange("/api/user/bookmark/" + assetId + "/" + position + "?type=vod", cookie,
                    "<BookmarkContentInput><content>/api/vod/asset/" + assetId + "</content><position>"
                            + position + "</position></BookmarkContentInput>", "application/xml");
        }

        /** One POST; returns the whole answer (status line, headers, body) after checking it is 200. */
        private static String exchange(String path, String cookie, String body, String type) throws IOException {
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            try (Socket socket = new Socket("127.0.0.1", server.port())) {
                OutputStream out = socket.getOutputStream();
                out.write(("POST /xtv-ws-client" + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + server.port()
                        + "\r\nConnection: close\r\nContent-Type: " + type + "\r\nContent-Length: " + content.length
                        + (cookie != null ? "\r\nCookie: " + cookie : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(content);
                out.flush();
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                InputStream in = socket.getInputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    answer.write(buf, 0, n);
                }
                String text = new String(answer.toByteArray(), StandardCharsets.UTF_8);
                assertTrue(text, text.startsWith("HTTP/1.1 200"));
                return text;
            }
        }
    }
}
