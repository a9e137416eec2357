/*
 * Sets up the app process. It starts an advertising-id lookup on a background thread, then
 * initializes Realm and helper utilities, the Mobile Ads SDK and ad caches, and finally starts
 * network work. initData registers the device, stores IP info, loads the ad config from Remote
 * Config, and gets the server list, either directly or after a TTL test and report for the last
 * used VPN. All network calls are asynchronous, so their results arrive in any order. Failed
 * server fetches are retried with a counter, and the bundled default_servers.json is saved in
 * their place. Static fields hold ad timing and limit values shared across the app, such as the ad
 * request timeout read by BaseActivity.
 */
package com.belmetor.squidvpn.base;

import android.app.Application;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.flurry.android.FlurryAgent;
import com.belmetor.squidvpn.ads.AppOpenManager;
import com.belmetor.squidvpn.browser.database.Config;
import com.belmetor.squidvpn.browser.database.MyRealmMigration;
import com.belmetor.squidvpn.ads.CacheInteAds;
import com.belmetor.squidvpn.ads.CacheNativeAds;
import com.belmetor.squidvpn.model.AdConfigModel;
import com.belmetor.squidvpn.model.AdPlacementModel;
import com.belmetor.squidvpn.model.VpnModel;
import com.belmetor.squidvpn.net.api.ApiService;
import com.belmetor.squidvpn.net.api.RequestCallback;
import com.belmetor.squidvpn.net.encryption.ApiEncrypt;
import com.belmetor.squidvpn.net.encryption.EncryptionTool;
import com.belmetor.squidvpn.net.tcpsocket.UpTCPSocketRequest;
import com.belmetor.squidvpn.utils.AdvertisingIdClient;
import com.belmetor.squidvpn.utils.AppInfo;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.FireBaseUtils;
import com.belmetor.squidvpn.utils.LogUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.belmetor.squidvpn.utils.ToastUtils;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import io.branch.referral.Branch;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import kotlin.text.Charsets;

public class SquidApp extends Application {
    public static boolean sIsReportLoadTime;
    public static boolean sIsReportAdErr;
    public static int sAdClickLimit = -1;
    public static int sAdShowLimit = -1;
    /**
     * 5 * 1000 = 5000 ms, which is the length of BaseActivity's interstitial load timer.
     */
    public static int  sAdRequestTimeout  = 5 * 1000;
    /**
     * 90 * 60 * 1000 = 5,400,000 ms, which is 90 minutes.
     */
    public static long sCacheTime         = 90 * 60 * 1000;
    public static int  sConnectTimeout    = 10 * 1000;
    /**
     * 15 * 1000 = 15,000 ms.
     */
    public static int  sOpenAdInterval    = 15 * 1000;
    public static long sLastShowAdTime    = 0;
    public static long sLastBackstageTime = 0;
    public static AdPlacementModel sPlacement;
    public static double sRewardFreeTime = 0;
    public static double sRetainHours    = 24;
    /**
     * Counts server-list failures for the whole process; handleReconnection compares it with 3.
     */
    private int mReconnCount = 0;
    /**
     * One shared instance encrypts the getServers request and decrypts its response.
     */
    ApiEncrypt apiEncrypt = new ApiEncrypt();
    /**
     * Parsed from the saved "country_servers" string on the first retry, then reused until the
     * fallback clears it.
     */
    private List<VpnModel>              mServers;
    private static AppOpenManager mAppOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    private void initialize() {
        // determineAdvertisingInfo runs first because register later reads "google_ad_id". The
        // lookup is on another thread, so register sends whatever SPUtils holds at that moment.
        determineAdvertisingInfo();
        // initUtils must precede initSdk and initData, because both use FireBaseUtils and SPUtils
        // in their error and result paths.
        initUtils();
        initSdk();
        initData();
        initBranch();
        initFlurry();
    }

    private void initBranch() {
        // Branch object initialization
        Branch.getAutoInstance(this);
    }

