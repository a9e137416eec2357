/*
 * Launch screen that shows one opening ad for position p1 and then finishes itself. initData loads
 * the local ad settings; with no placement config it saves the bundled ad_config.json and finishes
 * at once. Otherwise adPrepare builds a timeout timer and uses the position's native probability
 * to choose either a native ad in the template view or a full-screen interstitial. Either kind is
 * first tried from its cache and otherwise requested. The timer runs only while a network request
 * is pending and is cancelled as soon as an ad is shown. Timeout, load failure, dismissal, open
 * and close all end in finishActivity.
 */
package com.belmetor.squidvpn.activities;

import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.ads.AdMobUtils;
import com.belmetor.squidvpn.ads.AdMobs;
import com.belmetor.squidvpn.ads.AdsConfigUtils;
import com.belmetor.squidvpn.ads.CacheInteAds;
import com.belmetor.squidvpn.ads.CacheNativeAds;
import com.belmetor.squidvpn.ads.PreCacheNativeAds;
import com.belmetor.squidvpn.base.BaseActivity;
import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.model.AdPlacementModel;
import com.belmetor.squidvpn.model.AdPositionModel;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.FireBaseUtils;
import com.belmetor.squidvpn.utils.LogUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.google.android.ads.nativetemplates.CustomTemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;

public class SplashActivity extends BaseActivity {

    private CountDownTimer mCountDownTimer;
    private CustomTemplateView ctvNative;

