/*
 * Shows the report after a connect or a disconnect: the server's flag, location and IP from the
 * "vpnModel" extra, plus a duration. The duration counts up while connected, or shows the stored
 * session length once disconnected. One Handler carries two messages, a self-rescheduling timer
 * and a polling loop that waits on MainActivity.sLoadP4Result. Leaving by the toolbar or the back
 * key goes through showP4Ad, which shows a cached or freshly loaded "p4" interstitial and then
 * calls toResultPage, and that method returns "connectStatus" as a RESULT_OK result and finishes.
 * A "p5" native ad is fetched on every onStart, and for a disconnect report the static running
 * state of LocalVpnService is cleared on pause, on destroy and on exit.
 */
package com.belmetor.squidvpn.activities;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.ads.AdMobUtils;
import com.belmetor.squidvpn.ads.AdMobs;
import com.belmetor.squidvpn.ads.AdsConfigUtils;
import com.belmetor.squidvpn.ads.CacheInteAds;
import com.belmetor.squidvpn.ads.CacheNativeAds;
import com.belmetor.squidvpn.ads.PreCacheInteAds;
import com.belmetor.squidvpn.ads.PreCacheNativeAds;
import com.belmetor.squidvpn.base.BaseActivity;
import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.model.AdPositionModel;
import com.belmetor.squidvpn.model.VpnModel;
import com.belmetor.squidvpn.net.core.LocalVpnService;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.Constants;
import com.belmetor.squidvpn.utils.FireBaseUtils;
import com.belmetor.squidvpn.utils.GooglePlayUtils;
import com.belmetor.squidvpn.utils.LogUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.belmetor.squidvpn.utils.ServerLogoUpdater;
import com.belmetor.squidvpn.widgets.LoadingDialog;
import com.google.android.ads.nativetemplates.CustomBigTemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.appbar.MaterialToolbar;

public class ConnectReportActivity extends BaseActivity {
    private String mFrom;
    private VpnModel mDefaultVpnModel;

    private ImageView ivFlag;
    private TextView tvServerInfo, tvServerIp, tvDuration;
    private CustomBigTemplateView tvNative;

    /**
     * Milliseconds counted by the timer since this page started ticking, not since the connection
     * began.
     */
    private long mConnectTime = 0;
    /**
     * Milliseconds spent polling for the p4 load result, compared against
     * SquidApp.sConnectTimeout.
     */
    private long mLoadingTime = 0;
    /**
     * True when the report follows a connection and false for a disconnect; it chooses the
     * duration display and whether the VPN state is cleared.
     */
    private boolean mConnectStatus = false;
    private Handler mHandler = null;
    private MaterialToolbar toolbar;
    @Override
    protected int setLayoutId() {
        return R.layout.activity_connect_report;
    }

    @Override
    protected void initView() {
        mLoading = new LoadingDialog(this);
        toolbar = findViewById(R.id.mt);
        toolbar.addView(getToolbarTitle(R.string.connect_report, true, R.color.dark_gray));
        setSupportActionBar(toolbar);

        ivFlag = findViewById(R.id.iv_flag);
        tvServerInfo = findViewById(R.id.tv_server_info);
        tvServerIp = findViewById(R.id.tv_server_ip);
        tvDuration = findViewById(R.id.tv_duration);
        tvNative = findViewById(R.id.tv_native);

        FireBaseUtils.getInstance().reportEvents("pg_report_come_in");
    }

