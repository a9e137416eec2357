// Stand-in for Google Mobile Ads (not served): a native ad with plain placeholder assets. Its
// NativeAdView reports the impression when it binds it and a click when an asset view is tapped.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;

public class NativeAd {
    private final String adUnitId;
    private final AdListener listener;
    private final AdValue paidValue;
    private OnPaidEventListener paidEventListener;
    private boolean destroyed;

    public NativeAd(String adUnitId, AdListener listener, AdValue paidValue) {
        this.adUnitId = adUnitId;
        this.listener = listener;
        this.paidValue = paidValue;
    }

    public String getHeadline() {
        return "Ad headline · " + adUnitId;
    }

    public String getBody() {
        return "Ad body text";
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getAdvertiser() {
        return "Advertiser";
    }

    /**
     * This is always null here, as is getStarRating, while the SDK gives the loaded ad's store and
     * rating.
     */
    public String getStore() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public Image getIcon() {
        return new Image();
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidEventListener = listener;
    }

    /**
     * Only sets a flag here, while the SDK's destroy releases the ad.
     */
    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    void impression() {
        if (listener != null) {
            listener.onAdImpression();
        }
        if (paidEventListener != null) {
            paidEventListener.onPaidEvent(paidValue);
        }
    }

    void click() {
        if (listener != null) {
            listener.onAdClicked();
            listener.onAdOpened();
        }
    }

    public static class Image {
        public Drawable getDrawable() {
            return new ColorDrawable(Color.rgb(255, 152, 0));
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
