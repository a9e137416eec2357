// Stand-in for Flurry (ad measurement, not rebuilt): logs what it is told.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    static final String TAG = "Flurry";

    public static void logEvent(FlurryEvent event, FlurryEvent.Params params) {
        Log.i(TAG, event + " " + params);
    }

    public static class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        /**
         * The API key is ignored here, whereas Flurry's build starts its session with it.
         */
        public void build(Context context, String apiKey) {
            Log.i(TAG, "started, logging " + logEnabled);
        }
    }
}
