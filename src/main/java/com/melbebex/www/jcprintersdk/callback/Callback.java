package com.melbebex.www.jcprintersdk.callback;

/**
 * Connection and printer-state events for the app.
 */
public interface Callback {
    /**
     * No address is passed; the app keeps the one from onConnectSuccess to know which printer
     * dropped.
     */
    void onDisConnect();

    /**
     * @param address MAC or IP address of the printer
     * @param type    0 for Bluetooth, 1 for Wi-Fi
     */
    void onConnectSuccess(String address, int type);

    void onRibbonStatus(int status);

    void onRibbonRfidReadStatus(int status);

    void onRfidReadStatus(int status);

    void onFirmErrors();

    void onPaperStatus(int status);

    void onCoverStatus(int status);

    void onElectricityChange(int powerLevel);
}
