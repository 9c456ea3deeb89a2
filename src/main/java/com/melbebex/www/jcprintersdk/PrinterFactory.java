package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterFactory extends BasePrinter {
    public PrinterFactory(int series) {
        this.series = series;
    }

    @Override
    public PrintTask getPrintTask() {
        // Series below 3 use TrimmingPrintConfig; 3 and above use TrimmingPrintConfigB. Both are
        // shared instances.
        if (series < 3) {
            return TrimmingPrintConfig.getInstance();
        } else {
            return TrimmingPrintConfigB.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        // Getter and setter are new per call, each bound to this series.
        return new PrinterInfoGetterImpl(series);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterInfoSetterImpl(series);
    }
}