    @Override
    protected void setListener() {
        toolbar.setNavigationOnClickListener((v)->{
            FireBaseUtils.getInstance().reportEvents("pg_report_icon_back");
            // The navigation button never finishes the page directly; it always enters the p4
            // interstitial flow, which ends in toResultPage.
            showP4Ad();
        });

        findViewById(R.id.rl_rate_us)
                .setOnClickListener((v)-> {
                    FireBaseUtils.getInstance().reportEvents("page_report_rateus");
                    GooglePlayUtils.evaluate(ConnectReportActivity.this);
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The load runs in onStart rather than initData, so each return to this page fetches
        // another ad.
        loadBottomNativeAd();
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        mFrom = intent.getStringExtra("from");
        // This may be null when the extra is absent, in which case the server views below are left
        // unfilled.
        mDefaultVpnModel = (VpnModel) intent.getSerializableExtra("vpnModel");
        mConnectStatus = intent.getBooleanExtra("connectStatus", false);

        // Returning false from the callback lets Handler.handleMessage run as well, and that does
        // nothing on a plain Handler.
        mHandler = new Handler((msg)->{
            if (msg.what == Constants.CONN_TIME_WHAT) {
                // 連接成功,開始計時
                mConnectTime += Constants.CONN_INTERVAL;
                tvDuration.setText(CommonsUtils.formatTime(mConnectTime));
                mHandler.sendEmptyMessageDelayed(Constants.CONN_TIME_WHAT, Constants.CONN_INTERVAL);
            } else if (msg.what == Constants.LOADING_WHAT) {
                // Each LOADING_WHAT message checks the static flag, and once the flag is true the
                // dialog closes and the interstitial flow starts.
                if (MainActivity.sLoadP4Result) {
                    closeLoading();
                    showP4Ad();
                } else {
                    // With an sConnectTimeout of 5000 and a step of 500, ten more polls run (0 up
                    // to 4500) before the wait gives up, reports a p4 timeout and goes straight to
                    // the result page.
                    if (mLoadingTime < SquidApp.sConnectTimeout) {
                        mLoadingTime += Constants.LOADING_LX_INTERVAL;
                        sendMsg();
                    } else {
                        closeLoading();
                        FireBaseUtils.getInstance().reportAdRequestTimeoutEvents("p4");
                        toResultPage();
                    }
                }
            }
            return false;
        });

        long loadTime = System.currentTimeMillis();
        // The stored timestamp defaults to now, so with no stored value the elapsed total is zero.
        long connectTime = (long)SPUtils.get("connected_time", loadTime);

        if (mConnectStatus) {
            // When connected, the count-up begins one interval from now.
            mHandler.sendEmptyMessageDelayed(Constants.CONN_TIME_WHAT, Constants.CONN_INTERVAL);
        } else {
            // When disconnected, a stored time 90000 ms before loadTime displays
            // formatTotalTime(90000), and the stored value is then reset to 0L.
            tvDuration.setText(CommonsUtils.formatTotalTime(loadTime - connectTime));
            SPUtils.save("connected_time", 0L);
        }


        if (mDefaultVpnModel != null) {
            ivFlag.setImageResource(ServerLogoUpdater.getServerLogoRid(mDefaultVpnModel.getCountryCode()));
            tvServerInfo.setText(String.format("%s · %s", mDefaultVpnModel.getCountryName(), mDefaultVpnModel.getCity()));
            tvServerIp.setText(mDefaultVpnModel.getIp());
        }
    }

    @Override
    protected void onDestroy() {
        // A disconnect report clears LocalVpnService's static running state as the page goes away,
        // and a connected report leaves it untouched.
        if (!mConnectStatus && LocalVpnService.IsRunning) {
            stopVPNService();
        }
        if (tvNative != null) {
            tvNative.destroyNativeAd();
        }
        super.onDestroy();
        mDefaultVpnModel = null;
        mLoading = null;
        // Pending timer and poll messages are dropped and the handler is nulled, so sendMsg and
        // toResultPage skip it after destroy.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The same clearing also runs on pause, so leaving the page by any route clears the state
        // for a disconnect report.
        if (!mConnectStatus && LocalVpnService.IsRunning) {
            stopVPNService();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes into the p4 flow, and because super is not called here, finishing is
        // left to toResultPage.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 攔截返回鍵
            FireBaseUtils.getInstance().reportEvents("pg_report_keycode_back");
            showP4Ad();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 关闭VPN服务
    private void stopVPNService() {
        // Only these two static fields are reset; nothing else is called.
        LocalVpnService.IsRunning = false;
        LocalVpnService.RunningVpnModel = null;
    }

    private void loadBottomNativeAd() {
        // Nothing is shown or loaded while PreCacheNativeAds reports isShow as false.
        if (PreCacheNativeAds.getInstance().isShow) {
            AdPositionModel adPositionModel = SquidApp.sPlacement.getP5();
            if (adPositionModel == null) return;
            if (adPositionModel.isCache()) {
                // The p5 position reads through fetchP5Cache rather than the fetchCache used
                // elsewhere.
                NativeAd ad = CacheNativeAds.getsInstance().fetchP5Cache();
                if (ad != null) {
                    showNativeAd(adPositionModel, ad);
                } else {
                    loadNativeAd(adPositionModel);
                }
            } else {
                loadNativeAd(adPositionModel);
            }
        } else {
            LogUtils.d("P5.isShow = false");
        }
    }

    private void showNativeAd(AdPositionModel model, NativeAd ad) {
        if (tvNative == null) return;
        tvNative.setEnabledClick(AdsConfigUtils.getProbability(model.getEnabledNativeClick()));
        tvNative.setStyles(AdsConfigUtils.getAdStyles(getBaseContext()));
        tvNative.setVisibility(View.VISIBLE);
        // The ad shown before, on an earlier onStart, is released first.
        tvNative.destroyNativeAd();
        tvNative.setNativeAd(ad);
        PreCacheNativeAds.getInstance().cacheAd("p5");
    }

    private void loadNativeAd(final AdPositionModel adPositionModel) {
        AdMobUtils.loadNativeAds("p5", new AdMobs.NativeLoadCallback() {
            @Override
            public void loaded(NativeAd nativeAd) {
                // 用户已经退出了这个界面,广告做缓存
                LogUtils.d("加載成功");
                // A late load for a finishing page goes into the general native cache through
                // addCache.
                if (!isFinishing()) showNativeAd(adPositionModel, nativeAd);
                else {
                    LogUtils.d("頁面finish");
                    CacheNativeAds.getsInstance().addCache(nativeAd);
                }
            }

            @Override
            public void loadFail(AdError loadAdError) {
                if (loadAdError != null) {
                    int errorCode = loadAdError.getCode();
                    String errorMsg = loadAdError.getMessage();
                }
            }

            @Override
            public void open() {
            }
        });
    }

    private void showP4Ad() {
        // While the p4 flag is false, the cache is skipped and a fresh load starts at once.
        if (MainActivity.sLoadP4Result) {
            AdPositionModel adPositionModel = SquidApp.sPlacement.getP4();
            // A missing p4 config, or a probability of zero or less, means no interstitial, so the
            // page goes straight to the result.
            if (adPositionModel == null || adPositionModel.getProbability() <= 0) {
                toResultPage();
                return;
            }
            if (adPositionModel.isCache()) {
                // A cached interstitial is shown right away; dismissing it leads to the result
                // page, and showing it calls cacheAd for p4.
                InterstitialAd ad = CacheInteAds.getsInstance().fetchCache();
                if (ad != null) {
                    FireBaseUtils.getInstance().reportEvents("pg_report_p4_show");
                    AdMobUtils.showInteAds(this, "p4", true, ad, new AdMobs.InteShowCallback() {
                        @Override
                        public void dismiss() {
                            toResultPage();
                        }

                        @Override
                        public void shown() {
                            PreCacheInteAds.getInstance().cacheAd("p4");
                        }
                    });
                } else {
                    load2ShowInteAd();
                }
            } else {
                load2ShowInteAd();
            }
        } else {
            load2ShowInteAd();
        }
    }

    private void load2ShowInteAd() {
        showLoading();
        // Only onFinish does anything: after sAdRequestTimeout ms with no load result the page
        // moves on, and the 1000 ms tick is empty.
        CountDownTimer cdt = new CountDownTimer(SquidApp.sAdRequestTimeout, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                toResultPage();
            }
        }.start();

        FireBaseUtils.getInstance().reportEvents("pg_report_p4_load");
        AdMobUtils.loadInteAds("p4", new AdMobs.InteLoadCallback() {
            @Override
            public void loaded(InterstitialAd interstitialAd) {
                // The timer is cancelled before the ad shows, so it cannot finish the page
                // underneath the ad.
                cdt.cancel();
                closeLoading();
                // If the page is already finishing when the ad arrives, for example because the
                // timer fired first, the ad goes into CacheInteAds for a later fetchCache instead
                // of being shown.
                if (!isFinishing())  {
                    FireBaseUtils.getInstance().reportEvents("pg_report_p4_show");
                    AdMobUtils.showInteAds(ConnectReportActivity.this, "p4", false, interstitialAd, new AdMobs.InteShowCallback() {
                        @Override
                        public void dismiss() {
                            toResultPage();
                        }

                        @Override
                        public void shown() {
                            PreCacheInteAds.getInstance().cacheAd("p4");
                        }
                    });
                } else {
                    FireBaseUtils.getInstance().reportEvents("pg_report_p4_cache");
                    CacheInteAds.getsInstance().addCache(interstitialAd);
                }
            }

            @Override
            public void loadFail(AdError loadAdError) {
                // A failed load ends the wait the same way a timeout does, only immediately.
                FireBaseUtils.getInstance().reportEvents("pg_report_p4_load_fail");
                cdt.cancel();
                closeLoading();
                toResultPage();
            }
        });
    }

    private void sendMsg() {
        // Schedules the next poll step; once toResultPage or onDestroy has nulled the handler,
        // this does nothing.
        if (mHandler != null)  mHandler.sendEmptyMessageDelayed(Constants.LOADING_WHAT, Constants.LOADING_LX_INTERVAL);
    }

    private void toResultPage() {
        // This is the same disconnect clearing as in onPause and onDestroy, done before the result
        // is set.
        if (!mConnectStatus && LocalVpnService.IsRunning) {
            stopVPNService();
        }

        Intent data = new Intent();
        // The status sent back is the same value read from the incoming "connectStatus" extra.
        data.putExtra("connectStatus", mConnectStatus);
        setResult(RESULT_OK, data);

        // Clearing the messages stops both the duration timer and any polling before the page
        // finishes.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        finish();
    }
}
