// Stand-in for AgentWeb (not served): true takes the request away from AgentWeb.
package com.just.agentweb;

public interface PermissionInterceptor {
    boolean intercept(String url, String[] permissions, String action);
}
