package com.belmetor.squidvpn.base;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.belmetor.squidvpn.ads.AdMobUtils;
import com.belmetor.squidvpn.ads.AdMobs;
import com.belmetor.squidvpn.ads.AdsConfigUtils;
import com.belmetor.squidvpn.ads.CacheInteAds;
import com.belmetor.squidvpn.ads.PreCacheInteAds;
import com.belmetor.squidvpn.ads.TodoListener;
import com.belmetor.squidvpn.model.AdPositionModel;
import com.belmetor.squidvpn.net.api.BaseView;
import com.belmetor.squidvpn.net.service.HeartBeatService;
import com.belmetor.squidvpn.utils.ActManager;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.LogUtils;
import com.belmetor.squidvpn.widgets.LoadingDialog;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

public abstract class BaseActivity extends RxAppCompatActivity implements BaseView {

    /**
     * Created by showLoading if still null, or after initialize; onDestroy dismisses it and sets
     * it to null.
     */
    protected LoadingDialog mLoading;
    protected OnExitFromNoti mOnExitFromNotiListener;
    public FirebaseAnalytics   mFirebaseAnalytics;
    /**
     * Built in initialize, so onStart and onDestroy must not run before onCreate has called
     * initialize.
     */
    private HeartBeatService.onHeartBeatEventListener mHeartEventListener;
    /**
     * Created in initialize on the thread running onCreate, so posted heartbeat work runs on that
     * thread's looper.
     */
    private Handler                                   mHandlerSingle;
    /**
     * Each loadInteAd replaces this reference, so cancelTimer and onDestroy stop only the most
     * recent timer.
     */
    private CountDownTimer mCountDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with finishActivity in onDestroy, which removes the activity from ActManager
        // again.
        ActManager.getInstance().addActivity(this);
        getWindow().setNavigationBarColor(Color.WHITE);
        // initialize runs before mLoading is assigned. A hook that calls showLoading therefore
        // relies on showLoading creating the dialog when it is null, and that dialog is kept.
        initialize();
        if (null == mLoading) {
            mLoading = new LoadingDialog(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added on every start and removed once in onDestroy.
        HeartBeatService.addOnHeartEventListeners(mHeartEventListener);
    }

    protected void initialize() {
        // The layout must be set before initView runs so that subclasses can look up their views.
        int layoutId = setLayoutId();
        setContentView(layoutId);
        mHandlerSingle = new Handler();
        // The exit hook, if set, runs before finish, while the activity is still alive.
        mHeartEventListener = () -> mHandlerSingle.post(() -> {
            if (mOnExitFromNotiListener != null) {
                mOnExitFromNotiListener.onExit();
            }
            finish();
        });
        initView();
        setListener();
        initData();
    }

    protected abstract int setLayoutId();

    protected void initView() {
    }

    protected void setListener() {
    }

    protected void initData() {
    }

    /**
     * Returns a bold, centred, 18sp title that fills the toolbar, with a right margin of
     * dip2px(72), or dip2px(30) when large is true.
     */
    protected TextView getToolbarTitle(@StringRes int res, boolean large, @ColorRes int colorId) {
        TextView tv = new TextView(this);
        tv.setTextColor(ContextCompat.getColor(this, colorId));
        tv.setText(res);
        tv.setTextSize(18);
        tv.setGravity(Gravity.CENTER);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar
                .LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        int spacing = CommonsUtils.dip2px(72);
        if (large) {
            spacing = CommonsUtils.dip2px(30);
        }
        params.rightMargin = spacing;
        tv.setLayoutParams(params);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    protected void showInteAd(String adPosition, TodoListener todoListener) {
        AdPositionModel adPosModel = AdsConfigUtils.getAdp(adPosition);
        if (null == adPosModel) {
            LogUtils.d("插屏" + adPosition + "广告位为NULL");
            todoListener.todo();
            return;
        }
        if (adPosModel.getProbability() == 0.0) {
            todoListener.todo();
            return;
        }
        InterstitialAd fetchCache = CacheInteAds.getsInstance().fetchCache();
        if (null != fetchCache) {
            LogUtils.d("插屏获取缓存成功去展示");
            showInteAd(adPosition, fetchCache, true, todoListener);
            return;
        }
        LogUtils.d("插屏获取缓存失败去请求");
        loadInteAd(adPosition, todoListener);
    }

    private void loadInteAd(String adPosition, TodoListener todoListener) {
        showLoading();
        mCountDownTimer = new CountDownTimer(SquidApp.sAdRequestTimeout, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                todoListener.todo();
            }
        };
        startTimer();
        AdMobUtils.loadInteAds(adPosition, new AdMobs.InteLoadCallback() {
            @Override
            public void loaded(InterstitialAd mInterstitialAd) {
                LogUtils.d("插屏获取缓存失败去请求  loaded");
                closeLoading();
                if (!isDestroyed() && !todoListener.isTodo()) {
                    cancelTimer();
                    showInteAd(adPosition, mInterstitialAd, false, todoListener);
                } else {
                    CacheInteAds.getsInstance().addCache(mInterstitialAd);
                }
            }

            @Override
            public void loadFail(AdError loadAdError) {
                LogUtils.d("server popup 插屏获取缓存失败去请求  loadFail");
                closeLoading();
                // On load failure the user continues without an ad, and the timeout is stopped
                // so that it does not continue a second time.
                cancelTimer();
                todoListener.todo();
            }
        });
    }

    private void showInteAd(String adPosition, InterstitialAd mInterstitialAd, boolean fromCache, TodoListener todoListener) {
        AdMobUtils.showInteAds(BaseActivity.this, adPosition, fromCache, mInterstitialAd, new AdMobs.InteShowCallback() {
            @Override
            public void dismiss() {
                todoListener.todo();
            }

            @Override
            public void shown() {
                PreCacheInteAds.getInstance().cacheAd(adPosition);
            }
        });
    }

    protected void showLoading() {
        if (null == mLoading) {
            mLoading = new LoadingDialog(this);
        }
        // Showing a dialog on a destroyed activity would fail its window token, so show is skipped
        // then.
        if (!isDestroyed()) {
            mLoading.show();
        }
    }

    protected void closeLoading() {
        if (mLoading != null) {
            if (!isDestroyed()) {
                mLoading.dismiss();
            }
        }
    }

    private void startTimer() {
        if (null != mCountDownTimer) {
            mCountDownTimer.start();
        }
    }

    private void cancelTimer() {
        if (null != mCountDownTimer) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        cancelTimer();
        if (null != mLoading) {
            mLoading.dismiss();
            mLoading = null;
        }
        ActManager.getInstance().finishActivity(this);
        HeartBeatService.removeOnHeartEventListeners(mHeartEventListener);
        super.onDestroy();
    }

    /**
     * Subclasses assign an implementation to mOnExitFromNotiListener. It runs just before finish
     * when a heartbeat event arrives.
     */
    protected interface OnExitFromNoti {
        void onExit();
    }
}
