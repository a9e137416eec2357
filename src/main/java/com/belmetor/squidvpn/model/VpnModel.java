/*
 * Serializable server record with getters and setters, also a leaf node for the list library
 * through BaseNode. The VPN service reads ip, port, method and password from it to open each
 * tunnel.
 */
package com.belmetor.squidvpn.model;

import com.chad.library.adapter.base.entity.node.BaseNode;

import java.io.Serializable;
import java.util.List;

/**
 * 服务器节点. vpnType 1 is the free entry, 2 the fast entry and 0 a country server.
 */
public class VpnModel extends BaseNode implements Serializable {
    private String ip;
    /**
     * Used as-is in the tunnel's socket address, so it must lie between 0 and 65535.
     */
    private int port;
    private String method;
    /**
     * Passed with method to CryptFactory for each tunnel's encryption; toString leaves it out.
     */
    private String password;
    private String countryCode;
    private String countryName;
    private String city;
    /**
     * Unset coordinates read 0.0.
     */
    private double latitude;
    private double longitude;
    private int speed;
    private int count;
    private int vpnType;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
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

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getVpnType() {
        return vpnType;
    }

    public void setVpnType(int vpnType) {
        this.vpnType = vpnType;
    }

    /**
     * A server row has no children.
     */
    @Override
    public List<BaseNode> getChildNode() {
        // Returns null rather than an empty list.
        return null;
    }

    @Override
    public String toString() {
        // Leaves out password, country name, coordinates and count.
        return "VpnModel{" +
                "ip='" + ip + '\'' +
                ", port=" + port +
                ", method='" + method + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", city='" + city + '\'' +
                ", speed=" + speed +
                ", vpnType=" + vpnType +
                '}';
    }
}
