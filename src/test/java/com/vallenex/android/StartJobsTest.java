package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.AccountChooserLogin;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The app starts from the launcher to its login screen: the classic one on a phone, the account chooser on a tablet. */
public class StartJobsTest extends AppTest {

    @Test
    public void phoneLauncherShowsTheLoginForm() {
        Activity login = launch();
        assertEquals(SharedLogin.class, login.getClass());
        assertLoginForm(login);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletLauncherShowsTheChooserLoginForm() {
        Activity login = launch();
        assertEquals(AccountChooserLogin.class, login.getClass());
        // no account is known yet: the chooser asks for the user and password first
        assertLoginForm(login);
    }

    private static void assertLoginForm(Activity login) {
        for (int id : new int[] {R.id.login_server, R.id.login_user, R.id.login_pass, R.id.login_button}) {
            assertTrue(login.getResources().getResourceEntryName(id), login.findViewById(id).isShown());
        }
    }
}
