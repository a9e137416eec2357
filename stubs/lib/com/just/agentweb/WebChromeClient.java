// Stand-in for AgentWeb (not served).
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
