/*
 * Preloads interstitial ads into CacheInteAds for an ad position, but only while the install gap
 * from Installation is at most SquidApp.sRetainHours hours. isShow tells whether the position was
 * allowed to load. loadResult tells whether the latest request has finished, since both callbacks
 * set it to true.
 */
package com.belmetor.squidvpn.ads;

import android.text.TextUtils;

import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.model.AdPositionModel;
import com.belmetor.squidvpn.utils.Installation;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public class PreCacheP9InteAds {
    //region 静态
    private static PreCacheP9InteAds sInstance;

    public static PreCacheP9InteAds getInstance() {
        synchronized (PreCacheP9InteAds.class) {
            synchronized (PreCacheP9InteAds.class) {
                if (sInstance == null) {
                    sInstance = new PreCacheP9InteAds();
                }
                return sInstance;
            }
        }
    }
    //endregion

    //region 成员变量
    private SquidApp mContext = null;
    public boolean isShow = false;
    /**
     * False while a load started by load is pending, and true once it has either succeeded or
     * failed; it does not tell the two apart.
     */
    public boolean loadResult = false;


    public void init(SquidApp context) {
        this.mContext = context;
    }
    //endregion

    //region 方法
    public void cacheAd(String ap) {
        // If the install gap exceeds sRetainHours, the call returns here before the config is
        // read, leaving isShow and loadResult as they were.
        if (Installation.getInstallGapHour() > SquidApp.sRetainHours) {
            return ;
        }
        AdPositionModel apm = AdsConfigUtils.getAdp(ap);
        if (apm == null) {
            return;
        }
        String ad_pid = AdsConfigUtils.getPid(apm.getPid());

        if (AdsConfigUtils.isLoadAd(apm) && !TextUtils.isEmpty(ad_pid)) {
            isShow = true;
            // Cached positions load only when CacheInteAds has no valid ad, so an ad already
            // waiting is not duplicated.
            if (apm.isCache()) {
                if (!CacheInteAds.getsInstance().validCache()) {
                    load(ap);
                }
            } else {
                load(ap);
            }
        } else {
            isShow = false;
        }
    }

    private void load(String adPosition) {
        // Reset before the request so that a caller polling loadResult sees the new load as still
        // pending.
        loadResult = false;
        AdMobUtils.loadInteAds(adPosition, new AdMobs.InteLoadCallback() {
            @Override
            public void loaded(InterstitialAd mIA) {
                loadResult = true;
                CacheInteAds.getsInstance().addCache(mIA);
            }

            @Override
            public void loadFail(AdError error) {
                loadResult = true;
            }
        });
    }
    //endregion
}
