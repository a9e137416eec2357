/*
 * Full-screen loading dialog that the user cannot cancel. onCreate sets the dialog_loading layout,
 * then makes the window transparent with a fade animation. The window is as wide as its parent, as
 * tall as CommonsUtils reports the screen, and centred with no offset.
 */
package com.belmetor.squidvpn.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.utils.CommonsUtils;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.DialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_loading);
        Window dialogWindow = getWindow();
        // getWindow can return null; in that case the layout is shown without the window
        // adjustments.
        if (dialogWindow != null) {
            dialogWindow.setNavigationBarColor(Color.TRANSPARENT);
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogWindow.setWindowAnimations(R.style.ActivityFadeAnimation);  //添加动画
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;   //设置宽度
            lp.height = CommonsUtils.getScreenHeight();  //设置高度
            lp.gravity = Gravity.CENTER;
            // Zero offsets keep the centred window from being shifted by any earlier x or y
            // values.
            lp.y = 0;
            lp.x = 0;

            dialogWindow.setAttributes(lp);
        }

        // Back presses and outside touches cannot close it, so callers must dismiss it themselves,
        // as ServersPopup's closeLoading does.
        setCancelable(false);
    }
}
