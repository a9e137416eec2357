// Stand-in for Firebase Functions (see FirebaseFunctions).
package com.google.firebase.functions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseBackend;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    /**
     * Sent to the FirebaseBackend URL here, not to Cloud Functions.
     */
    public Task<HttpsCallableResult> call(Object data) {
        JSONObject body = new JSONObject();
        body.put("data", data);
        return FirebaseBackend.request("/functions/" + name, JSON.toJSONString(body),
                reply -> new HttpsCallableResult(JSON.parseObject(reply).get("result")));
    }
}
