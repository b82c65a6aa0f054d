/*
 * Loads a hosted quiz page into the Capacitor WebView and switches to the bundled local page if
 * the remote main frame fails to load, returns an HTTP status of 400 or higher, or does not finish
 * within the timeout. A custom client arms a delayed watchdog when a remote page starts and
 * cancels it when that page finishes. The watchdog and both error callbacks all lead to
 * fallbackToLocal. The remoteSettled flag and the watchdog field are shared by these callbacks and
 * the main-thread handler.
 */
package com.ixroro.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    /**
     * isRemote matches by prefix, so any page under this path counts as remote, but the path
     * without its trailing slash does not.
     */
    private static final String REMOTE_URL = "https://quiz-host.example/quiz/";
    private static final String LOCAL_URL = "https://localhost/index.html";
    /**
     * 9000 ms gives a remote page nine seconds from its start to finish.
     */
    private static final long REMOTE_TIMEOUT_MS = 9000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable remoteWatchdog;
    /**
     * Volatile because it is written from WebView callbacks and read when the watchdog fires.
     */
    private volatile boolean remoteSettled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getWebView();
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // With no history left, the task is sent to the background instead of the
                    // activity being finished.
                    moveTaskToBack(true);
                }
            }
        });

        WebView webView = getWebView();
        if (webView != null) {
            // Posting defers the client swap and the first load until the current setup on the UI
            // thread has finished.
            webView.post(() -> {
                // Replace Capacitor's default WebViewClient with our fallback-aware one.
                webView.setWebViewClient(new BridgeWebViewClient(bridge) {

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        if (isRemote(url)) {
                            // Each new remote navigation resets the flag and gets its own timeout.
                            remoteSettled = false;
                            armWatchdog(view);
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        if (isRemote(url)) {
                            remoteSettled = true;
                            cancelWatchdog();
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        // Errors from subresources are ignored, and the check uses the view's
                        // current URL rather than the request's URL.
                        if (request != null && request.isForMainFrame() && isRemote(view.getUrl())) {
                            fallbackToLocal(view);
                        }
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        super.onReceivedHttpError(view, request, errorResponse);
                        if (request != null && request.isForMainFrame()
                                && errorResponse != null
                                && errorResponse.getStatusCode() >= 400
                                && isRemote(view.getUrl())) {
                            fallbackToLocal(view);
                        }
                    }
                });

                // This first watchdog is normally replaced when onPageStarted re-arms it for the
                // remote URL.
                armWatchdog(webView);
                webView.loadUrl(REMOTE_URL);
            });
        }
    }

    private void armWatchdog(WebView view) {
        // Cancelling first ensures at most one watchdog is pending at a time.
        cancelWatchdog();
        remoteWatchdog = () -> {
            if (!remoteSettled && isRemote(view.getUrl())) {
                fallbackToLocal(view);
            }
        };
        mainHandler.postDelayed(remoteWatchdog, REMOTE_TIMEOUT_MS);
    }

    private void cancelWatchdog() {
        if (remoteWatchdog != null) {
            mainHandler.removeCallbacks(remoteWatchdog);
            remoteWatchdog = null;
        }
    }

    private boolean isRemote(String url) {
        return url != null && url.startsWith(REMOTE_URL);
    }

    private void fallbackToLocal(WebView view) {
        cancelWatchdog();
        // Marking the page as settled stops a watchdog that is already running from starting a
        // second fallback.
        remoteSettled = true;
        // Once the local page is showing, later errors or timeouts do not reload it.
        if (isRemote(view.getUrl())) {
            view.loadUrl(LOCAL_URL);
        }
    }

    private WebView getWebView() {
        if (bridge != null) {
            return bridge.getWebView();
        }
        return null;
    }
}
