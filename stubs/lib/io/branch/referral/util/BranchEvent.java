// Stand-in for Branch (see Branch): an event, logged.
package io.branch.referral.util;

import android.content.Context;
import android.util.Log;

public class BranchEvent {
    private final BRANCH_STANDARD_EVENT event;
    private AdType adType;

    public BranchEvent(BRANCH_STANDARD_EVENT event) {
        this.event = event;
    }

    public BranchEvent setAdType(AdType adType) {
        this.adType = adType;
        return this;
    }

    /**
     * Only logs the event; Branch sends it to its servers.
     */
    public boolean logEvent(Context context) {
        Log.i("Branch", "event " + event + " " + adType);
        return true;
    }
}
