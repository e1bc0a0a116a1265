/*
 * Drives the phone and tablet main screens after login and checks home tiles and promos, branding,
 * the EPG grid and programme details against the files under DATA. Phone tests go through the
 * login form with loginToMain; tablet tests log the session in directly and build the tablet main
 * activity in loginToTabletMain. The guide helpers read EpgView's private fields by reflection to
 * wait for loaded pages and to work out where to touch, so renaming those fields breaks them.
 * idle() runs the looper in real time, while idleFor advances the looper's own clock, which lets
 * timed promos, refreshes and scrolls complete.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.graphics.Rect;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.devices.tablets.fragments.RecommendationsFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.RecordingsFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.SearchFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.VodFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.fragments.AppLibraryFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.DetailsFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.LiveTvFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.MainFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.RecordingsCategoriesFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.VodPhoneFragment;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.utils.LayoutUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Home, branding, the guide and programme details, on phone and tablet screens, against the
 * back-office stand-in. Tablet tests log the session in through the core (these tests are not about
 * the tablet login screen) and start the tablet main screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideJobsTest extends AppTest {

    /**
     * The path is relative to the working directory of the test run. Images, branding and the
     * placeholder under it are compared with what the screens show.
     */
    private static final File DATA = new File("stubs/backoffice/data");

    // ------------------------------------------------------------------------------------ home

    @Test
    public void phoneHomeShowsTheTilesAndTheRotatingPromoAndATileOpensItsScreen() throws Exception {
        FragmentActivity main = (FragmentActivity) loginToMain("1001", "alex-pass");
        assertTrue(current(main) instanceof MainFragment);

        // the stand-in's promos of the customer's region, each up for its own duration
        ImageView promo = (ImageView) main.findViewById(R.id.main_content_promo);
        awaitBitmapOf(promo, "promo/winter-films.png");
        // Moves the looper's clock on rather than waiting in real time, so the promo rotation's
        // timer fires. After 5 s the test expects the next promo to be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        awaitBitmapOf(promo, "promo/kids-week.png");

        // screens[i] is the fragment that tiles[i] opens, so the two arrays must stay in the same
        // order.
        Class<?>[] screens = {LiveTvFragment.class, VodPhoneFragment.class, RecordingsCategoriesFragment.class,
                AppLibraryFragment.class};
        int[] tiles = {R.id.main_content_live_tv, R.id.main_content_vod, R.id.main_content_dvr,
                R.id.main_content_app_library};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            idle(300);
            assertEquals(screens[i], current(main).getClass());
            // Back must return to MainFragment before the next tile is tapped, because current()
            // only reads what the holder shows now.
            main.onBackPressed();
            idle(300);
            assertTrue(current(main) instanceof MainFragment);
        }
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletHomeTabsOpenTheirScreens() throws Exception {
        FragmentActivity main = loginToTabletMain("1001", "alex-pass");
        assertTrue(current(main) instanceof RecommendationsFragment);
        // Tabs are found by content description, so these strings must match the descriptions on
        // the tab icons. Home comes last, so the loop ends on the start screen.
        String[] tabs = {"Guide", "On Demand", "Recordings", "Search", "Home"};
        Class<?>[] screens = {com.vallenex.android.itvfusion.devices.tablets.fragments.LiveTvFragment.class,
                VodFragment.class, RecordingsFragment.class, SearchFragment.class, RecommendationsFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            tab(main, tabs[i]);
            assertEquals(screens[i], current(main).getClass());
        }
    }

    @Test
    public void phoneHomeHidesTheTilesOfServicesOutsideThePackage() {
        // Sam's Basic package: live TV only, no on demand, no recordings
        FragmentActivity main = (FragmentActivity) loginToMain("2001", "sam-pass");
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_content_live_tv).getVisibility());
        // GONE is expected, not merely INVISIBLE, so the hidden tiles take no space.
        assertEquals(View.GONE, main.findViewById(R.id.main_content_vod).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_content_dvr).getVisibility());
    }

    // -------------------------------------------------------------------------------- branding

    @Test
    public void phoneBrandingIsAppliedAndDownloadedOncePerThemeVersion() throws Exception {
        // Reads the expected title and file names from the branding file in the test data, so the
        // assertions follow changes to that file.
        JSONObject branding = new JSONObject(new String(Files.readAllBytes(new File(DATA, "branding/branding.json").toPath()), "UTF-8"));
        // Sam's package has no promo banner: the home screen shows the operator's main screen logo
        FragmentActivity main = (FragmentActivity) loginToMain("2001", "sam-pass");
        assertEquals(branding.getString("mainScreenTitle"), ((AppCompatActivity) main).getSupportActionBar().getTitle().toString());
        assertShows((ImageView) main.findViewById(R.id.main_content_promo), new File(DATA, "branding/" + branding.getString("mainScreenLogo")));

        File zip = new File(main.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "Android_Theme.zip");
        // Stamps the theme zip with a fixed modification time. If the second login downloaded the
        // zip again, the time would change, so an unchanged time shows that the kept zip was
        // applied.
        assertTrue(zip.setLastModified(1000000L));
        Toolbar menuBar = (Toolbar) main.findViewById(R.id.main_action_bar_bottom);
        // Logout is the bottom toolbar's menu item. It starts the login screen, which follow()
        // then builds.
        main.onOptionsItemSelected(menuBar.getMenu().findItem(R.id.menu_logout));
        Activity login = follow(main);
        typeLogin(login, "2001", "sam-pass");
        // Waits up to 30 s, idling 20 ms per round, for the login to start the main screen;
        // follow() fails if nothing was started.
        for (long end = System.currentTimeMillis() + 30000;
             shadowOf(login).peekNextStartedActivity() == null && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        main = (FragmentActivity) follow(login);
        // the same theme version: the zip kept from the first login is applied again
        assertEquals(1000000L, zip.lastModified());
        assertEquals(branding.getString("mainScreenTitle"), ((AppCompatActivity) main).getSupportActionBar().getTitle().toString());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletShowsTheOperatorLogoAndTheBrandedGuideColours() throws Exception {
        JSONObject branding = new JSONObject(new String(Files.readAllBytes(new File(DATA, "branding/branding.json").toPath()), "UTF-8"));
        FragmentActivity main = loginToTabletMain("1001", "alex-pass");
        Toolbar actionBar = (Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // scaled to the screen's density: the same colour
        Bitmap logo = ((BitmapDrawable) actionBar.getLogo()).getBitmap();
        Bitmap expected = decode(new File(DATA, "branding/" + branding.getString("operatorLogo")));
        // Compares only the centre pixel, because density scaling can make the logo a different
        // size from the decoded file.
        assertEquals(expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2), logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2));
        EpgView epg = openTabletGuide(main);
        // Both colours are masked with 0xFFFFFF to their RGB bits, so a difference in alpha alone
        // does not fail the check.
        assertEquals(Color.parseColor(branding.getJSONObject("colorList").getString("epgBackground")) & 0xFFFFFF,
                ((ColorDrawable) epg.getBackground()).getColor() & 0xFFFFFF);
    }

    // ----------------------------------------------------------------------------------- guide

    @Test
    public void phoneGuideShowsTheLineupWithLogosAndTheProgrammesAroundNow() throws Exception {
        FragmentActivity main = (FragmentActivity) loginToMain("1001", "alex-pass");
        EpgView epg = openPhoneGuide(main);
        // the package's channels by number; the adult one (90) stays hidden (allow_adult_channels)
        assertEquals("1 2 3 4", numbers(epg.getChannelLineup()));
        // the past days are the three that the server's follow-up announces
        assertEquals(main.getString(R.string.today), dayTab(main, 3).getText().toString());
        // each channel's logo from the stand-in's image URL
        Bitmap placeholder = decode(new File(DATA, "placeholder.png"));
        // Logos load asynchronously. This polls for up to 10 s until every channel thumbnail
        // matches the placeholder by size and centre pixel.
        for (long end = System.currentTimeMillis() + 10000; !allLogos(epg, placeholder) && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        assertTrue("channel logos", allLogos(epg, placeholder));
        // a tap at the now line on channel 2 opens the programme the stand-in airs now there
        TvChannel channel = epg.getChannelLineup()[1];
        // Takes the expected title from the session's own EPG before the tap, so the details are
        // checked against the data the app holds.
        String onNow = ItvSession.getInstance().getEpg().getCurrentProgram(channel).getTitle();
        tapProgramme(epg, 1, System.currentTimeMillis());
        // On the phone the tap replaces the guide with DetailsFragment, whose parent object is the
        // tapped programme.
        assertEquals(onNow, ((CommonInfo) ((DetailsFragment) current(main)).getParentObject()).getTitle());
    }

    @Test
    public void phoneGuideWithoutReverseEpgOpensAtNowAndTomorrowShowsTomorrow() throws Exception {
        FragmentActivity main = (FragmentActivity) loginToMain("2001", "sam-pass");
        EpgView epg = openPhoneGuide(main);
        // Without past days the first day tab is today, whereas account 1001's guide puts today at
        // index 3.
        assertEquals(main.getString(R.string.today), dayTab(main, 0).getText().toString());
        // The grid's current time must be within an hour of now when the guide opens.
        assertTrue(Math.abs(epg.getCurrentTime() - System.currentTimeMillis()) < 3600000L);
        dayTab(main, 1).performClick();
        // Tomorrow's tab must move the grid to within a minute of tomorrow's local midnight.
        // idleUntil gives this up to 30 s.
        assertTrue(idleUntil(() -> Math.abs(epg.getCurrentTime() - startOfDay(1)) < 60000L));
    }

    @Test
    public void phoneGuideScrolledPastMidnightLoadsTheNextDay() throws Exception {
        FragmentActivity main = (FragmentActivity) loginToMain("1001", "alex-pass");
        EpgView epg = openPhoneGuide(main);
        long tomorrow = startOfDay(1);
        // drag the grid left until 01:00 tomorrow is at its left edge
        double secondWidth = (Double) field(epg, "mSecondWidth");
        long left = epg.getCurrentTime();
        // The distance is the number of seconds from the grid's current left time to 01:00
        // tomorrow, multiplied by the pixel width of a second. The long division drops the
        // milliseconds first. For example, 3 h at 0.05 px/s is 10800 × 0.05 = 540 px.
        drag(epg, (float) ((tomorrow + 3600000L - left) / 1000 * secondWidth));
        ViewGroup days = (ViewGroup) main.findViewById(R.id.live_tv_days_holder);
        // The scroll alone, with no tap on a tab, must move the selected day tab to tomorrow.
        assertEquals(main.getString(R.string.tomorrow), ((TextView) selected(days)).getText().toString());
        // channel 2 (nothing restricted there)
        awaitProgrammeAt(epg, 1, tomorrow + 3600000L + 60000L);
        tapProgramme(epg, 1, tomorrow + 3600000L + 60000L);
        // airingAt asks the edge manager directly, which gives an expected title that does not
        // depend on the guide.
        assertEquals(airingAt(epg.getChannelLineup()[1], tomorrow + 3600000L + 60000L),
                ((CommonInfo) ((DetailsFragment) current(main)).getParentObject()).getTitle());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletGuideDayTabJumpsToThatDay() throws Exception {
        FragmentActivity main = loginToTabletMain("1001", "alex-pass");
        EpgView epg = openTabletGuide(main);
        ViewGroup days = (ViewGroup) main.findViewById(R.id.live_tv_days_holder);
        View yesterday = null;
        // Finds yesterday's tab by its text, since its index depends on how many past days the
        // account has.
        for (int i = 0; i < days.getChildCount(); i++) {
            if (main.getString(R.string.yesterday).contentEquals(((TextView) days.getChildAt(i)).getText())) yesterday = days.getChildAt(i);
        }
        // the day strip lies below the action bar, where it can be tapped
        int[] at = new int[2];
        yesterday.getLocationInWindow(at);
        // A tab that the action bar covers could not be tapped, so its top in window coordinates
        // must be at or below the bar's bottom.
        assertTrue(at[1] >= main.findViewById(android.support.v7.appcompat.R.id.action_bar).getBottom());
        yesterday.performClick();
        // the grid starts at yesterday's midnight
        long time = startOfDay(-1) + 60000L;
        awaitProgrammeAt(epg, 1, time);
        tapProgramme(epg, 1, time);
        Dialog preview = ShadowDialog.getLatestDialog();
        // On the tablet, a tap opens a preview dialog instead of a details fragment; popup_c1
        // holds the title.
        assertEquals(airingAt(epg.getChannelLineup()[1], time), ((TextView) preview.findViewById(R.id.popup_c1)).getText().toString());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletGuideFilterNarrowsTheLineupToCatchUpChannels() throws Exception {
        FragmentActivity main = loginToTabletMain("1001", "alex-pass");
        EpgView epg = openTabletGuide(main);
        assertEquals("1 2 3 4", numbers(epg.getChannelLineup()));
        // the filter icon in the grid's corner
        tap(epg, 10, 10);
        // Channel 3 is the one left out, so in the test data it is the channel without catch-up.
        assertEquals("1 2 4", numbers(epg.getChannelLineup()));
        tap(epg, 10, 10);
        assertEquals("1 2 3 4", numbers(epg.getChannelLineup()));
    }

    @Test
    @Config(qualifiers = "land")
    public void phoneGuideQuickChannelDrawerJumpsToAChannel() throws Exception {
        FragmentActivity main = (FragmentActivity) loginToMain("1001", "alex-pass");
        EpgView epg = openPhoneGuide(main);
        // Before the jump, the rect's left is 0, so the first row is at the top of the grid.
        assertEquals(0, epg.getVisibleRect().left);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView channels = (ListView) main.findViewById(R.id.channels_list);
        // Drawer entries read as the channel number, two spaces and the name; position 3 is
        // channel 4.
        assertEquals("4  CINE", ((TextView) channels.getChildAt(3)).getText().toString());
        // performItemClick with the child view, its position and its id acts as a tap on that list
        // item.
        channels.performItemClick(channels.getChildAt(3), 3, channels.getItemIdAtPosition(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Rect visible = epg.getVisibleRect();
        // Left and right are read here as row indices. After the jump, row 3, the last channel,
        // ends the visible range, and row 0 has scrolled away.
        assertTrue("channel 4 in view: " + visible, visible.left > 0 && visible.right == 3);
        // Choosing a channel must also close the drawer.
        assertTrue(!drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletGuideRefreshesItsProgrammesEveryMinute() throws Exception {
        FragmentActivity main = loginToTabletMain("1001", "alex-pass");
        EpgView epg = openTabletGuide(main);
        // The first 2 s on the looper clock, plus a real-time idle, let the first page settle
        // before its identity is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idle(500);
        Object shown = field(epg, "mData");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        idle(300);
        // After 50 s more on the looper clock, still within the minute, mData must be the very
        // same object, because assertSame compares identity.
        assertSame("no refresh within the minute", shown, field(epg, "mData"));
        // A further 15 s takes the clock past the minute, so the refresh must have replaced mData
        // with a new page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        idle(300);
        assertNotSame("the minute's refresh shows the programmes anew", shown, field(epg, "mData"));
        // The refreshed page must hold a programme on row 1 at the current time.
        assertNotNull(((EpgPage) field(epg, "mData")).getProgram(1, System.currentTimeMillis()));
    }

    // ---------------------------------------------------------------------------- guide rules

    @Test
    @Config(qualifiers = TABLET)
    public void guideAcrossMidnightPlacesBothDaysProgrammesEdgeToEdge() throws Exception {
        FragmentActivity main = loginToTabletMain("1001", "alex-pass");
        EpgView epg = openTabletGuide(main);
        long midnight = startOfDay(1);
        // 23:00 to 01:00: the end of today's page and the start of tomorrow's
        epg.goToTime(midnight - 3600000L);
        // Both sides of midnight are awaited before mData is read, so the page holds today's end
        // and tomorrow's start.
        awaitProgrammeAt(epg, 3, midnight + 1800000L);
        awaitProgrammeAt(epg, 3, midnight - 1800000L);
        EpgPage page = (EpgPage) field(epg, "mData");
        // One millisecond before midnight falls in today's last programme, and midnight itself
        // falls in tomorrow's first. The end and start asserted below must both equal midnight, so
        // there is no gap or overlap.
        TvProgram before = page.getProgram(3, midnight - 1);
        TvProgram after = page.getProgram(3, midnight);
        assertEquals(airingAt(epg.getChannelLineup()[3], midnight - 60000L), before.getTitle());
        assertEquals(airingAt(epg.getChannelLineup()[3], midnight), after.getTitle());
        assertEquals(midnight, before.getEndDateTime());
        assertEquals(midnight, after.getStartDateTime());
        // each once on the row
        int count = 0;
        // Counts by URI, so a programme placed on the row from both days would show up as a count
        // of 2.
        for (TvProgram program : page.getChannelWithIndex(3)) if (program.getUri().equals(after.getUri())) count++;
        assertEquals(1, count);
    }

    @Test
    public void filtersCycleThroughAllAndCatchUpAndKeepTheAdultChannelHidden() throws Exception {
        login("1001", "alex-pass");
        EpgDataManager epg = ItvSession.getInstance().getEpg();
        // every channel plays HLS directly, so the HLS filter is not offered
        assertEquals(java.util.Arrays.asList(EpgDataManager.ChannelFilter.ALL, EpgDataManager.ChannelFilter.CATCHUP_ENABLED),
                epg.getChannelFilters());
        // Unlocking first means the lock does not narrow the line-up, so the full line-up below
        // shows that the adult channel stays out for a reason other than the lock.
        assertTrue(ItvSession.getInstance().getParental().unlock("1234"));
        // Given the current filter, returns the next filter together with its line-up; from
        // CATCHUP_ENABLED it cycles back to ALL.
        Pair<EpgDataManager.ChannelFilter, TvChannel[]> next = epg.getNextFilteredLineup(EpgDataManager.ChannelFilter.ALL);
        assertEquals(EpgDataManager.ChannelFilter.CATCHUP_ENABLED, next.first);
        assertEquals("1 2 4", numbers(next.second));
        next = epg.getNextFilteredLineup(next.first);
        assertEquals(EpgDataManager.ChannelFilter.ALL, next.first);
        // unlocked, but adult channels are not allowed (allow_adult_channels)
        assertEquals("1 2 3 4", numbers(next.second));
    }

    // --------------------------------------------------------------------------------- details

    @Test
    public void phoneDetailsShowTheProgrammeOnNowAndItsActions() throws Exception {
        FragmentActivity main = (FragmentActivity) loginToMain("1001", "alex-pass");
        EpgView epg = openPhoneGuide(main);
        // channel 2 has catch-up, restart and network recording, and nothing restricted
        ItvTvAssetObject onNow = ItvSession.getInstance().getEpg().getCurrentProgram(epg.getChannelLineup()[1]);
        tapProgramme(epg, 1, System.currentTimeMillis());
        // The record button appears only once the details have loaded. This polls up to 10 s for
        // it.
        for (long end = System.currentTimeMillis() + 10000; main.findViewById(R.id.details_record_btn) == null
                && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        assertEquals(onNow.getTitle(), text(main, R.id.details_c0));
        // c3 holds the rating and the genre together, so only containment is checked.
        assertTrue(text(main, R.id.details_c3).contains(onNow.getRating()));
        assertTrue(text(main, R.id.details_c3).contains(onNow.getGenre()));
        // For a programme that is on now, c5 shows the "time remaining" label.
        assertEquals(main.getString(R.string.time_remaining), text(main, R.id.details_c5));
        assertEquals(onNow.getDescription(), text(main, R.id.details_c9));
        // With no poster of its own, the view is expected to show the placeholder image.
        assertShows((ImageView) main.findViewById(R.id.details_poster), new File(DATA, "placeholder.png"));
        for (int button : new int[]{R.id.details_play_btn, R.id.details_restart_btn, R.id.details_record_btn,
                R.id.details_all_episodes_btn}) {
            // The resource entry name is the assertion message, so a failure names the disabled
            // button.
            assertTrue(main.getResources().getResourceEntryName(button), main.findViewById(button).isEnabled());
        }
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletPreviewShowsAPastProgrammeWithItsCreditsAndCatchUp() throws Exception {
        FragmentActivity main = loginToTabletMain("1001", "alex-pass");
        EpgView epg = openTabletGuide(main);
        // yesterday 00:00 on channel 4: a film, still in the catch-up window
        long time = startOfDay(-1) + 60000L;
        // Clicks each tab whose text reads "yesterday".
        for (View day : children((ViewGroup) main.findViewById(R.id.live_tv_days_holder))) {
            if (main.getString(R.string.yesterday).contentEquals(((TextView) day).getText())) day.performClick();
        }
        awaitProgrammeAt(epg, 3, time);
        tapProgramme(epg, 3, time);
        Dialog preview = ShadowDialog.getLatestDialog();
        for (long end = System.currentTimeMillis() + 10000; preview.findViewById(R.id.details_play_btn) == null
                && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        // The expected title, rating, genre, description and credits are the test data's values
        // for channel 4 at that time.
        assertEquals("Cold Frontier", text(preview, R.id.popup_c1));
        assertTrue(text(preview, R.id.popup_c4).contains("PG"));
        assertTrue(text(preview, R.id.popup_c4).contains("Adventure"));
        assertEquals("Surveyors lost in the north.", text(preview, R.id.popup_c10));
        assertTrue(text(preview, R.id.popup_c11).contains("Olaf Berg"));
        assertShows((ImageView) preview.findViewById(R.id.popup_poster), new File(DATA, "placeholder.png"));
        // A past programme can only be played through catch-up, so an enabled play button here
        // means catch-up is offered.
        assertTrue("catch-up play", preview.findViewById(R.id.details_play_btn).isEnabled());
    }

    // ------------------------------------------------------------------------------- helpers

    /** Logs the session in through the core and starts the tablet main screen. */
    private static FragmentActivity loginToTabletMain(String account, String password) throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // what the login screen does before it logs in
        LayoutUtils.initialize(app, app.getResources().getDisplayMetrics(), true);
        // The inherited login sets up the session that the tablet main activity reads; no login
        // screen is started.
        login(account, password);
        FragmentActivity main = Robolectric.buildActivity(
                com.vallenex.android.itvfusion.devices.tablets.MainActivity.class).setup().get();
        // Waits up to 20 s for the action bar to have at least one tab, then idles 200 ms more
        // before returning.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && ((android.support.v7.app.AppCompatActivity) main).getSupportActionBar().getTabCount() == 0; ) {
            idle(20);
        }
        idle(200);
        return main;
    }

    /** Taps the tablet action-bar tab with the given description. */
    private static void tab(Activity main, String description) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // the description is on the tab's icon; the tab view holding it takes the tap
        View tab = null;
        for (View view : found) {
            // Walks up from each described view to the enclosing view whose class is named
            // TabView. If several match, the last one found is the one tapped.
            while (view != null && !view.getClass().getSimpleName().equals("TabView")) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            if (view != null) tab = view;
        }
        assertNotNull("tab " + description, tab);
        tab.performClick();
        // The 500 ms idle lets the tab's fragment replace the previous one before callers read
        // current().
        idle(500);
    }

    /** Opens the guide from the phone home screen and waits for the programmes around now. */
    private static EpgView openPhoneGuide(FragmentActivity main) {
        main.findViewById(R.id.main_content_live_tv).performClick();
        idle(300);
        EpgView epg = (EpgView) main.findViewById(R.id.epg_view);
        awaitData(epg);
        return epg;
    }

    /** Opens the tablet guide tab and waits for the programmes around now. */
    private static EpgView openTabletGuide(FragmentActivity main) {
        tab(main, "Guide");
        EpgView epg = null;
        // The EpgView belongs to the tab's fragment and may not be in the tree yet, so this polls
        // up to 10 s, idling 20 ms in the loop's update step.
        for (long end = System.currentTimeMillis() + 10000; epg == null && System.currentTimeMillis() < end; idle(20)) {
            epg = (EpgView) main.findViewById(R.id.epg_view);
        }
        awaitData(epg);
        return epg;
    }

    private static void awaitData(EpgView epg) {
        // A non-null mData means a page of programmes is loaded. The loop gives up after 10 s.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; idle(20)) {
            if (field(epg, "mData") != null) return;
        }
        throw new AssertionError("the guide shows no programmes");
    }

    /** Taps the guide's grid on the given row at the given time. */
    private static void tapProgramme(EpgView epg, int row, long time) {
        float channelWidth = (Float) field(epg, "mChannelWidth");
        float channelHeight = (Float) field(epg, "mChannelHeight");
        float headerHeight = (Float) field(epg, "mTimeslotHeight");
        double secondWidth = (Double) field(epg, "mSecondWidth");
        long start = (Long) field(epg, "startMillis");
        int x = (Integer) field(epg, "currentX");
        int y = (Integer) field(epg, "currentY");
        // x is the channel column width, plus the seconds since startMillis times the pixel width
        // of a second, minus the horizontal scroll; y is the header height plus the centre of the
        // row, minus the vertical scroll. For example, with a width of 100, 0.05 px/s, 3600 s
        // after the start and a scroll of 50, x = 100 + 180 − 50 = 230.
        tap(epg, (float) (channelWidth + (time - start) / 1000 * secondWidth - x),
                headerHeight + (row + 0.5f) * channelHeight - y);
    }

    private static void tap(View view, float x, float y) {
        // lets a running scroll of the grid end first: the looper's clock only moves when told
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, 50 ms apart, make a tap rather than a drag or a long
        // press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The idle lets the click post its result, such as a new fragment or dialog.
        idle(100);
    }

    private static Object field(Object o, String name) {
        try {
            // Looks the field up on EpgView itself, so only fields that EpgView declares are
            // found, not inherited ones.
            Field f = EpgView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The fragment on top of the main screen's fragment holder. */
    private static Fragment current(FragmentActivity main) {
        // Returns null when the holder shows no fragment.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_holder);
    }

    /** Waits until the view shows a bitmap of the size of the stand-in's image file. */
    private static void awaitBitmapOf(ImageView view, String image) throws Exception {
        assertShows(view, new File(new File(DATA, "images"), image));
    }

    /** Waits until the view shows the image of the given file (same size, same colour). */
    private static void assertShows(ImageView view, File image) throws Exception {
        Bitmap expected = decode(image);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; idle(20)) {
            Drawable d = view.getDrawable();
            // Only a BitmapDrawable is compared; any other drawable counts as not yet loaded until
            // the 10 s run out.
            if (d instanceof BitmapDrawable && sameImage(((BitmapDrawable) d).getBitmap(), expected)) return;
        }
        throw new AssertionError("the view does not show " + image);
    }

    private static Bitmap decode(File image) throws Exception {
        byte[] png = Files.readAllBytes(image.toPath());
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static boolean sameImage(Bitmap a, Bitmap b) {
        // Equal width, equal height and an equal centre pixel count as the same image; the other
        // pixels are not compared.
        return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight()
                && a.getPixel(a.getWidth() / 2, a.getHeight() / 2) == b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String numbers(TvChannel[] lineup) {
        StringBuilder sb = new StringBuilder();
        // Joins the channel numbers with single spaces; for example, channels 1, 2 and 4 give "1 2
        // 4".
        for (TvChannel channel : lineup) sb.append(sb.length() > 0 ? " " : "").append(channel.getChannelNumber());
        return sb.toString();
    }

    /** Whether the guide draws every channel's logo, decoded from the stand-in's image. */
    private static boolean allLogos(EpgView epg, Bitmap expected) throws Exception {
        // There is one entry per channel. A null entry means that logo has not loaded yet, and
        // each entry's own "logo" field holds its bitmap.
        Object[] logos = (Object[]) field(epg, "channelThumbnails");
        for (Object logo : logos) {
            if (logo == null) return false;
            Field bitmap = logo.getClass().getDeclaredField("logo");
            bitmap.setAccessible(true);
            if (!sameImage((Bitmap) bitmap.get(logo), expected)) return false;
        }
        return true;
    }

    private static List<View> children(ViewGroup group) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) out.add(group.getChildAt(i));
        return out;
    }

    private static TextView dayTab(Activity main, int index) {
        // The index counts from the first day tab; for account 1001, with three past days, index 3
        // is today.
        return (TextView) ((ViewGroup) main.findViewById(R.id.live_tv_days_holder)).getChildAt(index);
    }

    private static View selected(ViewGroup group) {
        // Returns the first selected child, or null when none is selected.
        for (View child : children(group)) if (child.isSelected()) return child;
        return null;
    }

    /** Local midnight, days from today. */
    private static long startOfDay(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The time is cleared to 00:00:00.000 before the days are added, so -1 gives yesterday's
        // midnight and 1 gives tomorrow's.
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    /** The title the stand-in gives for the channel at that time (a one-minute time frame). */
    private static String airingAt(TvChannel channel, long time) throws Exception {
        // Takes the first entry of a one-minute frame, so the time passed in should fall inside a
        // single programme.
        JSONArray frame = ItvSession.getInstance().getEdgeManager().getTimeFrame(time, time + 60000L, channel);
        return frame.getJSONObject(0).getString("title");
    }

    /** Waits until the guide has the programme of that row at that time. */
    private static void awaitProgrammeAt(EpgView epg, int row, long time) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; idle(20)) {
            // Each round advances the looper clock by 200 ms, so scrolls and work scheduled on it
            // move on, and then checks the row in mData.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            EpgPage page = (EpgPage) field(epg, "mData");
            if (page != null && page.getProgram(row, time) != null) return;
        }
        throw new AssertionError("the guide has no programme on row " + row + " at " + new java.util.Date(time));
    }

    /** Drags the grid to the left by the given distance, as a finger does, slowly (no fling). */
    private static void drag(EpgView epg, float distance) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The drag starts 10 px from the right edge, at mid height, so it has room to move left.
        float y = epg.getHeight() / 2f;
        float x = epg.getWidth() - 10;
        long down = SystemClock.uptimeMillis();
        long t = down;
        epg.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, x, y, 0));
        float moved = 0;
        // Moves 20 px per event, with 1 s between events, so the finger moves far too slowly to
        // fling. In total it moves 20 px beyond the distance.
        while (moved < distance + 20) {
            // Math.min clamps the last step, so the total is exactly the distance plus 20.
            moved = Math.min(moved + 20, distance + 20);
            t += 1000;
            epg.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, x - moved, y, 0));
        }
        t += 1000;
        epg.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_UP, x - moved, y, 0));
        // Two seconds on the looper clock let the grid settle after the release before callers
        // read it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idle(100);
    }
}
