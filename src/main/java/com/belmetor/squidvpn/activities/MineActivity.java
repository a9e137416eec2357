/*
 * Settings-style screen whose toolbar, rate, share, feedback and about rows each start one action,
 * and whose bottom slot shows a native ad for the "p10" position. Every onStart runs
 * loadBottomNativeAd, which takes a cached ad when the position allows caching and one is
 * available, and otherwise requests a new one. showNativeAd then puts that ad into the template
 * view and asks the pre-cache to refill "p10". onDestroy releases whatever ad the view still
 * holds.
 */
package com.belmetor.squidvpn.activities;

import android.content.Intent;
import android.view.View;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.ads.AdMobUtils;
import com.belmetor.squidvpn.ads.AdMobs;
import com.belmetor.squidvpn.ads.AdsConfigUtils;
import com.belmetor.squidvpn.ads.CacheNativeAds;
import com.belmetor.squidvpn.ads.PreCacheNativeAds;
import com.belmetor.squidvpn.base.BaseActivity;
import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.model.AdPositionModel;
import com.belmetor.squidvpn.utils.FireBaseUtils;
import com.belmetor.squidvpn.utils.GooglePlayUtils;
import com.belmetor.squidvpn.utils.ToastUtils;
import com.belmetor.squidvpn.widgets.LoadingDialog;
import com.google.android.ads.nativetemplates.CustomMiddleTemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.material.appbar.MaterialToolbar;

public class MineActivity extends BaseActivity {

    private MaterialToolbar mt;
    private CustomMiddleTemplateView ctvNative;
    private static final int SIGN_UP_REQUEST_CODE = 50011;

    @Override
    protected int setLayoutId() {
        return R.layout.activity_mine;
    }

    @Override
    protected void initView() {
        // mLoading is inherited from BaseActivity and is only assigned here.
        mLoading = new LoadingDialog(this);
        mt = findViewById(R.id.mt);
        ctvNative = findViewById(R.id.ctv_native);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setListener() {
        mt.setNavigationOnClickListener(view -> {
            finish();
        });
        findViewById(R.id.tv_evaluate).setOnClickListener(view -> {
            FireBaseUtils.getInstance().reportEvents("page_setting_rateus");
            GooglePlayUtils.evaluate(MineActivity.this);
        });
        findViewById(R.id.tv_share).setOnClickListener(view -> {
            FireBaseUtils.getInstance().reportEvents("page_setting_share");
            GooglePlayUtils.share(MineActivity.this);
        });
        findViewById(R.id.tv_feedback).setOnClickListener(view -> {
            // Feedback only shows a toast with fixed text; no screen is opened.
            ToastUtils.show("feedback");
        });
        findViewById(R.id.tv_about).setOnClickListener(view -> {
            startActivity(new Intent(MineActivity.this, AboutUsActivity.class));
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading in onStart rather than initData means each return to this screen, for example
        // from the about screen, fetches or requests a fresh ad.
        loadBottomNativeAd();
    }

    @Override
    protected void onDestroy() {
        ctvNative.destroyNativeAd();
        super.onDestroy();
    }

    private void loadBottomNativeAd() {
        AdPositionModel apm = SquidApp.sPlacement.getP10();
        // With no p10 configuration nothing is loaded and the ad view keeps its layout state.
        if (apm == null) {
            return;
        }
        // isLoadAd decides from the position config whether this slot shows an ad at all; a cache
        // miss falls through to a network request, so a cache-enabled position still gets an ad.
        if (AdsConfigUtils.isLoadAd(apm)) {
            if (apm.isCache()) {
                NativeAd ad = CacheNativeAds.getsInstance().fetchCache();
                if (ad != null) {
                    showNativeAd(apm, ad);
                } else {
                    loadNativeAd(apm);
                }
            } else {
                loadNativeAd(apm);
            }
        }
    }

    private void loadNativeAd(AdPositionModel apm) {
        AdMobUtils.loadNativeAds("p10", new NativeAdOptions.Builder().setAdChoicesPlacement(2).build(), new AdMobs.NativeLoadCallback() {
            @Override
            public void loaded(NativeAd ad) {
                // An ad that returns after the screen started finishing is put into CacheNativeAds
                // instead of being dropped, so a later cache-enabled slot can use it.
                if (!isFinishing()) {
                    showNativeAd(apm, ad);
                } else {
                    CacheNativeAds.getsInstance().addCache(ad);
                }
            }

            @Override
            public void open() {
            }

            @Override
            public void loadFail(AdError adError) {
            }
        });
    }

    private void showNativeAd(AdPositionModel apm, NativeAd ad) {
        // Whether taps on the ad are let through is drawn on every display from the position's
        // enabled-click probability.
        ctvNative.setEnabledClick(AdsConfigUtils.getProbability(apm.getEnabledNativeClick()));
        ctvNative.setVisibility(View.VISIBLE);
        ctvNative.setStyles(AdsConfigUtils.getAdStyles(this));
        // The ad shown before, on an earlier onStart, is released first.
        ctvNative.destroyNativeAd();
        ctvNative.setNativeAd(ad);
        // Each shown ad triggers a request for the next p10 ad.
        PreCacheNativeAds.getInstance().cacheAd("p10");
    }
}
