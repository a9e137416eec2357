/*
 * Stores a loaded native ad together with the country code and load time given to its constructor.
 * Any of these fields can later be replaced through its setter.
 */
package com.belmetor.squidvpn.model;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * 包含对应国家编号的原生广告
 */
public class CacheNvAdsModel {
    //加载成功的广告对象
    private NativeAd ad;
    //该广告对应的国家编号
    private String countryCode;
    //加载成功时的时间
    private long loadTime;

    /**
     * Nothing is validated, so a null ad, a null country code or a load time of 0 is kept as
     * passed.
     */
    public CacheNvAdsModel(NativeAd ad, String countryCode, long loadTime) {
        this.ad = ad;
        this.countryCode = countryCode;
        this.loadTime = loadTime;
    }

    public NativeAd getAd() {
        return ad;
    }

    public void setAd(NativeAd ad) {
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
        // The ad prints through its own toString, and the country code appears wrapped in single
        // quotes.
        return "CacheNvAdsModel{" +
                "ad=" + ad +
                ", countryCode='" + countryCode + '\'' +
                ", loadTime=" + loadTime +
                '}';
    }
}
