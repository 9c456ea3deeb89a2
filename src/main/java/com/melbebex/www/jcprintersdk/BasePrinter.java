package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * A printer model: the task that prints on it and what reads and changes its settings.
 */
public abstract class BasePrinter {
    public int modelType;

    /**
     * Getter and setter may be null (DetongBluetoothPrinter returns null for both), so callers
     * must check.
     */
    public abstract PrintTask getPrintTask();

    public abstract PrinterInfoGetter getPrinterInfoGetter();

    public abstract PrinterInfoSetter getPrinterInfoSetter();
}
