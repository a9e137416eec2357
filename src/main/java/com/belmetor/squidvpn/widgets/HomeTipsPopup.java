/*
 * Attached tips popup built from popup_home_tips that closes itself five seconds after showing. If
 * it is dismissed sooner, its countdown is cancelled.
 */
package com.belmetor.squidvpn.widgets;

import android.content.Context;
import android.os.CountDownTimer;

import com.belmetor.squidvpn.R;
import com.lxj.xpopup.core.AttachPopupView;

public class HomeTipsPopup extends AttachPopupView {


    /**
     * Kept so that onDismiss can cancel a countdown that is still pending.
     */
    CountDownTimer mTimer;

    public HomeTipsPopup(Context context) {
        super(context);
    }

    @Override
    protected void onShow() {
        super.onShow();

        mTimer = new CountDownTimer(5000, 1000) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                dismiss();
            }
        }.start();

    }

    @Override
    protected void onDismiss() {
        // Cancelling first stops onFinish from calling dismiss again on a popup that is already
        // closing.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDismiss();
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_home_tips;
    }
}
