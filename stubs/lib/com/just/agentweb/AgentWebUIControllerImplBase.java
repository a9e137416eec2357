// Stand-in for AgentWeb (not served): how AgentWeb asks and tells the user things.
package com.just.agentweb;

import android.os.Handler;
import android.webkit.WebView;

public class AgentWebUIControllerImplBase {

    public void onSelectItemsPrompt(WebView view, String url, String[] content, Handler.Callback callback) {
    }

    public void onShowMessage(String message, String from) {
    }
}
