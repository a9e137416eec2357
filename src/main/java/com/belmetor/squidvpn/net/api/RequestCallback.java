/*
 * Sorts each reply by its "code" field: 0 goes to onResponses and anything else to onFailure.
 * Stream errors are turned into a code 10001 failure object, so subclasses only implement the two
 * abstract methods.
 */
package com.belmetor.squidvpn.net.api;

import com.alibaba.fastjson.JSONObject;
import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.utils.CommonsUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户接口请求
 */

public abstract class RequestCallback implements Observer<JSONObject> {

    /**
     * The Disposable is not kept, so this callback cannot cancel its own request.
     */
    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(JSONObject json) {
        // getIntValue yields 0 when "code" is absent, so a reply with no code is treated as
        // success.
        if (json.getIntValue("code") != 0) {//请求错误码，拿到错误码,code:0,正常;
            onFailure(json);
        } else {
            onResponses(json);
        }
    }

    @Override
    public void onError(Throwable e) {
        // Subclasses never see the Throwable; parse errors and socket errors alike arrive as this
        // fixed net_error message.
        Map<String, Object> map = new HashMap();
        map.put("message", CommonsUtils.getAppContext().getString(R.string.net_error));
        map.put("code", 10001);
        onFailure(new JSONObject(map));
    }

    @Override
    public void onComplete() {
    }

    /**
     * 请求成功后返回的完整数据
     *
     * @param response
     */
    public abstract void onResponses(JSONObject response);

    /**
     * 请求失败
     *
     * @param failure
     */
    public abstract void onFailure(JSONObject failure);

}
