/*
 * Gathers the app's ad gating and setup helpers in one static class. Daily show and click counters
 * are stored as JSON under the shared preference keys local_ad_show and local_ad_click.
 * initLocalAdInfo and the two update methods roll them over when CommonsUtils.getGapDay reports a
 * positive gap, and the two limit checks compare them with SquidApp.sAdShowLimit and
 * sAdClickLimit. isLoadAd chains the show limit, the click limit and a random draw against a
 * placement's probability. The remaining helpers map position keys to placements in
 * SquidApp.sPlacement and to ad unit ids, and build requests, banner sizes and native template
 * styles for the Google Mobile Ads SDK.
 */
package com.belmetor.squidvpn.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.model.AdConfigModel;
import com.belmetor.squidvpn.model.AdPositionModel;
import com.belmetor.squidvpn.model.LocalAdClickModel;
import com.belmetor.squidvpn.model.LocalAdShowModel;
import com.belmetor.squidvpn.net.core.LocalVpnService;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.FireBaseUtils;
import com.belmetor.squidvpn.utils.LogUtils;
import com.belmetor.squidvpn.utils.SPUtils;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.util.Date;
import java.util.Locale;

public class AdsConfigUtils {

    /**
     * Position keys for getAdp; each value matches one of its cases and so selects the
     * SquidApp.sPlacement getter with the same number.
     */
    public static final String LOCATION_INTE = "p3";

    public static final String SERVER_LIST_INTE = "p9";

    public static final String SERVER_LIST_FINISH_INTE = "p15";

    public static final String FAILED_INTE = "p16";

    public static final String FAILED_NATIVE = "p17";

    public static final String RELOAD_LIST_INTE = "p18";



    public static final String MAIN_NATIVE = "p19";




    /**
     * Reads ad_config.json through CommonsUtils.is2Json and binds it to AdConfigModel. It does
     * this by serializing the JSONObject back to text and parsing that text with fastjson, which
     * performs the field mapping.
     */
    public static AdConfigModel getAdConfig() {
        JSONObject adConfigJson = CommonsUtils.is2Json("ad_config.json");
        Object adConfig = JSON.toJSONString(adConfigJson);
        AdConfigModel adConfigModel = JSON.parseObject(adConfig.toString(), AdConfigModel.class);
        return adConfigModel;
    }

    /**
     * 初始化当天广告计数
     */
    public static void initLocalAdInfo() {
        // A missing or unparsable stored value falls back to a zero count stamped with the current
        // time. That fallback is only written back if the day check below resets it.
        String localAdShow = (String) SPUtils.get("local_ad_show", "");
        LocalAdShowModel localAdShowCount;
        if (TextUtils.isEmpty(localAdShow)) {
            //为空表示第一次安装
            localAdShowCount = new LocalAdShowModel(0, System.currentTimeMillis());
        } else {
            localAdShowCount = JSON.parseObject(localAdShow, LocalAdShowModel.class);
            if (localAdShowCount == null) {
                localAdShowCount = new LocalAdShowModel(0, System.currentTimeMillis());
            }
        }
        // A positive gap from the stored timestamp means the count belongs to an earlier day, so
        // it is zeroed, restamped and saved. Otherwise the preference is left untouched.
        boolean isCurrentDay = CommonsUtils.getGapDay(localAdShowCount.getCurrentTime()) > 0;
        if (isCurrentDay) {
            //新的一天，计数清零
            localAdShowCount.setShowAdCount(0);
            localAdShowCount.setCurrentTime(System.currentTimeMillis());
            String jsonLocalAdShow = JSON.toJSONString(localAdShowCount);
            SPUtils.save("local_ad_show", jsonLocalAdShow);
        }


        // Same rollover for the click counter, which is kept separately under local_ad_click.
        String localAdClick = (String) SPUtils.get("local_ad_click", "");
        LocalAdClickModel localAdClickCount;
        if (TextUtils.isEmpty(localAdClick)) {
            //为空表示第一次安装
            localAdClickCount = new LocalAdClickModel(0, new Date().getTime());
        } else {
            localAdClickCount = JSON.parseObject(localAdClick, LocalAdClickModel.class);
            if (localAdClickCount == null) {
                localAdClickCount = new LocalAdClickModel(0, new Date().getTime());
            }
        }
        boolean isCurrentDayClick = CommonsUtils.getGapDay(localAdClickCount.getCurrentTime()) > 0;
        if (isCurrentDayClick) {
            //新的一天，计数清零
            localAdClickCount.setClickAdCount(0);
            localAdClickCount.setCurrentTime(System.currentTimeMillis());
            String jsonLocalAdClick = JSON.toJSONString(localAdClickCount);
            SPUtils.save("local_ad_click", jsonLocalAdClick);
        }


    }

