/*
 * Sends the user to this app's store listing or shares a link to it, both built from the package
 * name.
 */
package com.belmetor.squidvpn.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.belmetor.squidvpn.R;

public class GooglePlayUtils {

    private static String storeUrl(Activity activity) {
        return "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    }

    /**
     * Opens the app's page in the store app, or in a browser without one.
     */
    public static void evaluate(Activity activity) {
        try {
            // The market scheme opens the store app; when no app handles it,
            // ActivityNotFoundException falls back to the store's web page, which a browser opens.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl(activity))));
        }
    }

    public static void share(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + " " + storeUrl(activity));
        // A chooser lets the user pick the target each time; the shared text is the app name, a
        // space, then the web link.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }
}
