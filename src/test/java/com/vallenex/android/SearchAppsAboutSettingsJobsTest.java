/*
 * Drives the app's screens under Robolectric for search, the app library, About and Settings, on
 * the default phone configuration and on the TABLET qualifier, asserting what each screen shows
 * and which activities or dialogs it starts. Each test logs in first (phones through loginToMain,
 * tablets through tabletMain, which also picks an account) and then acts through menus, search
 * views and list clicks. Asynchronous work is awaited by polling loops that call idle between
 * checks until a condition holds or a 20 or 30 second deadline passes, and an assertion after the
 * loop fails the test on timeout. ShadowDialog.getLatestDialog is the shared record of dialogs:
 * newDialog compares it with a dialog captured before the triggering action, so that capture must
 * come before the click or submit.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.fragments.AboutFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.AppLibraryFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.DetailsFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.SearchPhoneFragment;
import com.vallenex.android.itvfusion.devices.shared.SettingsActivity;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.itvfusion.devices.tablets.fragments.RecommendationsFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.SearchFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Search, the app library, About and Settings, driven from the launcher and the login screen on
 * phone and tablet screens. Tablets log in through the account chooser.
 */
public class SearchAppsAboutSettingsJobsTest extends AppTest {

    /** The player stand-in's versions as About shows them ("VO " + SDK version, DRM version). */
    private static final String PLAYER_VERSION = "VO stand-in, not the OSMP+ SDK";
    /**
     * Compared verbatim with the text of About's CAS/DRM version row in assertVersions.
     */
    private static final String DRM_VERSION = "stand-in, no DRM module";

    // ------------------------------------------------------------------------------- search

    @Test
    public void phoneSearchListsTheRootsPagesOpensDetailsAndPlaysAChannel() {
        // Cast because current and phoneSearch need the support fragment manager and support
        // action bar of an AppCompatActivity.
        AppCompatActivity main = (AppCompatActivity) loginToMain("1001", "alex-pass");

        // "harbour": on demand assets, guide programmes and the customer's recordings
        RecyclerView list = phoneSearch(main, "harbour");
        // Types are collected in adapter order, so indexOf on this list gives the adapter position
        // of the first result of a type.
        List<ItvObjectType> types = new ArrayList<>();
        RecyclerAdapter<?> results = (RecyclerAdapter<?>) list.getAdapter();
        for (CommonInfo item : results.asList()) {
            types.add(item.getType());
        }
        // The list's string form is the failure message, showing which result types did come back.
        assertTrue(types.toString(), types.contains(ItvObjectType.ASSET));
        assertTrue(types.toString(), types.contains(ItvObjectType.TV_SCHEDULE));
        assertTrue(types.toString(), types.contains(ItvObjectType.RECORDING));
        // an on demand result opens its details
        int asset = types.indexOf(ItvObjectType.ASSET);
        String title = results.getItem(asset).getTitle();
        // findViewByPosition only returns views that are laid out, so this relies on the first
        // on-demand result being on the first screen of the list.
        list.getLayoutManager().findViewByPosition(asset).performClick();
        // The details fragment can be current before its content has loaded, so the loop waits for
        // both the fragment and the asset's title; after 20 seconds it gives up and the asserts
        // below fail.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !(current(main) instanceof DetailsFragment && shows(current(main).getView(), title)); ) {
            idle(20);
        }
        assertTrue(current(main) instanceof DetailsFragment);
        assertTrue(shows(current(main).getView(), title));

        // "news" finds more than a page: scrolling to the end loads the next one
        list = phoneSearch(main, "news");
        // Size of the first page; scrolling to its last item should trigger the next page, which
        // waitFor sees as a count above this value.
        int firstPage = list.getAdapter().getItemCount();
        list.scrollToPosition(firstPage - 1);
        waitFor(list, firstPage);
        assertTrue(list.getAdapter().getItemCount() > firstPage);
        // the channel found plays; playback ends at the player's licence error
        list.scrollToPosition(0);
        // Scrolls back to the top so the channel's row is laid out again before findViewByPosition
        // is called on it.
        idle(100);
        // indexOf throws an AssertionError if no channel was found.
        int channel = indexOf(list, ItvObjectType.TV_CHANNEL);
        assertEquals("Vallenex News", ((RecyclerAdapter<?>) list.getAdapter()).getItem(channel).getTitle());
        list.getLayoutManager().findViewByPosition(channel).performClick();
        playbackError(main);