    /**
     * 更新广告展示次数
     */
    public static void updateLocalAdShow() {
        //初始化用户的广告展示点击信息（没有就新建）
        String localAdShow = (String) SPUtils.get("local_ad_show", "");
        // The record is saved on every path, including the fresh zero-count model written when the
        // stored value is missing or unparsable.
        int showCount = 0;
        long firstTime = new Date().getTime();

        LocalAdShowModel localAdShowCount;

        if (TextUtils.isEmpty(localAdShow)) {
            //为空表示第一次安装
            localAdShowCount = new LocalAdShowModel(showCount, firstTime);
        } else {
            localAdShowCount = JSON.parseObject(localAdShow, LocalAdShowModel.class);
            if (localAdShowCount == null) {
                localAdShowCount = new LocalAdShowModel(showCount, firstTime);
            } else {
                // A stored count is incremented on the same day, but on a new day it is reset to 0
                // rather than counted. Example: a stored 3 from today becomes 4, while a stored 3
                // from yesterday becomes 0.
                showCount = localAdShowCount.getShowAdCount();
                if (CommonsUtils.getGapDay(localAdShowCount.getCurrentTime()) > 0) {
                    //新的一天，计数清零
                    showCount = 0;
                    localAdShowCount.setShowAdCount(showCount);
                    localAdShowCount.setCurrentTime(System.currentTimeMillis());
                } else {
                    showCount += 1;
                    localAdShowCount.setShowAdCount(showCount);
                }
            }
        }
        String jsonLocalAdShow = JSON.toJSONString(localAdShowCount);
        SPUtils.save("local_ad_show", jsonLocalAdShow);
    }

    /**
     * 判断广告是否达到当日展示量上限
     */
    public static boolean isAdShowLimit() {
        //无限制
        if (SquidApp.sAdShowLimit < 0) {
            // A negative sAdShowLimit disables the cap without reading preferences.
            return false;
        }

        //初始化用户的广告展示信息
        String localAdShow = (String) SPUtils.get("local_ad_show", "");
        // With nothing stored, a count of 1 is assumed. The stored count is read without the day
        // rollover, so an earlier day's count stays in effect until initLocalAdInfo or
        // updateLocalAdShow rewrites it.
        LocalAdShowModel localAdShowCount;
        if (TextUtils.isEmpty(localAdShow)) {
            //为空表示第一次安装
            localAdShowCount = new LocalAdShowModel(1, new Date().getTime());
        } else {
            localAdShowCount = JSON.parseObject(localAdShow, LocalAdShowModel.class);
        }

        if (localAdShowCount != null) {
            LogUtils.d("AAAAAAA  localAdShowModel=" + localAdShowCount.toString() + "  sAdShowLimit=" + SquidApp.sAdShowLimit);
        } else {
            LogUtils.d("AAAAAAA   localAdShowModel == null");
        }

        // An unparsable value counts as limited; otherwise the cap is hit only once the count
        // exceeds the limit. Example: with limit 5, a count of 5 passes and 6 blocks; limit 0
        // blocks the assumed first-install count of 1. Each blocked check reports to Firebase with
        // true.
        boolean isLimited = localAdShowCount == null || localAdShowCount.getShowAdCount() > SquidApp.sAdShowLimit;
        if (isLimited) {
            FireBaseUtils.getInstance().reportAdLimit(true);
        }
        return isLimited;
    }


