/*
 * Lazily created singleton print task for a printer with a fixed print width of 192. It sends the
 * page size in dots to the printer and computes symmetric side trimming for labels.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class TrimmingLabelPrinter extends BasePrinterTask {
    public static TrimmingLabelPrinter instance;

    public static TrimmingLabelPrinter getInstance() {
        if (instance == null) {
            synchronized (TrimmingLabelPrinter.class) {
                if (instance == null) {
                    instance = new TrimmingLabelPrinter();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageSize(PageData pageData) {
        // Any non-zero result from setting the page size aborts by throwing PrinterException with
        // code 5642.
        int setResult = DataSend.sendPageSize(pageData.dotWidth, pageData.dotHeight, outputStream, inputStream, callback);
        if (setResult != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    @Override
    public int[] getTrimmingArea(final int resolution, final int dotWidth, final double widthD, final double heightD) {
        // The resolution argument is ignored and getPrintWidth() is used in its place. The
        // fractional part of the sizes is truncated.
        int cuttingLine = BitmapFileUtils.getTrimming(dotWidth, (int) widthD, (int) heightD, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        // A positive cutting line is returned at indexes 1 and 3 with zeros at 0 and 2. Zero or a
        // negative result from getTrimming yields all zeros.
        if (cuttingLine > 0) {
            return new int[]{0, cuttingLine, 0, cuttingLine};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    @Override
    public int getPrintWidth() {
        // Fixed width that getTrimmingArea passes to getTrimming.
        return 192;
    }

}
