// Stand-in for Capacitor's BridgeWebViewClient (Capacitor is not served as a built library here):
// like Capacitor's local server, it serves https://localhost/<path> from the app's assets public/<path>.
package com.getcapacitor;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class BridgeWebViewClient extends WebViewClient {

    private static final String LOCAL_ORIGIN = "https://localhost/";

    private final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!url.toString().startsWith(LOCAL_ORIGIN)) {
            return null;
        }
        String path = "public" + url.getPath();
        try {
            InputStream data = bridge.getWebView().getContext().getAssets().open(path);
            return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8", data);
        } catch (IOException e) {
            return null;
        }
    }
}
