/*
 * An AgentWeb middleware client that passes every URL-loading decision unchanged to its
 * superclass.
 */
package com.belmetor.squidvpn.browser.common;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.just.agentweb.MiddlewareWebClientBase;

public class MiddlewareWebViewClient extends MiddlewareWebClientBase
{
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        return super.shouldOverrideUrlLoading(view, request);
    }
}
