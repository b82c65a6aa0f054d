/*
 * Tests how MainActivity chooses between the remote quiz and the bundled local page, running it
 * under Robolectric and working its WebViewClient callbacks by hand. Each test calls start() to
 * launch through the package's launcher intent and grab the WebView and its client. It then fires
 * client callbacks directly, or advances the main looper's virtual clock with idleFor to let the
 * load timeout fire. Whether a fallback happened is read from webView.getUrl(), compared against
 * REMOTE and LOCAL.
 */
package com.ixroro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.BridgeWebViewClient;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String REMOTE = "https://quiz-host.example/quiz/";
    private static final String LOCAL = "https://localhost/index.html";

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    /**
     * Checks first that the launcher entry resolves to MainActivity. setup() runs create through
     * resume, and idling the looper then runs posted work such as the first load.
     */
    private void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixroro.app");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 of the content root is the WebView, because BridgeActivity sets it as the
        // window's whole content view.
        webView = (WebView) content.getChildAt(0);
        client = webView.getWebViewClient();
    }

    /**
     * Moves the paused main looper's clock forward and runs any delayed runnables that come due,
     * so timeouts fire without real waiting.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Only the URL and the main-frame flag vary. The client can tell a page load from a
     * subresource only through isForMainFrame.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launcherStartsMainActivityOnRemoteQuiz() {
        start();
        assertTrue(client instanceof BridgeWebViewClient);
        // The client must be a subclass declared inside MainActivity, not the plain client
        // BridgeActivity installs.
        assertEquals(MainActivity.class, client.getClass().getEnclosingClass());
        assertEquals(REMOTE, webView.getUrl());
    }

    @Test
    public void finishedRemotePageCancelsWatchdog() {
        start();
        client.onPageFinished(webView, REMOTE);
        // Ten seconds passes the 9-second limit shown below, so a URL that stays remote proves
        // onPageFinished cancelled the timer.
        idleFor(10);
        assertEquals(REMOTE, webView.getUrl());
    }

    @Test
    public void mainFrameErrorFallsBackSubresourceErrorDoesNot() {
        start();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host lookup"; }
        };
        // A failed subresource (app.js, mainFrame false) must leave the remote page in place. Only
        // a main-frame failure switches to LOCAL.
        client.onReceivedError(webView, request(REMOTE + "app.js", false), error);
        assertEquals(REMOTE, webView.getUrl());
        client.onReceivedError(webView, request(REMOTE, true), error);
        assertEquals(LOCAL, webView.getUrl());
    }

    @Test
    public void httpStatusFrom400FallsBack() {
        start();
        // Status 200 is ignored, while 404 on the main frame triggers the fallback.
        client.onReceivedHttpError(webView, request(REMOTE, true), response(200));
        assertEquals(REMOTE, webView.getUrl());
        client.onReceivedHttpError(webView, request(REMOTE, true), response(404));
        assertEquals(LOCAL, webView.getUrl());
    }

    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "UTF-8", status, "status", Map.of(), null);
    }

    @Test
    public void noFinishedPageWithin9sFallsBackAndPageStartedRearms() {
        start();
        // Timeline: the load starts at t=0, and onPageStarted at t=8 re-arms the timer. At t=16 it
        // is still remote; at t=17, 9s after re-arming, it switches to LOCAL. Without the re-arm,
        // the switch would have come at t=9.
        idleFor(8);
        client.onPageStarted(webView, REMOTE, null);
        idleFor(8);
        assertEquals(REMOTE, webView.getUrl());
        idleFor(1);
        assertEquals(LOCAL, webView.getUrl());
    }

    @Test
    public void backGoesBackWithHistoryElseMovesTaskToBack() {
        start();
        // Two entries make canGoBack true for the first press. After that goBack only one entry is
        // left, so the second press moves the task back instead, without finishing the activity.
        shadowOf(webView).pushEntryToHistory(REMOTE);
        shadowOf(webView).pushEntryToHistory(REMOTE + "2");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void localPageIsServedFromAssets() throws Exception {
        start();
        // LOCAL resolves to assets public/index.html through the client's interception. A missing
        // asset gives null, which leaves the WebView to load the URL normally.
        WebResourceResponse page = client.shouldInterceptRequest(webView, request(LOCAL, true));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("<h1>"));
        assertNull(client.shouldInterceptRequest(webView, request("https://localhost/missing.html", true)));
    }
}
