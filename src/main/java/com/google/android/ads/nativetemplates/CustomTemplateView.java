/*
 * Binds a native ad through the parent template, then counts down from CLOSE_SECONDS. At 0 it
 * cancels and hides the countdown and shows the close view, and setVisibleClose can also be called
 * directly to skip the wait. A tap on the close view goes to the listener set by
 * setOnClickCloseListener, if any.
 */
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * The launch screen's full-page native ad: a countdown runs while the ad shows, and when it ends
 * the close control appears.
 */
public class CustomTemplateView extends CustomBigTemplateView {
    private static final int CLOSE_SECONDS = 3;
    private CountdownView countdownView;
    private View closeView;
    private OnClickCloseListener mOnClickCloseListener;

    public CustomTemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The views are found only here, so setNativeAd must not run before inflation finishes.
        countdownView = findViewById(R.id.countdown);
        closeView = findViewById(R.id.close);
        closeView.setOnClickListener(v -> {
            if (mOnClickCloseListener != null) {
                mOnClickCloseListener.onClose();
            }
        });
    }

    @Override
    public void setNativeAd(NativeAd nativeAd) {
        super.setNativeAd(nativeAd);
        countdownView.setMaxTime(CLOSE_SECONDS);
        countdownView.addCountdownListener(residueTime -> {
            // Only the final value 0 reveals the close view; earlier ticks change nothing here.
            if (residueTime == 0) {
                setVisibleClose();
            }
        });
        countdownView.start();
    }

    public void setVisibleClose() {
        countdownView.cancel();
        countdownView.setVisibility(GONE);
        closeView.setVisibility(VISIBLE);
    }

    public void setOnClickCloseListener(OnClickCloseListener listener) {
        mOnClickCloseListener = listener;
    }

    public interface OnClickCloseListener {
        void onClose();
    }
}
