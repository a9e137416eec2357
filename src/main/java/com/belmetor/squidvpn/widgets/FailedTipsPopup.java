/*
 * Popup built from the popup_failed_tips layout that closes itself five seconds after it appears.
 */
package com.belmetor.squidvpn.widgets;

import android.content.Context;
import android.os.CountDownTimer;

import com.belmetor.squidvpn.R;
import com.lxj.xpopup.core.PositionPopupView;

public class FailedTipsPopup extends PositionPopupView {


    public FailedTipsPopup(Context context) {
        super(context);
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Counts down 5000 ms, ignoring its 1000 ms ticks, and then calls dismiss; the timer is
        // not kept in a field.
        new CountDownTimer(5000,1000) {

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
    protected int getImplLayoutId() {
        return R.layout.popup_failed_tips;
    }
}
