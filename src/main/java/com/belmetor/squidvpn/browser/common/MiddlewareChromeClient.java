/*
 * AgentWeb chrome-client middleware that overrides the JavaScript alert and progress callbacks.
 * Each override passes its arguments to the superclass unchanged and returns the superclass's
 * result.
 */
package com.belmetor.squidvpn.browser.common;

import android.webkit.JsResult;
import android.webkit.WebView;

import com.just.agentweb.MiddlewareWebChromeBase;

public class MiddlewareChromeClient extends MiddlewareWebChromeBase
{
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
        super.onProgressChanged(view, newProgress);
    }
}
