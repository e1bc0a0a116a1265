/*
 * Robolectric tests that drive the phone and tablet main screens through multiscreen device
 * listing, pull, push, remote keys and NFC handover, and check the results on the test server's
 * set-top-box stub for customer C100. Each test logs in through the AppTest helpers and waits
 * until StbManager lists the box. It then clicks views and menu items and polls in idle-based
 * loops until the box, the player, a dialog or a toast shows the expected state. OtherScreen acts
 * as a second relay client over raw HTTP sockets, so it can push, pull and read the commands the
 * app sends. Every joined screen is kept in others and unregistered after each test, together with
 * StbManager.release().
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.Initializer;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import backoffice.stub.SetTopBox;

/**
 * Multiscreen (device list, pull, push), the set-top-box remote and NFC handover, on phone and
 * tablet, against the relay and the customer's set-top box (C100, "Living room box"). The box keeps
 * its state across the tests of this class, so each test compares with what the box showed before.
 */
public class MultiscreenJobsTest extends AppTest {

    /**
     * Display name of the box on the relay; the device lists and the companion checks compare
     * against it.
     */
    private static final String BOX = "Living room box";
    /**
     * MIME type of the four data records in the NFC message, both the one the app builds and the
     * one nfcIntent fakes; phoneBeamsWhatItPlays checks records[2].getType() against it.
     */
    private static final String NDEF_TYPE = "application/com.vallenex.android.itvfusion.devices";

    /**
     * Stub box of customer C100 on the test server inherited from AppTest; its commands(), keys(),
     * showing() and channelId() are read before and after each action.
     */
    private final SetTopBox box = server.setTopBox("C100");
    /**
     * Other screens still registered on the relay: join adds a screen, leave removes it, and
     * leaveTheRelay unregisters whatever remains.
     */
    private final List<OtherScreen> others = new ArrayList<>();

    /** The relay threads and screens of one test must not answer for the next one. */
    @After
    public void leaveTheRelay() throws Exception {
        // StbManager is released first so the app's relay state does not reach the next test.
        StbManager.release();
        // Iterates over a copy because leave removes the screen from others, which would change
        // the list during the loop.
        for (OtherScreen other : new ArrayList<>(others)) {
            other.leave();
        }
    }

    // ------------------------------------------------------------------------- 1. device list

