package com.vallenex.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.Initializer;

import org.robolectric.Robolectric;

/**
 * Base of the tests that drive the app as a user does: from the launcher, through the login
 * screen, against the back-office stand-in. Tablet tests add @Config(qualifiers = TABLET).
 */
public abstract class AppTest extends StandInTest {

    protected static final String TABLET = "sw600dp-w1280dp-h800dp-land";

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
}
