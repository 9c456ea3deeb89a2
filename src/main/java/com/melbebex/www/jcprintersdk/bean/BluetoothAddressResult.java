/*
 * Carries a BaseResult code plus a printer address, which stays empty unless the two-argument
 * constructor sets it.
 */
package com.melbebex.www.jcprintersdk.bean;

public class BluetoothAddressResult extends BaseResult {
    public String address = "";

    public BluetoothAddressResult(int code) {
        super(code);
    }

    public BluetoothAddressResult(int code, String address) {
        super(code);
        this.address = address;
    }
}
