/*
 * Shows a connection-failure screen with two exits and a native ad at the bottom. The
 * change-server button finishes with RESULT_OK and a "showServers" extra set to true, while the
 * back-home button finishes without setting a result. The ad for position "p17" is taken from
 * CacheNativeAds when the position's config allows caching and an ad is waiting there, and is
 * loaded through AdMobUtils otherwise. If a load completes after the activity has started
 * finishing, the ad is stored back in that cache rather than shown.
 */
package com.belmetor.squidvpn.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.ads.AdMobUtils;
import com.belmetor.squidvpn.ads.AdMobs;
import com.belmetor.squidvpn.ads.AdsConfigUtils;
import com.belmetor.squidvpn.ads.CacheNativeAds;
import com.belmetor.squidvpn.ads.PreCacheNativeAds;
import com.belmetor.squidvpn.base.BaseActivity;
import com.belmetor.squidvpn.model.AdPositionModel;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.LogUtils;
import com.google.android.ads.nativetemplates.CustomBigTemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.nativead.NativeAd;

public class ConnectFailedActivity extends BaseActivity {
    private CustomBigTemplateView tvNative;

    @Override
    protected int setLayoutId() {
        return R.layout.activity_connect_failed;
    }

    @Override
    protected void initView() {
        TextView tvDesc = findViewById(R.id.tv_desc);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.current_server_connection_failed));
        tvDesc.setText(CommonsUtils.setSpannableColor(
                ConnectFailedActivity.this,
                getString(R.string.current_server_connection_failed_content)));

        tvNative = findViewById(R.id.tv_native);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.tv_back_home).setOnClickListener((v)-> finish());
        findViewById(R.id.tv_change_server).setOnClickListener((v)-> {
            setResult(RESULT_OK, new Intent().putExtra("showServers", true));
            finish();
        });
    }

    @Override
    protected void initData() {
        loadBottomNativeAd("p17");
    }

    /**
     * 优先获取全面本缓存，如果没有，需要重新加载
     * */
    private void loadBottomNativeAd(String adPosition) {
        AdPositionModel adPositionModel = AdsConfigUtils.getAdp(adPosition);
        // When the position has no configuration, no ad is requested and the ad view keeps the
        // visibility set by its layout.
        if (adPositionModel == null) return;
        if (adPositionModel.isCache()) {
            // When the shared cache is empty, this falls back to a fresh load, the same path used
            // when caching is off for the position.
            NativeAd ad = CacheNativeAds.getsInstance().fetchCache();
            if (ad != null) {
                showNativeAd(adPosition, adPositionModel, ad);
            } else {
                loadNativeAd(adPosition, adPositionModel);
            }
        } else {
            loadNativeAd(adPosition, adPositionModel);
        }
    }

    private void showNativeAd(String adPosition, AdPositionModel model, NativeAd ad) {
        if (tvNative == null) return;
        // Whether the ad view accepts clicks is decided by AdsConfigUtils.getProbability, applied
        // to the position's configured native-click value.
        tvNative.setEnabledClick(AdsConfigUtils.getProbability(model.getEnabledNativeClick()));
        tvNative.setStyles(AdsConfigUtils.getAdStyles(getBaseContext()));
        tvNative.setVisibility(View.VISIBLE);
        tvNative.setNativeAd(ad);
        // After each display, cacheAd is called once for the same position.
        PreCacheNativeAds.getInstance().cacheAd(adPosition);
    }

    private void loadNativeAd(String adPosition, final AdPositionModel adPositionModel) {
        AdMobUtils.loadNativeAds(adPosition, new AdMobs.NativeLoadCallback() {
            @Override
            public void loaded(NativeAd nativeAd) {
                // 用户已经退出了这个界面,广告做缓存
                LogUtils.d("加載成功");
                // The isFinishing check keeps an ad from being attached to the view of a closing
                // page, and such an ad is kept in the shared cache instead of being dropped.
                if (!isFinishing()) showNativeAd(adPosition, adPositionModel, nativeAd);
                else {
                    LogUtils.d("頁面finish");
                    CacheNativeAds.getsInstance().addCache(nativeAd);
                }
            }

            @Override
            public void loadFail(AdError loadAdError) {
            }

            @Override
            public void open() {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the native ad held by the view before the activity is torn down.
        tvNative.destroyNativeAd();
        super.onDestroy();
    }
}
