package com.melbebex.www.jcprintersdk;

/**
 * The print task of the packet-protocol printers.
 */
public class ConfigFactoryB {
    private static PrinterTask instance;

    /**
     * One task shared by every caller, built on first use; synchronized so two threads never build
     * two.
     */
    public static synchronized ConfigWriter create() {
        if (instance == null) {
            instance = new PrinterTask();
        }
        return instance;
    }
}
