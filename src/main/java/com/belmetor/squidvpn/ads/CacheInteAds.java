/*
 * Holds loaded interstitial ads in memory behind one lazily created instance, each tagged with a
 * country code and the time it was added. init creates the list and initializes PreCacheInteAds
 * and PreCacheP9InteAds with the app. addCache appends entries, by default under
 * SPUtils.getCountryCode. fetchCache hands out one fresh ad for a country and prunes expired ones,
 * while validCache only reports whether a fresh match exists. Fresh always means younger than
 * SquidApp.sCacheTime.
 */
package com.belmetor.squidvpn.ads;

import android.text.TextUtils;

import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.model.CacheInteAdsModel;
import com.belmetor.squidvpn.utils.LogUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.ArrayList;

public class CacheInteAds {

    private static CacheInteAds sInstance;

    private ArrayList<CacheInteAdsModel> mCaches = null;

    private CacheInteAds() {

    }

    public static CacheInteAds getsInstance() {
        synchronized (CacheInteAds.class) {
            synchronized (CacheInteAds.class) {
                if (sInstance == null) {
                    sInstance = new CacheInteAds();
                }
                return sInstance;
            }
        }
    }

    private SquidApp mContext;

    public void init(SquidApp context) {
        mContext = context;
        mCaches = new ArrayList<>();

        PreCacheInteAds.getInstance().init(mContext);
        PreCacheP9InteAds.getInstance().init(mContext);
    }

    public void addCache(InterstitialAd ad) {
        addCache(ad, SPUtils.getCountryCode());
    }

    public void addCache(InterstitialAd ad, String countryCode) {
        if (mCaches == null) {
            mCaches = new ArrayList<>();
        }
        CacheInteAdsModel cache = new CacheInteAdsModel(ad, countryCode, System.currentTimeMillis());
        mCaches.add(cache);
        LogUtils.d("缓存测试（Interstitial）  添加缓存" + mCaches.toString());
    }



    public InterstitialAd fetchCache() {
        return fetchCache(SPUtils.getCountryCode());
    }

    /**
     * Needs mCaches to exist, created by init or addCache, since it is read without a null check.
     */
    public InterstitialAd fetchCache(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }

        LogUtils.d("缓存测试（Interstitial）  取缓存前" + mCaches.toString());

        ArrayList<CacheInteAdsModel> caches = new ArrayList<>();
        ArrayList<CacheInteAdsModel> unknownCaches = new ArrayList<>();
        CacheInteAdsModel usableCache = null;
        // Entries older than sCacheTime are dropped by not being copied back. The first fresh
        // entry for the requested country is taken, and other fresh entries are kept; when the
        // request is UNKNOW, those other entries also become fallbacks. Example: asking for UNKNOW
        // with fresh US and DE entries returns the US ad and keeps DE.
        for (CacheInteAdsModel cache : mCaches) {
            if ((System.currentTimeMillis() - cache.getLoadTime()) < SquidApp.sCacheTime) {
                if (usableCache == null && countryCode.equals(cache.getCountryCode())) {
                    usableCache = cache;
                } else {
                    caches.add(cache);
                    if ("UNKNOW".equals(countryCode)) {
                        unknownCaches.add(cache);
                    }
                }
            }
        }
        mCaches.clear();
        if (caches.size() > 0) {
            if (usableCache == null && unknownCaches.size() > 0) {
                usableCache = unknownCaches.get(0);
                unknownCaches.clear();
                caches.remove(usableCache);
            }
            mCaches.addAll(caches);
            caches.clear();
        }
        LogUtils.d("缓存测试（Interstitial）  取缓存后" + mCaches.toString());
        return usableCache != null ? usableCache.getAd() : null;
    }


    public boolean validCache() {
        return validCache(SPUtils.getCountryCode());
    }

    public boolean validCache(String countryCode) {
        LogUtils.d("缓存测试（Interstitial）  检查缓存是否存在有效广告 " + mCaches.toString());
        if (TextUtils.isEmpty(countryCode)) {
            return false;
        }

        // Removes nothing and needs an exact country match, so it can return false where
        // fetchCache for UNKNOW would still return an ad.
        for (CacheInteAdsModel cache : mCaches) {
            if ((System.currentTimeMillis() - cache.getLoadTime()) < SquidApp.sCacheTime) {
                if (countryCode.equals(cache.getCountryCode())) {
                    LogUtils.d("缓存测试（Interstitial）  存在有效广告");
                    return true;
                }
            }
        }
        LogUtils.d("缓存测试（Interstitial）  不存在有效广告");
        return false;
    }
}
