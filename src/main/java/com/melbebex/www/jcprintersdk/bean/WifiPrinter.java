package com.melbebex.www.jcprintersdk.bean;

public class WifiPrinter {
    public String printerName;
    public String ipAddress;
    /**
     * Port for the TCP link, paired with ipAddress.
     */
    public int port;
    /**
     * Free connections the printer reports.
     */
    public int available;
}
