/*
 * Holds a show count and one timestamp as a serializable pair. It can be built in one step with
 * both values, or built empty and filled field by field through the setters.
 */
package com.belmetor.squidvpn.model;

import java.io.Serializable;

/**
 * 广告展示
 */
public class LocalAdShowModel implements Serializable {

    /**
     * 广告展示次数
     */
    private int showAdCount;

    /**
     * 广告展示时间戳
     */
    private long currentTime;

    /**
     * Leaves the count at 0 and the timestamp at 0, which are the Java defaults.
     */
    public LocalAdShowModel(){}

    /**
     * Stores both values as passed; a negative count is not rejected.
     */
    public LocalAdShowModel(int showAdCount, long currentTime) {
        this.showAdCount = showAdCount;
        this.currentTime = currentTime;
    }

    public int getShowAdCount() {
        return showAdCount;
    }

    public void setShowAdCount(int showAdCount) {
        this.showAdCount = showAdCount;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    @Override
    public String toString() {
        return "LocalAdShowModel{" +
                "showAdCount=" + showAdCount +
                ", currentTime=" + currentTime +
                '}';
    }
}
