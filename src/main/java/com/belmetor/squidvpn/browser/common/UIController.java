/*
 * Plugs into AgentWeb's UI controller base class for a given activity. Both overrides hand
 * item-choice prompts and messages straight to the superclass, keeping its default behaviour.
 */
package com.belmetor.squidvpn.browser.common;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;

import com.just.agentweb.AgentWebUIControllerImplBase;

public class UIController extends AgentWebUIControllerImplBase {

    private Activity mActivity;

    public UIController(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public void onSelectItemsPrompt(WebView view, String url, String[] content, Handler.Callback callback) {
        super.onSelectItemsPrompt(view, url, content, callback);
    }

    @Override
    public void onShowMessage(String message, String from) {
        super.onShowMessage(message, from);
    }

}
