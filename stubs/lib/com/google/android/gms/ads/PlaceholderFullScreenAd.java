// Stand-in for Google Mobile Ads (not served): what the interstitial, app-open and rewarded
// stand-ins share. show() opens a plain full-screen dialog with the ad's name and a close
// control; showing gives showed, impression and a paid event, a tap on the ad gives a click, and
// the close control dismisses it.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PlaceholderFullScreenAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidEventListener;
    private Dialog dialog;

    protected PlaceholderFullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidEventListener = listener;
    }

    /**
     * Does nothing here, while the Google Mobile Ads SDK uses this to choose whether the ad is
     * shown in immersive mode.
     */
    public void setImmersiveMode(boolean immersiveMode) {
    }

    protected void showDialog(Activity activity) {
        // Once dismissed, the same ad can be shown again here, whereas an SDK full-screen ad can
        // be shown only once.
        if (dialog != null || activity.isFinishing()) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad can not be shown"));
            }
            return;
        }
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(33, 33, 33));
        TextView label = new TextView(activity);
        label.setText("Ad · " + adUnitId);
        label.setTextColor(Color.WHITE);
        label.setTextSize(22);
        label.setOnClickListener(v -> {
            if (callback != null) {
                callback.onAdClicked();
            }
        });
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        root.addView(label);
        root.addView(close);
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> {
            dialog = null;
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
        dialog.show();
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        // Every impression here reports the fixed 1000-micro USD value from MobileAds.paidValue,
        // not a value for the served ad.
        if (paidEventListener != null) {
            paidEventListener.onPaidEvent(MobileAds.paidValue());
        }
    }

    protected static void load(AdRequest request, Runnable onLoad, java.util.function.Consumer<LoadAdError> onFail) {
        MobileAds.answer(request, onLoad, onFail);
    }
}
