/*
 * Reads and writes one private preferences file, choosing the typed accessor from the runtime type
 * of the value or default. On top of that it keeps the server lists, the picked server, reward
 * unlock times and the ad config as JSON strings, parsed with fastjson on every read. Saving the
 * ad config also copies its fields into SquidApp statics, and saving servers hands the country
 * list to DetectUtils.
 */
package com.belmetor.squidvpn.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belmetor.squidvpn.base.SquidApp;
import com.belmetor.squidvpn.model.AdConfigModel;
import com.belmetor.squidvpn.model.VpnModel;
import com.belmetor.squidvpn.net.core.LocalVpnService;

/**
 * Typed preferences, stored by the type of the value (or default) given.
 */
public class SPUtils {
    private static final String FILE_NAME = "squid_vpn";

    private static SharedPreferences sp() {
        return CommonsUtils.getAppContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void save(String key, Object value) {
        SharedPreferences.Editor editor = sp().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, Double included, is stored as its toString() text; a null value
            // given to putString removes the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply() writes to disk in the background but updates the in-memory values at once, so a
        // get right after sees the new value.
        editor.apply();
    }

    public static Object get(String key, Object defaultValue) {
        SharedPreferences sp = sp();
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // A default of any other type must be a String or null because it is cast; reading a key
        // with a default of a different type from the one it was saved as throws
        // ClassCastException.
        return sp.getString(key, (String) defaultValue);
    }

    /**
     * Keeps the ad config and applies it at once.
     */
    public static void saveAdConfig(JSONObject adConfig) {
        if (adConfig == null) {
            return;
        }
        save("ad_config", adConfig.toJSONString());
        initAdConfig();
    }

    /**
     * Sets the SquidApp statics from the stored ad config; with none stored they keep their values.
     */
    public static void initAdConfig() {
        AdConfigModel config = JSON.parseObject((String) get("ad_config", ""), AdConfigModel.class);
        if (config == null) {
            return;
        }
        SquidApp.sAdShowLimit = config.getAdShowLimit();
        SquidApp.sAdClickLimit = config.getAdClickLimit();
        SquidApp.sOpenAdInterval = config.getOpenAdInterval();
        SquidApp.sAdRequestTimeout = config.getAdRequestTimeout();
        SquidApp.sConnectTimeout = config.getConnectTimeout();
        SquidApp.sRewardFreeTime = config.getRewardFreeTime();
        SquidApp.sRetainHours = config.getRetainHours();
        // cacheTime is in hours
        SquidApp.sCacheTime = (long) (config.getCacheTime() * 3600 * 1000);
        SquidApp.sIsReportAdErr = config.isReportAdErr();
        SquidApp.sIsReportLoadTime = config.isReportLoadTime();
        if (config.getPlacement() != null && !config.getPlacement().isEmpty()) {
            // Only the first placement is used; an empty or missing list leaves sPlacement as it
            // was.
            SquidApp.sPlacement = config.getPlacement().get(0);
        }
    }

    /**
     * The reply's data holds default_server (the free entry), fastest_server (the fast entry) and
     * country_servers; the country servers are then probed.
     */
    public static void saveServers(JSONObject servers) {
        if (servers == null) {
            return;
        }
        JSONObject data = servers.getJSONObject("data");
        if (data == null) {
            return;
        }
        // Each part is saved only when present, so a reply without it leaves the earlier stored
        // value in place.
        JSONObject dftObj = data.getJSONObject("default_server");
        if (dftObj != null) {
            // The tag goes into the stored JSON, so a VpnModel read back from either key carries
            // it.
            dftObj.put("vpnType", 1);
            save("default_server", dftObj.toJSONString());
        }
        JSONObject fastObj = data.getJSONObject("fastest_server");
        if (fastObj != null) {
            fastObj.put("vpnType", 2);
            save("fastest_server", fastObj.toJSONString());
        }
        JSONObject countryServers = data.getJSONObject("country_servers");
        if (countryServers != null) {
            save("country_servers", countryServers.toJSONString());
            DetectUtils.getInstance().start(countryServers);
        }
    }

    private static VpnModel getVpnModel(String key) {
        // A missing key reads as "", which parses to null, so callers get null for a server that
        // was never saved.
        return JSON.parseObject((String) get(key, ""), VpnModel.class);
    }

    public static VpnModel getDefaultVpnModel() {
        return getVpnModel("default_server");
    }

    public static VpnModel getFastVpnModel() {
        return getVpnModel("fastest_server");
    }

    public static VpnModel getLastVpnModel() {
        return getVpnModel("last_server");
    }

    public static VpnModel getSelectVpnModel() {
        return getVpnModel("select_server");
    }

    public static void saveSelectVpnModel(VpnModel vpnModel) {
        save("select_server", JSON.toJSONString(vpnModel));
    }

    /**
     * The home screen's server: the one the user picked, else the free entry.
     */
    public static VpnModel getInitVpnModel() {
        VpnModel vpnModel = getSelectVpnModel();
        // Falls back only when nothing was picked; the result can still be null if no servers were
        // ever saved.
        return vpnModel != null ? vpnModel : getDefaultVpnModel();
    }

    /**
     * Reward unlock times by label (Free, Fast or a country code), in epoch millis.
     */
    public static JSONObject getFreeServer() {
        // Null when nothing was saved or the value was cleared to "".
        return JSON.parseObject((String) get("free_server", ""));
    }

    public static void saveFreeServer(JSONObject freeServer) {
        save("free_server", freeServer == null ? "" : freeServer.toJSONString());
    }

    public static void saveFreeServer(String server) {
        JSONObject freeServer = getFreeServer();
        if (freeServer == null) {
            freeServer = new JSONObject();
        }
        // Putting the same label again replaces its earlier time with the current one; the whole
        // object is then written back.
        freeServer.put(server, System.currentTimeMillis());
        saveFreeServer(freeServer);
    }

    /**
     * The country ads are kept under: the running server's while connected, else the device's.
     */
    public static String getCountryCode() {
        // Read once into a local, so the null check and the call below see the same object even if
        // the service replaces it in between.
        VpnModel running = LocalVpnService.RunningVpnModel;
        if (LocalVpnService.IsRunning && running != null) {
            return running.getCountryCode();
        }
        return AppInfo.getGeo();
    }
}
