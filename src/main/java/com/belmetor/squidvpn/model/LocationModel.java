/*
 * Serializable holder of a device's IP, country code and coordinates, filled through setters;
 * strings stay null until set.
 */
package com.belmetor.squidvpn.model;

import java.io.Serializable;

/**
 * 设备位置, as the ipinfo function answers it and the "location" preference keeps it.
 */
public class LocationModel implements Serializable {
    private String ip;
    private String countryCode;
    /**
     * Plain doubles: an unset coordinate reads 0.0 and can't be told from a real position at 0.
     */
    private double latitude;
    private double longitude;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
