// Stand-in for Google Mobile Ads (not served). Every load answers on the main looper after
// loadDelayMillis with a placeholder ad, or with "No fill" while noFill is set; a request whose
// timeout is shorter than the delay fails with a timeout. Runs and tests may set both fields.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    public static volatile long loadDelayMillis = 300;
    public static volatile boolean noFill = false;
    private static boolean sInitialized;

    public static void initialize(Context context) {
        sInitialized = true;
    }

    /**
     * Runs onLoad, or onFail with the error, on the main looper as the settings say.
     */
    static void answer(AdRequest request, Runnable onLoad, java.util.function.Consumer<LoadAdError> onFail) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (!sInitialized) {
            handler.post(() -> onFail.accept(new LoadAdError(0, "MobileAds not initialized")));
        } else if (request != null && request.httpTimeoutMillis < loadDelayMillis) {
            handler.postDelayed(() -> onFail.accept(new LoadAdError(2, "Timeout")), request.httpTimeoutMillis);
        } else if (noFill) {
            handler.postDelayed(() -> onFail.accept(new LoadAdError(3, "No fill")), loadDelayMillis);
        } else {
            handler.postDelayed(onLoad, loadDelayMillis);
        }
    }

    /**
     * The value each placeholder impression reports: 1000 micros.
     */
    static AdValue paidValue() {
        return new AdValue(1000, "USD");
    }
}
