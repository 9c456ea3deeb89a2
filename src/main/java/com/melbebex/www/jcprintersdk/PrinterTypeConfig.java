/*
 * Chooses the print task, info getter and info setter for a printer from its numeric type.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterTypeConfig extends BasePrinter {
    /**
     * Decides which print task is returned. It is also passed to each new getter and setter.
     */
    public int printerType;

    public PrinterTypeConfig(int printerType) {
        this.printerType = printerType;
    }

    /**
     * Type 1 and type 2 get the thermal print task. Every other value, including unknown
     * types, falls back to D11PrintTask2.getInstance3().
     */
    @Override
    public PrintTask getPrintTask() {
        if (printerType == 1) {
            return ThermalPrintTask.getInstance();
        } else if (printerType == 2) {
            return ThermalPrintTask.getInstance();
        } else
            return D11PrintTask2.getInstance3();
    }

    @Override
    public PrinterInfoGetter getPrinterInfoGetter() {
        // A new getter is created on every call, built with the current printerType.
        return new OldPrinterInfoGetter(printerType);
    }

    @Override
    public PrinterInfoSetter getPrinterInfoSetter() {
        // As with the getter, each call returns a new controller for the current printerType.
        return new OldPrinterController(printerType);
    }

}
