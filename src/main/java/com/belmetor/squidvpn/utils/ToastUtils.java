/*
 * Shows short or long toasts through the context stored by init, and only when init enabled them.
 * init must run first, or show(int) fails on the null context.
 */
package com.belmetor.squidvpn.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private static Context sContext;
    private static boolean sIsShow;

    public static void init(Context context, boolean isShow) {
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // held.
        sContext = context.getApplicationContext();
        sIsShow = isShow;
    }

    public static void show(String text) {
        if (sIsShow) {
            Toast.makeText(sContext, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void show(int resId) {
        show(sContext.getString(resId));
    }

    public static void showLongToast(String text) {
        if (sIsShow) {
            Toast.makeText(sContext, text, Toast.LENGTH_LONG).show();
        }
    }
}
