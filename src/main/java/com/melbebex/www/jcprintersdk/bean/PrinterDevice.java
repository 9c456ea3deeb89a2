/*
 * Serializable record of one printer's name, MAC address, IP and port plus a connection counter,
 * so the whole record can be stored or passed as one unit. Name, address and IP are private and
 * reached through plain getters and setters. Port and connNum are public fields that code reads
 * and writes directly.
 */
package com.melbebex.www.jcprintersdk.bean;

import java.io.Serializable;

/**
 * 打印机设备信息: 设备名 设备地址 ip 端口
 */
public class PrinterDevice implements Serializable {

    private String deviceName;    // 设备名
    private String deviceAddress; // 设备mac
    private String deviceIp;      // 设备ip

    public int port;              // 端口
    public int connNum;           // 连接次数




    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }


}
