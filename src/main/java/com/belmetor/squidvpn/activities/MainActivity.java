/*
 * Runs the home screen of a VPN client. It shows the chosen server and a connect button whose look
 * follows a status code: -1 idle, 0 checking, 1 connected, 2 disconnecting. It also shows a
 * running connection timer. A connect tap first probes the server through ApiService.testConnect
 * and falls back to other servers of the same country stored under "country_servers". It asks for
 * VPN permission when needed and then starts LocalVpnService. When the service reports that it is
 * running, an interstitial is loaded and shown, and mDetectResult then chooses the success or
 * failure screen. Disconnects pass through an ad placement chosen from SquidApp.sPlacement before
 * the report screen opens, and the flags and two Handlers shared by these callbacks make their
 * order matter.
 */
package com.belmetor.squidvpn.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.ads.AdMobUtils;
import com.belmetor.squidvpn.ads.AdMobs;
import com.belmetor.squidvpn.ads.AdsConfigUtils;
import com.belmetor.squidvpn.ads.CacheInteAds;
import com.belmetor.squidvpn.ads.CacheNativeAds;
import com.belmetor.squidvpn.ads.PreCacheInteAds;
import com.belmetor.squidvpn.ads.PreCacheNativeAds;
import com.belmetor.squidvpn.ads.TodoListener;
import com.belmetor.squidvpn.base.BaseActivity;
import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.model.AdPositionModel;
import com.belmetor.squidvpn.model.VpnModel;
import com.belmetor.squidvpn.net.api.ApiService;
import com.belmetor.squidvpn.net.api.RequestCallback;
import com.belmetor.squidvpn.net.core.LocalVpnService;
import com.belmetor.squidvpn.net.service.HeartBeatService;
import com.belmetor.squidvpn.utils.ActManager;
import com.belmetor.squidvpn.utils.AppInfo;
import com.belmetor.squidvpn.utils.ClickFastUtils;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.Constants;
import com.belmetor.squidvpn.utils.CustomDialogUtils;
import com.belmetor.squidvpn.utils.FireBaseUtils;
import com.belmetor.squidvpn.utils.LogUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.belmetor.squidvpn.utils.ServerLogoUpdater;
import com.belmetor.squidvpn.utils.ToastUtils;
import com.belmetor.squidvpn.widgets.HomeTipsPopup;
import com.belmetor.squidvpn.widgets.LoadingDialog;
import com.belmetor.squidvpn.widgets.ResizableImageView;
import com.google.android.ads.nativetemplates.CustomBigTemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.appbar.MaterialToolbar;
import com.lxj.xpopup.XPopup;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    private MaterialToolbar toolbar;
    private ResizableImageView ivCountryMap; //国家地图
    private ImageView ivCountry;//国旗
    private TextView tvConnect;//连接按钮 点击连接
    private TextView tvCountry;//国家名称 或者 Free
    private LottieAnimationView lavConnect;//连接按钮 点击连接
    private CustomBigTemplateView tvNative;
    /**
     * Kept in a field so that onDestroy can pass this same instance to
     * LocalVpnService.removeOnStatusChangedListener.
     */
    private LocalVpnService.onStatusChangedListener mStatusChangedListener = null;
    /**
     * Index into mCountryServers of the next fallback server to probe. It is reset to 0 when that
     * list is rebuilt and in detectFailure.
     */
    private int mReconnCount = 0;//重连次数
    // VPN连接状态
    private int mConnectStatus = -1;
    /**
     * Polling handler created by loadConnectInteAds. It ticks every LOADING_LX_INTERVAL until the
     * connect ad result is known or sConnectTimeout passes. cancelPolling sets it to null, which
     * also makes sendMsg do nothing.
     */
    private Handler mHandler = null;
    /**
     * 当前选择连接的节点的信息
     */
    private VpnModel mDefaultVpnModel;
    /**
     * Null means the fallback list has not been built for the current attempt. reconnection builds
     * it lazily, and detectFailure and showConnectInteAd reset it so the next attempt reads the
     * stored servers again.
     */
    private List<VpnModel> mCountryServers;

    /**
     * Each message it receives adds CONN_INTERVAL to mConnectTime and schedules the next one, so
     * one sendConnTimeMsg call starts a self-repeating tick chain.
     */
    private Handler mConnTimeHandler = null;
    private long mConnectTime = 0;

    /**
     * Becomes true once the connect interstitial load has finished, whether it succeeded or
     * failed, or when a valid cached ad already exists. The polling loop waits on this flag.
     */
    private boolean mLoadResult = false;
    /**
     * Set when the probe reports a positive connectTime and cleared in detectFailure. toResultPage
     * reads it to choose between the success screen and the failure screen.
     */
    private boolean mDetectResult = false;
    private long mLoadingTime = 0;
    /**
     * True while load2ShowDisconnectAd waits for its ad. toDisconnectAct and toLocationAct clear
     * it, so an ad that arrives after the report screen opened is cached instead of shown.
     */
    private boolean mP3Flag = true;
    public static boolean sLoadP4Result = false;
    /**
     * Set by loadConnectInteAds. showConnectInteAd reads it to choose between showing the cached
     * P2 ad and plain polling.
     */
    private boolean mIsShowP2 = false;
    /**
     * Marks a disconnect the user started, so only that case resets the button and timer when
     * LocalVpnService reports it is not running.
     */
    private boolean mIsDisconnect = false;

    /**
     * Set by startVPNService, so a running status callback is treated as this screen's own connect
     * and starts the ad flow once.
     */
    private boolean mIsConnect = false;

    private LinearLayout llServer;

    private HomeTipsPopup mHTPop;
    /**
     * Acts as a 2-second delay before the tips popup appears. onPause cancels it, so the popup
     * does not appear after the screen has paused.
     */
    private CountDownTimer mHTTimer;

    @Override
    protected int setLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {
        mLoading = new LoadingDialog(this);
        toolbar = findViewById(R.id.mt);
        // The app-name title view is added as a child of the toolbar before the toolbar becomes
        // the support action bar.
        toolbar.addView(getToolbarTitle(R.string.app_name, true, R.color.color_primary));
        setSupportActionBar(toolbar);
        ivCountryMap = findViewById(R.id.iv_country_map);
        ivCountry = findViewById(R.id.iv_country);
        tvConnect = findViewById(R.id.tv_connect);
        tvCountry = findViewById(R.id.tv_country);
        lavConnect = findViewById(R.id.lav_connect);
        tvNative = findViewById(R.id.tv_native);
        llServer = findViewById(R.id.ll_server);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending delay and closes any open tips popup so it does not stay attached to
        // a paused screen.
        if (null != mHTTimer) mHTTimer.cancel();
        if (null != mHTPop) mHTPop.dismiss();
    }

    /**
     * 弹出首页提示
     */
    private void showHomeTipsPop() {
        int[] location = new int[2];
        llServer.getLocationOnScreen(location);
        // Works as a toggle: an open popup is dismissed, and otherwise a new one is scheduled.
        // onTick is empty, so the 1000 ms tick interval has no effect and only onFinish after 2000
        // ms matters.
        if (null != mHTPop && mHTPop.isShow()) {
            mHTPop.dismiss();
        } else {
            mHTTimer = new CountDownTimer(2000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // A fresh popup is built each time because isDestroyOnDismiss(true) discards
                    // the previous one when it closes.
                    mHTPop = new HomeTipsPopup(MainActivity.this);
                    // Any exception while building or showing the popup is swallowed, so the
                    // delayed callback cannot throw out of the timer.
                    try {
                        new XPopup.Builder(MainActivity.this)
                                .isCenterHorizontal(true)//是否与目标水平居中对齐
                                .isDestroyOnDismiss(true)
                                .atView(llServer)
                                .hasShadowBg(false)
                                .navigationBarColor(Color.WHITE)
                                .asCustom(mHTPop).show();
                    } catch (Exception e) {

                    }
                }
            }.start();
        }
    }

    @Override
    protected void setListener() {
        // While status is 0 or 2 the tap is consumed and ignored. Otherwise LocationActivity opens
        // only when ClickFastUtils.isRepeatClick() returns true, and false is returned otherwise
        // so the item falls through to default handling.
        toolbar.setOnMenuItemClickListener(item -> {
            if (mConnectStatus == 0 || mConnectStatus == 2) {
                return true;
            } else {
                if (ClickFastUtils.isRepeatClick()) {
                    toLocationAct();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Settings opens only when no check or disconnect is in progress, which matches the guard
        // used by the menu and the server row.
        toolbar.setNavigationOnClickListener(view -> {
            if (mConnectStatus != 0 && mConnectStatus != 2) {
                FireBaseUtils.getInstance().reportEvents("page_home_setting_click");
                startActivity(new Intent(MainActivity.this, MineActivity.class));
            }
        });
        llServer.setOnClickListener(view -> {
            if (mConnectStatus != 0 && mConnectStatus != 2) {
                FireBaseUtils.getInstance().reportEvents("page_home_change_server_click");
                showServersPopup();
            }
        });
        // Status 1 means connected, so a tap disconnects. mIsDisconnect is set before the ad flow
        // so a later not-running status resets the UI. In any other status the tap probes the
        // current server, or opens the server list when no server has been chosen yet.
        lavConnect.setOnClickListener(view -> {
            if (mConnectStatus == 1) {
                mIsDisconnect = true;
                handleDisconnectAction();
                FireBaseUtils.getInstance().reportEvents("page_home_disconnect_click");
                FireBaseUtils.getInstance().reportConnectEvents("disconnect", mDefaultVpnModel.getCountryCode());
            } else {
                if (mDefaultVpnModel != null) {
                    FireBaseUtils.getInstance().reportEvents("page_home_connect_click");
                    FireBaseUtils.getInstance().reportConnectEvents("connect", mDefaultVpnModel.getCountryCode());
                    checkNodeConnection(mDefaultVpnModel);
                } else {
                    showServersPopup();
                }
            }
        });
        // When running and mIsConnect is set, the selected server is saved as JSON under
        // "last_server" before the connect ad flow starts. Running without that flag is only
        // reported. Not running always restores the world map, but the button and timer are reset
        // only for a user disconnect.
        LocalVpnService.addOnStatusChangedListener(mStatusChangedListener = new LocalVpnService.onStatusChangedListener() {
            @Override
            public void onStatusChanged(String status, Boolean isRunning) {
                if (isRunning) {
                    if (mIsConnect) {
                        // VPN服务启动成功
                        mIsConnect = false;
                        LogUtils.d("首页  " + "VPN服务启动成功");
                        SPUtils.save("last_server", JSON.toJSONString(mDefaultVpnModel));
                        // 启动插屏广告加载&展示逻辑
                        handleConnectAction();
                    } else {
                        LogUtils.d("首页  " + "connect_status_callback_exception");
                        FireBaseUtils.getInstance().reportEvents("connect_status_callback_exception");
                    }

                } else {
                    if (mIsDisconnect) {
                        // VPN服务已断开
                        mIsDisconnect = false;
                        LogUtils.d("这里是走的断开连接................");
                        updateConnectStatusUI(-1);
                        removeConnTimeMsg();
                    }
                    // Cleared on every not-running callback, so a stale flag cannot reset the UI
                    // on a later stop.
                    mIsDisconnect = false;
                    ivCountryMap.setImageResource(R.drawable.bg_map_world);
                }
            }

            @Override
            public void onLogReceived(String logString) {

            }

            @Override
            public void onSpeedChanged(long upBytes, long downBytes) {

            }
        });

        // The message's what is not checked, so every message counts as one tick. For example,
        // with a 1000 ms interval and mConnectTime at 0, three ticks display formatTime(3000).
        mConnTimeHandler = new Handler(msg -> {
            mConnectTime += Constants.CONN_INTERVAL;
            tvConnect.setText(CommonsUtils.formatTime(mConnectTime));
            sendConnTimeMsg();
            return false;
        });
    }

    /**
     * 发送连接计时消息
     */
    private void sendConnTimeMsg() {
        // Schedules only one delayed message. The handler schedules the next one itself, so
        // calling this twice starts two chains and doubles the speed.
        if (mConnTimeHandler != null) {
            mConnTimeHandler.sendEmptyMessageDelayed(Constants.CONN_TIME_WHAT, Constants.CONN_INTERVAL);
        }
    }

    /**
     * Ends both loops at once: the timer chain, through removeCallbacksAndMessages(null), and the
     * connect-ad polling, through cancelPolling. It also clears mLoadResult, so a later poll
     * cannot act on an old result.
     */
    private void removeConnTimeMsg() {
        mLoadResult = false;
        if (mConnTimeHandler != null) {
            mConnTimeHandler.removeCallbacksAndMessages(null);
        }
        cancelPolling();
    }

    /**
     * 判断服务器是否为免费
     *
     * @return
     */
    private boolean isFree() {

        // With no selected server nothing is free. vpnType 1 is always free.
        if (mDefaultVpnModel == null) {
            return false;
        }

        if (mDefaultVpnModel.getVpnType() == 1) {
            return true;
        }

        /**
         * 获取免费时间跟当前时间以及时间差
         */
        JSONObject freeServer = SPUtils.getFreeServer();
        if (freeServer == null) {
            return false;
        } else {
            // The stored value is a millisecond timestamp keyed by formatCountryCode, and
            // fastjson's getLongValue gives 0 for a missing key, so a missing entry is not free.
            // For example, with a stored 1,000,000 and sRewardFreeTime 2, free lasts while
            // 1,000,000 + 2 × 3,600,000 = 8,200,000 is greater than the current time.
            long compareTime = freeServer.getLongValue(formatCountryCode());
            return compareTime > 0 && (compareTime + SquidApp.sRewardFreeTime * 3.6E06) > System.currentTimeMillis();
        }
    }

    /**
     * Builds the key used in the free-server JSON: the localized "free" or "fast" text for vpnType
     * 1 or 2, otherwise the country code. mDefaultVpnModel must not be null here, and isFree
     * checks that before calling.
     */
    private String formatCountryCode() {
        String countryCode;
        if (mDefaultVpnModel.getVpnType() == 1) {
            countryCode = getString(R.string.free);
        } else if (mDefaultVpnModel.getVpnType() == 2) {
            countryCode = getString(R.string.fast);
        } else {
            countryCode = mDefaultVpnModel.getCountryCode();
        }
        return countryCode;
    }

    /**
     * 弹出服务列表
     */
    private void showServersPopup() {
        Intent intent = new Intent(MainActivity.this, ServerListActivity.class);
        // Goes through intentActivityResultLauncher, so the chosen server comes back to its
        // callback rather than to onActivityResult.
        intentActivityResultLauncher.launch(intent);
    }

    /**
     * The order is required. loadConnectInteAds creates mHandler and sets mIsShowP2 and
     * mLoadResult, which showConnectInteAd then reads. With a valid cached ad the ad is shown at
     * once with direct set to true; otherwise polling starts.
     */
    private void handleConnectAction() {

        loadConnectInteAds();

        showConnectInteAd(true);
    }

    /**
     * Setting the handler to null also stops sendMsg and makes the no-P2 branch of
     * showConnectInteAd go straight to the result page.
     */
    private void cancelPolling() {
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * Cascade over placements. A P2 interstitial is shown when enabled. Otherwise a P4
     * interstitial is loaded into the cache before the report screen opens. Otherwise a P5 native
     * ad is loaded into the cache. With none enabled, the report screen opens directly.
     */
    private void handleDisconnectAction() {

        AdPositionModel p2 = SquidApp.sPlacement.getP2();
        if (AdsConfigUtils.isLoadAd(p2)) {
            //已开启插屏广告
            if (p2.isCache()) {
                //已开启广告缓存
                InterstitialAd cacheAd = CacheInteAds.getsInstance().fetchCache();
                if (cacheAd != null) {
                    LogUtils.d("首页  断开连接时插屏广告位展示缓存广告");
                    showDisconnectInteAd(cacheAd, true);
                } else {
                    load2ShowDisconnectAd();
                }
            } else {
                load2ShowDisconnectAd();
            }
            //预加载原生广告
            PreCacheNativeAds.getInstance().cacheAd("p5");
            sLoadP4Result = true;
        } else {
            //未开启插屏广告
            AdPositionModel p4 = SquidApp.sPlacement.getP4();
            if (AdsConfigUtils.isLoadAd(p4)) {
                //开启插屏广告P4
                if (p4.isCache() && CacheInteAds.getsInstance().validCache()) {
                    //已开启广告缓存
                    toDisconnectAct();
                } else {
                    showLoading();
                    // Whichever finishes first opens the report screen. A load result cancels this
                    // timer, and when the timer ends first it reports a P4 timeout.
                    CountDownTimer timer = new CountDownTimer(SquidApp.sConnectTimeout, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            closeLoading();
                            FireBaseUtils.getInstance().reportAdRequestTimeoutEvents("p4");
                            toDisconnectAct();
                        }
                    };
                    timer.start();
                    AdMobUtils.loadInteAds("p4", new AdMobs.InteLoadCallback() {
                        @Override
                        public void loaded(InterstitialAd interstitialAd) {
                            timer.cancel();
                            // The loaded interstitial is stored in CacheInteAds rather than shown
                            // here.
                            CacheInteAds.getsInstance().addCache(interstitialAd);
                            closeLoading();
                            toDisconnectAct();
                        }

                        @Override
                        public void loadFail(AdError loadAdError) {
                            timer.cancel();
                            closeLoading();
                            toDisconnectAct();
                        }
                    });
                }
            } else {
                //未开启插屏广告
                AdPositionModel p5 = SquidApp.sPlacement.getP5();
                if (AdsConfigUtils.isLoadAd(p5)) {
                    //开启原生广告广告P5
                    PreCacheNativeAds.getInstance().isShow = true;
                    if (p5.isCache() && CacheNativeAds.getsInstance().validCache()) {
                        //已开启广告缓存
                        toDisconnectAct();
                    } else {
                        showLoading();
                        // Same race as the P4 branch: the native ad load against sConnectTimeout.
                        // On success the ad goes into CacheNativeAds.
                        CountDownTimer timer = new CountDownTimer(SquidApp.sConnectTimeout, 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                closeLoading();
                                FireBaseUtils.getInstance().reportAdRequestTimeoutEvents("p5");
                                toDisconnectAct();
                            }
                        };
                        timer.start();
                        AdMobUtils.loadNativeAds("p5", new AdMobs.NativeLoadCallback() {
                            @Override
                            public void loaded(NativeAd nativeAd) {
                                timer.cancel();
                                CacheNativeAds.getsInstance().addCache(nativeAd);
                                closeLoading();
                                toDisconnectAct();
                            }

                            @Override
                            public void loadFail(AdError error) {
                                timer.cancel();
                                closeLoading();
                                toDisconnectAct();
                                if (error != null) {
                                    error.getCode();
                                    error.getMessage();
                                }
                            }

                            @Override
                            public void open() {

                            }
                        });
                    }
                } else {
                    //未开启原生广告P5
                    PreCacheNativeAds.getInstance().isShow = false;
                    toDisconnectAct();
                }
            }
        }
    }

    /**
     * 断开连接时展示插屏广告P2
     */
    private void load2ShowDisconnectAd() {
        // Setting the flag to true marks this load as pending. If the timeout opens the report
        // screen first, toDisconnectAct clears it and the late ad is cached instead of shown.
        mP3Flag = true;
        showLoading();
        LogUtils.d("首页  断开连接时插屏广告位开始加载");
        CountDownTimer cdt = new CountDownTimer(SquidApp.sConnectTimeout, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                LogUtils.d("首页  断开连接时插屏广告位加载超时");
                closeLoading();
                FireBaseUtils.getInstance().reportAdRequestTimeoutEvents("p2");
                toDisconnectAct();
            }
        };
        cdt.start();
        AdMobUtils.loadInteAds("p2", new AdMobs.InteLoadCallback() {
            @Override
            public void loaded(InterstitialAd interstitialAd) {
                cdt.cancel();
                closeLoading();
                // The ad is shown only if the report screen has not already opened. Otherwise it
                // is kept in the cache for later use.
                if (mP3Flag) {
                    LogUtils.d("首页  断开连接时插屏广告位展示实时广告");
                    showDisconnectInteAd(interstitialAd, false);
                } else {
                    CacheInteAds.getsInstance().addCache(interstitialAd);
                }
            }

            @Override
            public void loadFail(AdError loadAdError) {
                LogUtils.d("首页  断开连接时插屏广告位加载失败");
                cdt.cancel();
                closeLoading();
                toDisconnectAct();
            }
        });
    }

    /**
     * 断开连接时展示P2广告
     *
     * @param interstitialAd
     */
    private void showDisconnectInteAd(InterstitialAd interstitialAd, boolean direct) {
        // The report screen opens from dismiss, so it follows the ad however it ends. shown
        // triggers precaching of a P4 interstitial.
        AdMobUtils.showInteAds(this, "p2", direct, interstitialAd, new AdMobs.InteShowCallback() {
            @Override
            public void dismiss() {
                toDisconnectAct();
                LogUtils.d("首页  -->断开连接时插屏广告位展示失败或关闭");
            }

            @Override
            public void shown() {
                PreCacheInteAds.getInstance().cacheAd("p4");
                LogUtils.d("首页  -->断开连接时插屏广告位展示成功");
            }
        });
    }

    @Override
    protected void initData() {
        // Restores the last server and derives the button state from LocalVpnService's static
        // IsRunning flag.
        VpnModel lastConnectServer = SPUtils.getInitVpnModel();
        updateServerInfo(lastConnectServer);
        updateConnectStatusUI(LocalVpnService.IsRunning ? 1 : -1);
        if (LocalVpnService.IsRunning) {
            // A missing key reads as 0, which skips resuming the timer. For example, a saved time
            // of 10,000 and a current time of 70,000 give mConnectTime 60,000, and the next tick
            // adds CONN_INTERVAL to that.
            long connTime = (long) SPUtils.get("connected_time", 0l);
            if (connTime > 0) {
                mConnectTime = System.currentTimeMillis() - connTime;
                sendConnTimeMsg();
            }
            // With no server, null is passed to getServerMapRid.
            ivCountryMap.setImageResource(ServerLogoUpdater.getServerMapRid(mDefaultVpnModel != null ? mDefaultVpnModel.getCountryCode() : null));
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reacts only when the intent carries "isBrowser" set to true. It then restores from
        // getSelectVpnModel instead of getInitVpnModel.
        if (intent.getBooleanExtra("isBrowser", false)) {
            VpnModel lastConnectServer = SPUtils.getSelectVpnModel();
            updateServerInfo(lastConnectServer);
            updateConnectStatusUI(LocalVpnService.IsRunning ? 1 : -1);
            if (LocalVpnService.IsRunning) {
                long connTime = (long) SPUtils.get("connected_time", 0l);
                // Pending tick messages are removed before the chain restarts, so two timer chains
                // never run together. This call also cancels connect-ad polling.
                removeConnTimeMsg();
                if (connTime > 0) {
                    mConnectTime = System.currentTimeMillis() - connTime;
                    sendConnTimeMsg();
                }
                ivCountryMap.setImageResource(ServerLogoUpdater.getServerMapRid(mDefaultVpnModel != null ? mDefaultVpnModel.getCountryCode() : null));
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On every gain of window focus, if AppInfo.getGeo() returns "CN", a tips dialog is shown
        // whose button exits the app through ActManager. Exceptions from the dialog are swallowed.
        if (hasFocus && "CN".equals(AppInfo.getGeo())) {
            try {
                CustomDialogUtils.showTipsDialog(this, getResources().getString(R.string.tips_con_text), getResources().getString(R.string.yes_text), R.color.white, view -> {
                    ActManager.getInstance().AppExit(MainActivity.this);
                });
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // HeartBeatService is started on every onStart. Any exception from startService is
            // swallowed.
            startService(new Intent(this, HeartBeatService.class));
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the native ad held by the template and stops the connect timer and ad polling
        // before the activity is torn down.
        tvNative.destroyNativeAd();
        removeConnTimeMsg();
        super.onDestroy();
        // The loading dialog reference is dropped only after super.onDestroy has run.
        mLoading = null;
        if (mStatusChangedListener != null) {
            LocalVpnService.removeOnStatusChangedListener(mStatusChangedListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.START_VPN_SERVICE_REQUEST_CODE) {
            // -1 equals Activity.RESULT_OK, meaning the user granted the VPN permission. This
            // branch returns before super.onActivityResult.
            if (resultCode == -1) {
                startVPNService(mDefaultVpnModel);
            } else {
                updateConnectStatusUI(-1);
            }
            return;
        } else if (requestCode == Constants.CONNECT_REPORT_REQUEST_CODE) {
            // The tips popup appears only when ConnectReportActivity returns connectStatus set to
            // true.
            if (resultCode == RESULT_OK && null != data && data.getBooleanExtra("connectStatus", false)) {
                showHomeTipsPop();
            }
        } else {
            if (requestCode == Constants.CONNECT_FAILED_REQUEST_CODE) {
                //打开服务列表页继续操作
                if (resultCode == RESULT_OK && null != data && data.getBooleanExtra("showServers", false)) {
                    showServersPopup();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startVPNService(final VpnModel server) {
        // Set before the delayed start so the running callback is treated as this screen's
        // connect.
        mIsConnect = true;
        // The start runs 101 ms later. A failure is logged and reported and the screen shows not
        // connected again, while mIsConnect stays set.
        new Handler().postDelayed(() -> {

            try {
                // The static model and prefix on LocalVpnService are assigned before the service
                // is started.
                LocalVpnService.RunningVpnModel = server;
                LocalVpnService.StrPrefixSS = AppInfo.get0x06Prefix(getApplicationContext());
                startService(new Intent(MainActivity.this, LocalVpnService.class));
            } catch (Exception e) {
                LogUtils.d("首页  " + "start_vpn_service_exception");
                FireBaseUtils.getInstance().reportEvents("start_vpn_service_exception");
                updateConnectStatusUI(-1);
            }

        }, 101);
    }

    /**
     * Only resets LocalVpnService's static IsRunning flag and RunningVpnModel. No stopService call
     * is made here.
     */
    private void stopVPNService() {
        LocalVpnService.IsRunning = false;
        LocalVpnService.RunningVpnModel = null;
    }

    /**
     * 监测节点可用性
     */
    private void checkNodeConnection(VpnModel server) {
        // The button goes to the checking state first, which disables the server row and the
        // button while the probe runs.
        updateConnectStatusUI(0);
        ApiService.testConnect(server).subscribe(new RequestCallback() {
            @Override
            public void onResponses(JSONObject responses) {
                // A positive connectTime means the server answered. Zero or less moves on to the
                // next fallback server, and a request failure ends the attempt.
                if (responses.getLong("connectTime") > 0) {
                    mDetectResult = true;
                    try {
                        // prepare returns null when VPN permission is already granted, so the
                        // service starts at once. Otherwise the system consent screen opens and
                        // onActivityResult continues the flow.
                        Intent intent = LocalVpnService.prepare(getApplicationContext());
                        if (intent == null) {
                            stopVPNService();
                            // Starts mDefaultVpnModel rather than the probed argument.
                            // reconnection calls updateServerInfo before probing, so the two
                            // match.
                            startVPNService(mDefaultVpnModel);
                        } else {
                            startActivityIfNeeded(intent, Constants.START_VPN_SERVICE_REQUEST_CODE);
                        }
                    } catch (Exception e) {
                        // Any exception from prepare or from starting the service leaves the
                        // screen in the not-connected state.
                        ToastUtils.showLongToast("The VPN service module is missing or damaged");
                        updateConnectStatusUI(-1);
                    }
                } else {
                    reconnection();
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                detectFailure();
            }
        });
    }

    /**
     * Example with three stored fallbacks. The first failed probe builds the list and probes index
     * 0, and the next two failures probe indexes 1 and 2. The fourth failure finds mReconnCount 3,
     * equal to the size, and calls detectFailure. Empty stored JSON fails at once.
     */
    private void reconnection() {
        String json = (String) SPUtils.get("country_servers", "");
        if (TextUtils.isEmpty(json)) {
            LogUtils.d("首页  没有重连机会");
            detectFailure();
        } else {
            if (mCountryServers == null) {
                mReconnCount = 0;
                mCountryServers = new ArrayList<>();
                // The fallback list is chosen by the country of the server selected when the list
                // is built.
                List<VpnModel> servers = CommonsUtils.getCountryServers(json, mDefaultVpnModel.getCountryCode());
                if (null != servers) {
                    LogUtils.d("首页  初始化重连操作，最多可重连" + servers.size() + "次");
                    mCountryServers.addAll(servers);
                }
            }

            if (mReconnCount < mCountryServers.size()) {
                LogUtils.d("首页  重连第" + (mReconnCount + 1) + "次");
                VpnModel server = mCountryServers.get(mReconnCount);
                // The fallback inherits the current vpnType, so free or fast servers keep their
                // generic icon and label.
                server.setVpnType(mDefaultVpnModel.getVpnType());
                mReconnCount++;
                FireBaseUtils.getInstance().reportEvents("net_ttl_connect_" + server.getCountryCode());
                // Making the fallback the selected server before probing lets a success start and
                // save it.
                updateServerInfo(server);
                checkNodeConnection(server);
            } else {
                LogUtils.d("首页  重连失败");
                detectFailure();
            }
        }
    }

    /**
     * Resets all retry state so the next attempt starts with a fresh list. The failure screen
     * opens from the listener passed to showInteAd for "p16".
     */
    private void detectFailure() {
        mDetectResult = false;
        mReconnCount = 0;
        mCountryServers = null;

        FireBaseUtils.getInstance().reportEvents("net_ttl_connect_failed_" + mDefaultVpnModel.getCountryCode());
        showInteAd("p16", new TodoListener() {
            @Override
            public void Do() {
                closeLoading();
                toConnectFailedAct();
            }
        });
    }

    /**
     * 更新连接状态
     *
     * @param status
     */
    public void updateConnectStatusUI(int status) {
        // mConnectStatus is stored before any view work, so the click guards see the new state
        // even if a view update throws. Such exceptions are reported rather than thrown.
        try {
            mConnectStatus = status;
            if (status == 1) {
                // 已经连接
                llServer.setEnabled(true);
                llServer.setBackgroundResource(R.drawable.selector_bg_fff_r50_s_green);
                // Connected: the animation stops, a static image replaces it, and the method
                // returns early.
                lavConnect.cancelAnimation();
                lavConnect.setImageResource(R.drawable.bg_btn_connect_selscted);
                tvConnect.setTextColor(getResources().getColor(R.color.color_primary_variant));
                tvConnect.setText(R.string.connected);
                lavConnect.setEnabled(true);
                return;
            } else if (status == -1) {
                // 未连接
                llServer.setEnabled(true);
                llServer.setBackgroundResource(R.drawable.selector_bg_fff_r50_s_green);
                // Clearing the image lets the Lottie animation from assets take its place.
                lavConnect.setImageResource(0);
                lavConnect.setAnimation("connect.json");
                lavConnect.setImageAssetsFolder("images");
                lavConnect.playAnimation();
                tvConnect.setTextColor(getResources().getColor(R.color.dark_gray));
                tvConnect.setText(R.string.connect);
                lavConnect.setEnabled(true);
                // The not-connected state also clears LocalVpnService's static IsRunning flag, so
                // initData and onNewIntent later see the service as not running.
                LocalVpnService.IsRunning = false;
            } else {
                // 正在验证(type == 0), 正在断开(type == 2)
                llServer.setEnabled(false);
                llServer.setBackgroundResource(R.drawable.shape_bg_eee_r50);
                lavConnect.setImageResource(0);
                lavConnect.setAnimation("connecting.json");
                lavConnect.setImageAssetsFolder("images");
                lavConnect.playAnimation();
                tvConnect.setTextColor(getResources().getColor(R.color.color_primary));
                if (status == 2) {
                    tvConnect.setText(R.string.disconnecting);
                } else if (status == 0) {
                    tvConnect.setText(R.string.connecting);
                } else {
                    tvConnect.setText("");
                }
                lavConnect.setEnabled(false);
            }
        } catch (Exception e) {
            FireBaseUtils.getInstance().reportEvents("update_connect_status_ui_exception");
        }
    }

    /**
     * 更新节点信息
     *
     * @param server
     */
    public void updateServerInfo(VpnModel server) {
        // Null input is ignored and the previous server stays selected.
        if (server == null) return;
        mDefaultVpnModel = server;
        if (mDefaultVpnModel.getVpnType() == 1) {
            ivCountry.setImageResource(R.drawable.locations_icon_free_default);
            tvCountry.setText(getString(R.string.free));
        } else if (mDefaultVpnModel.getVpnType() == 2) {
            ivCountry.setImageResource(R.drawable.locations_icon_fast_default);
            tvCountry.setText(getString(R.string.fast));
        } else {
            // Countries use a flag from ServerLogoUpdater. Types 1 and 2 use fixed icons and
            // localized names instead.
            ivCountry.setImageResource(ServerLogoUpdater.getServerLogoRid(mDefaultVpnModel.getCountryCode()));
            tvCountry.setText(mDefaultVpnModel.getCountryName());
        }
    }

    /**
     * 启动连接时过场插屏广告位P2
     */
    public void loadConnectInteAds() {
        mLoadingTime = 0;
        mLoadResult = false;
        AdPositionModel p2 = SquidApp.sPlacement.getP2();
        // Every LOADING_WHAT message checks mLoadResult. When set, polling stops and the ad is
        // shown with direct set to false. Otherwise time is added while mLoadingTime is at most
        // sConnectTimeout. Example: with a 10,000 ms timeout and a 500 ms interval, 10,000 still
        // passes the check and becomes 10,500, so the timeout triggers on the next message.
        mHandler = new Handler(msg -> {
            if (msg.what == Constants.LOADING_WHAT) {
                if (mLoadResult) {
                    cancelPolling();
                    LogUtils.d("首页(inte) " + "轮询完成");
                    showConnectInteAd(false);
                } else {
                    if (mLoadingTime <= SquidApp.sConnectTimeout) {
                        mLoadingTime += Constants.LOADING_LX_INTERVAL;
                        LogUtils.d("首页(inte) " + "轮询第" + (mLoadingTime / Constants.LOADING_LX_INTERVAL) + "次");
                        sendMsg();
                    } else {
                        cancelPolling();
                        LogUtils.d("首页(inte) " + "轮询超时");
                        FireBaseUtils.getInstance().reportAdRequestTimeoutEvents("p2");
                        toResultPage();
                    }
                }
            }
            return false;
        });
        // These flags are set before the load starts, so a load that completes at once already
        // finds them in place.
        mIsShowP2 = true;
        PreCacheNativeAds.getInstance().cacheAd("p5");
        sLoadP4Result = true;
        // With a valid cached ad no load is made, and the first showConnectInteAd call shows the
        // ad immediately.
        if (p2.isCache() && CacheInteAds.getsInstance().validCache()) {
            mLoadResult = true;
        } else {
            LogUtils.d("首页  启动连接时插屏广告位开始加载");
            AdMobUtils.loadInteAds("p2", new AdMobs.InteLoadCallback() {
                @Override
                public void loaded(InterstitialAd interstitialAd) {
                    LogUtils.d("首页  启动连接时插屏广告位加载成功");
                    CacheInteAds.getsInstance().addCache(interstitialAd);
                    mLoadResult = true;
                    closeLoading();
                }

                @Override
                public void loadFail(AdError loadAdError) {
                    closeLoading();
                    // A failed load also ends the wait. The poll then finds no cached ad and goes
                    // to the result page.
                    mLoadResult = true;
                    LogUtils.d("首页  启动连接时插屏广告位加载成功");
                }
            });
        }
    }

    private void showConnectInteAd(boolean direct) {
        // Cleared so the next connect attempt rebuilds its fallback list.
        mCountryServers = null;
        if (mIsShowP2) {
            if (mLoadResult) {
                LogUtils.d("首页  启动连接时开始展示插屏广告");
                InterstitialAd ad = CacheInteAds.getsInstance().fetchCache();
                if (ad != null) {
                    // Every outcome reaches toResultPage: when the ad is closed, or at once when
                    // no cached ad is available.
                    AdMobUtils.showInteAds(this, "p2", direct, ad, new AdMobs.InteShowCallback() {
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
                    LogUtils.d("首页 缓存广告失效或未获取到缓存广告");
                    toResultPage();
                }
            } else {
                //轮询
                LogUtils.d("首页 P2开启轮询");
                sendMsg();
            }
        } else {
            // Reached only when mIsShowP2 is false. Polling continues only while a load is pending
            // and mHandler still exists.
            if (!mLoadResult && null != mHandler) {
                LogUtils.d("首页 开启轮询");
                sendMsg();
            } else {
                toResultPage();
            }
        }
    }

    private void sendMsg() {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(Constants.LOADING_WHAT, Constants.LOADING_LX_INTERVAL);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    private void toResultPage() {
        closeLoading();
        // The probe result, not the ad outcome, decides which screen opens.
        if (mDetectResult) {
            toConnectSuccessAct();
        } else {
            toConnectFailedAct();
        }
    }


    private void toConnectFailedAct() {
        // Opens the failure screen, then clears the service flags and resets the button, so any
        // result it returns arrives in the not-connected state.
        toAct(ConnectFailedActivity.class, false, Constants.CONNECT_FAILED_REQUEST_CODE);
        stopVPNService();
        updateConnectStatusUI(-1);
        FireBaseUtils.getInstance().reportConnectEvents("connect_fail", mDefaultVpnModel.getCountryCode());
    }

    private void toConnectSuccessAct() {
        mConnectTime = 0;
        // The start time is saved so that initData and onNewIntent can rebuild the elapsed time
        // after the screen is recreated.
        SPUtils.save("connected_time", System.currentTimeMillis());
        toAct(ConnectReportActivity.class, true, Constants.CONNECT_REPORT_REQUEST_CODE);
        FireBaseUtils.getInstance().reportConnectEvents("connect_success", mDefaultVpnModel.getCountryCode());
        ivCountryMap.setImageResource(ServerLogoUpdater.getServerMapRid(mDefaultVpnModel.getCountryCode()));
        updateConnectStatusUI(1);
        sendConnTimeMsg();

        // When "report_to_browser" is set, this screen finishes after opening the report, which it
        // started with connectStatus set to true.
        if ((boolean) SPUtils.get("report_to_browser", false)) {
            finish();
        }
    }

    private void toDisconnectAct() {
        // Clearing the flag makes a disconnect ad that loads later go to the cache.
        // removeConnTimeMsg then stops the timer and any polling.
        mP3Flag = false;
        toAct(ConnectReportActivity.class, false, Constants.CONNECT_REPORT_REQUEST_CODE);
        removeConnTimeMsg();
    }

    private void toLocationAct() {
        mP3Flag = false;
        // A P3 interstitial is precached before LocationActivity opens.
        PreCacheInteAds.getInstance().cacheAd("p3");
        closeLoading();
        toAct(LocationActivity.class, false, Constants.LOCATION_REQUEST_CODE);
    }

    ActivityResultLauncher<Intent> intentActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Runs only when the result is OK and has data. It reads the Serializable
                    // "selectVpn", resets the state, saves and shows the choice, stops the tick
                    // chain and probes the new server.
                    if (null != result.getData() && result.getResultCode() == RESULT_OK) {
                        VpnModel v = (VpnModel) result.getData().getSerializableExtra("selectVpn");
                        stopVPNService();
                        updateConnectStatusUI(-1);
                        SPUtils.saveSelectVpnModel(v);
                        updateServerInfo(v);
                        if (mConnTimeHandler != null) {
                            mConnTimeHandler.removeCallbacksAndMessages(null);
                        }
                        // The button passes through -1, which clears LocalVpnService.IsRunning,
                        // before entering the checking state 0.
                        updateConnectStatusUI(0);
                        FireBaseUtils.getInstance().reportConnectEvents("connect", mDefaultVpnModel.getCountryCode());
                        checkNodeConnection(mDefaultVpnModel);
                    }
                }
            });

    private void toAct(Class c, boolean connectStatus, int requestCode) {
        // Every target screen receives the same extras: "from" set to "main", the current server
        // and the connectStatus flag. startActivityIfNeeded routes its result to onActivityResult
        // under requestCode.
        Intent intent = new Intent(MainActivity.this, c).putExtra("from", "main").putExtra("vpnModel", mDefaultVpnModel).putExtra("connectStatus", connectStatus);
        startActivityIfNeeded(intent, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cached native ad is shown on each resume only if the cache holds a valid one.
        // fetchCache takes that ad from the cache.
        if (CacheNativeAds.getsInstance().validCache()) {
            showNativeAd("p19", AdsConfigUtils.getAdp("p19"),CacheNativeAds.getsInstance().fetchCache());
        }
    }

    /**
     * 展示原生广告
     */
    private void showNativeAd(String placement, AdPositionModel pm, NativeAd nativeAd) {
        // Click enabling is decided by AdsConfigUtils.getProbability from the placement's
        // configured value.
        tvNative.setEnabledClick(AdsConfigUtils.getProbability(pm.getEnabledNativeClick()));
        tvNative.setStyles(AdsConfigUtils.getAdStyles(getBaseContext()));
        tvNative.setVisibility(View.VISIBLE);
        // The ad shown on an earlier resume is released first.
        tvNative.destroyNativeAd();
        tvNative.setNativeAd(nativeAd);
        // After showing, another ad is requested for the same placement, so a later resume can
        // find a valid cache.
        PreCacheNativeAds.getInstance().cacheAd(placement);
    }
}