        // nothing found: the list says so
        phoneSearch(main, "zzqq");
        // phoneSearch has already asserted that the current fragment is a new SearchPhoneFragment,
        // so the no-results view is looked up in it.
        TextView none = (TextView) current(main).getView().findViewById(R.id.vod_expanded_single_gallery_no_results);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(main.getString(R.string.no_results), none.getText().toString());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSearchTabListsTheRootsPagesPreviewsAndPlaysAChannel() {
        MainActivity main = tabletMain("1001", "alex-pass");
        ActionBar bar = main.getSupportActionBar();
        // The last tab is the search tab; selecting it must make SearchFragment the current
        // fragment.
        bar.getTabAt(bar.getTabCount() - 1).select();
        idle(300);
        assertTrue(current(main) instanceof SearchFragment);
        // the tab opens the action bar's search field a moment later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertFalse(find(main.getWindow().getDecorView(), android.support.v7.widget.SearchView.class).isIconified());

        ViewGroup galleries = tabletSearch(main, "harbour");
        RecyclerView onDemand = gallery(galleries, R.string.on_demand);
        assertTrue(onDemand.getAdapter().getItemCount() > 0);
        assertTrue(gallery(galleries, R.string.guide).getAdapter().getItemCount() > 0);
        assertTrue(gallery(galleries, R.string.personal_recordings).getAdapter().getItemCount() > 0);
        // an on demand result opens its preview
        String title = ((RecyclerAdapter<?>) onDemand.getAdapter()).getItem(0).getTitle();
        // Captured before the click so newDialog can tell the preview from any dialog shown
        // earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        onDemand.getChildAt(0).performClick();
        Dialog preview = newDialog(before);
        // The preview can be showing before its content is filled, so the loop waits until the
        // asset's title is visible in it.
        for (long end = System.currentTimeMillis() + 20000;
             !shows(preview.getWindow().getDecorView(), title) && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        assertTrue(preview.isShowing());
        assertTrue(shows(preview.getWindow().getDecorView(), title));
        // Dismissed so the preview does not stay open under the following searches.
        preview.dismiss();

        // "news": the guide row pages as it is scrolled, the channel found plays
        galleries = tabletSearch(main, "news");
        RecyclerView guide = gallery(galleries, R.string.guide);
        int firstPage = guide.getAdapter().getItemCount();
        guide.scrollToPosition(firstPage - 1);
        waitFor(guide, firstPage);
        assertTrue(guide.getAdapter().getItemCount() > firstPage);
        // The channels row is found by its title; its first child is the channel found, and
        // clicking it starts playback.
        gallery(galleries, R.string.search_channels_title).getChildAt(0).performClick();
        playbackError(main);

        // nothing found: every row says so
        galleries = tabletSearch(main, "zzqq");
        // With no results, every row of galleries must show the no-results text in a visible view.
        for (int i = 0; i < galleries.getChildCount(); i++) {
            assertTrue(shows(galleries.getChildAt(i), main.getString(R.string.no_results)));
        }
    }

    // -------------------------------------------------------------------------- app library

    @Test
    public void phoneAppLibraryStartsAnInstalledAppOrOpensItsStorePage() {
        AppCompatActivity main = (AppCompatActivity) loginToMain("1001", "alex-pass");
        // Registers a launcher activity for one package only: the grid's first entry is that
        // package and starts it, while the second, not installed, opens a store page through an
        // ACTION_VIEW intent.
        install(main, "com.vallenex.android.weather");
        main.findViewById(R.id.main_content_app_library).performClick();
        idle(300);
        assertTrue(current(main) instanceof AppLibraryFragment);
        RecyclerView grid = (RecyclerView) current(main).getView().findViewById(R.id.app_library_content_view);
        assertEquals(3, grid.getAdapter().getItemCount());

        grid.getChildAt(0).performClick();
        // getNextStartedActivity removes the intent it returns, so the check after the second
        // click sees only that click's intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("com.vallenex.android.weather", started.getComponent().getPackageName());

        grid.getChildAt(1).performClick();
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.vallenex.android.radio", started.getDataString());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletHomeTabAppStripeOpensTheStorePage() {
        MainActivity main = tabletMain("1001", "alex-pass");
        // After tabletMain the home tab is selected, whose fragment is RecommendationsFragment
        // with the app library as one of its rows.
        assertTrue(current(main) instanceof RecommendationsFragment);
        RecyclerView apps = gallery((ViewGroup) current(main).getView().findViewById(R.id.vod_expanded_galleries), R.string.app_library);
        assertEquals(3, apps.getAdapter().getItemCount());

        // The third entry is not installed here, so its click must open its store page.
        apps.getChildAt(2).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.vallenex.android.games", started.getDataString());
    }

    // -------------------------------------------------------------------------------- about

    @Test
    public void phoneAboutShowsTheAppAndPlayerVersions() {
        AppCompatActivity main = (AppCompatActivity) loginToMain("1001", "alex-pass");
        // the player reports its versions once it exists: play a channel first
        RecyclerView list = phoneSearch(main, "news");
        list.getLayoutManager().findViewByPosition(indexOf(list, ItvObjectType.TV_CHANNEL)).performClick();
        playbackError(main).dismiss();

        Toolbar bar = (Toolbar) main.findViewById(R.id.main_action_bar_bottom);
        // performIdentifierAction returns true only when the menu item was found and handled.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.menu_about, 0));
        idle(300);
        assertTrue(current(main) instanceof AboutFragment);
        assertVersions(current(main).getView());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletAboutDialogShowsTheAppAndPlayerVersions() {
        MainActivity main = tabletMain("1001", "alex-pass");
        ActionBar bar = main.getSupportActionBar();
        bar.getTabAt(bar.getTabCount() - 1).select();
        idle(300);
        gallery(tabletSearch(main, "news"), R.string.search_channels_title).getChildAt(0).performClick();
        playbackError(main).dismiss();

        // The shadow returns the options menu the activity created; the item is chosen by calling
        // onOptionsItemSelected directly.
        Menu menu = shadowOf(main).getOptionsMenu();
        main.onOptionsItemSelected(menu.findItem(R.id.menu_about));
        idle(300);
        // On tablets About is a framework DialogFragment under the tag "aboutFragment" in the
        // framework fragment manager, not in the support one.
        android.app.DialogFragment about = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("aboutFragment");
        assertTrue(about.getDialog().isShowing());
        assertVersions(about.getView());
    }

    // ----------------------------------------------------------------------------- settings

    @Test
    public void phoneSettingsChangeTheDecoderAfterConfirmation() {
        // Called before login, ahead of any session or menu creation, so the decoder choice and
        // the Settings entry are offered.
        hardwareDecodingDevice();
        AppCompatActivity main = (AppCompatActivity) loginToMain("1001", "alex-pass");
        Toolbar bar = (Toolbar) main.findViewById(R.id.main_action_bar_bottom);
        assertTrue(bar.getMenu().performIdentifierAction(R.id.menu_settings, 0));
        // follow returns the activity the menu action started; chooseSoftwareDecoder asserts it is
        // SettingsActivity.
        chooseSoftwareDecoder(follow(main));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSettingsChangeTheDecoderAfterConfirmation() {
        hardwareDecodingDevice();
        MainActivity main = tabletMain("1001", "alex-pass");
        Menu menu = shadowOf(main).getOptionsMenu();
        main.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
        chooseSoftwareDecoder(follow(main));
    }

    // ------------------------------------------------------------------------------ helpers

    /**
     * Robolectric's device reports an ARM ABI, and the host's /proc/cpuinfo lists no NEON, so the
     * session would force the software decoder and the app would hide Settings. The test device
     * is an x86 one, where the hardware decoder may be chosen.
     */
    private static void hardwareDecodingDevice() {
        // Build.CPU_ABI is a static final field, so it is replaced through reflection rather than
        // through a device qualifier.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
    }

    /** Taps the decoder setting, picks Software and first cancels, then confirms. */
    private static void chooseSoftwareDecoder(Activity settings) {
        assertEquals(SettingsActivity.class, settings.getClass());
        ItvSession session = ItvSession.getInstance();
        // The loop relies on starting from the hardware decoder, so that a cancel can be checked
        // to leave the stored type as hardware.
        assertFalse(session.isSoftwareDecoderEnabled());
        // The first framework fragment holds the general preferences; row 0 of its list is the
        // decoder preference.
        android.app.Fragment general = settings.getFragmentManager().getFragments().get(0);
        ListView prefs = (ListView) general.getView().findViewById(android.R.id.list);

        // Negative comes first: a cancel must keep the hardware type stored, then the positive
        // pass must store software. The other order could not tell whether a cancel leaves a
        // stored change in place.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            prefs.performItemClick(prefs.getChildAt(0), 0, prefs.getItemIdAtPosition(0));
            idle(100);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(settings.getString(R.string.decoder_title), shadowOf(dialog).getTitle().toString());
            ListView choices = dialog.getListView();
            assertEquals(settings.getString(R.string.decoder_software), ((TextView) choices.getChildAt(1)).getText().toString());
            // Row 1 is the software choice, as asserted above; it is selected before the button is
            // pressed.
            choices.performItemClick(choices.getChildAt(1), 1, 1);
            dialog.getButton(button).performClick();
            idle(100);
            // The null default makes a missing key fail the comparison with either decoder
            // constant.
            String stored = PreferenceManager.getDefaultSharedPreferences(settings).getString(ItvSession.KEY_DECODER_TYPE, null);
            boolean confirmed = button == DialogInterface.BUTTON_POSITIVE;
            // First pass: button is BUTTON_NEGATIVE, confirmed is false, DECODER_TYPE_HARDWARE is
            // expected; second pass: BUTTON_POSITIVE, confirmed is true, DECODER_TYPE_SOFTWARE is
            // expected.
            assertEquals(confirmed ? ItvSession.DECODER_TYPE_SOFTWARE : ItvSession.DECODER_TYPE_HARDWARE, stored);
            // the player asks the session which decoder to open with
            assertEquals(confirmed, session.isSoftwareDecoderEnabled());
        }
    }

    private static void assertVersions(View about) {
        // App version and build number are expected as these exact strings.
        assertEquals("1.9.53", text(about, R.id.fm_about_app_version_tv));
        assertEquals("179305", text(about, R.id.fm_about_build_number_tv));
        assertEquals(PLAYER_VERSION, text(about, R.id.fm_about_player_version_tv));
        assertEquals(DRM_VERSION, text(about, R.id.fm_about_cas_drm_version_tv));
        // The rows must be visible as well as filled, since About can hide the player rows.
        assertEquals(View.VISIBLE, about.findViewById(R.id.fm_about_player_version_row).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.fm_about_cas_drm_version_row).getVisibility());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Logs in through the tablet's account chooser (user and password, then the account). */
    private static MainActivity tabletMain(String account, String password) {
        // After user and password are entered, the tablet shows an account chooser whose entries
        // avatars collects.
        Activity login = typeLogin(launch(), account, password);
        List<View> avatars = new ArrayList<>();
        // Rescans the whole window every 20 ms for up to 30 seconds; scanning stops as soon as one
        // entry is found, so the list holds the entries of one scan.
        for (long end = System.currentTimeMillis() + 30000; avatars.isEmpty() && System.currentTimeMillis() < end; ) {
            idle(20);
            avatars(login.getWindow().getDecorView(), avatars);
        }
        assertFalse("no account chooser", avatars.isEmpty());
        avatars.get(0).performClick();
        // Waits until the login activity has started another activity, which follow then returns
        // as MainActivity.
        for (long end = System.currentTimeMillis() + 30000;
             shadowOf(login).peekNextStartedActivity() == null && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        MainActivity main = (MainActivity) follow(login);
        // Tabs are added after the activity starts; the wait ends at the first tab, and the idle
        // after it lets the rest of the setup run.
        for (long end = System.currentTimeMillis() + 30000;
             main.getSupportActionBar().getTabCount() == 0 && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        idle(300);
        return main;
    }

    private static void avatars(View view, List<View> out) {
        // Each account entry is the parent of its username text, so the parent is collected as the
        // view to click; the search stops descending at a match.
        if (view.getId() == R.id.single_user_username_tv) {
            out.add((View) view.getParent());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                avatars(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static Fragment current(AppCompatActivity main) {
        // The main fragment holder shows the current screen in both layouts.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_holder);
    }

    /** Opens the action bar's search view from the bottom toolbar and submits the query. */
    private static RecyclerView phoneSearch(AppCompatActivity main, String query) {
        // Compared by identity below, so a repeat search must put a new fragment instance in the
        // holder for the wait to end.
        Fragment before = current(main);
        Toolbar bar = (Toolbar) main.findViewById(R.id.main_action_bar_bottom);
        assertTrue(bar.getMenu().performIdentifierAction(R.id.menu_search, 0));
        // On phones the search action puts a framework SearchView into the action bar as its
        // custom view, unlike the support SearchView tablets use.
        android.widget.SearchView search = (android.widget.SearchView) main.getSupportActionBar().getCustomView();
        assertEquals(View.VISIBLE, search.getVisibility());
        // Passing true submits the query as well as setting it.
        search.setQuery(query, true);
        for (long end = System.currentTimeMillis() + 30000;
             current(main) == before && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        idle(200);
        assertTrue(current(main) instanceof SearchPhoneFragment);
        return (RecyclerView) current(main).getView().findViewById(R.id.vod_content_phone_list);
    }

    /** Submits the query in the action bar's search view; returns the rows of results. */
    private static ViewGroup tabletSearch(MainActivity main, String query) {
        // find scans the window for the first support SearchView; the assert turns a null into a
        // readable failure.
        android.support.v7.widget.SearchView search = find(main.getWindow().getDecorView(), android.support.v7.widget.SearchView.class);
        assertNotNull("no search view in the action bar", search);
        // Captured before the submit so newDialog returns the progress dialog this search opens.
        Dialog before = ShadowDialog.getLatestDialog();
        search.setQuery(query, true);
        // the search shows a progress dialog until the results are in
        Dialog progress = newDialog(before);
        // The progress dialog disappearing marks the results as in; the wait is capped at 30
        // seconds.
        for (long end = System.currentTimeMillis() + 30000; progress.isShowing() && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        idle(200);
        assertTrue(current(main) instanceof SearchFragment);
        return (ViewGroup) current(main).getView().findViewById(R.id.vod_expanded_galleries);
    }

    /** The result row titled with the given string. */
    private static RecyclerView gallery(ViewGroup galleries, int title) {
        // The title is resolved through the rows' context and matched against each row's title
        // text.
        String wanted = galleries.getContext().getString(title);
        for (int i = 0; i < galleries.getChildCount(); i++) {
            View row = galleries.getChildAt(i);
            if (wanted.equals(text(row, R.id.vod_expanded_single_gallery_title))) {
                return (RecyclerView) row.findViewById(R.id.vod_expanded_single_gallery_gallery);
            }
        }
        // No row with that title fails the test, naming the title wanted.
        throw new AssertionError("no row " + wanted);
    }

    /**
     * Returns the adapter position of the first item of the type, which callers then pass to
     * findViewByPosition.
     */
    private static int indexOf(RecyclerView list, ItvObjectType type) {
        RecyclerAdapter<?> adapter = (RecyclerAdapter<?>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getType() == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type);
    }

    private static void waitFor(RecyclerView list, int count) {
        // Waits until the adapter holds more than count items or 20 seconds pass; callers assert
        // on the count afterwards.
        for (long end = System.currentTimeMillis() + 20000;
             list.getAdapter().getItemCount() <= count && System.currentTimeMillis() < end; ) {
            idle(20);
        }
    }

    /**
     * Waits until the latest dialog is no longer the one captured before, compared by identity,
     * and returns it.
     */
    private static Dialog newDialog(Dialog before) {
        for (long end = System.currentTimeMillis() + 20000;
             ShadowDialog.getLatestDialog() == before && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        assertNotSame("no dialog shown", before, ShadowDialog.getLatestDialog());
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the player's error dialog, which ends a local playback here (no licence). */
    private static Dialog playbackError(Activity main) {
        String message = main.getString(R.string.playback_error);
        // Each poll rereads the latest dialog; a missing dialog, one without a message view or one
        // hidden is skipped until the deadline.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; idle(20)) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView shown = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
            if (shown != null && dialog.isShowing() && message.equals(shown.getText().toString())) {
                return dialog;
            }
        }
        throw new AssertionError("no playback error shown");
    }

    private static void install(Activity activity, String packageName) {
        // The activity name is the package plus ".Main"; the component and a MAIN/LAUNCHER filter
        // are registered with the shadow package manager so the package resolves as launchable.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** True if a shown text view under the given one reads the given text. */
    private static boolean shows(View view, String text) {
        // An invisible view hides all its children too, so the whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Only the whole text counts as a match, not a part of it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
