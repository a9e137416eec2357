// Stand-in for AgentWeb (not served).
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
