/*
 * Singleton print task for a thermal printer with a 384-dot print width at 8 dots per mm. It
 * specializes the page-size message and trimming area of the protocol-2 task.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 热敏打印机
 */
public class ThermalPrintTask extends ProtocolV2PrinterTask {
    public static ThermalPrintTask instance;

    /**
     * Double-checked creation: the class lock is only taken while no instance exists.
     */
    public static ThermalPrintTask getInstance() {
        if (instance == null) {
            synchronized (ThermalPrintTask.class) {
                if (instance == null) {
                    instance = new ThermalPrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * 发送页宽高到打印机
     *
     * @param pageData 页面映像
     */
    @Override
    public void sendPageSize(final PageData pageData) {
        final int pageWidth;
        // Page height is capped at 384 dots before sending, so 500 becomes 384; a nonzero reply
        // fails with 5642.
        pageWidth = Math.min(384, pageData.dotHeight);
        int result = DataSend.sendPageSize(pageData.dotWidth, pageWidth, outputStream, inputStream, callback);
        if (result != 0)
            throw new JCPrinter.PrinterException(5642);
    }

    /**
     * Model 2 gets a 1 mm bottom margin and every other model none.
     */
    public double getScale(int printerModel) {
        if (printerModel == 2) {
            return 1;
        }
        return 0;
    }

    /**
     * 热敏打印机的最大打印宽度（像素）
     */
    @Override
    public int getPrintWidth() {
        return 384;
    }

    /**
     * @return 上、左、下、右四个方向的偏移量
     */
    @Override
    public int[] getTrimmingArea(int printerModel, int start, double widthPx, double heightPx) {
        int turnOver = BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES;
        int offset = BitmapFileUtils.getTrimming(start, (int) widthPx, (int) heightPx, turnOver, getPrintWidth());
        // A positive offset trims both sides equally; otherwise left and right stay 0. The bottom
        // is always the model's margin converted by mm2Pix.
        if (offset > 0) {
            int[] offsetArr = new int[]{0, offset, mm2Pix(getScale(printerModel)), offset};
            return offsetArr;
        } else {
            int[] offsetArr = new int[]{0, 0, mm2Pix(getScale(printerModel)), 0};
            return offsetArr;
        }
    }

    @Override
    public float getDotsPerMm() {
        return 8.0f;
    }
}
