/*
 * Starts interstitial ad loads for a named ad position when its config allows it, and puts each
 * loaded ad into CacheInteAds. Positions marked as cached load only when CacheInteAds reports no
 * valid ad; other positions load on every call. init only stores the app context.
 */
package com.belmetor.squidvpn.ads;

import android.text.TextUtils;

import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.model.AdPositionModel;
import com.belmetor.squidvpn.utils.LogUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public class PreCacheInteAds {
    //region 静态
    private static PreCacheInteAds sInstance;
    public static PreCacheInteAds getInstance(){
        synchronized (PreCacheInteAds.class) {
            synchronized (PreCacheInteAds.class) {
                if (sInstance == null) {
                    sInstance = new PreCacheInteAds();
                }
                return sInstance;
            }
        }
    }
    //endregion

    //region 成员变量
    private SquidApp mContext = null;

    public void init(SquidApp context){
        this.mContext = context;
    }
    //endregion

    //region 方法
    public void cacheAd(String ap,boolean isSys){
        cacheAd(ap);
    }

    public void cacheAd(String ap) {
        // A position with no config ends the call without a load.
        AdPositionModel apm = AdsConfigUtils.getAdp(ap);
        if (apm == null) {
            return;
        }
        String ad_pid = AdsConfigUtils.getPid(apm.getPid());

        // Loads only when the config permits it and the pid resolved from the position config is
        // non-empty.
        if (AdsConfigUtils.isLoadAd(apm) && !TextUtils.isEmpty(ad_pid)) {
            if (apm.isCache()) {
                // This check prevents stacking more ads while a valid one is already waiting in
                // the cache.
                if (!CacheInteAds.getsInstance().validCache()) {
                    load(ap,ad_pid);
                }
            } else {
                load(ap,ad_pid);
            }
        }
    }

    private void load(String adPosition,String pid) {
        // Failed loads are ignored, so nothing is retried until cacheAd is called again.
        AdMobUtils.loadInteAds(adPosition, new AdMobs.InteLoadCallback() {
            @Override
            public void loaded(InterstitialAd mIA) {
                LogUtils.d("這裏是"+adPosition+"預緩存回來的...");
                CacheInteAds.getsInstance().addCache(mIA);
            }

            @Override
            public void loadFail(AdError error) {
            }
        });
    }
    //endregion
}
