/*
 * Base for Robolectric tests that talk to the local Instagram server, one server per test class.
 * It also provides polling helpers that keep running main-looper work until a started activity or
 * a toast appears.
 */
package com.beltefen.forinstagrall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import instagram.InstagramStandIn;

/**
 * Starts the Instagram stand-in on port 80 (www.instagram.com points here through stubs/hosts)
 * and waits on the main looper while the app's requests run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    private static HttpServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = InstagramStandIn.start(80, Paths.get("stubs/instagram/accounts.tsv"));
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        boolean ok = false;
        // Up to 400 rounds of 25 ms, about ten seconds. Each round idles the main looper so that
        // results the app posts there are handled before the next check.
        for (int i = 0; i < 400 && !(ok = done.call()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", ok);
    }

    static Intent waitForStarted() throws Exception {
        // A one-element array lets the lambda hand back the intent, since getNextStartedActivity
        // removes it and a second call would miss it.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    static void waitForToast(String text) throws Exception {
        waitFor(() -> ShadowToast.showedToast(text));
    }
}
