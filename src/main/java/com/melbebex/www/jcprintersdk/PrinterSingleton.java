/*
 * Holds one lazily created, process-wide BasePrinterTask. getInstance builds it under a class lock
 * on the first request.
 */
package com.melbebex.www.jcprintersdk;

public class PrinterSingleton extends BasePrinterTask {
    public static PrinterSingleton instance;

    public static PrinterSingleton getInstance() {
        if (instance == null) {
            synchronized (PrinterSingleton.class) {
                if (instance == null) {
                    instance = new PrinterSingleton();
                }
            }
        }
        return instance;
    }
}
