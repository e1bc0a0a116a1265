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
import android.os.SystemClock;
import android.preference.PreferenceManager;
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

import org.json.JSONException;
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
import java.util.function.BooleanSupplier;

/**
 * Casting to the stand-in cast device, and switching between cast and multiscreen mode, as account
 * 5001: its package has both, and its parental control restricts TV ratings above TV-Y7, so
 * Vallenex News is always restricted and Little Ones never is. The phone opens the guide from the
 * home screen, the tablet shows it at start (after tuning in the channel watched last); the phone
 * keeps its options in the bottom toolbar, the tablet in the action bar.
 */
public class CastJobsTest extends AppTest {

    private static final String PIN = "2468";
    /** Guide rows; the line-up is channels 1 to 4 (the adult channel is not listed). */
    private static final int NEWS = 1;
    private static final int LITTLE_ONES = 2;

    /** The cast manager and the media router are process-wide: end what a test left. */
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
        castsWhatPlaysLocallyAndReturnsToLocal(phoneGuide());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletCastsWhatPlaysLocallyAndReturnsToLocal() throws Exception {
        castsWhatPlaysLocallyAndReturnsToLocal(tabletGuide());
    }

    @Test
    public void phoneCastsRestrictedContentUnderParentalControl() throws Exception {
        Activity main = phoneGuide();
        castsRestrictedContentUnderParentalControl(main, bottomMenu(main));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletCastsRestrictedContentUnderParentalControl() throws Exception {
        Activity main = tabletGuide();
        castsRestrictedContentUnderParentalControl(main, actionMenu(main).getMenu());
    }

    @Test
    public void phoneSwitchesFromCastToMultiscreen() {
        Activity main = loginToMain("5001", "kim-pass");
        assertFalse(bottomMenu(main).findItem(R.id.menu_mse).isVisible());
        Activity again = switchesFromCastToMultiscreen(main, bottomMenu(main));
        assertTrue(bottomMenu(again).findItem(R.id.menu_mse).isVisible());
        assertEquals(again.getString(R.string.menu_switch_to_cast),
                bottomMenu(again).findItem(R.id.menu_switch_cast_mse).getTitle());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSwitchesFromCastToMultiscreen() {
        Activity main = tabletGuide();
        assertNull(actionMenu(main).getMenu().findItem(R.id.menu_mse));
        Activity again = switchesFromCastToMultiscreen(main, actionMenu(main).getMenu());
        assertTrue(actionMenu(again).getMenu().findItem(R.id.menu_mse).isVisible());
        assertEquals(again.getString(R.string.menu_switch_to_cast),
                actionMenu(again).getMenu().findItem(R.id.menu_switch_cast_mse).getTitle());
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Little Ones starts locally; the cast button connects, the local player stops and the device
     * gets the channel; the mini controller shows it, pauses and plays it and opens the cast
     * controller; "Stop casting" disconnects and the channel plays locally again.
     */
    private static void castsWhatPlaysLocallyAndReturnsToLocal(Activity main) throws Exception {
        tapChannel(main, LITTLE_ONES);
        untilLocalStreamOpens(main);

        castButton(main).performClick();
        final VideoCastManager cast = VideoCastManager.getInstance();
        until("the device has the channel", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return cast.isRemoteMediaLoaded();
            }
        });
        assertFalse("the local player stops", ((SharedMain) main).getPlayer().isActive());
        MediaInfo media = cast.getRemoteMediaInformation();
        assertEquals("http://127.0.0.1:" + server.port() + "/media/live/103.m3u8", media.getContentId());
        assertEquals("Little Ones", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertTrue(media.getMetadata().getImages().get(0).getUrl().toString()
                .startsWith("http://127.0.0.1:" + server.port() + "/"));

        View mini = main.findViewById(R.id.cast_controller);
        idle(100);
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

    /**
     * While casting, Vallenex News asks for the PIN first and then goes to the device marked
     * restricted; the device's session request is answered, now unlocked, as unrestricted. Locking
     * stops it on the device; unlocking with the PIN sends the device an unrestricted session.
     */
    private static void castsRestrictedContentUnderParentalControl(Activity main, Menu menu) throws Exception {
        final List<String> device = deviceMessages();
        castButton(main).performClick();
        final VideoCastManager cast = VideoCastManager.getInstance();
        until("connected", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return cast.isConnected();
            }
        });

        tapChannel(main, NEWS);
        untilUnlockDialog();
        assertFalse("nothing is cast before the PIN", cast.isRemoteMediaLoaded());
        typePin(PIN);
        until("the device's session request is answered, and the unlock sent", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return sessionUpdatesAfter(device, "requestSessionUpdate").size() == 2;
            }
        });
        assertTrue("cast as restricted", cast.getRemoteMediaInformation().getCustomData().getBoolean("isParentlyRestricted"));
        for (JSONObject update : sessionUpdatesAfter(device, "requestSessionUpdate")) {
            assertFalse(update.getBoolean("isParentlyRestricted"));
        }
        assertTrue(texts(main.findViewById(R.id.cast_controller)).contains("Vallenex News"));

