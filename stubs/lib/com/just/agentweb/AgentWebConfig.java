// Stand-in for AgentWeb (not served): clears the WebView's disk cache (the app's cache/webview
// folder).
package com.just.agentweb;

import android.content.Context;

import java.io.File;

public class AgentWebConfig {

    public static void clearDiskCache(Context context) {
        if (context != null) {
            delete(new File(context.getCacheDir(), "webview"));
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
