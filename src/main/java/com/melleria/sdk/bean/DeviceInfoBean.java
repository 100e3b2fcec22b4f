/*
 * Holds device values as plain strings, each with a getter and a setter and no checks. Every field
 * starts null until its setter runs, so a reader must treat any of them as possibly absent.
 */
package com.melleria.sdk.bean;

/**
 * The device values that DeviceAccessPlugin collects once.
 */
public class DeviceInfoBean {

    /**
     * Nothing in this class parses, trims or validates these values, so an empty string and null
     * are both kept exactly as given.
     */
    private String mac;
    private String serialNo;
    private String androidId;
    private String osVer;
    private String terminInfo;
    private String ip;
    /**
     * appsFlyerId and gaid are strings like the rest; each setter replaces the old value outright,
     * and passing null clears it.
     */
    private String appsFlyerId;
    private String gaid;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getOsVer() {
        return osVer;
    }

    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    public String getTerminInfo() {
        return terminInfo;
    }

    public void setTerminInfo(String terminInfo) {
        this.terminInfo = terminInfo;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getAppsFlyerId() {
        return appsFlyerId;
    }

    public void setAppsFlyerId(String appsFlyerId) {
        this.appsFlyerId = appsFlyerId;
    }

    public String getGaid() {
        return gaid;
    }

    public void setGaid(String gaid) {
        this.gaid = gaid;
    }
}
