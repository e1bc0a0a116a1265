package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;

import org.junit.Test;

public class SessionLoginTest extends StandInTest {

    @Test
    public void loginLoadsChannelsAndVodRoots() throws Exception {
        ItvSession session = login("1001", "alex-pass");

        assertEquals("1001", session.getSessionData().getAccountId());
        TvChannel[] lineup = session.getEpg().getChannelLineup();
        assertTrue(lineup.length > 1);
        assertTrue(session.getVod().getAllRootCategories().length > 1);
    }

    @Test
    public void wrongPasswordFailsAsUnauthorized() throws Exception {
        try {
            login("1001", "wrong");
            fail("login succeeded");
        } catch (EdgeCommException e) {
            assertEquals(EdgeCommError.UNAUTHORIZED, e.getError().getReturnCode());
        }
    }
}
