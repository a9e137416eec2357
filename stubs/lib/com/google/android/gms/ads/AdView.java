// Stand-in for Google Mobile Ads (not served): a banner that shows a plain placeholder once
// loaded and then counts its impression.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener = new AdListener() {
    };

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.answer(request, () -> {
            TextView banner = new TextView(getContext());
            banner.setText("Ad · " + adUnitId);
            banner.setGravity(Gravity.CENTER);
            banner.setBackgroundColor(Color.rgb(255, 224, 130));
            banner.setOnClickListener(v -> {
                adListener.onAdClicked();
                adListener.onAdOpened();
            });
            float density = getResources().getDisplayMetrics().density;
            addView(banner, new LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));
            adListener.onAdLoaded();
            // The impression is reported as soon as the banner is added, whereas Google Mobile Ads
            // reports it only once the ad is actually shown.
            adListener.onAdImpression();
        }, adListener::onAdFailedToLoad);
    }
}
