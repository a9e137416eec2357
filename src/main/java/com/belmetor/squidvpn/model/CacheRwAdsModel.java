/*
 * Keeps a loaded rewarded ad alongside the country code and load time supplied at construction.
 * The fields stay mutable through plain setters, with no checks and no copying.
 */
package com.belmetor.squidvpn.model;

import com.google.android.gms.ads.rewarded.RewardedAd;

/**
 * Unlike the config models in this package, this class does not implement Serializable.
 */
public class CacheRwAdsModel {
    //加载成功的广告对象
    private RewardedAd ad;
    //该广告对应的国家编号
    private String countryCode;
    //加载成功时的时间
    private long loadTime;

    /**
     * All three arguments are assigned directly, so a null ad or country code passes through
     * unchanged.
     */
    public CacheRwAdsModel(RewardedAd ad, String countryCode, long loadTime) {
        this.ad = ad;
        this.countryCode = countryCode;
        this.loadTime = loadTime;
    }

    public RewardedAd getAd() {
        return ad;
    }

    public void setAd(RewardedAd ad) {
        this.ad = ad;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    @Override
    public String toString() {
        return "CacheRwAdsModel{" +
                "ad=" + ad +
                ", countryCode='" + countryCode + '\'' +
                ", loadTime=" + loadTime +
                '}';
    }
}