    @Test
    public void phoneListsTheBoxAndPicksItAsCompanion() throws Exception {
        com.vallenex.android.itvfusion.devices.phones.MainActivity main = phone("1001", "alex-pass");

        ListView list = openPhoneList(main);
        // Two rows: the box at position 1 and one other entry at position 0.
        assertEquals(2, list.getCount());
        assertEquals(BOX, ((ItvScreenDevice) list.getItemAtPosition(1)).getName());
        // performItemClick takes view, position and id; position 1 picks the box as companion.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle(200);

        // Choosing the box switches the companion type, retitles the multiscreen menu item with
        // the box's name and enables the remote item.
        assertEquals(CompanionScreenType.COMPANION, main.getCompanionScreenType());
        assertEquals(BOX, main.getCompanionDevice().getName());
        assertEquals(BOX, phoneItem(main, R.id.menu_mse).getTitle());
        assertTrue(phoneItem(main, R.id.menu_remote).isEnabled());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletListsTheBoxAndPicksItAsCompanion() throws Exception {
        com.vallenex.android.itvfusion.devices.tablets.MainActivity main = tablet("1001", "alex-pass");

        ListView list = openTabletList(main);
        assertEquals(2, list.getCount());
        assertEquals(BOX, ((ItvScreenDevice) list.getItemAtPosition(1)).getName());
        list.performItemClick(list.getChildAt(1), 1, 1);
        // On tablets the item click only opens the box's actions panel, titled with its name; the
        // companion button confirms the choice.
        assertEquals(BOX, ((TextView) main.findViewById(R.id.mse_actions_title)).getText().toString());
        main.findViewById(R.id.mse_list_companion).performClick();
        idle(200);

        assertEquals(BOX, main.getCompanionDevice().getName());
        // Confirming the companion closes the overlay.
        assertTrue(((com.vallenex.android.itvfusion.devices.tablets.views.OverlayHolder) main.findViewById(R.id.mse_overlay_holder)).isHidden());
        assertTrue(tabletItem(main, R.id.menu_remote).isEnabled());
    }

    // ------------------------------------------------------------------------------- 2. pull

    @Test
    public void phoneTakesOverWhatTheBoxShows() throws Exception {
        // Puts the box on channel 102 through another screen before the phone logs in.
        boxShows("/api/channel/102");
        com.vallenex.android.itvfusion.devices.phones.MainActivity main = phone("1001", "alex-pass");
        ListView list = openPhoneList(main);
        // Latest dialog so far; assertPlaybackError waits for a newer one.
        Dialog before = ShadowDialog.getLatestDialog();

        // The pull button sits inside the box's row and is clicked directly, not through an item
        // click.
        list.getChildAt(1).findViewById(R.id.itv_screen_pull).performClick();

        // playingNow runs the main looper until the player has opened the pulled URI.
        assertEquals("/api/channel/102", playingNow(main));
        assertPlaybackError(before);
        // The box's command log is the assert message, so a failure shows which commands did
        // arrive.
        assertTrue(box.commands().toString(), box.commands().contains("PullContent"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletTakesOverWhatTheBoxShows() throws Exception {
        boxShows("/api/channel/103");
        com.vallenex.android.itvfusion.devices.tablets.MainActivity main = tablet("1001", "alex-pass");
        tabletChooseBox(main);
        Dialog before = ShadowDialog.getLatestDialog();

        // Unlike the phone, the tablet pulls from the actions panel that tabletChooseBox opened.
        main.findViewById(R.id.mse_list_pull).performClick();

        assertEquals("/api/channel/103", playingNow(main));
        assertPlaybackError(before);
    }

    // ------------------------------------------------------------------------------- 3. push

    /** Kids' account: the news channel is restricted, so it goes to the box only after the PIN. */
    @Test
    public void phoneSendsRestrictedChannelToTheBoxAfterThePin() throws Exception {
        com.vallenex.android.itvfusion.devices.phones.MainActivity main = phone("1002", "mia-pass");
        ListView list = openPhoneList(main);
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle(200);
        main.findViewById(R.id.main_content_live_tv).performClick();
        idle(500);
        // Pushes so far; the box's log keeps commands from earlier tests, so counts are compared
        // instead of looking for any push.
        int pushes = count(box.commands(), "PushContent");

        tapChannel(main, "/api/channel/102");
        idle(300);
        // No push may leave before the PIN is entered.
        assertEquals(pushes, count(box.commands(), "PushContent"));
        // The PIN prompt is the latest dialog; its EditText is found under the window's decor
        // view.
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        find(pin.getWindow().getDecorView(), EditText.class).setText("1234");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Polls up to 5 s for the push count to grow; the assertions below fail if it never does.
        for (long end = System.currentTimeMillis() + 5000; count(box.commands(), "PushContent") == pushes && System.currentTimeMillis() < end; ) {
            idle(50);
        }
        assertEquals("/api/channel/102", box.showing());
        // Once the box plays the content, nothing plays locally.
        assertNull(main.getCurrentPlayback());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSendsChannelToTheBox() throws Exception {
        com.vallenex.android.itvfusion.devices.tablets.MainActivity main = tablet("1001", "alex-pass");
        tabletChooseBox(main);
        main.findViewById(R.id.mse_list_companion).performClick();
        ActionBar bar = main.getSupportActionBar();
        // Tab 1 holds the EpgView that tapChannel looks for.
        bar.selectTab(bar.getTabAt(1)); // TV Guide
        idle(500);
        // Picks whichever of 103 and 102 the box is not showing, so the assertion proves a change:
        // if the box shows 103 the target is 102, otherwise 103.
        String other = "/api/channel/103".equals(box.showing()) ? "/api/channel/102" : "/api/channel/103";

        tapChannel(main, other);

        // Waits up to 5 s for the box to switch.
        for (long end = System.currentTimeMillis() + 5000; !other.equals(box.showing()) && System.currentTimeMillis() < end; ) {
            idle(50);
        }
        assertEquals(other, box.showing());
        assertNull(main.getCurrentPlayback());
    }

    // ----------------------------------------------------------------------- 4. remote control

    @Test
    public void phoneRemoteZapsTheBox() throws Exception {
        com.vallenex.android.itvfusion.devices.phones.MainActivity main = phone("1001", "alex-pass");
        ListView list = openPhoneList(main);
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle(200);
        // On phones the remote opens as a fragment tagged REMOTE.
        main.onOptionsItemSelected(phoneItem(main, R.id.menu_remote));
        idle(200);
        Fragment remote = main.getSupportFragmentManager().findFragmentByTag("REMOTE");
        // Expected channel comes from the box's current one: from 104 one step up wraps to 101.
        long next = nextChannel(box.channelId(), 1);
        // Key count before the press, so awaitKeys can wait for exactly one more.
        int keys = box.keys().size();

        // The button tagged PG_UP must reach the box as CH_UP.
        remote.getView().findViewWithTag("PG_UP").performClick();

        // awaitKeys does not fail by itself; the next two assertions do if the key never arrives.
        awaitKeys(keys + 1);
        assertEquals("CH_UP", last(box.keys()));
        assertEquals(next, box.channelId());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletRemoteZapsTheBox() throws Exception {
        com.vallenex.android.itvfusion.devices.tablets.MainActivity main = tablet("1001", "alex-pass");
        tabletChooseBox(main);
        main.findViewById(R.id.mse_list_companion).performClick();
        main.onOptionsItemSelected(tabletItem(main, R.id.menu_remote));
        idle(100);
        // On tablets the remote is a view of the main layout, not a fragment.
        View remote = main.findViewById(R.id.main_remote_control);
        assertEquals(View.VISIBLE, remote.getVisibility());
        // From 101 one step back wraps to 104.
        long previous = nextChannel(box.channelId(), -1);
        int keys = box.keys().size();

        remote.findViewWithTag("PG_DOWN").performClick();

        awaitKeys(keys + 1);
        assertEquals("CH_DOWN", last(box.keys()));
        assertEquals(previous, box.channelId());
    }

    // -------------------------------------------------------------------------------- 5. NFC

    @Test
    public void phoneBeamsWhatItPlays() throws Exception {
        com.vallenex.android.itvfusion.devices.phones.MainActivity main = phone("1001", "alex-pass");
        // Opens the live TV screen so the guide is on screen for tapChannel.
        main.findViewById(R.id.main_content_live_tv).performClick();
        idle(500);

        tapChannel(main, "/api/channel/103");
        assertEquals("/api/channel/103", playingNow(main));
        // The message is built directly with a null event, and its four data records are checked
        // in order.
        NdefRecord[] records = main.createNdefMessage(null).getRecords();

        // Record order is a flag, the customer, the URI being played and the position, the same
        // layout nfcIntent builds.
        assertEquals("true", new String(records[0].getPayload()));
        assertEquals("C100", new String(records[1].getPayload()));
        assertEquals("/api/channel/103", new String(records[2].getPayload()));
        assertEquals(0, Integer.parseInt(new String(records[3].getPayload())));
        assertEquals(NDEF_TYPE, new String(records[2].getType()));
    }

    @Test
    public void phoneColdStartedByNfcResumesAfterLogin() throws Exception {
        // The launcher starts cold with the NFC intent, as when a tag opens the app.
        Activity launcher = Robolectric.buildActivity(Initializer.class, nfcIntent("C100", "/api/channel/102")).setup().get();
        // follow and typeLogin move on to the started login activity and submit the account.
        Activity login = typeLogin(follow(launcher), "1001", "alex-pass");
        // Waits up to 30 s for the login screen to start the next activity.
        for (long end = System.currentTimeMillis() + 30000;
             shadowOf(login).peekNextStartedActivity() == null && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        // Taken before the main screen starts, so that screen's error dialog is newer.
        Dialog before = ShadowDialog.getLatestDialog();
        Activity main = follow(login);

        // The handed-over URI reaches the main screen as the NFC_URI extra.
        assertEquals("/api/channel/102", main.getIntent().getStringExtra("NFC_URI"));
        // nothing else starts playing on a phone's main screen
        assertPlaybackError(before);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletResumesContentHandedOverByNfc() throws Exception {
        // Logs in before the main screen exists, so the screen starts with a session.
        launch();
        login("1001", "alex-pass");
        ActivityController<com.vallenex.android.itvfusion.devices.tablets.MainActivity> controller =
                Robolectric.buildActivity(com.vallenex.android.itvfusion.devices.tablets.MainActivity.class).setup();
        idle(500);
        Dialog before = ShadowDialog.getLatestDialog();

        // What the system does for a singleTop activity that NFC dispatch reaches
        controller.pause().newIntent(nfcIntent("C100", "/api/channel/103")).resume();

        // The new intent alone makes the tablet play the handed-over content.
        assertEquals("/api/channel/103", playingNow(controller.get()));
        assertPlaybackError(before);
    }

    // ------------------------------------------------------------ rules: the device list

    @Test
    public void phoneListFollowsScreensJoiningAndLeavingTheRelay() throws Exception {
        com.vallenex.android.itvfusion.devices.phones.MainActivity main = phone("1001", "alex-pass");
        ListView list = openPhoneList(main);
        // The other screen joins after the list is open, so the list must pick it up on its own.
        OtherScreen tablet = new OtherScreen().join("1002", "mia-pass", "Mia's tablet");

        // The joined screen appears as a third row at position 2.
        awaitCount(list, 3);
        assertEquals("Mia's tablet", ((ItvScreenDevice) list.getItemAtPosition(2)).getName());
        tablet.leave();
        // After it leaves, its row goes and the box stays at position 1.
        awaitCount(list, 2);
        assertEquals(BOX, ((ItvScreenDevice) list.getItemAtPosition(1)).getName());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void companionLeavingTheRelayFallsBackToThisScreen() throws Exception {
        com.vallenex.android.itvfusion.devices.tablets.MainActivity main = tablet("1001", "alex-pass");
        OtherScreen other = new OtherScreen().join("1002", "mia-pass", "Mia's tablet");
        ListView list = openTabletList(main);
        awaitCount(list, 3);
        // Position 2 is the other screen, chosen as companion instead of the box.
        list.performItemClick(list.getChildAt(2), 2, 2);
        main.findViewById(R.id.mse_list_companion).performClick();
        assertEquals("Mia's tablet", main.getCompanionDevice().getName());

        // The chosen companion leaves the relay.
        other.leave();
        awaitCount(list, 2);

        // The tablet falls back to local type and shows the companion_lost toast.
        assertEquals(CompanionScreenType.LOCAL, main.getCompanionScreenType());
        assertEquals(main.getString(R.string.companion_lost), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- rules: command ids

    @Test
    public void answersCarryTheIdOfTheCommandTheyAnswer() throws Exception {
        com.vallenex.android.itvfusion.devices.phones.MainActivity main = phone("1001", "alex-pass");
        OtherScreen tablet = new OtherScreen().join("1002", "mia-pass", "Mia's tablet");
        // Two devices: the box and the joined screen.
        awaitDevices(2);
        // The phone's own device id, to which the other screen addresses its commands.
        String phoneId = ItvSession.getInstance().getSessionData().getDeviceId();

        // nothing plays here: a pull is answered NO_CONTENT
        tablet.send(phoneId, command("PullContent", "4242"));
        JSONObject answer = tablet.next("Notification");
        // The answer's RandomNum must echo the id of the command it answers.
        assertEquals("4242", answer.getString("RandomNum"));
        assertEquals("5", answer.getString("PlayStatus"));

        // content pushed here plays (and ends at the licence error); the sender gets OK
        tablet.send(phoneId, command("PushContent", "777").put("URI", "/api/channel/103").put("Position", "0")
                .put("ContentType", "BACKOFFICE"));
        // Answer to the push, carrying its id 777.
        answer = tablet.next("Notification");
        assertEquals("777", answer.getString("RandomNum"));
        assertEquals("0", answer.getString("PlayStatus"));
    }

    /**
     * Content that cannot be found is reported to whoever asked for it: the sender of a push gets
     * the error, while an answer to this screen's own pull is shown here and acknowledged.
     */
    @Test
    public void failedPlaybackGoesToWhoeverAskedForIt() throws Exception {
        com.vallenex.android.itvfusion.devices.phones.MainActivity main = phone("1001", "alex-pass");
        OtherScreen tablet = new OtherScreen().join("1002", "mia-pass", "Mia's tablet");
        awaitDevices(2);
        String phoneId = ItvSession.getInstance().getSessionData().getDeviceId();

        // Channel 999 is not in the line-up; the sender gets the answer and the phone must show no
        // toast.
        tablet.send(phoneId, command("PushContent", "31").put("URI", "/api/channel/999").put("Position", "0"));
        JSONObject answer = tablet.next("Notification");
        assertEquals("31", answer.getString("RandomNum"));
        assertEquals("-1", answer.getString("PlayStatus"));
        assertNull(ShadowToast.getTextOfLatestToast());

        ListView list = openPhoneList(main);
        awaitCount(list, 3);
        // The phone pulls from the screen at position 2; that screen reads the PullContent and
        // answers with a push that reuses its RandomNum.
        list.getChildAt(2).findViewById(R.id.itv_screen_pull).performClick();
        JSONObject pull = tablet.next("PullContent");
        tablet.send(phoneId, command("PushContent", pull.getString("RandomNum")).put("URI", "/api/channel/999").put("Position", "0"));
        answer = tablet.next("Notification");
        assertEquals(pull.getString("RandomNum"), answer.getString("RandomNum"));
        // The phone acknowledges the answer to its own pull with status 0 and reports the failure
        // itself.
        assertEquals("0", answer.getString("PlayStatus"));
        // The toast may come after the acknowledgement, so this waits up to 2 s.
        for (long end = System.currentTimeMillis() + 2000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("The command could not be done on"));
    }

    /** A companion's failure status is shown with the companion's name. */
    @Test
    public void companionStatusIsShownWithItsName() throws Exception {
        com.vallenex.android.itvfusion.devices.phones.MainActivity main = phone("1001", "alex-pass");
        OtherScreen tablet = new OtherScreen().join("1002", "mia-pass", "Mia's tablet");
        ListView list = openPhoneList(main);
        awaitCount(list, 3);
        // Position 2 makes the other screen the companion, so a tapped channel is pushed to it.
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle(200);
        main.findViewById(R.id.main_content_live_tv).performClick();
        idle(500);

        tapChannel(main, "/api/channel/102");
        // The push the phone sent, read from the relay.
        JSONObject push = tablet.next("PushContent");
        assertEquals("/api/channel/102", push.getString("URI"));
        // Answers with the push's RandomNum and status 2; the toast expected below carries the
        // companion's name.
        tablet.send(ItvSession.getInstance().getSessionData().getDeviceId(), command("Notification", push.getString("RandomNum")).put("PlayStatus", "2"));

        for (long end = System.currentTimeMillis() + 5000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        assertEquals("Mia's tablet is locked by parental control.", ShadowToast.getTextOfLatestToast());
    }

    // ----------------------------------------------------------------------------- helpers

    private com.vallenex.android.itvfusion.devices.phones.MainActivity phone(String account, String password) throws Exception {
        // loginToMain is the AppTest login; awaitDevices makes sure the box is listed before a
        // test opens the list.
        Activity main = loginToMain(account, password);
        awaitDevices(1);
        return (com.vallenex.android.itvfusion.devices.phones.MainActivity) main;
    }

    /**
     * The launcher opens the tablet login screen (which sets the screen type the relay sees); the
     * session then logs in through the core, as the account chooser would, and the tablet main
     * screen starts.
     */
    private com.vallenex.android.itvfusion.devices.tablets.MainActivity tablet(String account, String password) throws Exception {
        launch();
        login(account, password);
        com.vallenex.android.itvfusion.devices.tablets.MainActivity main =
                Robolectric.buildActivity(com.vallenex.android.itvfusion.devices.tablets.MainActivity.class).setup().get();
        // Waits for the box, as phone() does.
        awaitDevices(1);
        return main;
    }

    /** Another screen of the customer sends the box to that content, before the test starts. */
    private void boxShows(String uri) throws Exception {
        // A short-lived screen of account 1002 sends the push; its id 1 is not checked.
        OtherScreen other = new OtherScreen().join("1002", "mia-pass", "Mia's tablet");
        other.send(box.deviceId(), command("PushContent", "1").put("URI", uri).put("Position", "0").put("ContentType", "BACKOFFICE"));
        // Leaves at once so it is not listed in the test that follows.
        other.leave();
        // Fails early if the box did not take the content.
        assertEquals(uri, box.showing());
    }

    /** Waits until the relay has listed that many other screens of the customer. */
    private static void awaitDevices(int count) throws Exception {
        // Polls for up to 15 s; idle(20) sits in the loop update, so it runs after each failed
        // check.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; idle(20)) {
            // isInstantiated is checked first so getInstance is not called before the app has
            // created the manager; only screens that take pushes or remote keys count.
            if (StbManager.isInstantiated() && StbManager.getInstance().getDevicesWithAnyCapability(
                    ItvScreenDevice.ItvScreenCapability.PUSH, ItvScreenDevice.ItvScreenCapability.REMOTE).size() >= count) {
                return;
            }
        }
        throw new AssertionError("the relay did not list " + count + " screens");
    }

    private static void awaitCount(ListView list, int count) {
        // Polls up to 10 s and then asserts, so a wrong count fails with both numbers.
        for (long end = System.currentTimeMillis() + 10000; list.getCount() != count && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        assertEquals(count, list.getCount());
        // One more idle after the count matches, before callers reach rows through getChildAt.
        idle(50);
    }

    private void awaitKeys(int count) {
        // Waits up to 5 s for the box to log that many keys; on timeout it returns silently and
        // leaves the check to the caller.
        for (long end = System.currentTimeMillis() + 5000; box.keys().size() < count && System.currentTimeMillis() < end; ) {
            idle(20);
        }
    }

    private static MenuItem phoneItem(Activity main, int id) {
        // On phones these items live on the bottom toolbar, not in the options menu.
        return ((Toolbar) main.findViewById(R.id.main_action_bar_bottom)).getMenu().findItem(id);
    }

    private static MenuItem tabletItem(Activity main, int id) {
        // On tablets the items are in the activity's options menu, reached through the Robolectric
        // shadow.
        Menu menu = shadowOf(main).getOptionsMenu();
        return menu.findItem(id);
    }

    private static ListView openPhoneList(com.vallenex.android.itvfusion.devices.phones.MainActivity main) {
        main.onOptionsItemSelected(phoneItem(main, R.id.menu_mse));
        idle(200);
        // The phone shows the list in a fragment tagged MULTISCREEN, and the first ListView in its
        // view is returned.
        Fragment list = main.getSupportFragmentManager().findFragmentByTag("MULTISCREEN");
        return find(list.getView(), ListView.class);
    }

    private static ListView openTabletList(com.vallenex.android.itvfusion.devices.tablets.MainActivity main) {
        main.onOptionsItemSelected(tabletItem(main, R.id.menu_mse));
        idle(100);
        // The tablet's list is a view of the main layout.
        return (ListView) main.findViewById(R.id.mse_list);
    }

    /** Opens the multiscreen overlay and the box's actions. */
    private static void tabletChooseBox(com.vallenex.android.itvfusion.devices.tablets.MainActivity main) {
        ListView list = openTabletList(main);
        // Row 1 is the box.
        list.performItemClick(list.getChildAt(1), 1, 1);
    }

    /** Taps the channel's logo column in the programme guide on screen. */
    private static void tapChannel(Activity main, String uri) {
        // The guide must already be on screen; the first EpgView under the decor view is used.
        EpgView epg = find(main.getWindow().getDecorView(), EpgView.class);
        TvChannel[] lineup = epg.getChannelLineup();
        int row = -1;
        // Finds the channel's row in the line-up; if the URI appears twice, the last row wins.
        for (int i = 0; i < lineup.length; i++) {
            if (uri.equals(lineup[i].getUri())) row = i;
        }
        assertTrue(uri + " not in the guide", row >= 0);
        float dp = main.getResources().getDisplayMetrics().density;
        // Aims at the row's vertical middle: with density 2 and row 1, y = (40 + 56 + 28) * 2 =
        // 248 px and x = 40 px inside the left column.
        float x = 20 * dp, y = (40 + 56 * row + 28) * dp; // epg_view_*_server: timeslot 40dp, channel rows 56dp
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart and sharing downTime t, make a tap.
        epg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        epg.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Runs the main looper task by task until the player has opened content, and returns that
     * content's URI. (The player's licence check fails right after the open.)
     */
    private static String playingNow(SharedMain main) throws InterruptedException {
        // The cast expects the main screen's player to be the HlsPlayer.
        HlsPlayer player = (HlsPlayer) main.getPlayer();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            // pullPlayable gives the content the player opened; the first non-null value ends the
            // wait.
            if (player.pullPlayable() != null) {
                return player.pullPlayable().getUri();
            }
            // Runs one main-looper task at a time so the check sees the opened content before the
            // error that follows it; after 15 s it returns null, which fails the caller's
            // assertEquals.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
        return null;
    }

    /** The player's licence error ends a local playback. */
    private static void assertPlaybackError(Dialog before) {
        // Waits for any dialog newer than before, comparing identity rather than equality.
        for (long end = System.currentTimeMillis() + 10000; ShadowDialog.getLatestDialog() == before && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        Dialog error = ShadowDialog.getLatestDialog();
        // The new dialog must be showing and must carry the playback_error text.
        assertTrue(error != before && error.isShowing());
        assertEquals(error.getContext().getString(R.string.playback_error),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }

    /** The line-up is 101..104 by number: the channel a step away, wrapping around. */
    private static long nextChannel(long channel, int step) {
        List<Long> lineup = Arrays.asList(101L, 102L, 103L, 104L);
        // A channel outside the line-up counts as 101, because indexOf gives -1.
        int at = Math.max(0, lineup.indexOf(channel));
        // Adding the size before the second modulo keeps negative steps in range: from 101 with
        // step -1, (0 - 1) % 4 = -1, plus 4 is 3, which is 104.
        return lineup.get(((at + step) % lineup.size() + lineup.size()) % lineup.size());
    }

    private static Intent nfcIntent(String customer, String uri) {
        // The MIME type goes into each record's type field as ASCII bytes, and the record ids are
        // empty.
        byte[] type = NDEF_TYPE.getBytes(StandardCharsets.US_ASCII);
        // The same four data records that phoneBeamsWhatItPlays reads, followed by an Android
        // application record for the package.
        NdefMessage message = new NdefMessage(new NdefRecord[]{
                new NdefRecord(NdefRecord.TNF_MIME_MEDIA, type, new byte[0], "true".getBytes()),
                new NdefRecord(NdefRecord.TNF_MIME_MEDIA, type, new byte[0], customer.getBytes()),
                new NdefRecord(NdefRecord.TNF_MIME_MEDIA, type, new byte[0], uri.getBytes()),
                new NdefRecord(NdefRecord.TNF_MIME_MEDIA, type, new byte[0], "0".getBytes()),
                NdefRecord.createApplicationRecord("com.vallenex.android.itvfusion.devices")});
        // An NDEF_DISCOVERED intent with the MIME type set and the message in EXTRA_NDEF_MESSAGES.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.setType(NDEF_TYPE);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{message});
        return intent;
    }

    private static JSONObject command(String name, String id) throws Exception {
        // Each relay command carries its name and the RandomNum id that answers must echo.
        return new JSONObject().put("Command", name).put("RandomNum", id);
    }

    /**
     * Counts exact matches only.
     */
    private static int count(List<String> list, String item) {
        int n = 0;
        for (String s : list) if (s.equals(item)) n++;
        return n;
    }

    private static String last(List<String> list) {
        // Gives null on an empty list, so a comparison with a key fails instead of throwing.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * Another screen of the customer (a tablet or phone of account 1002), on the relay through the
     * same calls the app makes: login, device subscription, multiscreen token, register, then
     * write, read and unregister.
     */
    private final class OtherScreen {
        /**
         * Session cookie from login, device id from subscription and multiscreen token; join sets
         * all three.
         */
        private String cookie, deviceId, token;

        OtherScreen join(String account, String password, String name) throws Exception {
            // Logs in first, keeping only the session cookie, which post then sends on every later
            // request.
            cookie = cookieOf(post("/xtv-ws-client/api/login/auth", "accountId=" + account + "&password=" + password));
            // The same device description goes to the subscription request and the token request.
            String device = new JSONObject().put("device", new JSONObject().put("MACAddress", "02:00:00:00:0b:0b")
                    .put("deviceName", name).put("deviceType", "ANDROID_TABLET")).toString();
            // The server assigns the device id, later sent as DeviceID and deviceID in relay
            // calls.
            deviceId = new JSONObject(read(post("/xtv-ws-client/api/user/device/subscribe", device)))
                    .getJSONObject("device").getString("deviceId");
            // The token lies under followUp.multiscreenData and identifies this screen to the
            // relay.
            token = new JSONObject(read(post("/xtv-ws-client/api/login/token", device))).getJSONObject("followUp")
                    .getJSONObject("multiscreenData").getString("token");
            // Registers on the relay under customer C100, the same customer as the box and the
            // app.
            read(post("/mscs/register/", me().put("customerID", "C100").put("deviceName", name).put("deviceType", "ANDROID_TABLET").toString()));
            // Added only after every step has passed, so a failed join leaves nothing to
            // unregister.
            others.add(this);
            return this;
        }

        void send(String to, JSONObject command) throws Exception {
            // The envelope fields are added to the caller's command object itself.
            command.put("ProtocolVersion", "2.0").put("CustomerID", "C100").put("DeviceID", deviceId);
            // The command travels as a string payload to the receiver's device id.
            read(post("/mscs/write/", me().put("receiverDeviceID", to).put("payload", command.toString()).toString()));
        }

        /** Reads from the relay (while the app runs) until a command of that name arrives. */
        JSONObject next(final String name) throws Exception {
            // Holds the matching payload, or the exception that stopped the reader.
            final AtomicReference<Object> got = new AtomicReference<>();
            Thread reader = new Thread() {
                @Override
                public void run() {
                    try {
                        // Polls the relay for up to 10 s until a match is found.
                        for (long end = System.currentTimeMillis() + 10000; got.get() == null && System.currentTimeMillis() < end; ) {
                            String body = read(post("/mscs/read/", me().toString()));
                            // An empty body counts as no messages.
                            JSONArray list = body.isEmpty() ? new JSONArray() : new JSONObject(body).getJSONArray("payloadList");
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject entry = list.getJSONObject(i);
                                // Entries whose code is not 200 are skipped.
                                if (entry.getInt("code") != 200) continue;
                                JSONObject payload = new JSONObject(entry.getString("payload"));
                                // If several matches come in one read, the last one is kept.
                                if (name.equals(payload.getString("Command"))) got.set(payload);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure also ends the loop and shows up in the assertion message.
                        got.set(e);
                    }
                }
            };
            reader.start();
            // The test thread keeps idling while the reader polls, so the app keeps running and
            // can answer.
            while (reader.isAlive()) {
                idle(20);
            }
            // A timeout leaves null and a failure leaves the exception; either one fails here and
            // appears in the message.
            assertTrue("no " + name + ": " + got.get(), got.get() instanceof JSONObject);
            return (JSONObject) got.get();
        }

        void leave() throws Exception {
            // remove returns true only for a screen still tracked, so a second leave sends no
            // unregister.
            if (others.remove(this)) {
                read(post("/mscs/unregister/", me().toString()));
            }
        }

        private JSONObject me() throws Exception {
            // Identifies this screen in every relay call, so it needs join to have run first.
            return new JSONObject().put("token", token).put("deviceID", deviceId);
        }

        /**
         * A plain HTTP/1.1 POST over a socket: the app's cookie handler is installed for the whole
         * JVM, and this screen must not share its session.
         */
        private String[] post(String path, String body) throws Exception {
            // Content-Length counts UTF-8 bytes, not characters.
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            try (Socket socket = new Socket("127.0.0.1", server.port())) {
                OutputStream out = socket.getOutputStream();
                // Connection: close makes the server end the stream after the response, so reading
                // to the end gets all of it; the Cookie header is added only once login has set a
                // cookie.
                out.write(("POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\nContent-Length: " + content.length
                        + (cookie != null ? "\r\nCookie: " + cookie : "") + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(content);
                out.flush();
                ByteArrayOutputStream in = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads until read returns -1 at the end of the stream.
                for (int n; (n = socket.getInputStream().read(buffer)) > 0; ) {
                    in.write(buffer, 0, n);
                }
                String response = new String(in.toByteArray(), StandardCharsets.UTF_8);
                // The head ends at the first blank line and the body starts four characters later;
                // a response without a blank line throws here.
                String head = response.substring(0, response.indexOf("\r\n\r\n"));
                // Any status other than 200 fails with the path and the head.
                assertTrue(path + ": " + head, head.startsWith("HTTP/1.1 200"));
                String text = response.substring(head.length() + 4);
                // Header names are compared in lower case.
                if (head.toLowerCase(Locale.ROOT).contains("transfer-encoding: chunked")) {
                    text = unchunk(text);
                }
                // Returns the head and the decoded body; read and cookieOf each pick one of them.
                return new String[]{head, text};
            }
        }

        private String unchunk(String chunked) {
            StringBuilder body = new StringBuilder();
            // Each chunk is a hex size line, the data and a CRLF: a size of 1a carries 26
            // characters, and the next size line starts 26 + 4 characters after the end of this
            // size's text.
            for (int at = 0; ; ) {
                int eol = chunked.indexOf("\r\n", at);
                int size = Integer.parseInt(chunked.substring(at, eol).trim(), 16);
                // A zero-size chunk ends the body; anything after it is ignored.
                if (size == 0) return body.toString();
                body.append(chunked, eol + 2, eol + 2 + size);
                at = eol + 2 + size + 2;
            }
        }

        private String read(String[] response) {
            return response[1];
        }

        private String cookieOf(String[] response) {
            for (String line : response[0].split("\r\n")) {
                // 11 is the length of "set-cookie:"; only the name=value part before the first
                // semicolon of the first such header is kept.
                if (line.toLowerCase(Locale.ROOT).startsWith("set-cookie:")) return line.substring(11).trim().split(";")[0];
            }
            // Login must set a cookie, or the join fails here.
            throw new AssertionError("no session cookie: " + response[0]);
        }
    }
}