        device.clear();
        main.onOptionsItemSelected(menu.findItem(R.id.menu_unlock));
        until("the device is told to stop", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !cast.isRemoteMediaLoaded() && !device.isEmpty();
            }
        });
        assertEquals("stop", new JSONObject(device.get(0)).getString("type"));
        idle(100);
        assertEquals(View.GONE, main.findViewById(R.id.cast_controller).getVisibility());

        device.clear();
        main.onOptionsItemSelected(menu.findItem(R.id.menu_unlock));
        untilUnlockDialog();
        typePin(PIN);
        until("the device gets the unlock", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !device.isEmpty();
            }
        });
        JSONObject update = new JSONObject(device.get(0));
        assertEquals("updateSession", update.getString("type"));
        assertFalse(update.getBoolean("isParentlyRestricted"));
    }

    /**
     * Casting, the switch item asks for confirmation, stops casting, flips the mode preference and
     * logs in again; returns the new main screen, in multiscreen mode without a cast button.
     */
    private static Activity switchesFromCastToMultiscreen(Activity main, Menu menu) {
        castButton(main).performClick();
        idle(300);
        VideoCastManager cast = VideoCastManager.getInstance();
        assertTrue(cast.isConnected());

        main.onOptionsItemSelected(menu.findItem(R.id.menu_switch_cast_mse));
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse("casting stops", cast.isConnected());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("castEnabled", true));

        Activity login = follow(main);
        for (long end = System.currentTimeMillis() + 30000;
             shadowOf(login).peekNextStartedActivity() == null && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        Activity again = follow(login);
        assertNull(VideoCastManager.getInstance());
        assertNull(actionMenu(again).findViewById(com.google.android.libraries.cast.companionlibrary.R.id.cast_button));
        return again;
    }

    /** Logs in on the phone and opens the guide from the home screen. */
    private static Activity phoneGuide() {
        Activity main = loginToMain("5001", "kim-pass");
        main.findViewById(R.id.main_content_live_tv).performClick();
        idle(300);
        return main;
    }

    /**
     * Logs in on the tablet, which shows the guide and tunes in the channel watched last (Little
     * Ones), and dismisses the player stand-in's licence error that ends that playback.
     */
    private static Activity tabletGuide() {
        RuntimeEnvironment.getApplication().getSharedPreferences("tablets.MainActivity", Context.MODE_PRIVATE)
                .edit().putInt("LAST_PLAYED_CHANNEL", LITTLE_ONES).commit();
        Activity main = loginToMain("5001", "kim-pass");
        until("the start-up playback ends", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.playback_error),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        return main;
    }

    private static Menu bottomMenu(Activity main) {
        return ((Toolbar) main.findViewById(R.id.main_action_bar_bottom)).getMenu();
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

    /** The cast (media route) button in the screen's action bar. */
    private static View castButton(Activity activity) {
        View button = actionMenu(activity).findViewById(
                com.google.android.libraries.cast.companionlibrary.R.id.cast_button);
        assertNotNull("no cast button in the action bar", button);
        return button;
    }

    /** Taps "Stop casting" in the dialog the cast button shows while connected. */
    private static void stopCasting(Activity main) {
        castButton(main).performClick();
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> stop = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(stop, "Stop casting", View.FIND_VIEWS_WITH_TEXT);
        stop.get(0).performClick();
        idle(100);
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

    private static void untilUnlockDialog() {
        until("the unlock dialog", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof AlertDialog && dialog.isShowing()
                        && editText(dialog.getWindow().getDecorView()) != null;
            }
        });
        idle(50); // its show listener sets the Unlock button's action
    }

    /** Types the PIN in the unlock dialog on screen and taps Unlock. */
    private static void typePin(String pin) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** What the device receives on the app's data channel, and what it asks on it, in order. */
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

    /** The updateSession messages after the first message of the given type. */
    private static List<JSONObject> sessionUpdatesAfter(List<String> messages, String type) {
        List<JSONObject> updates = new ArrayList<>();
        boolean after = false;
        try {
            for (String message : messages) {
                JSONObject json = new JSONObject(message);
                if (type.equals(json.getString("type"))) {
                    after = true;
                } else if (after && "updateSession".equals(json.getString("type"))) {
                    updates.add(json);
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return updates;
    }

    private static void until(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000;
             !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        assertTrue("timed out waiting: " + what, condition.getAsBoolean());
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
