package com.belmetor.squidvpn.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's advertising id, "" where the device has none.
 */
public class AdvertisingIdClient {

    public static String getGoogleAdId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
        return id == null ? "" : id;
    }
}
