/*
 * Sends app events to Firebase Analytics, each method filling a Bundle with its own mix of user
 * id, country, ad placement id, app version and the VPN running flag, then logging one named
 * event. init is meant to run first with the application. Every report method fetches the
 * analytics instance from that stored context if it is still null. Two methods log only when their
 * SquidApp flag is on.
 */
package com.belmetor.squidvpn.utils;

import android.os.Bundle;

import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.net.core.LocalVpnService;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FireBaseUtils {
    private static FireBaseUtils sInstance;
    private FirebaseAnalytics mFirebaseAnalytics = null;
    private SquidApp mContext = null;

    private FireBaseUtils(){
    }

    /**
     * Both blocks lock FireBaseUtils.class, and the null check inside them means at most one
     * instance is built.
     */
    public static FireBaseUtils getInstance() {
        synchronized (FireBaseUtils.class){
            synchronized (FireBaseUtils.class){
                if (sInstance == null){
                    sInstance = new FireBaseUtils();
                }
            }
            return sInstance;
        }
    }

    /**
     * Stores the application so later calls can rebuild the analytics instance and read the uid
     * and version through AppInfo.
     */
    public void init(SquidApp context){
        mContext = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Does nothing unless SquidApp.sIsReportAdErr is set; mPid must be non-null because it is
     * upper-cased.
     */
    public void reportAdErrInfo(String mPid, String errdetail) {
        if (!SquidApp.sIsReportAdErr){
            return;
        }
        if (mFirebaseAnalytics == null){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        }
        Bundle bundle = new Bundle();
        bundle.putString("uid", AppInfo.getUUID(mContext));
        bundle.putString("country", AppInfo.getGeo());
        bundle.putString("pid", mPid.toUpperCase());
        bundle.putString("errinfo", errdetail);
        bundle.putBoolean("isConnect", LocalVpnService.IsRunning);
        mFirebaseAnalytics.logEvent("ad_fail" , bundle);
    }

    public void reportEmptyServers() {
        if (mFirebaseAnalytics == null){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        }
        Bundle bundle = new Bundle();
        bundle.putString("uid", AppInfo.getUUID(mContext));
        bundle.putString("country", AppInfo.getGeo());
        bundle.putBoolean("isConnect", LocalVpnService.IsRunning);
        mFirebaseAnalytics.logEvent("empty_servers" , bundle);
    }
    /**
     * Logs eventName with only the isConnect flag, as DetectUtils does for "detect_ttl_not_http"
     * and Installation for "sv_install_time_err".
     */
    public void reportEvents(String eventName){
        if (mFirebaseAnalytics == null){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isConnect", LocalVpnService.IsRunning);
        mFirebaseAnalytics.logEvent(eventName , bundle);
    }

    /**
     * The placement id becomes part of the event name: pid "home" logs "ad_request_timeout_HOME".
     */
    public void reportAdRequestTimeoutEvents(String pid){
        if (mFirebaseAnalytics == null){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isConnect", LocalVpnService.IsRunning);
        mFirebaseAnalytics.logEvent("ad_request_timeout_"+pid.toUpperCase(), bundle);
    }

    /**
     * Unlike the others, this puts fromClz under the "country" key, uses bizName as the event name
     * and sends no isConnect flag.
     */
    public void reportConnectEvents(String bizName, String fromClz){
        if (mFirebaseAnalytics == null){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        }
        Bundle bundle = new Bundle();
        bundle.putString("country", fromClz);
        mFirebaseAnalytics.logEvent(bizName , bundle);
    }

    /**
     * Logs only when SquidApp.sIsReportLoadTime is on; loadtime and the version code are sent as
     * strings.
     */
    public void reportAdRequestEvents(String pid, long loadtime){
        if (SquidApp.sIsReportLoadTime){
            if (mFirebaseAnalytics == null){
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
            }
            Bundle bundle = new Bundle();
            bundle.putString("country", SPUtils.getCountryCode());
            bundle.putString("pid", pid.toUpperCase());
            bundle.putString("version", String.valueOf(AppInfo.getVersionCode(mContext)));
            bundle.putString("uuid", AppInfo.getUUID(mContext));
            bundle.putString("loadtime", String.valueOf(loadtime));
            bundle.putBoolean("isConnect", LocalVpnService.IsRunning);
            mFirebaseAnalytics.logEvent("ad_request" , bundle);
        }
    }

    public void reportAdClickEvents(String pid){
        if (mFirebaseAnalytics == null){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        }
        Bundle bundle = new Bundle();
        bundle.putString("country", SPUtils.getCountryCode());
        bundle.putString("pid", pid.toUpperCase());
        bundle.putString("version", String.valueOf(AppInfo.getVersionCode(mContext)));
        bundle.putString("uuid", AppInfo.getUUID(mContext));
        bundle.putBoolean("isConnect", LocalVpnService.IsRunning);
        mFirebaseAnalytics.logEvent("native_clicked" , bundle);
    }

    /**
     * Same event and fields as reportAdShowEvents, except that the placement id is sent as given
     * instead of upper-cased.
     */
    public void reportAdShowEventsRawPid(String mPid, boolean isfromcache) {
        if (mFirebaseAnalytics == null){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        }
        Bundle bundle = new Bundle();
        bundle.putString("country", SPUtils.getCountryCode());
        bundle.putString("pid", mPid);
        bundle.putString("isCache", isfromcache ? "1":"0");
        bundle.putString("version", String.valueOf(AppInfo.getVersionCode(mContext)));
        bundle.putString("uuid", AppInfo.getUUID(mContext));
        bundle.putBoolean("isConnect", LocalVpnService.IsRunning);
        mFirebaseAnalytics.logEvent("ad_show" , bundle);
    }
    /**
     * isfromcache is sent as "1" or "0" in the isCache field.
     */
    public void reportAdShowEvents(String mPid, boolean isfromcache) {
        if (mFirebaseAnalytics == null){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        }
        Bundle bundle = new Bundle();
        bundle.putString("country", SPUtils.getCountryCode());
        bundle.putString("pid", mPid.toUpperCase());
        bundle.putString("isCache", isfromcache ? "1":"0");
        bundle.putString("version", String.valueOf(AppInfo.getVersionCode(mContext)));
        bundle.putString("uuid", AppInfo.getUUID(mContext));
        bundle.putBoolean("isConnect", LocalVpnService.IsRunning);
        mFirebaseAnalytics.logEvent("ad_show" , bundle);
    }
    /**
     * Sends an empty bundle; the flag only chooses between the two event names.
     */
    public void reportAdLimit(boolean isShowLimit) {
        if (mFirebaseAnalytics == null){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        }
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent(isShowLimit ? "ad_show_limit" : "ad_click_limit" , bundle);
    }
}
