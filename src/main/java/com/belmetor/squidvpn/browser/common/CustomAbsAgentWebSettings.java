/*
 * AgentWeb settings subclass that keeps the AgentWeb instance given at binding time. It hands
 * downloader setup to the superclass unchanged.
 */
package com.belmetor.squidvpn.browser.common;

import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.just.agentweb.AbsAgentWebSettings;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebListenerManager;

public class CustomAbsAgentWebSettings extends AbsAgentWebSettings
{
    private AgentWeb mAgentWeb;

    @Override
    protected void bindAgentWebSupport(AgentWeb agentWeb)
    {
        // Stored but not read anywhere in this class.
        this.mAgentWeb = agentWeb;
    }

    @Override
    public WebListenerManager setDownloader(WebView webView, DownloadListener downloadListener)
    {
        return super.setDownloader(webView, downloadListener);
    }
}
