/*
 * Robolectric tests that drive the app's login, remembered-login, sub-account, recordings-server,
 * logout and analytics flows against the shared static `server` fixture from the base class, on
 * the default phone screen and on the `TABLET` qualifier. Each test launches the login activity,
 * types or clicks through it, and waits with `idleUntil` for the asynchronous result: a started
 * activity, a fragment in the login flipper or an alert. Tests that change the fixture (passwords,
 * scheduler state, device activity, registered devices) put it back in `finally`, because the
 * fixture outlives each test and later tests expect the default accounts. The private helpers at
 * the end read views, menus, dialogs and analytics events, and post raw HTTP requests to the
 * fixture.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.shared.login.AccountListAuthFragment;
import com.vallenex.android.itvfusion.devices.shared.login.NoFeaturesFragment;
import com.vallenex.android.itvfusion.devices.shared.login.RSFailedFragment;
import com.vallenex.android.itvfusion.devices.shared.login.RSLoginFragment;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.UserPassAuthFragment;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.AccountChooserLogin;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.ChooserAuthFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** The login and session jobs, from the launcher, on phone and tablet screens. */
public class LoginJobsTest extends AppTest {

    /**
     * The tablet main activity shares its simple name with the imported phone `MainActivity`, so
     * it is held here fully qualified and compared by class.
     */
    private static final Class<?> TABLET_MAIN = com.vallenex.android.itvfusion.devices.tablets.MainActivity.class;

    // ------------------------------------------------------------------ log in

