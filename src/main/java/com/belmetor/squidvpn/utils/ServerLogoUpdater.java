/*
 * Turns a country code into a drawable resource id by looking up the prefix plus the lower-cased
 * code by name. It returns the given fallback when the code is null or no drawable has that name.
 */
package com.belmetor.squidvpn.utils;

import android.content.Context;

import com.belmetor.squidvpn.R;

/**
 * Flag and map drawables by country code: flag_us, map_us and so on.
 */
public class ServerLogoUpdater {

    private static int find(String prefix, String countryCode, int fallback) {
        if (countryCode == null) {
            return fallback;
        }
        Context context = CommonsUtils.getAppContext();
        int id = context.getResources().getIdentifier(prefix + countryCode.toLowerCase(), "drawable", context.getPackageName());
        return id != 0 ? id : fallback;
    }

    public static int getServerLogoRid(String countryCode) {
        return find("flag_", countryCode, R.drawable.flag_default);
    }

    public static int getServerMapRid(String countryCode) {
        return find("map_", countryCode, R.drawable.bg_map_world);
    }
}
