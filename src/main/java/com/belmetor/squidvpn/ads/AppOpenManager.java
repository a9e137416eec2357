/*
 * Decides when to put an ad screen in front of the app as it returns from the background. The
 * constructor registers the instance for activity callbacks, which keep mCurrentActivity on the
 * latest created, started or resumed activity. It also registers with ProcessLifecycleOwner:
 * ON_STOP records the time in SquidApp.sLastBackstageTime, and ON_START compares the time away
 * against SquidApp.sOpenAdInterval. Once that interval is passed, showAdIfAvailable runs the
 * AdsConfigUtils gate for the p1 placement and opens SplashActivity. Separately, fetchAd keeps one
 * AppOpenAd in mAppOpenAd along with its load time, and showOpenAd shows it and refetches after
 * dismissal or failure.
 */
package com.belmetor.squidvpn.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.alibaba.fastjson.JSONObject;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.activities.SplashActivity;
import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.model.AdPositionModel;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.FireBaseUtils;
import com.belmetor.squidvpn.utils.LogUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

/**
 * Prefetches App Open Ads.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {


    /**
     * Static, so the flags are shared by every instance; mIsLoadingAd blocks overlapping fetchAd
     * loads until a load callback clears it.
     */
    private static boolean mIsShowingAd = false;
    private static boolean mIsLoadingAd = false;

    private final SquidApp mContext;
    private AppOpenAd mAppOpenAd = null;
    private Activity mCurrentActivity;
    /**
     * Load time in milliseconds of mAppOpenAd, compared against SquidApp.sCacheTime to expire the
     * ad; it is 0 after a failed load.
     */
    private long mLoadTime = 0;

    /**
     * Read by onActivityResumed when it treats a pair of AdActivity resumes as a click.
     */
    public static String sAP = "missing";// 标识哪个位置的广告  p0 / p1

    /**
     * Simple name of the last resumed activity, compared with the next one to spot two AdActivity
     * resumes in a row.
     */
    private String mLastActName = "missing";//记录广告展示前的上一个 activity 名字

    /**
     * 广告展示的构造方法
     *
     * @param context
     */
    public AppOpenManager(SquidApp context) {
        mContext = context;
        // Both registrations are needed: activity callbacks supply the activity to launch from,
        // and process events supply the foreground and background timing.
        mContext.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }


    /**
     * 应用回到前台
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        //启动页面不需要展示切屏广告
        if (mCurrentActivity == null || "LaunchActivity".equals(mCurrentActivity.getClass().getSimpleName())) {
            LogUtils.d("应用回到前台 / 初次启动，当前是启动页面不需要處理切屏廣告");
        } else {
            // Reached only when a non-launch activity is tracked; the ad flow then runs only after
            // a long enough time away.
            if (isTimeout()) {
                showAdIfAvailable();
            }
        }
    }

    private boolean isTimeout() {
        long mCurrentTime = System.currentTimeMillis();
        long lastBacktime = mCurrentTime - SquidApp.sLastBackstageTime;//距离上次后台时间
        LogUtils.d("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA" + " 应用回到前台，距上次进入后台间隔时间=" + lastBacktime + "ms，超过" + SquidApp.sOpenAdInterval + "ms，展示切屏");
        // Example: backgrounded at 10,000 ms and back at 40,000 ms gives a gap of 30,000, which
        // passes an interval of 20,000. An equal gap does not pass.
        if (lastBacktime > SquidApp.sOpenAdInterval) {
            return true;
        }
        return false;
    }

    /**
     * 应用转入后台的时候
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        SquidApp.sLastBackstageTime = System.currentTimeMillis();
    }


    @Override
    public void onActivityCreated(Activity activity,
                                  Bundle savedInstanceState) {
        mCurrentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mCurrentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrentActivity = activity;
        // Two AdActivity resumes in a row are taken as a click on the sAP ad. Both trackers are
        // then reset: mLastActName goes to missing and sAP gets missing- appended, so p3 becomes
        // p3missing-. Because mLastActName is reset, a third AdActivity resume cannot match again.
        String currentActName = activity.getClass().getSimpleName();
        LogUtils.d("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA" + "  =>  " + currentActName);
        //有广告跳转
        if ("AdActivity".equals(mLastActName) && "AdActivity".equals(currentActName)) {
            LogUtils.d("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA" + "  =>  " + "你点击了" + sAP + "广告");

            if (!"p0".equals(sAP) && !"p1".equals(sAP)) {
                LogUtils.d("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA" + "  =>  " + "你记录" + sAP + "广告的点击事件");
            }

            mLastActName = "missing";
            sAP = sAP + "missing-";
        } else {
            mLastActName = currentActName;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,
                                            Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared whichever activity is destroyed, so onStart skips the ad until another activity
        // is created, started or resumed.
        mCurrentActivity = null;
    }

    /**
     * 判断广告是否成功拉取 / 是否在规定的可用时间区间内
     */
    public boolean isAdAvailable(long cacheTime) {
        // cacheTime is in milliseconds, matching the elapsed time it is compared with. An expired
        // ad is dropped as a side effect.
        return mAppOpenAd != null && wasLoadTimeLessThanNHoursAgo(cacheTime);
    }

    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // The limit is in milliseconds since mLoadTime. Once the ad's age reaches it, the expiry
        // is reported to Firebase and the ad reference is dropped, so fetchAd will load again.
        long dateDifference = (new Date()).getTime() - mLoadTime;
        boolean hoursAgo = (dateDifference < numHours);
        if (!hoursAgo) {
            FireBaseUtils.getInstance().reportEvents("switch_app_open_timeout");
            //变量清空
            mAppOpenAd = null;
        }
        return hoursAgo;
    }

    /**
     * 展示广告的前置条件
     */
    public void showAdIfAvailable() {
        //配置没下载
        if (SquidApp.sPlacement == null) {
            // With no placement config yet, the bundled ad_config.json is saved through
            // SPUtils.saveAdConfig, and this return skips the ad for this foreground.
            JSONObject adConfig = CommonsUtils.is2Json("ad_config.json");
            SPUtils.saveAdConfig(adConfig);
            return;
        }
        AdPositionModel adpm = SquidApp.sPlacement.getP1();
        if (adpm == null) {
            return;
        }

        // Uses the p1 placement's probability behind the daily show and click caps. On success the
        // show time is recorded and SplashActivity is opened from the tracked activity.
        if (AdsConfigUtils.isLoadAd(adpm.getProbability())) {
            SquidApp.sLastShowAdTime = System.currentTimeMillis();
            Intent intent = new Intent(this.mCurrentActivity, SplashActivity.class);
            mCurrentActivity.startActivity(intent);
        }
    }

    /**
     * Shows the cached mAppOpenAd over the tracked activity, with the window background black
     * while it is on screen and set back to transparent on dismiss. On dismiss or show failure the
     * ad is dropped and fetchAd loads a replacement. Exceptions in the dismiss and shown callbacks
     * are swallowed, so a failure there skips their remaining steps.
     */
    private void showOpenAd(AdPositionModel adpm, boolean isRealOneAd) {
        FireBaseUtils.getInstance().reportEvents("switch_app_open_show_cache");
        AdMobUtils.showOpenAd(mCurrentActivity, isRealOneAd, mAppOpenAd, new AdMobs.OAShowCallback() {
            @Override
            public void dismiss() {
                try {
                    mCurrentActivity.getWindow().getDecorView().setBackgroundResource(R.color.transparent);
                    mIsShowingAd = false;
                    //变量清空
                    mAppOpenAd = null;
                    fetchAd(adpm);
                }catch (Exception e){

                }
            }

            @Override
            public void shown() {
                try {
                    mCurrentActivity.getWindow().getDecorView().setBackgroundResource(R.color.black);
                    SquidApp.sLastShowAdTime = System.currentTimeMillis();
                    mIsShowingAd = true;
                }catch (Exception e){

                }
            }

            @Override
            public void showFail(AdError adError) {
                mIsShowingAd = false;
                //变量清空
                mAppOpenAd = null;
                fetchAd(adpm);
            }
        });
    }


    /**
     * 拉取广告 / 判断是否需要加载广告
     */
    public void fetchAd(AdPositionModel adpm) {
        // Don't load ad if there is already an ad loaded or if one is already loading.
        if (mIsLoadingAd || isAdAvailable(SquidApp.sCacheTime)) {
            return;
        }
        // Set before the request so a second call during loading returns early. Both callbacks
        // clear it, and a failure also resets mLoadTime to 0.
        mIsLoadingAd = true;
        LogUtils.d("open ad 开始加载=>");
        FireBaseUtils.getInstance().reportEvents("switch_app_open_load");
        // The ad unit comes from the admob_p1_open string resource.
        AdMobUtils.loadOpenAds(mContext, mContext.getString(R.string.admob_p1_open), new AdMobs.OALoadCallback() {

            @Override
            public void loaded(AppOpenAd appOpenAd) {
                mIsLoadingAd = false;
                mAppOpenAd = appOpenAd;
                mLoadTime = (new Date()).getTime();
            }

            @Override
            public void loadFail(AdError loadAdError) {
                mIsLoadingAd = false;
                //变量清空
                mAppOpenAd = null;
                mLoadTime = 0;
            }
        });
    }
}
