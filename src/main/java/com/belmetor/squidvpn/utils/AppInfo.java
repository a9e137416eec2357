/*
 * Static device and app facts read from Build, the package manager, the default locale and stored
 * preferences, plus the text they are joined into for the tunnel's opening frame.
 */
package com.belmetor.squidvpn.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.belmetor.squidvpn.model.LocationModel;

import java.util.Locale;

public class AppInfo {

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getUUID(Context context) {
        return Installation.id(context);
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * getLongVersionCode needs API 28 or later; a missing package gives 0, just as getAppVersion
     * gives "".
     */
    public static long getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The device's country code from the stored ipinfo "location", or "UNKNOW".
     */
    public static String getGeo() {
        // With nothing stored the read gives "", and a null parse result falls through to
        // "UNKNOW".
        LocationModel location = JSON.parseObject((String) SPUtils.get("location", ""), LocationModel.class);
        if (location == null || location.getCountryCode() == null) {
            return "UNKNOW";
        }
        return location.getCountryCode();
    }

    /**
     * The text of the 0x06 frame that opens each tunnel: user, device, os, os version, brand and
     * app version, joined by "||".
     */
    public static String get0x06Prefix(Context context) {
        // The id appears twice, once after "oid_" and once alone: an id X with OS version R, brand
        // B and app version V gives "oid_X||X||android||R||B||V".
        return "oid_" + getUUID(context) + "||" + getUUID(context) + "||android||" + getOsVersion()
                + "||" + Build.BRAND + "||" + getAppVersion(context);
    }
}
