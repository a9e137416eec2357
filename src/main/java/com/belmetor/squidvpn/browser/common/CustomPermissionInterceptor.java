/*
 * AgentWeb permission interceptor that returns false for every url, permission list and action.
 */
package com.belmetor.squidvpn.browser.common;

import com.just.agentweb.PermissionInterceptor;

public class CustomPermissionInterceptor implements PermissionInterceptor
{

    @Override
    public boolean intercept(String url, String[] permissions, String action)
    {
        return false;
    }
}
