package com.gzsll.jsbridge;

import android.webkit.WebViewClient;

/**
 * Stand-in for the jsbridge library's client. The stand-in bridge talks through a JavaScript
 * interface, so the client has no messages of its own to intercept.
 */
public class WVJBWebViewClient extends WebViewClient {

    public WVJBWebViewClient(WVJBWebView webView) {
    }
}
