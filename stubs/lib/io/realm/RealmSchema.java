// Stand-in for Realm (see Realm).
package io.realm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class RealmSchema {
    private final JSONObject raw;

    RealmSchema(JSONObject raw) {
        this.raw = raw;
    }

    /** The stored class of that name, or null if none is stored. */
    public RealmObjectSchema get(String className) {
        JSONArray objects = raw.getJSONArray(className);
        return objects == null ? null : new RealmObjectSchema(objects);
    }
}
