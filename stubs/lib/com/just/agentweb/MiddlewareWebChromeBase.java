// Stand-in for AgentWeb (not served): a chrome client in a chain, handing each event on to the
// next.
package com.just.agentweb;

import android.webkit.JsResult;
import android.webkit.WebView;

public class MiddlewareWebChromeBase extends WebChromeClient {
    private android.webkit.WebChromeClient next = new android.webkit.WebChromeClient();

    MiddlewareWebChromeBase next(android.webkit.WebChromeClient client) {
        if (client != null) {
            next = client;
        }
        return this;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        next.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        next.onReceivedTitle(view, title);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return next.onJsAlert(view, url, message, result);
    }
}
