package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.Initializer;

import org.junit.After;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that drive the app as a user does: from the launcher, through the login
 * screen, against the back-office stand-in. Tablet tests add @Config(qualifiers = TABLET).
 */
public abstract class AppTest extends StandInTest {

    protected static final String TABLET = "sw600dp-w1280dp-h800dp-land";

    /**
     * The tracking manager is process-wide and bound to the server of the login that made it; the
     * app releases it when its main screen pauses, but a test ends with that screen resumed.
     */
    @After
    public void releaseTracking() {
        TrackingDataManager.release();
    }

    /** Starts the launcher and returns the screen it opens. */
    protected static Activity launch() {
        Activity launcher = Robolectric.buildActivity(Initializer.class).setup().get();
        return follow(launcher);
    }

    /** Creates and resumes the activity that the given one started last. */
    protected static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        Activity activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
        idle(200);
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Fills the classic login form and taps the login button; returns the login screen. */
    protected static Activity typeLogin(Activity login, String account, String password) {
        ((EditText) login.findViewById(R.id.login_server)).setText("http://127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.login_user)).setText(account);
        ((EditText) login.findViewById(R.id.login_pass)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** From the launcher through the classic login form to the main screen. */
    protected static Activity loginToMain(String account, String password) {
        Activity login = typeLogin(launch(), account, password);
        for (long end = System.currentTimeMillis() + 30000;
             shadowOf(login).peekNextStartedActivity() == null && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        return follow(login);
    }

    /** The first view of the given type in the tree under view (itself included), or null. */
    protected static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper for about the given time, letting background work post its results. */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds or 30 seconds have passed; returns the condition. */
    protected static boolean idleUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * On a tablet, from the launcher to the main screen through the account chooser: the user and
     * password form first, then the account's avatar among the customer's accounts (a customer
     * with one account goes straight in).
     */
    protected static Activity chooserLoginToMain(String account, String password) {
        final Activity login = typeLogin(launch(), account, password);
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null || login.findViewById(R.id.login_users_pager) != null);
        if (shadowOf(login).peekNextStartedActivity() == null) {
            avatar(login, account).performClick();
            idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        }
        return follow(login);
    }

    /** The avatar of an account on the account chooser. */
    protected static View avatar(Activity chooser, String account) {
        String name = null;
        for (UserAccountObject user : ItvSession.getInstance().getUsers().getAccounts()) {
            if (account.equals(user.getAccountId())) {
                name = user.getName();
            }
        }
        ArrayList<View> found = new ArrayList<>();
        chooser.findViewById(R.id.login_users_pager).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        assertEquals("avatars of " + name, 1, found.size());
        return (View) found.get(0).getParent();
    }
}
