/*
 * Starts native ad loads for an ad position and places the loaded ads in CacheNativeAds, which
 * tags them with the current country code. The pid can be passed in or taken from the position
 * config, and both go through AdsConfigUtils.getPid. isShow records whether the last configured
 * position was allowed to load, whether or not a request was actually sent.
 */
package com.belmetor.squidvpn.ads;

import android.text.TextUtils;

import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.model.AdPositionModel;
import com.belmetor.squidvpn.utils.LogUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class PreCacheNativeAds {
    //region 静态
    private static PreCacheNativeAds sInstance;
    public static PreCacheNativeAds getInstance(){
        synchronized (PreCacheNativeAds.class) {
            synchronized (PreCacheNativeAds.class) {
                if (sInstance == null) {
                    sInstance = new PreCacheNativeAds();
                }
                return sInstance;
            }
        }
    }
    //endregion

    //region 成员变量
    private SquidApp mContext = null;
    /**
     * Set to true when cacheAd finds loading permitted with a non-empty pid, and false when it
     * does not. It is left unchanged when the position has no config.
     */
    public boolean isShow = false;
    public void init(SquidApp context){
        this.mContext = context;
    }
    //endregion

    //region 方法
    public void cacheAd(String ap){
        cacheAd(ap, null);
    }

    public void cacheAd(String ap, String pid) {
        AdPositionModel apm = AdsConfigUtils.getAdp(ap);
        if (apm == null) {
            return;
        }
        String ad_pid = "";
        // A null or empty pid falls back to the pid in the position config.
        if (TextUtils.isEmpty(pid)) {
            ad_pid = AdsConfigUtils.getPid(apm.getPid());
        } else {
            ad_pid = AdsConfigUtils.getPid(pid);
        }

        LogUtils.d("admob utils***>>>>>  ap="+ap+"  apm="+apm+"  ad_pid="+ad_pid);
        if (AdsConfigUtils.isLoadAd(apm) && !TextUtils.isEmpty(ad_pid)) {
            isShow = true;
            if (apm.isCache()) {
                // For cached positions, the load is skipped while CacheNativeAds already holds a
                // fresh ad for the stored country code, so repeated calls do not stack duplicates.
                if (!CacheNativeAds.getsInstance().validCache()) {
                    load(ap,ad_pid);
                }
            } else {
                load(ap,ad_pid);
            }
        } else {
            isShow = false;
        }
    }

    private void load(String adPosition ,String pid){
        // Built with the default native ad options and no custom settings.
        NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder()
                .build();
        AdMobUtils.loadNativeAd(adPosition, pid, nativeAdOptions, new AdMobs.NativeLoadCallback() {
            @Override
            public void loaded(NativeAd mNA) {
                LogUtils.d("這裏是"+adPosition+"預緩存回來的...");
                CacheNativeAds.getsInstance().addCache(mNA);
            }

            @Override
            public void loadFail(AdError error) {
                // A failure adds nothing to the cache; a later cacheAd call is what tries again.
                if(error != null){
                    error.getCode();
                    error.getMessage();
                }
            }

            @Override
            public void open() {
            }
        });
    }
    //endregion
}
