package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.CastControllerActivity;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Casting to the stand-in cast device and switching between cast and multiscreen mode, as account
 * 3001 (package Premium Cast: cast and multiscreen; parental control on, TV ratings above TV-Y7
 * restricted, so Vallenex News is always restricted and Little Ones never is).
 */
public class CastJobsTest extends AppTest {

    private static final String PIN = "2468";
    /** EPG rows of the line-up 1, 2, 3, 4 (the adult channel is not listed). */
    private static final int NEWS = 1;
    private static final int LITTLE_ONES = 2;

    /** The cast manager and the media router are process-wide: end the session each test left. */
    @After
    public void endCastSession() {
        VideoCastManager manager = VideoCastManager.getInstance();
        if (manager != null) {
            manager.disconnect();
            manager.clearInstance();
        }
        idle(100);
    }

    @Test
    public void phoneCastsWhatPlaysLocallyAndReturnsToLocal() throws Exception {
        Activity main = loginToMain("3001", "kim-pass");
        main.findViewById(R.id.main_content_live_tv).performClick();
        idle(500);
        tapChannel(main, LITTLE_ONES);
        untilLocalStreamOpens(main);

        castButton(main).performClick();
        idle(500);
        VideoCastManager cast = VideoCastManager.getInstance();
        assertFalse("the local player stops", ((SharedMain) main).getPlayer().isActive());
        MediaInfo media = cast.getRemoteMediaInformation();
        assertEquals("http://127.0.0.1:" + server.port() + "/media/live/103.m3u8", media.getContentId());
        assertEquals("Little Ones", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertTrue(media.getMetadata().getImages().get(0).getUrl().toString().startsWith("http://127.0.0.1:" + server.port()));
        assertEquals(0, cast.getCurrentMediaPosition());

        View mini = main.findViewById(R.id.cast_controller);
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertTrue(texts(mini).contains("Little Ones"));
        withDescription(mini, "Pause").performClick();
        assertFalse(cast.isRemoteMediaPlaying());
        withDescription(mini, "Play").performClick();
        assertTrue(cast.isRemoteMediaPlaying());

        mini.performClick();
        Activity controller = follow(main);
        assertEquals(CastControllerActivity.class, controller.getClass());
        assertEquals("Little Ones", controller.getTitle().toString());

        stopCasting(main);
        assertFalse(cast.isConnected());
        assertEquals(View.GONE, mini.getVisibility());
        tapChannel(main, LITTLE_ONES);
        untilLocalStreamOpens(main);
        assertFalse(cast.isRemoteMediaLoaded());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletCastsWhatPlaysLocallyAndReturnsToLocal() throws Exception {
        Activity main = tabletMain();
        tapChannel(main, LITTLE_ONES);
        untilLocalStreamOpens(main);

        castButton(main).performClick();
        idle(500);
        VideoCastManager cast = VideoCastManager.getInstance();
        assertFalse(((SharedMain) main).getPlayer().isActive());
        MediaInfo media = cast.getRemoteMediaInformation();
        assertEquals("http://127.0.0.1:" + server.port() + "/media/live/103.m3u8", media.getContentId());
        assertEquals("Little Ones", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        View mini = main.findViewById(R.id.cast_controller);
        assertTrue(texts(mini).contains("Little Ones"));
        withDescription(mini, "Pause").performClick();
        assertFalse(cast.isRemoteMediaPlaying());
        mini.performClick();
        assertEquals(CastControllerActivity.class, follow(main).getClass());

        stopCasting(main);
        assertEquals(View.GONE, mini.getVisibility());
        tapChannel(main, LITTLE_ONES);
        untilLocalStreamOpens(main);
        assertFalse(cast.isRemoteMediaLoaded());
    }

    @Test
    public void phoneCastsRestrictedContentUnderParentalControl() throws Exception {
        Activity main = loginToMain("3001", "kim-pass");
        List<String> device = deviceMessages();
        castButton(main).performClick();
        idle(300);
        main.findViewById(R.id.main_content_live_tv).performClick();
        idle(500);

        tapChannel(main, NEWS);
        idle(1000);
        VideoCastManager cast = VideoCastManager.getInstance();
        assertFalse("nothing is cast before the PIN", cast.isRemoteMediaLoaded());
        typePin(PIN);
        idle(1000);
        JSONObject sent = cast.getRemoteMediaInformation().getCustomData();
        assertTrue("cast as restricted", sent.getBoolean("isParentlyRestricted"));
        assertTrue("the device's session request is answered unrestricted, now unlocked",
                answered(device, "requestSessionUpdate", false));
        View mini = main.findViewById(R.id.cast_controller);
        assertTrue(texts(mini).contains("Vallenex News"));

        Menu menu = ((Toolbar) main.findViewById(R.id.main_action_bar_bottom)).getMenu();
        device.clear();
        main.onOptionsItemSelected(menu.findItem(R.id.menu_unlock));
        idle(1000);
        assertEquals("stop", new JSONObject(device.get(0)).getString("type"));
        assertFalse(cast.isRemoteMediaLoaded());
        assertEquals(View.GONE, mini.getVisibility());

        device.clear();
        main.onOptionsItemSelected(menu.findItem(R.id.menu_unlock));
        idle(300);
        typePin(PIN);
        idle(1000);
        JSONObject update = new JSONObject(device.get(0));
        assertEquals("updateSession", update.getString("type"));
        assertFalse(update.getBoolean("isParentlyRestricted"));
    }

    @Test
    public void phoneSwitchesFromCastToMultiscreen() {
        Activity main = loginToMain("3001", "kim-pass");
        castButton(main).performClick();
        idle(300);
        VideoCastManager cast = VideoCastManager.getInstance();
        Menu menu = ((Toolbar) main.findViewById(R.id.main_action_bar_bottom)).getMenu();
        assertFalse(menu.findItem(R.id.menu_mse).isVisible());

        main.onOptionsItemSelected(menu.findItem(R.id.menu_switch_cast_mse));
        idle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertFalse("casting stops", cast.isConnected());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("castEnabled", true));

        Activity login = follow(main);
        for (long end = System.currentTimeMillis() + 30000;
             shadowOf(login).peekNextStartedActivity() == null && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        Activity again = follow(login);
        menu = ((Toolbar) again.findViewById(R.id.main_action_bar_bottom)).getMenu();
        assertTrue(menu.findItem(R.id.menu_mse).isVisible());
        assertEquals(again.getString(R.string.menu_switch_to_cast), menu.findItem(R.id.menu_switch_cast_mse).getTitle());
        assertNull(actionMenu(again).findViewById(com.google.android.libraries.cast.companionlibrary.R.id.cast_button));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletCastsRestrictedContentUnderParentalControl() throws Exception {
        Activity main = tabletMain();
        List<String> device = deviceMessages();
        castButton(main).performClick();
        idle(300);

        tapChannel(main, NEWS);
        idle(1000);
        VideoCastManager cast = VideoCastManager.getInstance();
        assertFalse(cast.isRemoteMediaLoaded());
        typePin(PIN);
        idle(1000);
        assertTrue(cast.getRemoteMediaInformation().getCustomData().getBoolean("isParentlyRestricted"));
        assertTrue(answered(device, "requestSessionUpdate", false));

        Menu menu = actionMenu(main).getMenu();
        device.clear();
        main.onOptionsItemSelected(menu.findItem(R.id.menu_unlock));
        idle(1000);
        assertEquals("stop", new JSONObject(device.get(0)).getString("type"));
        assertFalse(cast.isRemoteMediaLoaded());

        device.clear();
        main.onOptionsItemSelected(menu.findItem(R.id.menu_unlock));
        idle(300);
        typePin(PIN);
        idle(1000);
        JSONObject update = new JSONObject(device.get(0));
        assertEquals("updateSession", update.getString("type"));
        assertFalse(update.getBoolean("isParentlyRestricted"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSwitchesFromCastToMultiscreen() {
        Activity main = tabletMain();
        castButton(main).performClick();
        idle(300);
        VideoCastManager cast = VideoCastManager.getInstance();
        Menu menu = actionMenu(main).getMenu();
        assertNull(menu.findItem(R.id.menu_mse));

        main.onOptionsItemSelected(menu.findItem(R.id.menu_switch_cast_mse));
        idle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertFalse(cast.isConnected());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("castEnabled", true));

        Activity chooser = follow(main);
        for (long end = System.currentTimeMillis() + 30000;
             shadowOf(chooser).peekNextStartedActivity() == null && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        Activity again = follow(chooser);
        menu = actionMenu(again).getMenu();
        assertTrue(menu.findItem(R.id.menu_mse).isVisible());
        assertEquals(again.getString(R.string.menu_switch_to_cast), menu.findItem(R.id.menu_switch_cast_mse).getTitle());
        assertNull(actionMenu(again).findViewById(com.google.android.libraries.cast.companionlibrary.R.id.cast_button));
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Logs in on the tablet, which tunes in the channel watched last (Little Ones) and shows the
     * player stand-in's licence error; returns the main screen once that error is dismissed.
     */
    private static Activity tabletMain() {
        RuntimeEnvironment.getApplication().getSharedPreferences("tablets.MainActivity", Context.MODE_PRIVATE)
                .edit().putInt("LAST_PLAYED_CHANNEL", LITTLE_ONES).commit();
        Activity main = loginToMain("3001", "kim-pass");
        for (long end = System.currentTimeMillis() + 15000;
             !(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.playback_error), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        return main;
    }

    /** What the cast device receives on the app's data channel, and asks on it. */
    private static List<String> deviceMessages() {
        final List<String> messages = new CopyOnWriteArrayList<>();
        VideoCastManager.getInstance().addVideoCastConsumer(new VideoCastConsumerImpl() {
            @Override
            public void onDataMessageReceived(String message) {
                messages.add(message);
            }
        });
        return messages;
    }

    /** Whether a message of the given type was followed by an updateSession with that restriction. */
    private static boolean answered(List<String> messages, String type, boolean restricted) throws Exception {
        boolean asked = false;
        for (String message : messages) {
            JSONObject json = new JSONObject(message);
            if (type.equals(json.getString("type"))) {
                asked = true;
            } else if (asked && "updateSession".equals(json.getString("type"))
                    && json.getBoolean("isParentlyRestricted") == restricted) {
                return true;
            }
        }
        return false;
    }

    /** Types the PIN in the unlock dialog on screen and taps Unlock. */
    private static void typePin(String pin) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("no unlock dialog", dialog.isShowing());
        editText(dialog.getWindow().getDecorView()).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }


    /** The cast (media route) button in the screen's action bar. */
    private static View castButton(Activity activity) {
        View button = actionMenu(activity).findViewById(
                com.google.android.libraries.cast.companionlibrary.R.id.cast_button);
        assertNotNull("no cast button in the action bar", button);
        return button;
    }

    private static ActionMenuView actionMenu(Activity activity) {
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                return (ActionMenuView) bar.getChildAt(i);
            }
        }
        throw new AssertionError("no action menu");
    }

    /** Taps the channel column of the guide on the given row, once the guide has stopped moving. */
    private static void tapChannel(Activity main, int row) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View epg = main.findViewById(R.id.epg_view);
        float dp = main.getResources().getDisplayMetrics().density;
        float x = 20 * dp;
        float y = (40 + 56 * row + 28) * dp;
        long t = SystemClock.uptimeMillis();
        epg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        epg.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Runs the main looper one task at a time until the local player has opened its stream, so the
     * player stand-in's licence failure, posted by that open, is still pending.
     */
    private static void untilLocalStreamOpens(Activity main) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        SharedMain screen = (SharedMain) main;
        for (long end = System.currentTimeMillis() + 15000;
             screen.getPlayer().pullPlayable() == null && System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        assertNotNull("the local player did not open", screen.getPlayer().pullPlayable());
    }

    /** Taps the cast button while connected and "Stop casting" in the controller dialog. */
    private static void stopCasting(Activity main) {
        castButton(main).performClick();
        idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> stop = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(stop, "Stop casting", View.FIND_VIEWS_WITH_TEXT);
        stop.get(0).performClick();
        idle(200);
    }

    private static View withDescription(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("nothing described as " + description, found.isEmpty());
        return found.get(0);
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
