/*
 * Decides, at app start, whether to show a launch ad before opening MainActivity, while refreshing
 * server and ad settings. initData checks the stored placement, and adPrepare either finishes at
 * once or shows an ad chosen by random draws. The ad is a native ad (cached or freshly loaded) or
 * an interstitial, and every load runs under one shared 8-second CountDownTimer. Each path
 * (timeout, load failure, ad close or dismiss) ends in finishActivity, whose isFinishing guard
 * lets only the first caller start MainActivity. getConfigInfo sends an encrypted Firebase
 * Functions request and a Remote Config fetch that write results to preferences after the screen
 * may be gone.
 */
package com.belmetor.squidvpn.activities;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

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
import com.belmetor.squidvpn.base.BaseActivity;
import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.model.AdConfigModel;
import com.belmetor.squidvpn.model.AdPlacementModel;
import com.belmetor.squidvpn.model.AdPositionModel;
import com.belmetor.squidvpn.net.encryption.ApiEncrypt;
import com.belmetor.squidvpn.net.encryption.EncryptionTool;
import com.belmetor.squidvpn.net.tcpsocket.UpTCPSocketRequest;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.DetectUtils;
import com.belmetor.squidvpn.utils.FireBaseUtils;
import com.belmetor.squidvpn.utils.LogUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.google.android.ads.nativetemplates.CustomTemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import io.branch.referral.Branch;

import java.util.HashMap;
import java.util.Map;

import kotlin.text.Charsets;

/**
 * 启动页
 */
public class LaunchActivity extends BaseActivity {

    /**
     * Shared load timeout, created in adPrepare only when a p0 position exists; startTimer and
     * cancelTimer do nothing while it is null.
     */
    private CountDownTimer mCountDownTimer;

    private CustomTemplateView ctvNative;

