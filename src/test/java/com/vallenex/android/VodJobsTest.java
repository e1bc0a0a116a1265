package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * On demand, series and recommendations on phone and tablet (ui-jobs.md §2 rows 11-14), driven
 * from the launcher against the stand-in's catalogue. Tablets log in through the account chooser.
 */
public class VodJobsTest extends AppTest {

    /** The Kids category's background in the stand-in's branding (#2E7D32). */
    private static final int KIDS_BRANDING = 0x2E7D32;

    /** Every test starts with the stand-in's own catalogue and no rentals or bookmarks. */
    @Before
    public void freshStandIn() throws Exception {
        // Stopping first matters because server is one static field. Starting first would
        // overwrite it and leave the old instance unstoppable. The restart drops rentals left by
        // earlier tests, which would otherwise turn Rent buttons into Play buttons.
        stopServer();
        startServer();
    }

    // ------------------------------------------------------------------------------ 1. browse

    @Test
    public void phoneBrowsesCategoriesWithBrandingAndLoadsTheNextPage() {
        Activity main = loginToMain("1001", "alex-pass");
        main.findViewById(R.id.main_content_vod).performClick();
        // list() returns only once the phone list has laid out at least one row.
        RecyclerView roots = list(main);
        assertEquals("[Recommendations, Movies, Series, Kids]", titles(roots).toString());

        tap(roots, "Kids");
        RecyclerView kids = list(main);
        // The category's colour is on the list's parent. rgb() drops the alpha, so an opaque
        // 0xFF2E7D32 compares equal to KIDS_BRANDING.
        assertEquals(KIDS_BRANDING, rgb((View) kids.getParent()));
        // Star Pups appears twice without a kind suffix, so neither entry is a SHOW or a MOVIE,
        // because titles() would append the kind for those.
        assertEquals("[Bedtime shorts, Star Pups, Star Pups]", titles(kids).toString());

        tap(kids, "Bedtime shorts");
        RecyclerView shorts = list(main);
        // The first page is full at 50 items. Scrolling to the last position, 49, is expected to
        // fetch the next page, which brings the adapter to 60.
        assertEquals(50, shorts.getAdapter().getItemCount());
        shorts.scrollToPosition(49);
        waitFor(shorts, 60);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletBrowsesCategoriesWithBrandingAndLoadsTheNextPage() {
        Activity main = tabletMain("1001", "alex-pass", "Alex Rivera");
        tapText(main, "On Demand");
        tapText(main, "Kids");
        View galleries = top(main).findViewById(R.id.vod_expanded_galleries);
        assertEquals(KIDS_BRANDING, rgb((View) galleries.getParent()));
        // On the tablet the sub-category gets its own gallery row, so row 0 holds only the Kids
        // items and row 1 is titled Bedtime shorts.
        assertEquals("[Star Pups, Star Pups]", titles(gallery(main, 0)).toString());

        RecyclerView shorts = gallery(main, 1);
        assertEquals("Bedtime shorts", ((TextView) ((View) shorts.getParent()).findViewById(R.id.vod_expanded_single_gallery_title)).getText().toString());
        // Unlike the phone test, this one waits for the first page of 50 before scrolling, since
        // the gallery can show rows before its adapter holds the full page.
        waitFor(shorts, 50);
        shorts.scrollToPosition(49);
        waitFor(shorts, 60);
    }

    // ----------------------------------------------------------------------------- 2. details

    @Test
    public void phoneShowsAssetAndBundleDetailsAndPlaysTheTrailer() {
        Activity main = loginToMain("1001", "alex-pass");
        main.findViewById(R.id.main_content_vod).performClick();
        tap(list(main), "Movies");
        tap(list(main), "The Glass Orchard");
        // shown() returns the whole fragment view, so the label and price below are read from
        // siblings of the trailer button.
        View details = shown(main, R.id.details_trailer_btn);
        assertEquals("Rent for", text(details, R.id.details_c5));
        // The account 1001 price is formatted as 3,99EUR. Account 4001 in the currency test gets
        // USD3.99 for the same movie.
        assertEquals("3,99EUR for 2 days", text(details, R.id.details_c6));
        assertTrue(details.findViewById(R.id.details_rent_btn).isShown());
        details.findViewById(R.id.details_trailer_btn).performClick();
        // The trailer does not play here. The test expects the player's error dialog, which
        // playerError() closes.
        assertEquals("This video cannot be played.", playerError());

        // The first back press leaves the details and the second leaves the Movies list, so list()
        // finds the root categories again with Series in them.
        main.onBackPressed();
        main.onBackPressed();
        tap(list(main), "Series");
        tap(list(main), "Harbour Lights: season 1 pack");
        details = shown(main, R.id.details_rent_btn);
        // A bundle's description is followed by the titles of its episodes, both of them Harbour
        // Lights.
        assertEquals("Both episodes of season 1 for one price.\n\nHarbour Lights\nHarbour Lights", text(details, R.id.details_c9));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletShowsAssetAndBundleDetailsAndPlaysTheTrailer() {
        Activity main = tabletMain("1001", "alex-pass", "Alex Rivera");
        tapText(main, "On Demand");
        tapText(main, "Movies");
        tap(gallery(main, 0), "The Glass Orchard");
        View preview = preview(R.id.details_trailer_btn);
        // The tablet preview uses popup ids one higher than the phone's details ids (popup_c6 for
        // details_c5) for the same label.
        assertEquals("Rent for", text(preview, R.id.popup_c6));
        assertEquals("3,99EUR for 2 days", text(preview, R.id.popup_c7));
        assertTrue(preview.findViewById(R.id.details_rent_btn).isShown());
        preview.findViewById(R.id.details_trailer_btn).performClick();
        assertEquals("This video cannot be played.", playerError());

        tapText(main, "Series");
        // preview() reads the latest dialog, so after this tap it finds the bundle's popup and not
        // the movie's.
        tap(gallery(main, 0), "Harbour Lights: season 1 pack");
        preview = preview(R.id.details_rent_btn);
        assertEquals("Both episodes of season 1 for one price.\n\nHarbour Lights\nHarbour Lights", text(preview, R.id.popup_c10));
    }

    // -------------------------------------------------------------------------------- 3. rent

    @Test
    public void phoneRentsAnAssetWithThePinAndThenOffersPlay() {
        Activity main = loginToMain("1001", "alex-pass");
        main.findViewById(R.id.main_content_vod).performClick();
        tap(list(main), "Movies");
        tap(list(main), "The Glass Orchard");
        shown(main, R.id.details_rent_btn).findViewById(R.id.details_rent_btn).performClick();
        // enterPin checks that the wrong PIN keeps the prompt open before it sends the right one.
        // The rental then starts the player, which shows its error dialog.
        enterPin("9999", "1234");
        assertEquals("This video cannot be played.", playerError());
        View details = shown(main, R.id.details_play_btn);
        assertEquals("Expires in", text(details, R.id.details_c5));
        // After renting, the Rent button is gone from the layout altogether (findViewById returns
        // null), not just hidden.
        assertTrue(details.findViewById(R.id.details_rent_btn) == null);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletRentsAnAssetWithThePinAndThenOffersPlay() {
        Activity main = tabletMain("1001", "alex-pass", "Alex Rivera");
        tapText(main, "On Demand");
        tapText(main, "Movies");
        tap(gallery(main, 0), "The Glass Orchard");
        preview(R.id.details_rent_btn).findViewById(R.id.details_rent_btn).performClick();
        enterPin("9999", "1234");
        assertEquals("This video cannot be played.", playerError());

        // The item is tapped again so that the latest dialog is a fresh preview, which is expected
        // to show Play and an expiry.
        tap(gallery(main, 0), "The Glass Orchard");
        View preview = preview(R.id.details_play_btn);
        assertEquals("Expires in", text(preview, R.id.popup_c6));
        assertTrue(preview.findViewById(R.id.details_rent_btn) == null);
    }

    // ------------------------------------------------------------------- 4. series and sources

    @Test
    public void phoneListsTheSourcesOfAShowAndTheEpisodesOfItsSeason() {
        Activity main = loginToMain("1001", "alex-pass");
        // Search opens from the bottom toolbar's menu item. Passing true to setQuery submits the
        // query as well as typing it.
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.main_action_bar_bottom))
                .getMenu().findItem(R.id.menu_search));
        ((SearchView) ((AppCompatActivity) main).getSupportActionBar().getCustomView()).setQuery("Harbour", true);
        RecyclerView results = list(main);
        // Search results hold the show and its airings under one title. The kind suffix from
        // titles() picks out the show itself.
        tap(results, titles(results).indexOf("Harbour Lights (SHOW)"));

        // A show's sources are its airings, and rows() waits until at least one is listed.
        ExpandableListView sources = rows(main, 1);
        assertAiredAndComing(sources);
        // Opening the first airing gives details with an All episodes button.
        tapRow(sources, 0);
        shown(main, R.id.details_all_episodes_btn).findViewById(R.id.details_all_episodes_btn).performClick();

        ExpandableListView season = rows(main, 3);
        assertEquals("[Arrival, Low Tide, Nets]", groups(season).toString());
        // The season opens the episode of the airing chosen before, which depends on the clock.
        assertTrue(idleUntil(() -> season.isGroupExpanded(0) || season.isGroupExpanded(1) || season.isGroupExpanded(2)));
        // A flat position counts the children of expanded groups. If group 0 is expanded with two
        // children, group 1 is at flat position 3, not 1, so the position is converted from the
        // packed group position.
        tapRow(season, season.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)));
        assertTrue(idleUntil(() -> season.isGroupExpanded(1)));
        // Child 0 of group 1 is the Low Tide episode, and tapping it opens its details.
        tapRow(season, season.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)));
        assertEquals("Low Tide", text(shown(main, R.id.details_c1), R.id.details_c1));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletListsTheSourcesOfAShowAndTheEpisodesOfItsSeason() {
        Activity main = tabletMain("1001", "alex-pass", "Alex Rivera");
        tapText(main, "Search");
        // The tablet's search field is the support SearchView, found in the view tree, while the
        // phone's sits in the action bar as android.widget.SearchView.
        find(main.getWindow().getDecorView(), android.support.v7.widget.SearchView.class).setQuery("Harbour", true);
        RecyclerView results = gallery(main, 1);
        // Without a suffix this matches the first Harbour Lights entry that is neither a SHOW nor
        // a MOVIE.
        tap(results, "Harbour Lights");
        preview(R.id.details_all_episodes_btn).findViewById(R.id.details_all_episodes_btn).performClick();

        // Passing null makes rows() look in the latest dialog, where the tablet shows the season.
        ExpandableListView season = rows(null, 3);
        assertEquals("[Arrival, Low Tide, Nets]", groups(season).toString());
        tapRow(season, season.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)));
        // Expanding group 1 can take several idle rounds, so this polls for up to 20 s before the
        // assertion.
        for (long end = System.currentTimeMillis() + 20000; !season.isGroupExpanded(1) && System.currentTimeMillis() < end; ) {
            idle(50);
        }
        assertTrue(season.isGroupExpanded(1));
        assertEquals("Low Tide", text(preview(R.id.popup_c2), R.id.popup_c2));

        // Cancelling the episode preview makes sure that the next preview() reads the dialog
        // opened by the following tap.
        ShadowDialog.getLatestDialog().cancel();
        tap(results, titles(results).indexOf("Harbour Lights (SHOW)"));
        ExpandableListView sources = rows(null, 1);
        assertAiredAndComing(sources);
        tapRow(sources, 0);
        // Matches single-digit season and episode numbers with a 60-minute length, for example
        // "S01 E02 | 60 min". Which airing comes first depends on the clock, so the exact numbers
        // are not fixed.
        assertTrue(text(preview(R.id.popup_c3), R.id.popup_c3).matches("S0\\d E0\\d \\| 60 min"));
    }

    // ----------------------------------------------------------------------- 5. recommendations

    @Test
    public void phoneOpensARecommendationFromTheRecommendationsRoot() {
        Activity main = loginToMain("1001", "alex-pass");
        main.findViewById(R.id.main_content_vod).performClick();
        tap(list(main), "Recommendations");
        RecyclerView recommended = list(main);
        // Only the first three recommendations are compared, so any items that follow do not
        // affect the test.
        assertEquals("[The Glass Orchard, Harbour Lights, Harbour Lights]", titles(recommended).subList(0, 3).toString());
        tap(recommended, "The Glass Orchard");
        assertEquals("The Glass Orchard", text(shown(main, R.id.details_c0), R.id.details_c0));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletHomeStripesOpenTheirItems() {
        Activity main = tabletMain("1001", "alex-pass", "Alex Rivera");
        // gallery() waits until stripe 3, Recommended on demand in the order asserted below, has
        // laid out items, which also means the stripes exist before their titles are read.
        RecyclerView onDemand = gallery(main, 3);
        ViewGroup stripes = (ViewGroup) top(main).findViewById(R.id.vod_expanded_galleries);
        List<String> titles = new ArrayList<>();
        // Each stripe's title view sits inside the stripe's own child view, so it is looked up per
        // child.
        for (int i = 0; i < stripes.getChildCount(); i++) titles.add(text(stripes.getChildAt(i), R.id.vod_expanded_single_gallery_title));
        assertEquals("[Continue watching, Recommended on TV, Trending on TV, Recommended on demand, Trending on demand, Apps]", titles.toString());

        assertEquals("The Glass Orchard", titles(onDemand).get(0));
        tap(onDemand, 0);
        assertEquals("The Glass Orchard", text(preview(R.id.popup_c1), R.id.popup_c1));
        ShadowDialog.getLatestDialog().cancel();

        // Index 2 is Trending on TV. Its first item is live, so its preview shows the time
        // remaining and not a rental price.
        RecyclerView onTvNow = gallery(main, 2);
        tap(onTvNow, 0);
        assertEquals(titles(onTvNow).get(0), text(preview(R.id.popup_c1), R.id.popup_c1));
        assertEquals("Time remaining:", text(preview(R.id.popup_c6), R.id.popup_c6));
    }

    // ------------------------------------------------------------------------------- rules

    /** An account that needs no PIN confirms the rental instead; its price is in its currency. */
    @Test
    public void withoutAPinTheRentalIsConfirmedAndPricedInTheCustomersCurrency() {
        Activity main = loginToMain("4001", "jo-pass");
        main.findViewById(R.id.main_content_vod).performClick();
        tap(list(main), "Movies");
        tap(list(main), "The Glass Orchard");
        View details = shown(main, R.id.details_rent_btn);
        // Account 4001's price is written with the currency code in front and a dot, unlike the
        // 3,99EUR shown to account 1001.
        assertEquals("USD3.99 for 2 days", text(details, R.id.details_c6));
        details.findViewById(R.id.details_rent_btn).performClick();
        // This account gets a yes/no rental prompt instead of a PIN prompt.
        confirm();
        assertEquals("This video cannot be played.", playerError());
        assertEquals("Expires in", text(shown(main, R.id.details_play_btn), R.id.details_c5));
    }

    /** Past the household's rental limit the stand-in refuses, and the app says so. */
    @Test
    public void phoneRentalPastTheLimitIsRefused() throws Exception {
        Activity main = loginToMain("4001", "jo-pass");
        // Renting a-signal through VodDataManager fills the household's limit, so the UI rental
        // that follows is refused.
        rentThroughTheCore("a-signal");
        main.findViewById(R.id.main_content_vod).performClick();
        tap(list(main), "Movies");
        tap(list(main), "The Glass Orchard");
        shown(main, R.id.details_rent_btn).findViewById(R.id.details_rent_btn).performClick();
        confirm();
        assertEquals("Limit reached", toast());
        // After the refusal the details still offer Rent, which shows that no rental was recorded.
        assertTrue(shown(main, R.id.details_rent_btn).findViewById(R.id.details_rent_btn).isShown());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletRentalPastTheLimitIsRefused() throws Exception {
        Activity main = tabletMain("4001", "jo-pass", "Jo Park");
        rentThroughTheCore("a-signal");
        tapText(main, "On Demand");
        tapText(main, "Movies");
        tap(gallery(main, 0), "The Glass Orchard");
        preview(R.id.details_rent_btn).findViewById(R.id.details_rent_btn).performClick();
        confirm();
        assertEquals("Limit reached", toast());
    }

    /** A category ends with its first short page; a full page of 50 asks for the next one. */
    @Test
    public void categoryPagingEndsWithTheFirstShortPage() throws Exception {
        login("1001", "alex-pass");
        VodDataManager vod = ItvSession.getInstance().getVod();
        // Index 2 of the root-category array is expected to be Kids, and the title check below
        // guards that assumption.
        CommonInfo kids = vod.getAllRootCategories()[2];
        assertEquals("Kids", kids.getTitle());
        vod.loadSubCategory(kids);
        // Kids' first page is shorter than 50, so its end is reached after one load.
        assertTrue(vod.isEndOfCategoryReached(kids));
        CommonInfo shorts = vod.getAllSubCategories(kids).get(0);
        vod.loadSubCategory(shorts);
        assertEquals(50, vod.getCategory(shorts, false).size());
        // A full page of 50 leaves the end open. The next page adds 10, and as a short page it
        // ends the category at 60.
        assertTrue(!vod.isEndOfCategoryReached(shorts));
        vod.getNextPage(shorts);
        assertEquals(60, vod.getCategory(shorts, false).size());
        assertTrue(vod.isEndOfCategoryReached(shorts));
    }

    // ----------------------------------------------------------------------------- helpers

    /** Tablet: the classic form signs the household in, then the chooser's avatar of the user. */
    private static Activity tabletMain(String account, String password, String user) {
        // Signing in with the form shows the account chooser only later, so each round looks for
        // the user's name and clicks the row holding it, until the login activity has started
        // another activity or 30 s have passed.
        Activity login = typeLogin(launch(), account, password);
        for (long end = System.currentTimeMillis() + 30000;
             shadowOf(login).peekNextStartedActivity() == null && System.currentTimeMillis() < end; ) {
            TextView name = findText(login.getWindow().getDecorView(), user);
            if (name != null) ((View) name.getParent()).performClick();
            idle(100);
        }
        // follow() is given the login activity once it has started the next one. The idle that
        // follows lets the home screen load before the test reads it.
        Activity main = follow(login);
        idle(1000);
        return main;
    }

    /** The view of the fragment on top. */
    private static View top(Activity main) {
        // Any exception from reaching the fragment becomes an AssertionError, so callers need no
        // throws clause.
        try {
            return ((SharedMain) main).getCurrentFragment().getView();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The phone list on top, once it shows something. */
    private static RecyclerView list(Activity main) {
        // top() is read again each round, so a fragment that replaces the previous one after a tap
        // is picked up.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; idle(50)) {
            View v = top(main).findViewById(R.id.vod_content_phone_list);
            if (v != null && ((RecyclerView) v).getChildCount() > 0) return (RecyclerView) v;
        }
        throw new AssertionError("no list shown");
    }

    /** The tablet gallery row at the index on top, once it shows something. */
    private static RecyclerView gallery(Activity main, int index) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; idle(50)) {
            ViewGroup rows = (ViewGroup) top(main).findViewById(R.id.vod_expanded_galleries);
            // The gallery is null while there are fewer than index + 1 rows; for example, index 3
            // needs four rows.
            RecyclerView gallery = rows == null || rows.getChildCount() <= index ? null
                    : (RecyclerView) rows.getChildAt(index).findViewById(R.id.vod_expanded_single_gallery_gallery);
            if (gallery != null && gallery.getChildCount() > 0) return gallery;
        }
        throw new AssertionError("no gallery " + index + " shown");
    }

    @SuppressWarnings("unchecked")
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter's items, not from laid-out rows, so items scrolled out of
        // view are included.
        for (CommonInfo item : ((RecyclerAdapter<CommonInfo>) list.getAdapter()).asList()) {
            // Search results mix kinds; the kind tells a show from its airings.
            boolean kindMatters = item.getType() == ItvObjectType.SHOW || item.getType() == ItvObjectType.MOVIE;
            // Gives titles such as "Harbour Lights (SHOW)". Other kinds keep the bare title, so
            // two of them with the same title appear twice.
            titles.add(kindMatters ? item.getTitle() + " (" + item.getType() + ")" : item.getTitle());
        }
        return titles;
    }

    /** Scrolls the item with the title into view and taps it. */
    private static void tap(RecyclerView list, String title) {
        // indexOf picks the first match, so with duplicate titles the first one is tapped.
        int position = titles(list).indexOf(title);
        assertTrue("no " + title + " in " + titles(list), position >= 0);
        tap(list, position);
    }

    private static void tap(RecyclerView list, int position) {
        assertTrue(position >= 0);
        list.scrollToPosition(position);
        // The idle lets the scroll lay out and bind the row before its view holder is looked up.
        idle(50);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(200);
    }

    /**
     * The list of sources or episodes once it has at least the given number of groups: on the
     * phone's top fragment, or in the tablet's preview when main is null.
     */
    private static ExpandableListView rows(Activity main, int groups) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; idle(50)) {
            // With main null the search is in the latest dialog, which is the tablet's preview.
            View root = main != null ? top(main) : ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ExpandableListView list = find(root, ExpandableListView.class);
            // Requiring laid-out children as well as enough groups means that tapRow can find a
            // row view straight away.
            if (list != null && list.getExpandableListAdapter() != null
                    && list.getExpandableListAdapter().getGroupCount() >= groups && list.getChildCount() > 0) {
                return list;
            }
        }
        throw new AssertionError("no list of " + groups);
    }

    private static List<String> groups(ExpandableListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            titles.add(((CommonInfo) list.getExpandableListAdapter().getGroup(i)).getTitle());
        }
        return titles;
    }

    /** The sources of a programme hold airings already shown (catch-up) and airings to come. */
    private static void assertAiredAndComing(ExpandableListView sources) {
        // An airing counts as aired once it has ended and as coming if it has not started. One in
        // progress counts as neither, so the list needs at least one of each.
        long now = System.currentTimeMillis();
        boolean aired = false, coming = false;
        for (int i = 0; i < sources.getExpandableListAdapter().getGroupCount(); i++) {
            TvProgram airing = (TvProgram) sources.getExpandableListAdapter().getGroup(i);
            assertEquals("Harbour Lights", airing.getTitle());
            aired |= airing.getEndDateTime() < now;
            coming |= airing.getStartDateTime() > now;
        }
        assertTrue(aired && coming);
    }

    /** Taps the row at the flat position, scrolled into view. */
    private static void tapRow(ExpandableListView list, int position) {
        list.setSelection(position);
        idle(100);
        // getChildAt takes an index among the visible rows: flat position 5 with the first visible
        // row at 3 is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        idle(300);
    }

    /** Taps the shown text (a tab, a category, a name). */
    private static void tapText(Activity activity, String text) {
        TextView view = null;
        for (long end = System.currentTimeMillis() + 20000; view == null && System.currentTimeMillis() < end; idle(50)) {
            view = findText(activity.getWindow().getDecorView(), text);
        }
        assertNotNull("no " + text + " shown", view);
        ((View) view.getParent()).performClick();
        idle(500);
    }

    private static int rgb(View view) {
        // The mask keeps the red, green and blue bytes, so 0xFF2E7D32 becomes 0x2E7D32.
        return ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF;
    }

    /** The top fragment's view once the view with the id is shown in it. */
    private static View shown(Activity main, int id) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; idle(50)) {
            View v = top(main).findViewById(id);
            // Returns the fragment's root, not the found view, so callers can read the views next
            // to it.
            if (v != null && v.isShown()) return top(main);
        }
        throw new AssertionError("not shown: " + main.getResources().getResourceEntryName(id));
    }

    /** The tablet's preview popup once the view with the id is shown in it. */
    private static View preview(int id) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; idle(50)) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // No dialog yet, or one without the id, keeps the poll going.
            View v = dialog == null ? null : dialog.findViewById(id);
            if (v != null && v.isShown()) return dialog.getWindow().getDecorView();
        }
        throw new AssertionError("not shown in the preview: " + org.robolectric.RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
    }

    /** Uses up the household's rental limit, as another of its screens would. */
    private static void rentThroughTheCore(String assetId) throws Exception {
        VodDataManager vod = ItvSession.getInstance().getVod();
        // A reference holding only a content type and an asset URI is parsed into an
        // ItvCommonObject. vod.get turns it into the purchasable asset, and a non-null purchase
        // result is taken as the rental having gone through.
        Purchasable asset = (Purchasable) vod.get(ItvJSONParser.parse(ItvCommonObject.class,
                new JSONObject("{\"contentType\":\"ASSET\",\"uri\":\"/api/vod/asset/" + assetId + "\"}")));
        assertNotNull(vod.purchase(asset));
    }

    /** Says yes to the rental prompt. */
    private static void confirm() {
        idle(100);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt's message is checked first, so that a different dialog is never confirmed by
        // mistake.
        assertEquals("Do you want to rent this item?", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    private static String toast() {
        // Returns the text of any latest toast once one exists, or null after 20 s.
        for (long end = System.currentTimeMillis() + 20000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end; ) {
            idle(50);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types a wrong PIN, which the prompt refuses, then the right one. */
    private static void enterPin(String wrong, String right) {
        idle(100);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enter your PIN to confirm", ((TextView) prompt.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        EditText pin = find(prompt.getWindow().getDecorView(), EditText.class);
        pin.setText(wrong);
        prompt.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(prompt.isShowing());
        // A wrong PIN leaves the prompt open and is reported through the field's hint.
        assertEquals("Wrong PIN", pin.getHint().toString());
        pin.setText(right);
        prompt.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The right PIN closes the prompt straight away, without any idling.
        assertTrue(!prompt.isShowing());
    }

    /** The message of the player's error dialog, once shown; the dialog is then closed. */
    private static String playerError() {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; idle(50)) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a dialog that is showing and has this exact message counts. An earlier error
            // dialog that has already been closed is ignored.
            TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
            if (message != null && "This video cannot be played.".contentEquals(message.getText())) {
                ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
                idle(300);
                return message.getText().toString();
            }
        }
        throw new AssertionError("no player error");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void waitFor(RecyclerView list, int count) {
        for (long end = System.currentTimeMillis() + 20000;
             list.getAdapter().getItemCount() != count && System.currentTimeMillis() < end; ) {
            idle(50);
        }
        assertEquals(count, list.getAdapter().getItemCount());
    }

    private static TextView findText(View v, String text) {
        // Depth-first search that returns the first shown view whose text matches exactly. Hidden
        // matches are skipped.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