    private void initFlurry() {
        // configure Flurry
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, "YOUR_FLURRY_API_KEY");
    }

    private void initUtils() {
        CommonsUtils.init(this);
        Realm.init(this);
        // Opens the default Realm under Config's name and schema version. MyRealmMigration runs
        // when the stored schema version is lower.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .name(Config.dbName)
                .schemaVersion(Config.dbVersion)
                .migration(MyRealmMigration.getInstance())
                .build());
        FireBaseUtils.getInstance().init(this);
        ToastUtils.init(this, true);
    }

    private void initSdk() {
        // A failed Mobile Ads init is reported as an event named "mob_init_err_" plus the
        // exception message, and startup continues.
        try {
            MobileAds.initialize(this);
        } catch (Exception e) {
            FireBaseUtils.getInstance().reportEvents("mob_init_err_" + e.getMessage());
        }
        CacheInteAds.getsInstance().init(this);
        CacheNativeAds.getsInstance().init(this);
        mAppOpenManager = new AppOpenManager(this);
        // Get token
        FirebaseMessaging.getInstance().getToken()
                         .addOnCompleteListener(task -> {
                             if (task.isSuccessful()) {
                                 String token = task.getResult();
                                 LogUtils.d("Fetching FCM registration token success => " + token);
                             } else {
                                 LogUtils.e("Fetching FCM registration token failed" +
                                                 task.getException());
                             }
                         });
    }

    private void initData() {
         VpnModel vpnModel = SPUtils.getLastVpnModel();
         register(vpnModel);
         getIpInfo();
         getAdsConfig(vpnModel);
        // With no saved VPN the server list is requested at once; otherwise it is requested only
        // after the TTL test and its report succeed.
        if(null == vpnModel){
            getServers(null);
        }else {
            testConnect(vpnModel);
        }
    }

    private void getAdsConfig(VpnModel vpnModel) {
        // Saved config is prepared before the asynchronous fetch, so readers have values until
        // Remote Config answers.
        SPUtils.initAdConfig();
        // Initialization
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Configuration
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(60).build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // apply
        mFirebaseRemoteConfig.fetchAndActivate()
                             .addOnCompleteListener(task -> {
                                 if (task.isSuccessful()) {
                                     // get
                                     String adsConfig =
                                             mFirebaseRemoteConfig.getValue("ad_config").asString();
                                     // The "ad_config" value must be a JSON object string; it is
                                     // stored as-is and only its AdConfigModel form is logged.
                                     JSONObject adConfig = JSON.parseObject(adsConfig);
                                     SPUtils.saveAdConfig(adConfig);
                                     LogUtils.d(
                                             "-  Firebase remote config : " + JSON.parseObject(adsConfig, AdConfigModel.class));
                                 } else {
                                     LogUtils.d("-  Firebase remote config failed");
                                     FireBaseUtils.getInstance().reportEvents("f_config_err");
                                     // On failure the earlier saved config stays in place.
                                     LogUtils.e("adConfig fail=> " + task.getException());
                                 }
                             });
    }

    /**
     * Sends device, app and language details to the "register" callable; both success and failure
     * handlers do nothing.
     */
    private void register(VpnModel vpnModel) {
        Map<String, Object> data = new HashMap<>();
        data.put("Os", "android");
        data.put("OsVersion", AppInfo.getOsVersion());
        data.put("DeviceModel", AppInfo.getDeviceModel());
        data.put("UUID", AppInfo.getUUID(this));
        data.put("ProductId", "20003");
        data.put("AppVersion", AppInfo.getAppVersion(this));
        data.put("Idfa", SPUtils.get("google_ad_id", ""));
        data.put("LangCode", AppInfo.getLanguage());
        FirebaseFunctions.getInstance()
                .getHttpsCallable("register")
                .call(data)
                .addOnSuccessListener(result -> {

                })
                .addOnFailureListener(e -> {

                });
    }

    private void getIpInfo() {
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        Task<HttpsCallableResult> httpsCallableResultTask = mFunctions.getHttpsCallable("ipinfo")
                                                                      .call();
        // Only success is handled: the result data is stored as a JSON string under "location",
        // and on failure the earlier value stays.
        httpsCallableResultTask.addOnSuccessListener(result -> SPUtils.save("location", JSON.toJSONString(result.getData())));
    }

    private void testConnect(VpnModel vpnModel) {
        ApiService.testConnect(vpnModel)
                  .subscribe(new RequestCallback() {
                      @Override
                      public void onResponses(JSONObject mData) {
                          // The response's "ttl" value is passed on to detectInfo.
                          long ttl = mData.getLong("ttl");
                          detectInfo(vpnModel, ttl);
                      }

                      @Override
                      public void onFailure(JSONObject jObj) {
                          int code = jObj.getIntValue("code");
                          // The event name carries the code, so code 500 gives
                          // "net_ttl_recv_failed_500".
                          FireBaseUtils.getInstance().reportEvents("net_ttl_recv_failed_" + code);
                      }
                  });
    }

    /**
     * Builds the line IP, port and TTL, serializes them to JSON and encrypts them with a fresh
     * ApiEncrypt. It sends the ciphertext as Base64 "data" plus a hex MD5 "key" to the
     * "detectinfo" callable. Success moves on to getServers.
     */
    private void detectInfo(VpnModel vpnModel, long ttl) {
       Map<String,Object> data = new HashMap<>();
        data.put("line-ip", vpnModel.getIp());
       data.put("line-port", vpnModel.getPort());
       data.put("line-ttl", ttl);
       new UpTCPSocketRequest(this, "/api/cv2/detectinfo",data);

       String paramStr = JSON.toJSONString(data);
       ApiEncrypt upApiEncrypt = new ApiEncrypt();
       byte[] cryptData = upApiEncrypt.Encrypt(paramStr.getBytes());
       String base64Data = Base64.encodeToString(cryptData, Base64.DEFAULT);
       // The MD5 is computed over the encrypted bytes, not the plaintext JSON.
       String md5Data = EncryptionTool.bytesToHex(EncryptionTool.md5(cryptData));

       Map<String, Object> param = new HashMap<>();
       param.put("data", base64Data);
       param.put("key", md5Data);
        FireBaseUtils.getInstance().reportEvents("net_ttl_up_request");
       FirebaseFunctions.getInstance()
                        .getHttpsCallable("detectinfo")
                        .call(param)
                        .addOnSuccessListener(result -> {
                            FireBaseUtils.getInstance().reportEvents("net_ttl_up_request_sucess");
                            getServers(vpnModel);
                        })
                        .addOnFailureListener(e -> {
                            FireBaseUtils.getInstance().reportEvents("net_ttl_up_request_failed");
                        });

    }

    /**
     * Uses the same encrypt, Base64 and MD5 request layout as detectInfo. The response data is a
     * Base64 string that is decoded and then decrypted with the shared apiEncrypt.
     */
    private void getServers(VpnModel vpnModel) {
        Map<String, Object> data = new HashMap<>();
        data.put("id","");
        new UpTCPSocketRequest(this, "/api/cv2/servers-v2",data);

        String paramStr = JSON.toJSONString(data);
        byte[] cryptData = apiEncrypt.Encrypt(paramStr.getBytes());
        String base64Data = Base64.encodeToString(cryptData, Base64.DEFAULT);
        String md5Data = EncryptionTool.bytesToHex(EncryptionTool.md5(cryptData));

        Map<String, Object> param = new HashMap<>();
        param.put("data", base64Data);
        param.put("key", md5Data);
        FirebaseFunctions.getInstance()
                         .getHttpsCallable("servers")
                         .call(param)
                         .addOnSuccessListener(result -> {
                             FireBaseUtils.getInstance().reportEvents("net_getServerList_request_success");
                             byte[] resultParam =
                                     Base64.decode((String) result.getData(), Base64.DEFAULT);
                             String decryptionSevers =
                                     new String(apiEncrypt.Decrypt(resultParam), Charsets.UTF_8);
                             // Empty results and results starting with "Exception:" are not saved,
                             // so the previously stored servers stay.
                             if(!TextUtils.isEmpty(decryptionSevers)&&!decryptionSevers.startsWith("Exception:")) {
                                 SPUtils.saveServers(JSONObject.parseObject(decryptionSevers));
                             }
                         })
                         .addOnFailureListener(e -> {
                             FireBaseUtils.getInstance().reportEvents("net_getServerList_request_failed");
                             // Only a failed call retries; an unsaved but successful response does
                             // not.
                             reconnection();
                         });
    }

    /**
     * Each failure increments mReconnCount, then retries with a random saved server, or null when
     * none are saved.
     */
    private void reconnection() {
        String servers = (String) SPUtils.get("country_servers", "");
        mReconnCount++;

        if (TextUtils.isEmpty(servers)) {
            handleReconnection(null);
        } else {
            if (null == mServers) {
                mServers = CommonsUtils.getServerList(servers);
            }
            // nextInt(size) picks an index from 0 to size - 1, so with 4 servers it is 0, 1, 2 or
            // 3.
            handleReconnection(mServers.get(new Random().nextInt(mServers.size())));
        }
    }

    private void handleReconnection(VpnModel vpnModel) {
        // Failures 1 to 3 retry and the 4th falls back, so four requests fail before the default
        // list is saved.
        if (mReconnCount <= 3) {
            getServers(vpnModel);
        } else {
            FireBaseUtils.getInstance().reportEmptyServers();
            SPUtils.saveServers(CommonsUtils.is2Json("default_servers.json"));
            LogUtils.d("empty servers=> " + CommonsUtils.is2Json("default_servers.json"));
            // Clearing mServers makes the next reconnection parse the newly saved list again.
            mServers = null;
        }
    }

    private void determineAdvertisingInfo() {
        // The lookup runs on a single background thread; its result is saved under "google_ad_id".
        Executors.newSingleThreadExecutor()
                 .execute(() -> {
                     String id = AdvertisingIdClient.getGoogleAdId(getApplicationContext());
                     SPUtils.save("google_ad_id", id);
                 });
    }
}
