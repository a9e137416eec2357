// Stand-in for Branch (see Branch).
package io.branch.referral.util;

import java.util.HashMap;

public class LinkProperties {
    private String channel;
    private final HashMap<String, String> controlParams = new HashMap<>();

    /**
     * Always null here, since nothing sets it.
     */
    public String getChannel() {
        return channel;
    }

    public HashMap<String, String> getControlParams() {
        return controlParams;
    }
}
