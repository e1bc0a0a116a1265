/*
 * Checks rules of the session layer directly, without driving any screen: the parsing of a server
 * address into login data, hiding the adult channel under locked parental control, the services a
 * package grants, encrypted account storage, loading an EPG page, currency formatting and the
 * playback duration a clone keeps. Five of the seven tests log in through the inherited login
 * helper first and then read the session's EPG, session data or parental control. The address and
 * clone tests build their objects directly.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** The core rules the jobs rest on, through the session as the app builds it. */
public class CoreRulesTest extends StandInTest {

    @Test
    public void serverAddressGivesSchemeHostAndDefaultPort() {
        // With no port in the address, the test expects the scheme to be dropped from the host,
        // plain HTTP, and the port 7780, kept as a string.
        ItvSession.LoginData plain = new ItvSession.LoginData("http://tv.example", "u", "p", "d", null, false, false, false);
        assertFalse(plain.https);
        assertEquals("tv.example", plain.address);
        assertEquals("7780", plain.port);

        // This address has no scheme but carries port 8443, and the test expects it to be read as
        // HTTPS with that port kept.
        ItvSession.LoginData secure = new ItvSession.LoginData("tv.example:8443", "u", "p", "d", null, false, false, false);
        assertTrue(secure.https);
        assertEquals("tv.example", secure.address);
        assertEquals("8443", secure.port);
    }

    @Test
    public void adultChannelIsHiddenWhileParentalControlIsLocked() throws Exception {
        ItvSession session = login("1001", "alex-pass");
        EpgDataManager epg = session.getEpg();

        // The lock comes before the line-up is read, because the lock is what narrows it. The
        // count expects exactly one channel fewer than getAllChannels, and the loop checks that
        // none of the remaining channels is restricted.
        session.getParental().lock();
        assertEquals(epg.getAllChannels().length - 1, epg.getChannelLineup().length);
        for (TvChannel channel : epg.getChannelLineup()) {
            assertFalse(channel.getTitle(), channel.isRestricted());
        }
    }

    @Test
    public void packageDecidesTheServices() throws Exception {
        ItvSession session = login("2001", "sam-pass");

        // The expected values belong to account 2001's package in the test data: live TV without
        // on demand, and three channels.
        assertFalse(session.getSessionData().hasVod());
        assertTrue(session.getSessionData().hasLiveTv());
        assertEquals(3, session.getEpg().getAllChannels().length);
    }

    @Test
    public void accountsAreStoredEncryptedAndReadBack() throws Exception {
        login("1001", "alex-pass");
        Context context = RuntimeEnvironment.getApplication();

        // Dumps every entry of the preferences file named after the package. The length check
        // keeps an empty file from passing the contains check, and the password must not appear
        // there in plain text.
        String stored = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getAll().toString();
        assertTrue(stored, stored.length() > 10);
        assertFalse(stored, stored.contains("alex-pass"));
        // A fresh manager reads the stored accounts back. Account 1002 is not the one that logged
        // in, so this checks more than that account's own entry.
        UsersDataManager reread = new UsersDataManager(context);
        assertNotNull(reread.getCurrentAccount("1002"));
    }

    @Test
    public void epgPageHoldsTheProgrammeOnNow() throws Exception {
        ItvSession session = login("1001", "alex-pass");
        EpgDataManager epg = session.getEpg();
        TvChannel[] lineup = epg.getChannelLineup();
        long now = System.currentTimeMillis();

        // Requests a page that starts one hour back and spans three hours, given in seconds, so
        // the current time falls inside it. The loop below idles the main looper so that results
        // posted there arrive.
        epg.getMultithreadedEpgPage(0, 2, now - TimeUnit.HOURS.toMillis(1), (int) TimeUnit.HOURS.toSeconds(3), lineup);
        TvProgram onNow = null;
        // Polls for up to 20 s, sleeping 20 ms between rounds. EpgNotCollectedException counts as
        // "not yet", not as a failure.
        for (long end = now + 20000; onNow == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                onNow = epg.getCurrentScheduledProgram(lineup[1]);
            } catch (EpgDataManager.EpgNotCollectedException notYet) {
                onNow = null;
            }
        }
        assertNotNull(onNow);
        assertTrue(onNow.isCurrentlyRunning());
        assertEquals(lineup[1].getChannelId(), onNow.getChannelId());
    }

    @Test
    public void priceBelowOneUnitKeepsItsLeadingZero() throws Exception {
        ItvSession session = login("1001", "alex-pass");

        // The formatter is expected to use a comma as the decimal separator and to keep the 0
        // before it.
        assertEquals("0,50", session.getSessionData().getCurrencyFormatter().format(0.5));
    }

    @Test
    public void copyOfAPlayedObjectKeepsItsPlaybackDuration() throws Exception {
        ItvPlayableObject played = new ItvPlayableObject("vod/1", 0);
        played.startPlayback();
        // The sleep of more than a second lets the duration reach at least 1, as asserted below.
        // That way, the equality with the clone cannot pass on two zeros.
        Thread.sleep(1100);
        played.stopPlayback();

        assertTrue(played.getPlaybackDuration() >= 1);
        assertEquals(played.getPlaybackDuration(), played.clone().getPlaybackDuration());
    }
}
