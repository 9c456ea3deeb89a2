/*
 * Printer task for a 576-dot head at 8 dots per mm that cuts on the right. It checks that an image
 * is at least as long as the cutting start width of its label type, then reports that width in
 * dots together with a right-side trim. Pages print directly, and each one opens with a page-start
 * command that carries parameter 0x10. One shared instance is created lazily.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class RightCutPrinter extends BasePrinterTask {
    public static RightCutPrinter instance;

    public static RightCutPrinter getInstance() {
        // The unlocked check avoids synchronizing once the instance exists. The locked check
        // prevents a second construction.
        if (instance == null) {
            synchronized (RightCutPrinter.class) {
                if (instance == null) {
                    instance = new RightCutPrinter();
                }
            }
        }
        return instance;
    }

    /**
     * 获取切边像素
     */
    @Override
    public int[] getTrimmingArea(int labelType, int fileType, double bitmapWidth, double bitmapHeight) {
        int cuttingType = BitmapFileUtils.getTrimming(fileType, (int) bitmapWidth, (int) bitmapHeight, BitmapFileUtils.CUTTING_POSITION_RIGHT, getPrintWidth());
        double labelWidth = getLabelWidth(labelType);
        // For fileType 90 or 270 the image width is compared with the label width, otherwise the
        // image height is. Each case throws its own error code, 6148 or 6145.
        if (fileType == 90 || fileType == 270) {
            if (bitmapWidth < labelWidth) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else {
            if (bitmapHeight < labelWidth) {
                throw new JCPrinter.PrinterException(6145);
            }
        }
        // The first slot holds the label width converted to dots and the fourth holds the right
        // trim. Label types other than 2 give 0 in the first slot.
        return new int[]{mm2Pix(labelWidth), 0, 0, cuttingType};
    }

    /**
     * 切边掉刀起始宽度
     */
    public double getLabelWidth(int labelType) {
        // Only label type 2 has a start width, 6. Every other type gives 0, which makes the length
        // checks above always pass.
        switch (labelType) {
            case 2: {
                return 6;
            }
            default:
                return 0;
        }
    }

    /**
     * 每页开始指令
     */
    @Override
    public void sendPageStart() {
        int result = DataSend.printPageStartInstructionSend(outputStream, inputStream, 0x10, callback);
        // Any nonzero result from DataSend aborts the page through a helper that updates
        // printState and returns the exception to throw.
        if (result != 0) throw com.activeandroid.PrintTaskHelper.setStateAndGetError(printState, 4, 5637);
        PrintLog.info("B3SPrintTask", "sendPageStart", "页开始成功");
    }

    /**
     * 直接打印
     */
    @Override
    public boolean isDirectPrint() {
        return true;
    }

    /**
     * An empty override, so the base class implementation does not run for this printer.
     */
    @Override
    public void setTotalQuantityOfPrints(int printJobIndex) {
    }

    /**
     * 打印宽度
     */
    @Override
    public int getPrintWidth() {
        // At 8 dots per mm, 576 dots is a 72 mm printable width.
        return 576;
    }

    /**
     * 像素
     */
    @Override
    public float getDotsPerMm() {
        return 8;
    }

}