    /**
     * Back presses never reach super, so the launch flow cannot be left with the back key while an
     * ad is pending.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The native ad is released before super.onDestroy and the field is cleared so this release
     * happens only once. The timeout stops with the screen.
     */
    @Override
    protected void onDestroy() {
        cancelTimer();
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

    /**
     * Local ad info is set up first, so that SquidApp.sPlacement is read right after it.
     */
    @Override
    protected void initData() {
        AdsConfigUtils.initLocalAdInfo();
        // With no placement, the bundled ad_config.json is saved as the ad config and the screen
        // moves straight on without any ad.
        if (SquidApp.sPlacement == null) {
            SPUtils.saveAdConfig(CommonsUtils.is2Json("ad_config.json"));
            finishActivity();
        } else {
            PreCacheNativeAds.getInstance().cacheAd("p19"); // 在用户打开app时缓存
            adPrepare();
        }
    }

    /**
     * Ads are shown only when placement p0 exists and its probability draw passes; every other
     * outcome goes straight to finishActivity.
     */
    private void adPrepare() {
        AdPositionModel adPosition = SquidApp.sPlacement.getP0();
        if (adPosition != null) {
            // Started before the ad decision, so the config refresh runs even when no ad is shown.
            getConfigInfo();
            //定时器
            mCountDownTimer = new CountDownTimer(8000L, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                // Runs 8000 ms after startTimer if no ad has cancelled the timer first; the
                // timeout is reported for p0 and the app moves on.
                @Override
                public void onFinish() {
                    FireBaseUtils.getInstance().reportAdRequestTimeoutEvents("p0");
                    finishActivity();
                }
            };
            if (AdsConfigUtils.isLoadAd(adPosition.getProbability())) {
                // The last-ad timestamp is recorded when an ad is attempted, before it has loaded
                // or shown.
                SquidApp.sLastShowAdTime = System.currentTimeMillis();
                // A second draw on nativeR picks between a native ad and the p0_inte interstitial.
                if (AdsConfigUtils.getProbability(adPosition.getNativeR())) {
                    showNativeAd(adPosition);
                } else {
                    load2ShowInteAd();
                }
            } else {
                finishActivity();
            }
        } else {
            finishActivity();
        }
    }

    /**
     * A cached native ad is shown after a fixed 2000 ms delay without starting the timer, unless the
     * screen is gone by then. With no cache, or outside cache mode, a new ad is loaded under the
     * timeout.
     */
    private void showNativeAd(AdPositionModel model) {
        if (model.isCache()) {
            //如果是缓存模式
            NativeAd nativeAd = CacheNativeAds.getsInstance().fetchCache();
            if (nativeAd != null) {
                new Handler().postDelayed(() -> {
                    if (!isDestroyed()) {
                        showLaunchNativeAd(model, nativeAd);
                    }
                }, 2000);
            } else {
                load2ShowNativeAd(model);
            }
        } else {
            load2ShowNativeAd(model);
        }
    }

    /**
     * The timer starts before the request, so a slow load is cut off after 8000 ms by
     * finishActivity.
     */
    private void load2ShowNativeAd(AdPositionModel model) {
        startTimer();
        AdMobUtils.loadNativeAds("P0", getPid(), new AdMobs.NativeLoadCallback() {
            @Override
            public void loaded(NativeAd nativeAd) {
                // If the screen already closed, from a timeout for example, the late ad goes into
                // the native cache for later use instead of being dropped.
                if (!isFinishing()) {
                    showLaunchNativeAd(model, nativeAd);
                } else {
                    CacheNativeAds.getsInstance().addCache(nativeAd);
                    FireBaseUtils.getInstance().reportEvents("page_launch_show_native_fail");
                    LogUtils.d("LaunchActivity 这里的广告load回来，但是页面已销毁，会造成展示率降低，增加页面加载超时时间，可以在一定程度上降低影响");
                }
            }

            @Override
            public void loadFail(AdError loadAdError) {
                finishActivity();
            }

            // An ad click hides the close control and moves on to MainActivity.
            @Override
            public void open() {
                ctvNative.setVisibleClose();
                finishActivity();
            }
        });
    }

    /**
     * 启动定时器
     */
    private void startTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.start();
        }
    }

    /**
     * Cancelling the timer first keeps the timeout from closing the screen while the ad is on
     * show. After that, only the close button or an ad click leaves.
     */
    private void showLaunchNativeAd(AdPositionModel model, NativeAd nativeAd) {
        cancelTimer();
        // A click-enabled draw is made for each show using the position's enabledNativeClick
        // value.
        ctvNative.setEnabledClick(AdsConfigUtils.getProbability(model.getEnabledNativeClick()));
        ctvNative.setAnimation(CommonsUtils.fadeInAnim(300));
        ctvNative.setVisibility(View.VISIBLE);
        ctvNative.setStyles(AdsConfigUtils.getAdStyles(getBaseContext()));
        ctvNative.setNativeAd(nativeAd);
        ctvNative.setOnClickCloseListener(() -> finishActivity());
        // The replacement is cached under the same pid that getPid resolved for this screen.
        PreCacheNativeAds.getInstance().cacheAd(getPid()); //缓存广告，为下一次展示准备
    }

    /**
     * 移除定时器
     */
    private void cancelTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    /**
     * Resolves the native ad unit id from p0's defPid, or from the P_NATIVE key when defPid is
     * empty. It returns null when the placement or p0 is missing.
     */
    private String getPid() {
        AdPlacementModel placement = SquidApp.sPlacement;
        if (placement == null) {
            return null;
        }
        AdPositionModel ap = placement.getP0();
        if (ap == null) {
            return null;
        }
        String pid = ap.getDefPid();
        if (TextUtils.isEmpty(pid)) {
            return AdsConfigUtils.getPid("P_NATIVE");
        }
        return AdsConfigUtils.getPid(pid);
    }

    /**
     * Uses the separate p0_inte position from the ad config; if it is absent, the screen moves on
     * with no ad and the timer never starts.
     */
    private void load2ShowInteAd() {
        AdPositionModel ap = AdsConfigUtils.getAdp("p0_inte");
        if (ap == null) {
            finishActivity();
            return;
        }
        String ad_pid = AdsConfigUtils.getPid(ap.getPid());
        LogUtils.d("admob utils***>>>>>  ap=" + "p0_inte" + "  apm=" + ap + "  ad_pid=" + ad_pid);
        startTimer();
        AdMobUtils.loadLaunchInteAds("p0_inte", ad_pid, new AdMobs.InteLoadCallback() {
            @Override
            public void loaded(InterstitialAd interstitialAd) {
                // The timer is cancelled before showing, because the interstitial may stay up
                // longer than the 8000 ms timeout.
                if (!isFinishing()) {
                    cancelTimer();
                    showLaunchInteAd(false, interstitialAd);
                } else {
                    CacheInteAds.getsInstance().addCache(interstitialAd);
                    FireBaseUtils.getInstance().reportEvents("page_launch_show_inte_fail");
                    LogUtils.d("LaunchActivity 这里的广告load回来，但是页面已销毁，会造成展示率降低，增加页面加载超时时间，可以在一定程度上降低影响");
                }
            }

            @Override
            public void loadFail(AdError loadAdError) {
                finishActivity();
            }
        });
    }

    /**
     * isClose is always false from this screen; dismissing the ad is what leads on to
     * MainActivity.
     */
    private void showLaunchInteAd(boolean isClose, InterstitialAd interstitialAd) {
        AdMobUtils.showLaunchInteAds("P0_INTE", isClose, this, interstitialAd, new AdMobs.InteShowCallback() {
            @Override
            public void dismiss() {
                finishActivity();
            }

            @Override
            public void shown() {
                // Once the launch interstitial is on screen, the next one is preloaded under p18.
                PreCacheInteAds.getInstance().cacheAd("p18");
            }
        });
    }

    /**
     * 关闭当前页面
     */
    private void finishActivity() {
        // Timeout, load failure, close, click and dismiss can each call this method, and the
        // isFinishing check makes it act only once. The "first_open" flag is cleared here, so
        // config fetching in getConfigInfo starts from the next launch.
        if (!isFinishing()) {
            cancelTimer();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            SPUtils.save("first_open", false);
            finish();
        }
    }

    /**
     * 读取线上配置
     */
    private void getConfigInfo() {
        // The return value is not used here.
        SPUtils.getLastVpnModel();

        // "first_open" defaults to true and is only set false in finishActivity, so the first
        // launch skips both remote requests.
        if (!(boolean) SPUtils.get("first_open", true)) {
            Map<String, Object> params = new HashMap<>();
            params.put("id", "");
            new UpTCPSocketRequest(this, "/api/cv2/servers-v2", params);
            // The request is JSON-encoded and then encrypted. The cipher bytes are sent as Base64
            // "data", and the hex MD5 of those same cipher bytes is sent as "key".
            String requestBody = JSON.toJSONString(params);
            ApiEncrypt encrypt = new ApiEncrypt();
            byte[] encode = encrypt.Encrypt(requestBody.getBytes());
            String body = Base64.encodeToString(encode, Base64.DEFAULT);
            byte[] key = EncryptionTool.md5(encode);
            String md5 = EncryptionTool.bytesToHex(key);
            Map<String, Object> requestData = new HashMap<>();
            requestData.put("data", body);
            requestData.put("key", md5);

            // The callable is asynchronous, so the reply may arrive after this screen has
            // finished. Its handlers only write preferences and report events.
            FirebaseFunctions.getInstance().getHttpsCallable("servers")
                    .call(requestData)
                    .addOnSuccessListener(result -> {
                        FireBaseUtils.getInstance().reportEvents("net_getServerList_request_success");
                        String dataBase64Str = (String) result.getData();
                        byte[] decode = Base64.decode(dataBase64Str, Base64.DEFAULT);
                        // The same ApiEncrypt instance that encrypted the request also decrypts
                        // the reply.
                        byte[] decrypt = encrypt.Decrypt(decode);
                        String jsonStr = new String(decrypt, Charsets.UTF_8);
                        // A decrypted body that is empty or starts with "Exception:" is treated as
                        // an error reply, and the stored server list stays as it was.
                        if (!TextUtils.isEmpty(jsonStr) && !jsonStr.startsWith("Exception:")) {
                            JSONObject jsonObject = JSONObject.parseObject(jsonStr);
                            SPUtils.saveServers(jsonObject);
                        }
                    })
                    .addOnFailureListener(e -> {
                        FireBaseUtils.getInstance().reportEvents("net_getServerList_request_failed");
                        // On failure, DetectUtils is started in place of a stored server list.
                        DetectUtils.getInstance().start();
                    });


            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // A 60-second minimum fetch interval keeps repeated launches from fetching again
            // within a minute.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(60)
                    .build();
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // The "ad_config" value is stored as parsed JSON. The typed AdConfigModel
                    // parse is only used for the log line.
                    String json = firebaseRemoteConfig.getValue("ad_config").asString();
                    SPUtils.saveAdConfig(JSON.parseObject(json)); //保存广告配置
                    AdConfigModel adConfig = JSON.parseObject(json, AdConfigModel.class);
                    LogUtils.d("-  ---  OnCompleteListener  " + adConfig);
                } else {
                    FireBaseUtils.getInstance().reportEvents("f_config_err"); //获取广告配置失败
                    LogUtils.e("adConfig fail=> " + task.getException());
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts a Branch session with the launching intent's URI and logs any link data it
        // returns.
        Branch.sessionBuilder(this).withCallback((universalObject, linkProperties, e) -> {
            if (e != null) {
                Log.e("BranchSDK_Tester", "branch init failed. Caused by -" + e.getMessage());
            } else {
                Log.e("BranchSDK_Tester", "branch init complete!");
                if (universalObject != null) {
                    Log.e("BranchSDK_Tester", "title " + universalObject.getTitle());
                    Log.e("BranchSDK_Tester", "CanonicalIdentifier " + universalObject.getCanonicalIdentifier());
                    Log.e("BranchSDK_Tester", "metadata " + universalObject.getContentMetadata().convertToJson());
                }
                if (linkProperties != null) {
                    Log.e("BranchSDK_Tester", "Channel " + linkProperties.getChannel());
                    Log.e("BranchSDK_Tester", "control params " + linkProperties.getControlParams());
                }
            }
        }).withData(this.getIntent().getData()).init();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replacing the stored intent lets later getIntent calls see the new link before the
        // Branch session is reinitialised.
        this.setIntent(intent);

        Branch.sessionBuilder(this).withCallback((referringParams, error) -> {
            if (error != null) {
                Log.e("BranchSDK_Tester", error.getMessage());
            } else if (referringParams != null) {
                Log.e("BranchSDK_Tester", referringParams.toString());
            }
        }).reInit();
    }

    @Override
    protected int setLayoutId() {
        return R.layout.activity_launch;
    }
}
