/*
 * Network name and password that Printer.setDeviceWifi sends to the printer.
 */
package com.melbebex.www.jcprintersdk.bean;

public class WifiConfigureParameter {
    public String ssid;
    public String password;

    public WifiConfigureParameter(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }
}
