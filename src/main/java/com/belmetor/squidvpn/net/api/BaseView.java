/*
 * A memberless marker type; ApiService.create casts an Activity to it to bind requests to that
 * Activity's lifecycle.
 */
package com.belmetor.squidvpn.net.api;

public interface BaseView {
}
