/*
 * Printer task that trims images equally on both sides and also reserves a width in dots that
 * depends on the label type. When it sends the page size to the printer, the height is capped at
 * 384 dots. One shared instance is created lazily and returned as BasePrinterTask.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class TwoSidedPrinter extends BasePrinterTask {
    public static TwoSidedPrinter instance;

    /**
     * 单例
     */
    public static BasePrinterTask getInstance() {
        if (instance == null) {
            synchronized (TwoSidedPrinter.class) {
                if (instance == null) {
                    instance = new TwoSidedPrinter();
                }
            }
        }
        return instance;
    }

    /**
     * 获取切边像素
     */
    @Override
    public int[] getTrimmingArea(int labelType, int fileType, double labelWidth, double labelHeight) {
        // The labelWidth and labelHeight parameters are passed to getTrimming as the image
        // dimensions.
        int cuttingType = BitmapFileUtils.getTrimming(fileType, (int) labelWidth, (int) labelHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (cuttingType > 0) {
            // The third slot always carries getLabelWidth converted to dots. The second and fourth
            // slots share the side trim when it is positive.
            return new int[]{0, cuttingType, mm2Pix(getLabelWidth(labelType)), cuttingType};
        } else {
            return new int[]{0, 0, mm2Pix(getLabelWidth(labelType)), 0};
        }
    }

    /**
     * 标签打印页宽高设置
     */
    @Override
    public void sendPageSize(PageData pageMetadata) {
        // A page 500 dots high is sent as 384, and a page 200 dots high is sent unchanged. The
        // width is never capped.
        int boundedHeight = Math.min(384, pageMetadata.dotHeight);
        int result = DataSend.sendPageSize(pageMetadata.dotWidth, boundedHeight, outputStream, inputStream, callback);
        // A nonzero reply from DataSend fails the page with error 5642.
        if (result != 0) throw new JCPrinter.PrinterException(5642);
    }
}
