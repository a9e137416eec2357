/*
 * Groups the callback interfaces through which ad load and show results reach callers; AdMobUtils
 * invokes the native, interstitial and app-open ones.
 */
package com.belmetor.squidvpn.ads;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;

public class AdMobs {

    public interface NativeLoadCallback {
        void loaded(NativeAd nativeAd);

        /**
         * AdMobUtils passes null when it rejects the request itself, or the SDK's LoadAdError when
         * loading fails.
         */
        void loadFail(AdError error);

        void open();
    }

    public interface RewardLoadCallback {
        void loaded(RewardedAd rewardedAd);

        void loadFail(AdError error);
    }

    public interface RewardShowCallback {
        void show();

        void showFail(AdError adError);

        void reward(RewardItem rewardItem);

        void dismiss();
    }

    public interface InteLoadCallback {
        void loaded(InterstitialAd interstitialAd);

        void loadFail(AdError error);
    }

    public interface InteShowCallback {
        void shown();

        /**
         * AdMobUtils also calls this after a failed show or a null ad, making it the single end
         * signal.
         */
        void dismiss();
    }

    public interface OALoadCallback {
        void loaded(AppOpenAd appOpenAd);

        void loadFail(AdError error);
    }

    public interface OAShowCallback {
        void shown();

        /**
         * Called with null when no app-open ad was supplied.
         */
        void showFail(AdError adError);

        void dismiss();
    }
}