    @Test
    public void phoneLogsInToTheHomeTiles() {
        // `loginToMain` returns the activity reached after a successful login, so the phone home
        // tiles must already be laid out and shown.
        Activity main = loginToMain("1001", "alex-pass");
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(main.findViewById(R.id.main_content_live_tv).isShown());
        assertTrue(main.findViewById(R.id.main_content_vod).isShown());
        assertTrue(main.findViewById(R.id.main_content_dvr).isShown());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletLogsInThroughTheChooserToTheTabs() {
        Activity main = chooserLoginToMain("1001", "alex-pass");
        assertEquals(TABLET_MAIN, main.getClass());
        // `tabs` joins every action bar tab title with a trailing ';', so five tabs give exactly
        // this string and an extra or reordered tab fails.
        assertEquals("Home;TV Guide;On Demand;Recordings;Search;", tabs(main));
    }

    @Test
    public void wrongPasswordShowsLoginFailed() {
        Activity login = typeLogin(launch(), "1001", "wrong");
        AlertDialog alert = alert();
        assertEquals(login.getString(R.string.login_failed), text(alert, android.R.id.message));
        assertEquals(login.getString(R.string.wrong_credentials), text(alert, R.id.alertTitle));
        // A rejected login must leave the user on the login screen, so no activity may have been
        // started.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void emptyServerAddressIsNotReached() {
        // Only the user and password are filled; the server field keeps whatever the login screen
        // starts with, and the attempt must end in the unreachable-server message.
        Activity login = launch();
        ((EditText) login.findViewById(R.id.login_user)).setText("1001");
        ((EditText) login.findViewById(R.id.login_pass)).setText("alex-pass");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.server_unreachable), text(alert(), android.R.id.message));
    }

    // ------------------------------------------------------------- remember

    @Test
    public void phoneStartsLoggedInWithTheRememberedLogin() {
        // A first successful login is stored, so the next launch must move on by itself without
        // any typing.
        loginToMain("1001", "alex-pass");
        Activity login = launch();
        assertEquals(SharedLogin.class, login.getClass());
        // The remembered login runs asynchronously; `peekNextStartedActivity` only looks, leaving
        // the intent for `follow` to consume.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class, follow(login).getClass());
        // The session singleton shows which account the automatic login used.
        assertEquals("1001", ItvSession.getInstance().getSessionData().getAccountId());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletStartsLoggedInWithTheRememberedSingleAccount() {
        chooserLoginToMain("2001", "sam-pass");
        Activity login = launch();
        assertEquals(AccountChooserLogin.class, login.getClass());
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(TABLET_MAIN, follow(login).getClass());
        assertEquals("2001", ItvSession.getInstance().getSessionData().getAccountId());
    }

    // ---------------------------------------------------------- sub-accounts

    @Test
    public void phoneSwitchesToASubAccountWithTheArrows() {
        Activity main = loginToMain("1001", "alex-pass");
        // On phones the switch-users item lives in the bottom toolbar menu, not the options menu.
        select(phoneMenu(main), R.id.menu_switch_users);
        Activity login = follow(main);
        assertTrue(fragment(login) instanceof AccountListAuthFragment);
        // The right arrow steps from the primary account to the next sub-account, account 1002,
        // whose display name is checked below.
        login.findViewById(R.id.user_arrow_right).performClick();
        assertEquals("Mia Rivera (kids)", text(login, R.id.login_user));
        ((EditText) login.findViewById(R.id.login_pass)).setText("mia-pass");
        login.findViewById(R.id.login_button).performClick();
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class, follow(login).getClass());
        assertEquals("1002", ItvSession.getInstance().getSessionData().getAccountId());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSwitchesUserFromTheMenuOnTheChooser() {
        Activity main = chooserLoginToMain("1001", "alex-pass");
        // On tablets the same item is reached through the options menu.
        select(shadowOf(main).getOptionsMenu(), R.id.menu_switch_users);
        Activity chooser = follow(main);
        assertTrue(fragment(chooser) instanceof ChooserAuthFragment);
        // `avatar` finds the chooser's view for the given account id; one tap logs that account in
        // without a password field.
        avatar(chooser, "1002").performClick();
        idleUntil(() -> shadowOf(chooser).peekNextStartedActivity() != null);
        assertEquals(TABLET_MAIN, follow(chooser).getClass());
        assertEquals("1002", ItvSession.getInstance().getSessionData().getAccountId());

        // the next start preselects the account that logged in last, the second on the first page
        Dialog before = ShadowDialog.getLatestDialog();
        launch();
        // Waits until a newer dialog has appeared and closed again, which marks the end of the
        // automatic login on this launch.
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1002", ItvSession.getInstance().getSessionData().getAccountId());
    }

    // -------------------------------------------------------------- chooser

    @Test
    @Config(qualifiers = TABLET)
    public void tabletChooserFallsBackToThePrimaryAccount() {
        Activity chooser = typeLogin(launch(), "1001", "alex-pass");
        // The chooser pager only exists once the primary login has returned its sub-accounts.
        idleUntil(() -> chooser.findViewById(R.id.login_users_pager) != null);
        // `server.account` returns the fixture's own map, so changing its password makes the
        // sub-account login fail.
        Map<String, Object> mia = server.account("1002");
        mia.put("password", "changed");
        try {
            avatar(chooser, "1002").performClick();
            idleUntil(() -> shadowOf(chooser).peekNextStartedActivity() != null);
        } finally {
            // The password is restored even if the wait times out, since later tests log in as
            // this sub-account.
            mia.put("password", "mia-pass");
        }
        assertEquals(TABLET_MAIN, follow(chooser).getClass());
        // After the sub-account fails, the chooser falls back and the session belongs to the
        // primary account 1001.
        assertEquals("1001", ItvSession.getInstance().getSessionData().getAccountId());
    }

    // ------------------------------------------------- recordings server login

    @Test
    public void schedulerRefusalAsksForTheSchedulerLogin() {
        // With a scheduler password set, the scheduler refuses the customer credentials and the
        // login flow asks for its own login.
        server.remoteScheduler().setPassword("1001", "rec-pass");
        try {
            Activity login = typeLogin(launch(), "1001", "alex-pass");
            idleUntil(() -> fragment(login) instanceof RSLoginFragment);
            assertEquals("1001", text(login, R.id.login_rs_user));
            login.findViewById(R.id.login_rs_okbutton).performClick();
            // Pressing OK with an empty scheduler password must be refused with an alert.
            assertEquals(login.getString(R.string.enter_rs_info), text(alert(), android.R.id.message));
            ((EditText) login.findViewById(R.id.login_rs_pass)).setText("rec-pass");
            login.findViewById(R.id.login_rs_okbutton).performClick();
            idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class, follow(login).getClass());
            assertNotNull(ItvSession.getInstance().getRemoteScheduler());
        } finally {
            // A null password returns the scheduler to accepting the customer credentials.
            server.remoteScheduler().setPassword("1001", null);
        }
    }

    @Test
    public void schedulerLoginCanBeSkipped() {
        server.remoteScheduler().setPassword("1001", "rec-pass");
        try {
            Activity login = typeLogin(launch(), "1001", "alex-pass");
            idleUntil(() -> fragment(login) instanceof RSLoginFragment);
            login.findViewById(R.id.login_rs_skipbutton).performClick();
            assertEquals(MainActivity.class, follow(login).getClass());
            // Skipping the scheduler login leaves the session without a remote scheduler.
            assertNull(ItvSession.getInstance().getRemoteScheduler());
        } finally {
            server.remoteScheduler().setPassword("1001", null);
        }
    }

    @Test
    public void schedulerFailureOffersRetryAndContinue() {
        // A scheduler that is down gives the failure screen instead of the scheduler login screen.
        server.remoteScheduler().setDown(true);
        try {
            Activity login = typeLogin(launch(), "1001", "alex-pass");
            idleUntil(() -> fragment(login) instanceof RSFailedFragment);
            login.findViewById(R.id.failed_rs_retry_btn).performClick();
            // Retry asks for confirmation, then returns to the user and password form rather than
            // retrying at once.
            confirm(alert());
            assertTrue(fragment(login) instanceof UserPassAuthFragment);

            // A second attempt fails the same way; this time skip-and-continue, once confirmed,
            // must reach the main screen.
            login.findViewById(R.id.login_button).performClick();
            idleUntil(() -> fragment(login) instanceof RSFailedFragment);
            login.findViewById(R.id.failed_rs_skip_continue_btn).performClick();
            confirm(alert());
            assertEquals(MainActivity.class, follow(login).getClass());
        } finally {
            server.remoteScheduler().setDown(false);
        }
    }

    @Test
    public void customerWithoutFeaturesGetsTheNoFeaturesScreen() {
        // Account 3001 is a customer that has no features, so the login stops on its own screen
        // and starts no activity.
        Activity login = typeLogin(launch(), "3001", "noor-pass");
        idleUntil(() -> fragment(login) instanceof NoFeaturesFragment);
        assertTrue(fragment(login) instanceof NoFeaturesFragment);
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    // --------------------------------------------- errors and login screen actions

    @Test
    public void serverErrorsShowTheAppsMessages() throws Exception {
        // another device of the customer took its only place
        String other = registerDevice("2001", "sam-pass", "0A0B0C0D0E0F");
        // Declared outside the `try` so the second half can reuse the same login screen.
        Activity login;
        try {
            // Gives this device an id of its own, so the server sees it as a device distinct from
            // the one just registered for account 2001.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9f86d081884c7d65");
            login = typeLogin(launch(), "2001", "sam-pass");
            AlertDialog alert = alert();
            assertEquals(login.getString(R.string.max_companion_devices), text(alert, android.R.id.message));
            confirm(alert);
            // Confirming the device-limit alert opens the manage-devices page.
            assertEquals(login.getString(R.string.url_manage_devices), shadowOf(login).getNextStartedActivity().getDataString());
        } finally {
            server.removeDevice(other);
        }

        // this device, deactivated by the operator
        String device = login("1001", "alex-pass").getSessionData().getDeviceId();
        server.setActive(device, false);
        try {
            // The same account that worked before must now be refused with the inactive-device
            // message.
            typeLogin(login, "1001", "alex-pass");
            assertEquals(login.getString(R.string.inactive_device_error), text(alert(), android.R.id.message));
        } finally {
            server.setActive(device, true);
        }
    }

    @Test
    public void loginScreenHelpRegisterAndForget() {
        Activity login = launch();
        // `clickText` fails unless exactly one view shows the text, so each action is found
        // without ambiguity.
        clickText(login, R.string.help);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // The help dialog must contain exactly one link-out view.
        assertEquals(1, found(help.getWindow().getDecorView(), login.getString(R.string.text_help_linkout)).size());
        help.dismiss();

        clickText(login, R.string.sign_up);
        assertEquals(login.getString(R.string.login_url_register), shadowOf(login).getNextStartedActivity().getDataString());

        ((EditText) login.findViewById(R.id.login_server)).setText("http://127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.login_user)).setText("1001");
        ((EditText) login.findViewById(R.id.login_pass)).setText("alex-pass");
        // Clearing the credentials empties user and password but must keep the server address,
        // checked below.
        clickText(login, R.string.clear_credentials);
        confirm(alert());
        assertEquals("", text(login, R.id.login_user));
        assertEquals("", text(login, R.id.login_pass));
        assertEquals("http://127.0.0.1:" + server.port(), text(login, R.id.login_server));
    }

    // -------------------------------------------------------- logout and links

    @Test
    public void phoneLinksOutAndLogsOut() {
        Activity main = loginToMain("1001", "alex-pass");
        Menu menu = phoneMenu(main);
        select(menu, R.id.menu_manage_devices);
        assertEquals(main.getString(R.string.url_manage_devices), shadowOf(main).getNextStartedActivity().getDataString());
        select(menu, R.id.menu_manage_account);
        assertEquals(main.getString(R.string.url_manage_account), shadowOf(main).getNextStartedActivity().getDataString());

        select(menu, R.id.menu_logout);
        Activity login = follow(main);
        assertEquals(SharedLogin.class, login.getClass());
        // Gives any remembered login a full second to start; after a logout none may start.
        idle(1000);
        assertNull("logged in again", shadowOf(login).peekNextStartedActivity());
        // The user field keeps the display name of the account that logged out.
        assertEquals("Alex Rivera", text(login, R.id.login_user));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletLogoutForgetsTheChooserAccounts() {
        Activity main = chooserLoginToMain("1001", "alex-pass");
        select(shadowOf(main).getOptionsMenu(), R.id.menu_logout);
        Activity login = follow(main);
        assertEquals(AccountChooserLogin.class, login.getClass());
        assertTrue(fragment(login) instanceof UserPassAuthFragment);
        // A tablet logout forgets the chooser accounts and returns to an empty password form.
        assertEquals("", text(login, R.id.login_pass));
    }

    @Test
    public void lostSessionBringsTheLoginBack() {
        Activity main = loginToMain("1001", "alex-pass");
        // Expiring every session makes the next request from the main screen fail and must bring
        // the login back.
        server.expireSessions();
        main.findViewById(R.id.main_content_live_tv).performClick();
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Only the started intent exists, so its component class name is compared.
        assertEquals(SharedLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // ------------------------------------------------------------- analytics

    @Test
    public void loginAndLogoutReachTheAnalyticsServer() {
        // Analytics events pile up across tests, so only those after this index count.
        int before = server.analytics().events().size();
        Activity main = loginToMain("1001", "alex-pass");
        select(phoneMenu(main), R.id.menu_logout);
        follow(main);
        // The finished main activity is paused, stopped and destroyed before the logout event is
        // awaited.
        close(main);
        idleUntil(() -> eventTypes(before).contains("102"));
        // Exactly one login (101) and one logout (102), in that order, must have reached the
        // server since `before`.
        assertEquals("[101, 102]", eventTypes(before).toString());
    }

    // ---------------------------------------------------------------------- helpers

    private static List<String> eventTypes(int from) {
        // Lists the analytics event types sent since index `from`, as strings.
        List<String> types = new ArrayList<>();
        List<Map<String, Object>> events = server.analytics().events();
        for (Map<String, Object> event : events.subList(from, events.size())) {
            // The type sits under key "10" as any `Number`; `intValue` makes, say, 101.0 and 101
            // both read "101".
            types.add(String.valueOf(((Number) event.get("10")).intValue()));
        }
        return types;
    }

    /**
     * Joins every action bar tab title, each followed by ';'.
     */
    private static String tabs(Activity main) {
        ActionBar bar = ((AppCompatActivity) main).getSupportActionBar();
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.append(bar.getTabAt(i).getText()).append(';');
        }
        return tabs.toString();
    }

    /**
     * The phone screen's bottom toolbar holds the account menu.
     */
    private static Menu phoneMenu(Activity main) {
        return ((Toolbar) main.findViewById(R.id.main_action_bar_bottom)).getMenu();
    }

    /** Taps a visible menu item as the menu does: its onClick method, else the options callback. */
    private static void select(Menu menu, int id) {
        // A hidden item could not be tapped by a user, so the test fails on it first.
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        // Lets the work posted by the item's action run before the caller checks its effect.
        idle(100);
    }

    /**
     * The login screens swap their fragments in the `login_flipper` container; this returns the
     * current one.
     */
    private static android.support.v4.app.Fragment fragment(Activity login) {
        return ((AppCompatActivity) login).getSupportFragmentManager().findFragmentById(R.id.login_flipper);
    }

    /** Waits for the alert that follows a login attempt. */
    private static AlertDialog alert() {
        // Waits until the newest dialog is an `AlertDialog` that is showing, then returns it.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm(AlertDialog alert) {
        // Presses the positive button and lets its posted work run.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Collects every view under `root` that shows `text`.
     */
    private static ArrayList<View> found(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /**
     * Taps the only view of the activity that shows the given string resource.
     */
    private static void clickText(Activity activity, int text) {
        ArrayList<View> found = found(activity.getWindow().getDecorView(), activity.getString(text));
        assertEquals(1, found.size());
        found.get(0).performClick();
        idle(100);
    }

    /**
     * Another device of the customer signs in and registers with the back office, as its app does;
     * returns its device id, or null when the customer has no place left.
     */
    private static String registerDevice(String account, String password, String mac) throws Exception {
        // The fixture serves the back-office API on the loopback address.
        String api = "http://127.0.0.1:" + server.port() + "/xtv-ws-client/api/";
        HttpURLConnection auth = post(api + "login/auth", "application/x-www-form-urlencoded",
                "accountId=" + account + "&password=" + password + "&type=accountid", null);
        // Keeps just the `name=value` part of the session cookie, dropping its attributes, for the
        // next request.
        String cookie = auth.getHeaderField("Set-Cookie").split(";")[0];
        HttpURLConnection subscribe = post(api + "user/device/subscribe", "application/json",
                "{\"device\":{\"MACAddress\":\"" + mac + "\"}}", cookie);
        // A non-200 subscribe answer means the customer has no device place left.
        if (subscribe.getResponseCode() != 200) {
            return null;
        }
        try (Scanner in = new Scanner(subscribe.getInputStream(), "UTF-8")) {
            // The `\A` delimiter makes `Scanner` return the whole body as one token, which is
            // parsed as JSON for `device.deviceId`.
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("device").getString("deviceId");
        }
    }

    /** What the system does with an activity that finished: pauses, stops and destroys it. */
    private static void close(Activity finished) {
        assertTrue(finished.isFinishing());
        // The shadow keeps the activity's controller in a private field, read by reflection to
        // drive the lifecycle.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(finished), "controller");
        controller.pause().stop().destroy();
        idle(100);
    }

    /**
     * Posts `body` with the given content type, and the cookie when one is given.
     */
    private static HttpURLConnection post(String url, String type, String body, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the status code sends the request and waits for the answer, so callers can read
        // headers, status and body from the returned connection.
        c.getResponseCode();
        return c;
    }
}
