/*
 * Checks the splash screen's line probe end to end under Robolectric, with LineServer answering
 * the check site and the lines on real sockets. Each test tells the server which addresses answer
 * with which status, launches welcomeJava, then runs the main looper until the probe either starts
 * WebViewActivity or shows a final status. An address the server was never told of refuses
 * connections, which is how a line or the check site counts as down. The server is closed after
 * every test, so the next test's addresses start out refusing.
 */
package com.obdarel.videoplaybywebapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stubs.LineServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeJavaTest {

    private static final String CHECK_SITE = "https://www.baidu.com";
    /**
     * LINES[i] is compared with the GoUrl the splash hands on, so this list must follow the
     * splash's own lines in order; the last line uses a different port.
     */
    private static final String[] LINES = {line("one", 8880), line("two", 8880), line("three", 8880),
            line("four", 8880), line("five", 8880), line("six", 9966)};

    /**
     * JUnit makes a new instance per test, so each test gets its own server with nothing answering
     * yet.
     */
    private final LineServer server = new LineServer();
    private welcomeJava activity;

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void opensTheFirstLine() throws Exception {
        // LINES[1] also answers 200, which shows the probe stops at the first working line.
        server.answer(CHECK_SITE, 200).answer(LINES[0], 200).answer(LINES[1], 200);
        assertOpens(0, "线路[1]...ok");
    }

    @Test
    public void skipsBlockedLines() throws Exception {
        // A 403 answer counts as blocked, so the probe moves on to LINES[2].
        server.answer(CHECK_SITE, 200).answer(LINES[0], 403).answer(LINES[1], 403).answer(LINES[2], 200);
        assertOpens(2, "线路[3]...ok");
    }

    @Test
    public void skipsRefusingLines() throws Exception {
        // LINES[0] refuses, so a refused connection also moves the probe to the next line.
        server.answer(CHECK_SITE, 200).answer(LINES[1], 200);
        assertOpens(1, "线路[2]...ok");
    }

    @Test
    public void saysWhenEveryLineFails() throws Exception {
        server.answer(CHECK_SITE, 200);
        assertAllBlocked("code:600"); // the last line refuses
        for (String line : LINES) {
            // Answers add up on the same server: the check site stays at 200 while every line now
            // answers 404.
            server.answer(line, 404);
        }
        assertAllBlocked("code:404"); // the last line answers, but not 200
    }

    @Test
    public void saysWhenTheNetworkIsDown() throws Exception {
        server.answer(LINES[0], 200);
        // LINES[0] would answer 200, yet nothing opens: the check site failing alone stops the
        // probe.
        assertSettles("网络不可用，请重试...", "code:601");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A non-200 answer from the check site fails the same way, showing its own status instead
        // of 601.
        server.answer(CHECK_SITE, 503);
        assertSettles("网络不可用，请重试...", "code:503");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void exitTagAndBackKeyFinish() {
        ActivityController<welcomeJava> controller = Robolectric.buildActivity(welcomeJava.class).setup();
        // An intent without the exit tag leaves the splash running; only the SINGLETASK value
        // finishes it.
        controller.newIntent(new Intent());
        assertFalse(controller.get().isFinishing());
        controller.newIntent(new Intent().putExtra("EXIT_TAG", "SINGLETASK"));
        assertTrue(controller.get().isFinishing());

        welcomeJava other = Robolectric.buildActivity(welcomeJava.class).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    private void assertOpens(int line, String status) {
        activity = Robolectric.buildActivity(welcomeJava.class).setup().get();
        // Peeking leaves the intent queued for getNextStartedActivity below; the extra idle runs
        // any main-thread messages still pending, so the status views are read in their final
        // state.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(LINES[line], web.getStringExtra("GoUrl"));
        assertEquals(status, text(R.id.textView));
        assertEquals("code:200", text(R.id.textCode));
    }

    private void assertAllBlocked(String code) {
        assertSettles("全部线路被封，请下载最新APP", code);
        TextView status = activity.findViewById(R.id.textView);
        // The all-blocked state also recolours the status view: red background, green text.
        assertEquals(Color.RED, ((ColorDrawable) status.getBackground()).getColor());
        assertEquals(Color.GREEN, status.getCurrentTextColor());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Launches the splash and waits until its probe shows the given status. */
    private void assertSettles(String status, String code) {
        activity = Robolectric.buildActivity(welcomeJava.class).setup().get();
        waitFor(() -> status.equals(text(R.id.textView)));
        assertEquals(code, text(R.id.textCode));
    }

    private static String line(String name, int port) {
        return "http://line-" + name + ".example:" + port + "/index.php?t=android&v=3.0&u=demo";
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main thread's messages until done, for 20 seconds at most. */
    private static void waitFor(BooleanSupplier done) {
        // A wall-clock deadline, since the probe talks to real sockets whose timing Robolectric's
        // looper does not control.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("the probe did not finish in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Gives other threads a turn between idles while the probe is still working.
            Thread.yield();
        }
    }
}
