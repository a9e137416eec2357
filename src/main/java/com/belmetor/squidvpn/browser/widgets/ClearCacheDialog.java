/*
 * Shows the clear-cache layout in an untitled dialog with a transparent window and, when given a
 * positive duration, closes itself after that time. A thread started from onCreate sleeps for the
 * duration and then messages mHandler, which dismisses the dialog if it is still showing.
 */
package com.belmetor.squidvpn.browser.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.belmetor.squidvpn.R;

/**
 * 清理缓存弹窗
 */
public class ClearCacheDialog extends Dialog {

    /**
     * Auto-close delay in seconds. It stays 0, meaning no auto-close, unless the second
     * constructor gets a positive value.
     */
    private float mTime;

    /**
     * Built with no Looper argument, so it handles messages on the thread that creates the dialog
     * and dismisses it there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isShowing()) {
                dismiss();
            }

            super.handleMessage(msg);
        }
    };

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Converts seconds to milliseconds, e.g. 1.5f becomes 1500 ms. An interrupt still
                // falls through to the message below, which closes the dialog early.
                Thread.sleep((long) (mTime * 1000f));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mHandler.sendEmptyMessage(0);
        }
    };

    public ClearCacheDialog(Context context) {
        super(context, R.style.MenuDialogBackgroundNull);
    }

    public ClearCacheDialog(Context context, float seconds) {
        super(context, R.style.MenuDialogBackgroundNull);
        if (seconds > 0) {
            mTime = seconds;
        }
    }

    @Override
    public void dismiss() {
        mHandler.removeCallbacks(mRunnable);
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setContentView(R.layout.dialog_clear_cache);

        if (mTime != 0) {
            new Thread(mRunnable).start();
        }

    }

}
