package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;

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
        stopServer();
        startServer();
    }

    // ------------------------------------------------------------------------------ 1. browse

    @Test
    public void phoneBrowsesCategoriesWithBrandingAndLoadsTheNextPage() {
        Activity main = loginToMain("1001", "alex-pass");
        main.findViewById(R.id.main_content_vod).performClick();
        RecyclerView roots = list(main);
        assertEquals("[Recommendations, Movies, Series, Kids]", titles(roots).toString());

        tap(roots, "Kids");
        RecyclerView kids = list(main);
        assertEquals(KIDS_BRANDING, rgb((View) kids.getParent()));
        assertEquals("[Bedtime shorts, Star Pups, Star Pups]", titles(kids).toString());

        tap(kids, "Bedtime shorts");
        RecyclerView shorts = list(main);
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
        assertEquals("[Star Pups, Star Pups]", titles(gallery(main, 0)).toString());

        RecyclerView shorts = gallery(main, 1);
        assertEquals("Bedtime shorts", ((TextView) ((View) shorts.getParent()).findViewById(R.id.vod_expanded_single_gallery_title)).getText().toString());
        waitFor(shorts, 50);
        shorts.scrollToPosition(49);
        waitFor(shorts, 60);
    }

    // ----------------------------------------------------------------------------- helpers

    /** Tablet: the classic form signs the household in, then the chooser's avatar of the user. */
    private static Activity tabletMain(String account, String password, String user) {
        Activity login = typeLogin(launch(), account, password);
        for (long end = System.currentTimeMillis() + 30000;
             shadowOf(login).peekNextStartedActivity() == null && System.currentTimeMillis() < end; ) {
            TextView name = findText(login.getWindow().getDecorView(), user);
            if (name != null) ((View) name.getParent()).performClick();
            idle(100);
        }
        Activity main = follow(login);
        idle(1000);
        return main;
    }

    /** The view of the fragment on top. */
    private static View top(Activity main) {
        try {
            return ((SharedMain) main).getCurrentFragment().getView();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The phone list on top, once it shows something. */
    private static RecyclerView list(Activity main) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; idle(50)) {
            View v = top(main).findViewById(R.id.vod_content_phone_list);
            if (v != null && ((RecyclerView) v).getChildCount() > 0) return (RecyclerView) v;
        }
        throw new AssertionError("no list shown");
    }

    /** The tablet gallery row at the index on top. */
    private static RecyclerView gallery(Activity main, int index) {
        ViewGroup rows = (ViewGroup) top(main).findViewById(R.id.vod_expanded_galleries);
        return (RecyclerView) rows.getChildAt(index).findViewById(R.id.vod_expanded_single_gallery_gallery);
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<String> titles(RecyclerView list) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (CommonInfo item : ((RecyclerAdapter<CommonInfo>) list.getAdapter()).asList()) titles.add(item.getTitle());
        return titles;
    }

    /** Scrolls the item with the title into view and taps it. */
    private static void tap(RecyclerView list, String title) {
        int position = titles(list).indexOf(title);
        assertTrue("no " + title + " in " + titles(list), position >= 0);
        list.scrollToPosition(position);
        idle(50);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(200);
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
        return ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF;
    }

    private static void waitFor(RecyclerView list, int count) {
        for (long end = System.currentTimeMillis() + 20000;
             list.getAdapter().getItemCount() != count && System.currentTimeMillis() < end; ) {
            idle(50);
        }
        assertEquals(count, list.getAdapter().getItemCount());
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
