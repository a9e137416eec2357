/*
 * Builds and shows three dialogs, one call each: a two-button dialog with caller text and colors,
 * a one-button tips dialog, and a reward-ad prompt whose texts all come from string resources. The
 * dialog object is not returned, so callers learn the outcome only through the listener they pass.
 */
package com.belmetor.squidvpn.utils;

import android.content.Context;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.widgets.CustomDialog;
import com.belmetor.squidvpn.widgets.ShowRewardAdTipsDialog;
import com.belmetor.squidvpn.widgets.TipsDialog;

public class CustomDialogUtils {

    /**
     * 显示两个Button的Dialog，也就是左右各有一个Button
     */
    public static void showTwoButtonDialog(Context context,String dialogContent, String leftText, int leftTextColor,
                                           String rightText, int rightTextColor,
                                           DialogInterface.OnLeftAndRightClickListener onLeftAndRightClickListener) {
        // The title is hidden, and of the three dialogs only this one can be dismissed by touching
        // outside it.
        CustomDialog mCustomDialog = new CustomDialog.Builder(context)
                .setTitleVisible(false)
                .setContentText(dialogContent)
                .setLeftButtonText(leftText)
                .setRightButtonText(rightText)
                .setLeftButtonTextColor(leftTextColor)
                .setRightButtonTextColor(rightTextColor)
                .setOnclickListener(onLeftAndRightClickListener)
                .setCanceledOnTouchOutside(true)
                .build();
        mCustomDialog.show();
    }

    /**
     * 提示Dialog，只有一个按钮
     */
    public static void showTipsDialog(Context context, String dialogContent, String buttonText, int buttonTextColor,
                                      DialogInterface.OnBtnClickListener onBtnClickListener) {
        // Content text is fixed at size 15, and touching outside does not dismiss this dialog.
        TipsDialog mTipsDialog = new TipsDialog.Builder(context)
                .setTitleVisible(false)
                .setContentText(dialogContent)
                .setContentTextSize(15)
                .setButtonText(buttonText)
                .setButtonTextColor(buttonTextColor)
                .setOnclickListener(onBtnClickListener)
                .setCanceledOnTouchOutside(false)
                .build();
        mTipsDialog.show();
    }

    public static void showRewardTipsDialog(Context context,DialogInterface.OnBtnClickListener onBtnClickListener){
        // Content and both button labels are fixed string resources, so only the listener varies
        // between callers; touching outside does not dismiss it.
        ShowRewardAdTipsDialog mTipsDialog = new ShowRewardAdTipsDialog.Builder(context)
                .setTitleVisible(false)
                .setContentText(R.string.show_reward_ad_tips)
                .setLeftBtnText(R.string.show_reward_ad_discard)
                .setRightBtnText(R.string.show_reward_ad_ok)
                .setOnclickListener(onBtnClickListener)
                .setCanceledOnTouchOutside(false)
                .build();
        mTipsDialog.show();
    }
}
