// Stand-in for Firebase Remote Config: fetchAndActivate reads GET /remoteconfig from the backend
// stand-in (see FirebaseBackend), a JSON object of keys and string values.
package com.google.firebase.remoteconfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseBackend;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();
    private volatile JSONObject values = new JSONObject();
    private FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /**
     * This always fetches and yields true, while Firebase honors the minimum fetch interval and
     * yields false when nothing new was activated.
     */
    public Task<Boolean> fetchAndActivate() {
        return FirebaseBackend.request("/remoteconfig", null, reply -> {
            values = JSON.parseObject(reply);
            return true;
        });
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue(values.getString(key));
    }
}
