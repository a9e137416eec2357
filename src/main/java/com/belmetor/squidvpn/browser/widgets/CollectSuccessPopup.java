/*
 * Positioned popup confirming that an item was collected; it closes itself three seconds after
 * appearing unless it is closed sooner. Each onShow wires the close and edit buttons and starts a
 * fresh countdown. onDismiss cancels that countdown so it cannot dismiss the popup again later.
 * The edit button passes the stored CollectionBean to the listener after the popup has closed.
 */
package com.belmetor.squidvpn.browser.widgets;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.browser.common.CollectionBean;
import com.lxj.xpopup.core.PositionPopupView;

/**
 * 收藏成功弹窗
 */
public class CollectSuccessPopup extends PositionPopupView {

    private CountDownTimer mCountDownTimer;
    public CollectSuccessPopup.OnChildOperListener mOnChildOperListener = null;

    /**
     * Stays null when the one-argument constructor is used, and is then passed to the listener as
     * null.
     */
    private CollectionBean mCollectionBean;

    public CollectSuccessPopup(Context context) {
        super(context);
    }

    public CollectSuccessPopup(Context context, CollectionBean collectionBean) {
        super(context);
        mCollectionBean = collectionBean;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_collect_success;
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    protected void onShow() {
        super.onShow();

        findViewById(R.id.iv_close).setOnClickListener(v -> {
            dismiss();
        });

        findViewById(R.id.tv_edit).setOnClickListener(v -> {
            // The listener is called inside dismissWith, so it runs once the popup is gone.
            dismissWith(() -> {
                if (mOnChildOperListener != null) {
                    mOnChildOperListener.onClick(v, mCollectionBean);
                }
            });

        });

        //计时3秒后自动关闭
        mCountDownTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                dismiss();
            }
        };
        mCountDownTimer.start();
    }


    public void setOnClickItemListener(CollectSuccessPopup.OnChildOperListener onOperationListener) {
        mOnChildOperListener = onOperationListener;
    }


    public interface OnChildOperListener {
        void onClick(View v, CollectionBean collectionBean);

    }


}
