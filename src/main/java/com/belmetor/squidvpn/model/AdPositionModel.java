/*
 * Carries one ad slot's settings: three doubles, a cache flag and two id strings. All are plain
 * fields with a getter and setter each and no validation.
 */
package com.belmetor.squidvpn.model;

import java.io.Serializable;

/**
 * 某个广告位的数据
 */
public class AdPositionModel  implements Serializable {

    /**
     * All three doubles start at 0.0 and both strings at null. A value such as 0.35 is stored as
     * set, with no clamping to any range.
     */
    private double probability;
    private double enabledNativeClick;
    private double nativeR;
    private boolean isCache;
    private String pid;
    private String defPid;

    public double getProbability() {
        return probability;
    }

    public void setProbability(double probability) {
        this.probability = probability;
    }

    public double getEnabledNativeClick() {
        return enabledNativeClick;
    }

    public void setEnabledNativeClick(double enabledNativeClick) {
        this.enabledNativeClick = enabledNativeClick;
    }

    public boolean isCache() {
        return isCache;
    }

    public void setCache(boolean cache) {
        isCache = cache;
    }

    public double getNativeR() {
        return nativeR;
    }

    public void setNativeR(double nativeR) {
        this.nativeR = nativeR;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getDefPid() {
        return defPid;
    }

    public void setDefPid(String defPid) {
        this.defPid = defPid;
    }

    @Override
    public String toString() {
        // The string leaves out defPid, so two positions that differ only in that field print the
        // same.
        return "AdPositionModel{" +
                "probability=" + probability +
                ", enabledNativeClick=" + enabledNativeClick +
                ", nativeR=" + nativeR +
                ", isCache=" + isCache +
                ", pid='" + pid + '\'' +
                '}';
    }
}
