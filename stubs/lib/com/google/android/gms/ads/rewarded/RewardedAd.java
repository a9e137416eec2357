// Stand-in for Google Mobile Ads (not served): a placeholder rewarded ad, as a type.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.PlaceholderFullScreenAd;

public class RewardedAd extends PlaceholderFullScreenAd {
    private RewardedAd(String adUnitId) {
        super(adUnitId);
    }
}
