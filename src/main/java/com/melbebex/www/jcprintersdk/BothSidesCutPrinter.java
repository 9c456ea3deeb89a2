/*
 * Supplies the printer-specific values that ProtocolV3PrinterTask asks for: a 96-dot print width
 * at 8 dots per mm, and image trimming taken equally from both cut sides. One shared instance is
 * created lazily and returned by getInstance.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class BothSidesCutPrinter extends ProtocolV3PrinterTask {

    public static BothSidesCutPrinter instance;

    /**
     * 单例
     */
    public static BothSidesCutPrinter getInstance() {
        // Double-checked creation: the outer check skips the lock once the instance exists, and
        // the inner check stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (BothSidesCutPrinter.class) {
                if (instance == null) {
                    instance = new BothSidesCutPrinter();
                }
            }
        }
        return instance;
    }

    /**
     * 打印宽度
     */
    @Override
    public int getPrintWidth() {
        // At 8 dots per mm, 96 dots is a 12 mm printable width.
        return 96;
    }

    /**
     * 打印像素
     */
    @Override
    public float getDotsPerMm() {
        return 8.0F;
    }

    /**
     * 获取切边像素
     *
     * @param printType 标签样式
     * @param fileType  图片格式
     * @param imgWidth  图片宽
     * @param imgHeight 图片高度
     * @return 像素
     */
    @Override
    public int[] getTrimmingArea(int printType, int fileType, double imgWidth, double imgHeight) {
        int cuttingType = BitmapFileUtils.getTrimming(fileType, (int) imgWidth, (int) imgHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (cuttingType > 0) {
            // A positive trim fills the second and fourth slots with the same value, and the other
            // two slots stay 0.
            return new int[]{0, cuttingType, 0, cuttingType};
        } else {
            // A zero or negative result from getTrimming means no trimming on any side.
            return new int[]{0, 0, 0, 0};
        }
    }
}