    /**
     * 更新广告点击次数
     */
    public static void updateLocalAdClick() {
        //初始化用户的广告展示点击信息（没有就新建）
        String localAdClick = (String) SPUtils.get("local_ad_click", "");
        // Mirrors updateLocalAdShow for clicks: same-day calls add one, a new day resets the count
        // to 0, and the record is always saved.
        int clickCount = 0;

        LocalAdClickModel localAdClickCount;

        if (TextUtils.isEmpty(localAdClick)) {
            //为空表示第一次安装
            localAdClickCount = new LocalAdClickModel(clickCount, new Date().getTime());
        } else {
            localAdClickCount = JSON.parseObject(localAdClick, LocalAdClickModel.class);
            if (localAdClickCount == null) {
                localAdClickCount = new LocalAdClickModel(clickCount, new Date().getTime());
            } else {
                clickCount = localAdClickCount.getClickAdCount();
                if (CommonsUtils.getGapDay(localAdClickCount.getCurrentTime()) > 0) {
                    //新的一天，计数清零
                    clickCount = 0;
                    localAdClickCount.setClickAdCount(clickCount);
                    localAdClickCount.setCurrentTime(System.currentTimeMillis());
                } else {
                    clickCount += 1;
                    localAdClickCount.setClickAdCount(clickCount);
                }
            }
        }
        String jsonLocalAdShow = JSON.toJSONString(localAdClickCount);
        SPUtils.save("local_ad_click", jsonLocalAdShow);
    }

    /**
     * 判断广告是否达到当日点击量上限
     */
    public static boolean isAdClickLimit() {
        //无限制
        if (SquidApp.sAdClickLimit < 0) {
            return false;
        }

        //初始化用户的广告点击信息
        String localAdClick = (String) SPUtils.get("local_ad_click", "");
        // With nothing stored, a click count of 1 is assumed. As in the show check, no day
        // rollover is applied here.
        LocalAdClickModel localAdClickModel;
        if (TextUtils.isEmpty(localAdClick)) {
            //为空表示第一次安装
            localAdClickModel = new LocalAdClickModel(1, new Date().getTime());
        } else {
            localAdClickModel = JSON.parseObject(localAdClick, LocalAdClickModel.class);
        }

        if (localAdClickModel != null) {
            LogUtils.d("AAAAAAA  localAdClickModel=" + localAdClickModel.toString() + "  sAdClickLimit=" + SquidApp.sAdClickLimit);
        } else {
            LogUtils.d("AAAAAAA   localAdClickModel == null");
        }

        // Unlike the show check this uses >=, so reaching the limit already blocks: limit 5 with
        // count 5 returns true. Blocked checks report to Firebase with false.
        boolean isLimited = localAdClickModel == null || (localAdClickModel.getClickAdCount() >= SquidApp.sAdClickLimit);
        if (isLimited) {
            FireBaseUtils.getInstance().reportAdLimit(false);
        }
        return isLimited;
    }

    public static boolean getProbability(double pv) {
        // Returns true with chance pv. Zero and values above 1 always fail, and 1 always passes
        // since Math.random is below 1. A negative pv passes this guard but can never be reached
        // by the draw. Example: pv 0.3 passes for a draw of 0.25 and fails for 0.5.
        if (pv == 0 || pv > 1) {
            return false;
        }

        double random = Math.random();
        LogUtils.d("admob utils " + random);
        if (random <= pv) {
            return true;
        }
        return false;
    }

    /**
     * Gate applied before loading a placement's ad. A null placement, the daily show cap and the
     * daily click cap each stop it, in that order, before the random draw on the placement's
     * probability.
     */
    public static boolean isLoadAd(AdPositionModel adpm) {
        if (adpm == null) {
            return false;
        }
        boolean showAdLimit = isAdShowLimit();
        if (showAdLimit) {
            return false;
        }
        boolean clickAdLimit = isAdClickLimit();
        if (clickAdLimit) {
            return false;
        }
        return getProbability(adpm.getProbability());
    }

