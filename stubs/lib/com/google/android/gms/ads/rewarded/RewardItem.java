// Stand-in for Google Mobile Ads (not served): a reward, as a type.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
