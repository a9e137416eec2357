/*
 * Callback interfaces for dialog buttons, one for a single button and one for left and right
 * buttons, each receiving the clicked View.
 */
package com.belmetor.squidvpn.utils;

import android.view.View;

public class DialogInterface {

    public interface OnBtnClickListener {
        void clickButton(View v);
    }

    public interface OnLeftAndRightClickListener {
        void clickLeftButton(View v);
        void clickRightButton(View v);
    }
}
