package com.vallenex.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenex.android.backoffice.session.SessionDataManager.UsernameType;
import com.vallenex.android.utils.async.Promise;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import backoffice.stub.BackOffice;

/**
 * Base of the tests that run the app's code against the back-office stand-in, started on loopback
 * once per test class. The session is the one the manifest's Application creates.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected static BackOffice server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackOffice.start(0, new File(BackOffice.DEFAULT_DATA_DIR));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    protected static ItvSession.LoginData loginData(String account, String password) {
        return new ItvSession.LoginData("http://127.0.0.1:" + server.port(), account, password, "Test device",
                UsernameType.ACCOUNT_ID, false, true, true);
    }

    /** Logs the application's session in and returns it. */
    protected static ItvSession login(String account, String password) throws Exception {
        ItvSession session = ItvSession.getInstance();
        await(session.login(loginData(account, password)));
        return session;
    }

    /** Runs the main looper until the promise has finished, then returns its value or throws its error. */
    protected static <T> T await(Promise<T> promise) throws Exception {
        final AtomicReference<Future<T>> result = new AtomicReference<>();
        promise.subscribe(new Promise.Callback<T>() {
            @Override
            public void onFinish(Future<T> what) {
                result.set(what);
            }
        });
        long end = System.currentTimeMillis() + 30000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (result.get() == null) {
            throw new AssertionError("promise did not finish");
        }
        try {
            return result.get().get();
        } catch (ExecutionException e) {
            Throwable cause = e;
            while (cause instanceof ExecutionException) {
                cause = cause.getCause();
            }
            throw (Exception) cause;
        }
    }
}
