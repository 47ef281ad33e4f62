package com.obdarel.videoplaybywebapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.LineServer;

/**
 * The app's start in Robolectric, its host here, as a phone would run it: the stand-in server answers
 * the check site and the lines, the launcher activity probes them, and the web screen opens the line
 * that answers. Prints what each screen shows; asserts nothing.
 * -Dlines=403,down,200 gives each line's answer in turn (a code, or down to refuse); the rest answer 200.
 * -Dnetwork=down makes the check site refuse.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        // The server is given the splash's own line list, read from its Arrurl field, so it
        // answers exactly the addresses the app probes, matched by index.
        String[] lines = ReflectionHelpers.getField(splash.get(), "Arrurl");
        String[] answers = System.getProperty("lines", "").split(",");
        try (LineServer server = new LineServer()) {
            if (!"down".equals(System.getProperty("network"))) {
                server.answer("https://www.baidu.com", 200);
            }
            for (int i = 0; i < lines.length; i++) {
                // Lines past the end of -Dlines, or with an empty entry, answer 200. A "down"
                // entry registers nothing, so that line refuses connections.
                String answer = i < answers.length && !answers[i].isEmpty() ? answers[i] : "200";
                if (!"down".equals(answer)) {
                    server.answer(lines[i], Integer.parseInt(answer));
                }
            }
            // Every answer is registered before setup starts the probe. Otherwise the first
            // requests would meet refused connections.
            Activity activity = splash.setup().get();
            String shown = "";
            // Runs until the two texts stay unchanged for 3 seconds. Each change restarts the
            // 3-second window.
            for (long settled = System.currentTimeMillis() + 3000; System.currentTimeMillis() < settled; ) {
                // This is read before idling, so the text set by the last queued messages is still
                // printed before the loop breaks.
                boolean started = shadowOf(activity).peekNextStartedActivity() != null;
                shadowOf(Looper.getMainLooper()).idle();
                String now = text(activity, R.id.textView) + "  " + text(activity, R.id.textCode);
                if (!now.equals(shown)) {
                    System.out.println(activity.getClass().getSimpleName() + ": " + now);
                    shown = now;
                    settled = System.currentTimeMillis() + 3000;
                }
                if (started) {
                    break;
                }
            }
            // With no started activity, the probe ended on the splash (network down or every line
            // failed), and only its text was printed.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                Activity web = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                WebView webView = web.findViewById(R.id.webView);
                System.out.println(web.getClass().getSimpleName() + " loads: " + shadowOf(webView).getLastLoadedUrl());
            }
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
