/*
 * Throttles clicks across the app with one static timestamp: isRepeatClick returns true and
 * records the time only if 2000 ms have passed since the last accepted click.
 */
package com.belmetor.squidvpn.utils;

public class ClickFastUtils {
    private ClickFastUtils() {
    }

    private static long mLastClickTime;
    private static final int MIN_CLICK_DELAY_TIME = 2000;

    /**
     * 是否允许点击，防止重复点击
     */
    public static boolean isRepeatClick() {
        boolean canClick;
        long currentTime = System.currentTimeMillis();
        if (Math.abs(currentTime - mLastClickTime) < MIN_CLICK_DELAY_TIME) {
            canClick = false; //不允许点击
        } else {
            mLastClickTime = currentTime;
            canClick = true; //允许点击
        }
        return canClick;
    }
}
