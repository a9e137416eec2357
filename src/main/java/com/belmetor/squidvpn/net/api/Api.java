/*
 * Request paths that callers hand to ApiService.create, which passes them unchanged to
 * ProxyClient.sendRequest. Some constants are prefixed with BASE_URL and some are bare paths.
 */
package com.belmetor.squidvpn.net.api;

/**
 * API 接口地址
 */
public interface Api {

    /*****************    =====           API        线上地址 (baseUrl)           ====     *******************/

    String BASE_URL = "vpnmask-pro://";

    /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ 基础配置 ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/

    String REGISTER = BASE_URL + "/api/v2/device/register";

    /**
     * This path has no BASE_URL prefix, so the string reaches ProxyClient exactly as written here.
     */
    String SERVERS = "/api/cv2/servers-v2";

    String DETECT = "/api/cv2/detectinfo";

    /**
     * The full string is BASE_URL followed by the path, so it contains "//" and then "/api".
     */
    String AD_CONFIG = BASE_URL + "/api/v2/app/ad-config2";

    /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ 用户相关 ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/

    String GOOGLE_LOGIN = BASE_URL + "/api/v2/user/firebase-signin";

    String FACEBOOK_LOGIN = BASE_URL + "/api/v2/user/facebook-login";

    String LOGOUT = BASE_URL + "/api/v2/user/logout";

}
