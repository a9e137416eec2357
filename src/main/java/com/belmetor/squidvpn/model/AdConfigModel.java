/*
 * Holds the ad limits, timeouts, reporting switches and placement list as one serializable bean.
 * Each scalar field starts at a built-in default that a setter can replace. Nothing is computed
 * here: each getter returns the stored value unchanged. The placement list is kept by reference,
 * so changes made through the returned list are seen by every holder of this object.
 */
package com.belmetor.squidvpn.model;

import java.io.Serializable;
import java.util.List;

/**
 * 广告相关配置
 */
public class AdConfigModel implements Serializable {


    /**
     * These initializers apply only until the matching setter runs. No setter checks its argument,
     * so a zero or negative limit is stored exactly as given.
     */
    private int adShowLimit=20;                         //每日最大展示次数
    private int adClickLimit=10;                        //每日最大点击次数
    private int openAdInterval=10000;                   //app前后台切换，最小间隔
    private int adRequestTimeout=5000;                  //加载广告超时时间
    private int connectTimeout=15000;                   //连接超时时间
    /**
     * The three doubles can hold fractional values, which is why cacheTime can default to 1.5;
     * rewardFreeTime starts at 0.
     */
    private double rewardFreeTime=0;          //奖励获得免广时长
    private double retainHours=24;                    //切换国家服务器数据的保留时长
    private double cacheTime=1.5;                     //显示成功缓存广告时间
    /**
     * Both report flags default to false as plain Java booleans. Their accessors are isReportAdErr
     * and setReportAdErr, so the property name derived from them is reportAdErr while the field
     * itself is named isReportAdErr. The same split holds for isReportLoadTime.
     */
    private boolean isReportAdErr;                      //是否上报广告加载错误
    private boolean isReportLoadTime;                   //是否上报广告加载时间错误
    /**
     * Starts as null, not an empty list, until setPlacement runs, so callers must check it before
     * iterating.
     */
    private List<AdPlacementModel> placement;           //在Admod平台中所有的广告位

    private boolean reportToB=false;                    //广告点击是否同步到B平台

    /**
     * The default of 5000 milliseconds is five seconds.
     */
    public int getAdRequestTimeout() {                  //传递毫秒值
        return  adRequestTimeout;
    }

    public void setAdRequestTimeout(int adRequestTimeout) {
        this.adRequestTimeout = adRequestTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getAdClickLimit() {
        return adClickLimit;
    }

    public void setAdClickLimit(int adClickLimit) {
        this.adClickLimit = adClickLimit;
    }

    public int getAdShowLimit() {
        return adShowLimit;
    }

    public void setAdShowLimit(int adShowLimit) {
        this.adShowLimit = adShowLimit;
    }

    public int getOpenAdInterval() {
        return openAdInterval;
    }

    public void setOpenAdInterval(int openAdInterval) {
        this.openAdInterval = openAdInterval;
    }

    public double getRewardFreeTime() {
        return rewardFreeTime;
    }

    public void setRewardFreeTime(double rewardFreeTime) {
        this.rewardFreeTime = rewardFreeTime;
    }


    public double getRetainHours() {
        return retainHours;
    }

    public void setRetainHours(double retainHours) {
        this.retainHours = retainHours;
    }

    public List<AdPlacementModel> getPlacement() {
        return placement;
    }

    public void setPlacement(List<AdPlacementModel> placement) {
        this.placement = placement;
    }

    public boolean isReportAdErr() {
        return isReportAdErr;
    }

    public void setReportAdErr(boolean reportAdErr) {
        isReportAdErr = reportAdErr;
    }

    public boolean isReportLoadTime() {
        return isReportLoadTime;
    }

    public void setReportLoadTime(boolean reportLoadTime) {
        isReportLoadTime = reportLoadTime;
    }

    public double getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(double cacheTime) {
        this.cacheTime = cacheTime;
    }

    public boolean isReportToB() {
        return reportToB;
    }

    public void setReportToB(boolean reportToB) {
        this.reportToB = reportToB;
    }

    @Override
    public String toString() {
        // The string lists every field except retainHours, so that value does not appear in
        // printed output.
        return "AdConfigModel{" +
                "adShowLimit=" + adShowLimit +
                ", adClickLimit=" + adClickLimit +
                ", openAdInterval=" + openAdInterval +
                ", adRequestTimeout=" + adRequestTimeout +
                ", rewardFreeTime=" + rewardFreeTime +
                ", placement=" + placement +
                ", isReportAdErr=" + isReportAdErr +
                ", isReportLoadTime=" + isReportLoadTime +
                ", cacheTime=" + cacheTime +
                ", connectTimeout=" + connectTimeout +
                ", reportToB=" + reportToB +
                '}';
    }
}
