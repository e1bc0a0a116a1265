package com.vallenex.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.vallenex.android.itvfusion.devices.phones.MainActivity;

import org.junit.Test;

public class LoginJobsTest extends AppTest {

    @Test
    public void phoneLogsInToTheMainScreen() {
        Activity main = loginToMain("1001", "alex-pass");
        assertEquals(MainActivity.class, main.getClass());
    }
}
