package com.xiaomi.gamecenter.sdk.anti.bean;

/**
 * The device the game runs on, as the game center service reports it.
 */
public class DeviceInfo {
    private final String imei;
    private final String imsi;
    private final String oaid;
    private final String deviceNo;
    private final String ua;

    public DeviceInfo(String imei, String imsi, String oaid, String deviceNo, String ua) {
        this.imei = imei;
        this.imsi = imsi;
        this.oaid = oaid;
        this.deviceNo = deviceNo;
        this.ua = ua;
    }
}
