/*
 * Static helpers that ask the system InputMethodManager whether the soft keyboard serves the
 * focused view, or tell it to hide the keyboard for a given view.
 */
package com.belmetor.squidvpn.browser.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyBordUtils {

    /**
     * 软键盘是否显示
     */
    public static boolean isSoftInputShow(Activity activity) {
        // Without a decor view no focus is read, and the answer is false.
        View focus = activity.getWindow().peekDecorView() == null ? null : activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        return focus != null && imm != null && imm.isActive(focus);
    }

    /**
     * 关闭软键盘
     */
    public static void closeKeybord(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding needs the view to be attached; it uses the view's window token.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
