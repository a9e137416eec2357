/*
 * Pairs a loaded interstitial ad with the country code and load time recorded for it. The
 * constructor stores all three values as given, and each setter replaces one field in place.
 */
package com.belmetor.squidvpn.model;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Unlike the config models in this package, this class does not implement Serializable.
 */
public class CacheInteAdsModel {
    //加载成功的广告对象
    private InterstitialAd ad;
    //该广告对应的国家编号
    private String countryCode;
    //加载成功时的时间
    private long loadTime;

    /**
     * No argument is checked, so a null ad or country code is kept as it is.
     */
    public CacheInteAdsModel(InterstitialAd ad, String countryCode, long loadTime) {
        this.ad = ad;
        this.countryCode = countryCode;
        this.loadTime = loadTime;
    }

    public InterstitialAd getAd() {
        return ad;
    }

    public void setAd(InterstitialAd ad) {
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
        return "CacheInteAdsModel{" +
                "ad=" + ad +
                ", countryCode='" + countryCode + '\'' +
                ", loadTime=" + loadTime +
                '}';
    }
}
