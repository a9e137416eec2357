/*
 * Holds a click count and one timestamp as a serializable pair. It can be built in one step with
 * both values, or built empty and filled field by field through the setters.
 */
package com.belmetor.squidvpn.model;

import java.io.Serializable;

/**
 * 广告点击
 */
public class LocalAdClickModel implements Serializable {

    /**
     * 广告点击次数
     */
    private int clickAdCount;

    /**
     * 广告点击时间戳
     */
    private long currentTime;

    /**
     * Leaves the count at 0 and the timestamp at 0, which are the Java defaults.
     */
    public LocalAdClickModel(){}

    /**
     * Stores both values as passed; a negative count is not rejected.
     */
    public LocalAdClickModel(int clickAdCount, long currentTime) {
        this.clickAdCount = clickAdCount;
        this.currentTime = currentTime;
    }

    public int getClickAdCount() {
        return clickAdCount;
    }

    public void setClickAdCount(int clickAdCount) {
        this.clickAdCount = clickAdCount;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    @Override
    public String toString() {
        return "LocalAdClickModel{" +
                "clickAdCount=" + clickAdCount +
                ", currentTime=" + currentTime +
                '}';
    }
}
