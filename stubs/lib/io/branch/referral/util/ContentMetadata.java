// Stand-in for Branch (see Branch).
package io.branch.referral.util;

import org.json.JSONObject;

public class ContentMetadata {
    public JSONObject convertToJson() {
        return new JSONObject();
    }
}
