/*
 * Holds one Bluetooth printer found by a scan, with its name, MAC address and signal strength; the
 * constructor leaves device null.
 */
package com.melbebex.www.jcprintersdk.bean;

import android.bluetooth.BluetoothDevice;

public class BluetoothPrinter {
    public String printerName;
    public String macAddress;
    public int rssi;
    public BluetoothDevice device;

    public BluetoothPrinter(String printerName, String macAddress, int rssi) {
        this.printerName = printerName;
        this.macAddress = macAddress;
        this.rssi = rssi;
    }
}
