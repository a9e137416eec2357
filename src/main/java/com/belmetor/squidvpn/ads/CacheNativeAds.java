/*
 * Holds preloaded AdMob native ads, each tagged with a country code and a load time, and hands
 * them out per country. addCache appends entries. validCache checks for a fresh entry for a
 * country without changing the list. fetchCache and fetchP5Cache remove and return one fresh match
 * and rebuild the list, so every fetch also drops expired entries. init must run first, since it
 * creates the list that the fetch and check methods read; it also initialises PreCacheNativeAds,
 * which feeds this cache through addCache.
 */
package com.belmetor.squidvpn.ads;

import android.text.TextUtils;

import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.model.CacheNvAdsModel;
import com.belmetor.squidvpn.utils.LogUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;

public class CacheNativeAds {
    //region 静态
    private static CacheNativeAds sInstance;

    private CacheNativeAds() {
    }

    public static CacheNativeAds getsInstance() {
        synchronized (CacheNativeAds.class) {
            synchronized (CacheNativeAds.class) {
                if (sInstance == null) {
                    sInstance = new CacheNativeAds();
                }
                return sInstance;
            }
        }
    }
    //endregion

    //region 成员变量
    private SquidApp mContext;
    /**
     * Entries are kept in insertion order, and each one's age is measured from its load time
     * against SquidApp.sCacheTime.
     */
    private ArrayList<CacheNvAdsModel> mCaches = null;
    //endregion

    //region 生命周期
    public void init(SquidApp context) {
        this.mContext = context;
        // Replaces any existing list with an empty one, so calling init again discards the cached
        // ads.
        mCaches = new ArrayList<>();
        //初始化预取
        PreCacheNativeAds.getInstance().init(this.mContext);
    }
    //endregion

    //region 方法
    public void addCache(NativeAd cAd) {
        // Tags the ad with the country code that SPUtils currently holds.
        addCache(cAd, SPUtils.getCountryCode());
    }

    public void addCache(NativeAd cAd, String countryCode) {
        if (mCaches == null) {
            mCaches = new ArrayList<>();
        }
        // The load time is stamped here, so an ad counts as fresh for SquidApp.sCacheTime
        // milliseconds after it is added to the cache.
        mCaches.add(new CacheNvAdsModel(cAd, countryCode, System.currentTimeMillis()));
        LogUtils.d("缓存测试（Native）" + "  添加缓存" + mCaches.toString());
    }

    public NativeAd fetchCache() {
        return fetchCache(SPUtils.getCountryCode());
    }

    public NativeAd fetchCache(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }
        // Needs mCaches to be non-null, which init or addCache sets up before this runs.
        LogUtils.d("缓存测试（Native）" + "  取缓存前" + mCaches.toString());
        CacheNvAdsModel cahedModel = null;
        ArrayList<CacheNvAdsModel> macList = new ArrayList<>();
        ArrayList<CacheNvAdsModel> macListUnKnown = new ArrayList<>();
        // Expired entries are never copied to macList, so they vanish when the list is rebuilt.
        // The first fresh entry with the requested code is taken, and the fresh entries around it
        // are kept. When the requested code is "UNKNOW", the fresh entries seen before any match
        // are also fallback candidates.
        for (CacheNvAdsModel tempCad : mCaches) {
            if ((System.currentTimeMillis() - tempCad.getLoadTime()) < SquidApp.sCacheTime) {
                if (cahedModel == null) {
                    if (countryCode.equals(tempCad.getCountryCode())) {
                        cahedModel = tempCad;
                    } else {
                        macList.add(tempCad);  //先全采集出来（未匹配到所要缓存的时候）
                        if ("UNKNOW".equals(countryCode)) {
                            macListUnKnown.add(tempCad);
                        }
                    }
                } else {
                    macList.add(tempCad);//后面的直接放入。
                }
            }
        }
        // Example: for the list [A US fresh, B DE fresh, C US expired] with code US, A is returned
        // and [B] is left. With code UNKNOW nothing matches, so A, the first of macListUnKnown, is
        // returned and [B] remains.
        mCaches.clear();
        if (macList.size() > 0) {
            if (cahedModel == null && macListUnKnown.size() > 0) {
                cahedModel = macListUnKnown.get(0);//取第一个
                macListUnKnown.clear();
                macList.remove(cahedModel);
            }
            mCaches.addAll(macList);
            macList.clear();
        }
        LogUtils.d("缓存测试（Native）" + "  取缓存后" + mCaches.toString());
        // Returns null when no fresh entry matched and no fallback was taken.
        return cahedModel != null ? cahedModel.getAd() : null;
    }

    public NativeAd fetchP5Cache() {
        return fetchP5Cache(SPUtils.getCountryCode());
    }

    /**
     * Uses the same selection and pruning as fetchCache. The extra branch only records whether an
     * expired entry with the requested code was seen.
     */
    public NativeAd fetchP5Cache(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }
        LogUtils.d("缓存测试（Native）" + "  取缓存前" + mCaches.toString());
        CacheNvAdsModel cahedModel = null;
        ArrayList<CacheNvAdsModel> macList = new ArrayList<>();
        ArrayList<CacheNvAdsModel> macListUnKnown = new ArrayList<>();
        Boolean isFailAd = false;
        for (CacheNvAdsModel tempCad : mCaches) {
            if ((System.currentTimeMillis() - tempCad.getLoadTime()) < SquidApp.sCacheTime) {
                if (cahedModel == null) {
                    if (countryCode.equals(tempCad.getCountryCode())) {
                        cahedModel = tempCad;
                    } else {
                        macList.add(tempCad);  //先全采集出来（未匹配到所要缓存的时候）
                        if ("UNKNOW".equals(countryCode)) {
                            macListUnKnown.add(tempCad);
                        }
                    }
                } else {
                    macList.add(tempCad);//后面的直接放入。
                }
            } else {
                if (countryCode.equals(tempCad.getCountryCode())) {
                    isFailAd = true;
                }
            }
        }
        mCaches.clear();
        if (macList.size() > 0) {
            if (cahedModel == null && macListUnKnown.size() > 0) {
                cahedModel = macListUnKnown.get(0);//取第一个
                macListUnKnown.clear();
                macList.remove(cahedModel);
            }
            mCaches.addAll(macList);
            macList.clear();
        }
        LogUtils.d("缓存测试（Native）" + "  取缓存后" + mCaches.toString());
        return cahedModel != null ? cahedModel.getAd() : null;
    }

    public boolean validCache() {
        return validCache(SPUtils.getCountryCode());
    }

    /**
     * Read-only: unlike the fetch methods, it neither removes the match nor prunes expired
     * entries. The log line runs before the empty-code check, so this also needs the list to
     * exist.
     */
    public boolean validCache(String countryCode) {
        LogUtils.d("缓存测试（Native）" + "  检查缓存是否存在有效广告 " + mCaches.toString());
        if (TextUtils.isEmpty(countryCode)) {
            return false;
        }
        for (CacheNvAdsModel tempCad : mCaches) {
            if ((System.currentTimeMillis() - tempCad.getLoadTime()) < SquidApp.sCacheTime) {
                if (countryCode.equals(tempCad.getCountryCode())) {
                    LogUtils.d("缓存测试（Native）" + "  存在有效广告");
                    return true;
                }
            }
        }
        LogUtils.d("缓存测试（Native）" + "  不存在有效广告");
        return false;
    }
    //endregion
}
