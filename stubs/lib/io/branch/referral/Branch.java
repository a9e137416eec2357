// Stand-in for Branch (ad measurement, not rebuilt): sessions start with no link behind them and
// each step is logged.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.LinkProperties;

public class Branch {
    static final String TAG = "Branch";
    private static Branch sInstance;

    public static synchronized Branch getAutoInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Branch();
            Log.i(TAG, "auto instance for " + context.getPackageName());
        }
        return sInstance;
    }

    public static InitSessionBuilder sessionBuilder(Activity activity) {
        return new InitSessionBuilder();
    }

    public interface BranchUniversalReferralInitListener {
        void onInitFinished(BranchUniversalObject branchUniversalObject, LinkProperties linkProperties, BranchError error);
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static class InitSessionBuilder {
        private BranchUniversalReferralInitListener universalListener;
        private BranchReferralInitListener listener;
        private Uri data;

        public InitSessionBuilder withCallback(BranchUniversalReferralInitListener callback) {
            universalListener = callback;
            return this;
        }

        public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
            listener = callback;
            return this;
        }

        public InitSessionBuilder withData(Uri data) {
            this.data = data;
            return this;
        }

        public void init() {
            Log.i(TAG, "session init, data " + data);
            finish();
        }

        public void reInit() {
            Log.i(TAG, "session reinit");
            finish();
        }

        /**
         * Every session in this stub finishes with no network call: the universal callback gets
         * all nulls and the other an empty JSON object, where Branch would fetch the link's data
         * from its servers.
         */
        private void finish() {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (universalListener != null) {
                    universalListener.onInitFinished(null, null, null);
                }
                if (listener != null) {
                    listener.onInitFinished(new JSONObject(), null);
                }
            });
        }
    }
}
