/*
 * Drives the web screen (WebViewActivity) under Robolectric and checks what it does through the
 * shadow WebView instead of a real engine. Each test starts from open(), which launches the screen
 * with a GoUrl extra and fills the shadow's history with the home page, so back navigation has a
 * page to land on. Links, titles, downloads and full-screen video are triggered by calling the
 * clients and listener the activity registered on the WebView directly. An exit is checked by
 * reading the next started intent, which the helper requires to target welcomeJava with the
 * SINGLETASK exit tag.
 */
package com.obdarel.videoplaybywebapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * The home address is in the same form as the splash's lines; tests compare it verbatim with
     * getLastLoadedUrl and getUrl, so it must match exactly.
     */
    private static final String HOME = "http://line-one.example:8880/index.php?t=android&v=3.0&u=demo";
    /**
     * A second page on the same host, used as the link target so history holds two entries to step
     * back through.
     */
    private static final String PAGE = "http://line-one.example:8880/video.php?id=7";

    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;
    /**
     * The shadow exposes the WebViewClient, WebChromeClient and download listener the activity
     * installed, the last loaded URL, and a history the tests build themselves.
     */
    private ShadowWebView engine;

    /** Opens the web screen as welcomeJava does, and lets the engine report the home page's titles. */
    @Before
    public void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("GoUrl", HOME);
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        engine = shadowOf(webView);
        // The test fills the shadow's history itself; after this push getUrl reports HOME.
        engine.pushEntryToHistory(HOME);
        // The title is reported twice before any test runs, so every test starts after the
        // activity has handled a repeated title for the same page.
        engine.getWebChromeClient().onReceivedTitle(webView, "Home");
        engine.getWebChromeClient().onReceivedTitle(webView, "Home");
    }

    @Test
    public void loadsTheGivenLine() {
        assertEquals(HOME, engine.getLastLoadedUrl());
    }

    @Test
    public void showsThePageTitle() {
        engine.getWebChromeClient().onReceivedTitle(webView, "Videos");
        assertEquals("Videos", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void opensLinksInsideTheApp() {
        // A true result means the activity handles the link itself; the test then expects PAGE
        // loaded into this same WebView.
        assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(webView, PAGE));
        assertEquals(PAGE, engine.getLastLoadedUrl());
    }

    @Test
    public void backKeyGoesBackThenAsksThenExits() {
        openPage();
        // With PAGE on top of HOME, one back press steps to HOME and shows no toast.
        activity.onBackPressed();
        assertEquals(HOME, webView.getUrl());
        assertNull(ShadowToast.getTextOfLatestToast());

        openPage();
        // History still holds earlier entries, yet the test expects the exit prompt here, not a
        // step back to PAGE.
        engine.pushEntryToHistory(HOME); // a link back home: back stops there all the same
        activity.onBackPressed();
        assertEquals(HOME, webView.getUrl());
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second press straight after the prompt exits to the splash.
        activity.onBackPressed();
        assertExitsToWelcome();
    }

    @Test
    public void backKeyAfterMoreThanASecondAsksAgain() throws InterruptedException {
        activity.onBackPressed();
        // 1100 ms is past the one-second window, so the second press counts as a fresh first
        // press: two toasts in total and no exit.
        Thread.sleep(1100);
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void returnBackGoesBackOrExits() {
        openPage();
        // The on-screen return button follows the back rule without a prompt: back while a page is
        // behind, otherwise exit at once.
        activity.findViewById(R.id.return_back).performClick();
        assertEquals(HOME, webView.getUrl());

        activity.findViewById(R.id.return_back).performClick();
        assertExitsToWelcome();
    }

    @Test
    public void downloadsGoToTheBrowser() {
        String file = "http://line-one.example:8880/app.apk";
        // Arguments follow DownloadListener: URL, user agent, content disposition, MIME type,
        // length; the file is expected to go to a browsable ACTION_VIEW intent instead of being
        // fetched inside the WebView.
        engine.getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/vnd.android.package-archive", 10);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(file, browser.getDataString());
    }

    @Test
    public void fullScreenVideoShowsAndHides() {
        WebChromeClient chrome = engine.getWebChromeClient();
        View video = new View(activity);
        // One flag per custom-view callback, so the test can tell which one the activity invoked.
        boolean[] hidden = new boolean[2];
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        View hideLayout = activity.findViewById(R.id.hideLayout);
        FrameLayout fullScreen = activity.findViewById(R.id.fl_video);
        assertEquals(video, fullScreen.getChildAt(0));
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        assertEquals(View.VISIBLE, hideLayout.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Entering full screen is expected to switch to landscape and set the window's
        // FLAG_FULLSCREEN together.
        assertTrue(fullScreenFlag());

        // A second custom view while one is shown is refused: its callback fires at once and the
        // frame keeps only the first view.
        chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertEquals(1, fullScreen.getChildCount());

        chrome.onHideCustomView();
        // Hiding fires the callback kept from the first onShowCustomView.
        assertTrue(hidden[0]);
        assertEquals(0, fullScreen.getChildCount());
        assertEquals(View.GONE, fullScreen.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertFalse(fullScreenFlag());
        assertEquals(View.VISIBLE, hideLayout.getVisibility());
        // hideLayout is still visible right after hiding and must be gone once 300 ms of
        // main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, hideLayout.getVisibility());
    }

    @Test
    public void landscapeHidesTheTitleBar() {
        // Copying the current configuration means only the orientation changes in what
        // configurationChange delivers.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        assertEquals(View.GONE, activity.findViewById(R.id.title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.return_back).getVisibility());

        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.return_back).getVisibility());
    }

    @Test
    public void leavingClearsCookiesAndDestroysTheWebView() {
        CookieManager.getInstance().setCookie(HOME, "user=demo");
        // Runs the full teardown order; cookie clearing and the WebView's destroy are checked only
        // after destroy.
        controller.pause().stop().destroy();
        assertNull(CookieManager.getInstance().getCookie(HOME));
        assertTrue(engine.wasDestroyCalled());
    }

    /** A link opened from the home page, as the engine records it. */
    private void openPage() {
        // Calls the client as the engine would for a tapped link, then pushes PAGE so history ends
        // HOME, PAGE.
        engine.getWebViewClient().shouldOverrideUrlLoading(webView, PAGE);
        engine.pushEntryToHistory(PAGE);
    }

    private void assertExitsToWelcome() {
        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertEquals(welcomeJava.class.getName(), exit.getComponent().getClassName());
        // welcomeJava finishes on this exit tag, as WelcomeJavaTest checks.
        assertEquals("SINGLETASK", exit.getStringExtra("EXIT_TAG"));
    }

    private boolean fullScreenFlag() {
        // A bitwise test, so other window flags being set does not matter.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}
