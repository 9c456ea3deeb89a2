/*
 * Builds the helpers for one printer model number: a print task picked from one of two getInstance
 * calls, plus an info getter and setter created for that model.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterFactory extends BasePrinter {
    public PrinterFactory(int modelType) {
        this.modelType = modelType;
    }

    @Override
    public PrintTask getPrintTask() {
        // Models below 3 use TrimmingPrintConfig (for example, 2); 3 and above use
        // TrimmingPrintConfigB.
        if (modelType < 3) {
            return TrimmingPrintConfig.getInstance();
        } else {
            return TrimmingPrintConfigB.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter getPrinterInfoGetter() {
        // Getter and setter are new per call, each bound to this modelType.
        return new OldPrinterInfoGetter(modelType);
    }

    @Override
    public PrinterInfoSetter getPrinterInfoSetter() {
        return new LabelPrinterV2(modelType);
    }
}