    /**
     * Same gate for a bare probability, without the null placement check.
     */
    public static boolean isLoadAd(double probability) {
        boolean showAdLimit = isAdShowLimit();
        if (showAdLimit) {
            return false;
        }
        boolean clickAdLimit = isAdClickLimit();
        if (clickAdLimit) {
            return false;
        }
        return getProbability(probability);
    }

    /**
     * Native template style with the call-to-action background taken from color_primary_variant;
     * getMainAdStyles instead sets a white main background.
     */
    public static NativeTemplateStyle getAdStyles(Context context) {
        ColorDrawable background = new ColorDrawable();
        background.setColor(context.getResources().getColor(R.color.color_primary_variant));

        NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                .withCallToActionBackgroundColor(background)
                .build();
        return styles;
    }

    public static NativeTemplateStyle getMainAdStyles(Context context) {
        ColorDrawable background = new ColorDrawable();
        background.setColor(context.getResources().getColor(R.color.white));

        NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                .withMainBackgroundColor(background)
                .build();
        return styles;
    }

    /**
     * Requests carry the HTTP timeout from SquidApp.sAdRequestTimeout.
     */
    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().setHttpTimeoutMillis(SquidApp.sAdRequestTimeout).build();
    }


    public static AdSize getAdSize(Activity activity) {
        // Get the ad size with screen width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the display width from pixels to dp for the adaptive banner. Example: 1080 px
        // at density 2.75 gives 392.7, which truncates to 392 dp.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Maps P_INTE and P_NATIVE, in any letter case, to an ad unit id. While
     * LocalVpnService.IsRunning is set it returns fixed strings, otherwise the p_inte and p_native
     * string resources. An empty key or a missing app context gives an empty string, but any other
     * key gives null, so callers see two different no-result values.
     */
    public static String getPid(String str) {
        Context appContext = CommonsUtils.getAppContext();
        if (TextUtils.isEmpty(str) || appContext == null) {
            return "";
        }

        str = str.toUpperCase(Locale.ROOT);
        if (LocalVpnService.IsRunning) {
            switch (str) {
                case "P_INTE":
                    return "YOUR_AD_UNIT_ID_P_INTE";
                case "P_NATIVE":
                    return "YOUR_AD_UNIT_ID_P_NATIVE";
                default:
                    break;
            }
        } else {
            switch (str) {
                case "P_INTE":
                    return appContext.getString(R.string.p_inte);
                case "P_NATIVE":
                    return appContext.getString(R.string.p_native);
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Looks up a placement by position key, lowercased first so P3 and p3 match. p0_inte and
     * p1_inte alias p0 and p1. Keys with no case, such as p7, and a placement config not yet
     * loaded give null.
     */
    public static AdPositionModel getAdp(String str) {
        if (SquidApp.sPlacement == null || TextUtils.isEmpty(str)) {
            return null;
        }
        str = str.toLowerCase();
        switch (str) {
            case "p1":
            case "p1_inte":
                return SquidApp.sPlacement.getP1();
            case "p0":
            case "p0_inte":
                return SquidApp.sPlacement.getP0();
            case "p2":
                return SquidApp.sPlacement.getP2();
            case "p3":
                return SquidApp.sPlacement.getP3();
            case "p4":
                return SquidApp.sPlacement.getP4();
            case "p5":
                return SquidApp.sPlacement.getP5();
            case "p6":
                return SquidApp.sPlacement.getP6();
            case "p9":
                return SquidApp.sPlacement.getP9();
            case "p10":
                return SquidApp.sPlacement.getP10();
            case "p11":
                return SquidApp.sPlacement.getP11();
            case "p12":
                return SquidApp.sPlacement.getP12();
            case "p13":
                return SquidApp.sPlacement.getP13();
            case "p14":
                return SquidApp.sPlacement.getP14();
            case "p15":
                return SquidApp.sPlacement.getP15();
            case "p16":
                return SquidApp.sPlacement.getP16();
            case "p17":
                return SquidApp.sPlacement.getP17();
            case "p18":
                return SquidApp.sPlacement.getP18();
            case "p19":
                return SquidApp.sPlacement.getP19();
        }
        return null;
    }

}
