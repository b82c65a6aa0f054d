// Stand-in for Capacitor's BridgeActivity (Capacitor is not served as a built library here):
// only what this app calls. It makes the WebView, the Bridge around it, and shows the WebView.
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

public class BridgeActivity extends ComponentActivity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        bridge = new Bridge(webView);
        webView.setWebViewClient(new BridgeWebViewClient(bridge));
        getWindow().setContentView(webView);
    }
}