    @Override
    protected int setLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed without calling super, so the splash ends only through its ad or
            // timeout paths.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Nulling the view after release makes the null checks in finishActivity skip it if a late
        // callback reaches it after destruction.
        if (ctvNative != null) {
            ctvNative.destroyNativeAd();
            ctvNative.removeAllViews();
            ctvNative = null;
        }
        super.onDestroy();
    }

    @Override
    protected void initView() {
        ctvNative = findViewById(R.id.ctv_native);
    }

    @Override
    protected void initData() {
        AdsConfigUtils.initLocalAdInfo();
        if (SquidApp.sPlacement == null) {
            // With no placement, the config read from the bundled ad_config.json asset is stored
            // and the activity leaves at once, showing no ad.
            SPUtils.saveAdConfig(CommonsUtils.is2Json("ad_config.json"));
            finishActivity();
            return;
        }
        adPrepare();
    }

    private void adPrepare() {
        AdPositionModel apm = SquidApp.sPlacement.getP1();
        if (apm != null) {
            // The timeout is SquidApp.sAdRequestTimeout milliseconds; onTick does nothing and only
            // onFinish matters. The timer is created here but started only by startTimer when a
            // network request begins.
            mCountDownTimer = new CountDownTimer(SquidApp.sAdRequestTimeout, 1000) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    FireBaseUtils.getInstance().reportAdRequestTimeoutEvents("p1");
                    finishActivity();
                }
            };
            // getProbability turns the nativeR setting into a yes/no draw: yes shows a native ad,
            // no shows an interstitial.
            if (AdsConfigUtils.getProbability(apm.getNativeR())) {
                showNativeAd(apm);
            } else {
                showInteAd(apm);
            }
        } else {
            finishActivity();
        }
    }

    private void showInteAd(AdPositionModel apm) {
        if (apm.isCache()) {
            InterstitialAd ad = CacheInteAds.getsInstance().fetchCache();
            if (ad != null) {
                // A cached ad needs no request, so no timer is started; it is shown after a fixed
                // 2000 ms delay on the current thread's looper.
                new Handler().postDelayed(() -> {
                    showLaunchInteAd(true, ad);
                }, 2000);
            } else {
                load2ShowInteAd();
            }
        } else {
            load2ShowInteAd();
        }
    }

    private void load2ShowInteAd() {
        // The interstitial uses its own p1_inte position config, read separately from p1; without
        // it the splash ends with no ad.
        AdPositionModel adp = AdsConfigUtils.getAdp("p1_inte");
        if (adp == null) {
            finishActivity();
            return;
        }
        String sId = AdsConfigUtils.getPid(adp.getPid());
        LogUtils.d("admob utils***>>>>>  ap=p1_inte  apm=" + adp + "  ad_pid=" + sId);
        startTimer();
        AdMobUtils.loadLaunchInteAds("p1_inte", sId, new AdMobs.InteLoadCallback() {
            @Override
            public void loaded(InterstitialAd ad) {
                // An ad that arrives after the screen started finishing is kept in CacheInteAds
                // and reported as a missed splash show.
                if (!isFinishing()) {
                    showLaunchInteAd(false, ad);
                } else {
                    CacheInteAds.getsInstance().addCache(ad);
                    FireBaseUtils.getInstance().reportEvents("page_splash_show_inte_fail");
                    LogUtils.d("LaunchActivity 这里的广告load回来，但是页面已销毁，会造成展示率降低，增加页面加载超时时间，可以在一定程度上降低影响");
                }
            }

            @Override
            public void loadFail(AdError adError) {
                finishActivity();
            }
        });
    }

    private void showLaunchInteAd(boolean cache, InterstitialAd ad) {
        // Cancelling first stops the timeout from finishing the activity while the ad is on
        // screen; the activity then finishes only when the ad is dismissed.
        cancelTimer();
        AdMobUtils.showLaunchInteAds("P1_INTE", cache, SplashActivity.this, ad, new AdMobs.InteShowCallback() {
            @Override
            public void dismiss() {
                finishActivity();
            }

            @Override
            public void shown() {
            }
        });
    }

    private void showNativeAd(AdPositionModel apm) {
        if (apm.isCache()) {
            NativeAd nativeAd = CacheNativeAds.getsInstance().fetchCache();
            if (nativeAd != null) {
                new Handler().postDelayed(() -> {
                    showSwitchNativeAd(apm, nativeAd, "switch_app_native_show_cache");
                }, 2000);
            } else {
                load2ShowSwitchNativeAd(apm);
            }
        } else {
            load2ShowSwitchNativeAd(apm);
        }
    }

    /**
     * Resolves the native ad unit for p1 from its defPid key if set, else from the P_NATIVE key,
     * both mapped through AdsConfigUtils.getPid. It returns null when there is no placement or p1
     * config.
     */
    private String getPid() {
        String ad_pid;
        AdPlacementModel pm = SquidApp.sPlacement;
        if (pm == null) {
            return null;
        }
        AdPositionModel ap = pm.getP1();
        if (ap == null) {
            return null;
        }
        String pid = ap.getDefPid();
        if (TextUtils.isEmpty(pid)) {
            ad_pid = AdsConfigUtils.getPid("P_NATIVE");
        } else {
            ad_pid = AdsConfigUtils.getPid(pid);
        }
        return ad_pid;
    }

    private void load2ShowSwitchNativeAd(AdPositionModel apm) {
        startTimer();
        FireBaseUtils.getInstance().reportEvents("switch_app_native_load");
        AdMobUtils.loadNativeAds("p1", getPid(), new AdMobs.NativeLoadCallback() {
            @Override
            public void loaded(NativeAd nativeAd) {
                if (!isFinishing()) {
                    showSwitchNativeAd(apm, nativeAd, "switch_app_native_show");
                } else {
                    CacheNativeAds.getsInstance().addCache(nativeAd);
                    FireBaseUtils.getInstance().reportEvents("page_switch_show_native_fail");
                    LogUtils.d("LaunchActivity 这里的广告load回来，但是页面已销毁，会造成展示率降低，增加页面加载超时时间，可以在一定程度上降低影响");
                }
            }

            @Override
            public void loadFail(AdError adError) {
                finishActivity();
            }

            @Override
            public void open() {
                // The open callback shows the close control and ends the splash right away.
                ctvNative.setVisibleClose();
                finishActivity();
            }
        });
    }

    private void startTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.start();
        }
    }

    private void showSwitchNativeAd(AdPositionModel apm, NativeAd nativeAd, String from) {
        // Cancelling the timer here keeps a late timeout from closing the ad that is now visible;
        // the close button then ends the splash.
        cancelTimer();
        ctvNative.setEnabledClick(AdsConfigUtils.getProbability(apm.getEnabledNativeClick()));
        ctvNative.setAnimation(CommonsUtils.fadeInAnim(300));
        ctvNative.setVisibility(View.VISIBLE);
        ctvNative.setStyles(AdsConfigUtils.getAdStyles(getBaseContext()));
        ctvNative.setNativeAd(nativeAd);
        ctvNative.setOnClickCloseListener(() -> {
            finishActivity();
        });
        FireBaseUtils.getInstance().reportEvents(from);
        // The pre-cache is refilled with the ad unit resolved by getPid, not with a position name.
        PreCacheNativeAds.getInstance().cacheAd(getPid());
    }

    private void cancelTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    private void finishActivity() {
        // This is reached from every exit path, possibly more than once; the null checks cover a
        // view already released in onDestroy.
        if (ctvNative != null) {
            ctvNative.destroyNativeAd();
        }
        if (ctvNative != null) {
            ctvNative.removeAllViews();
        }
        cancelTimer();
        finish();
    }

}
