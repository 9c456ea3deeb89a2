/*
 * Printer task shared as one lazily created instance. Its trimming area puts mm2Pix of the type's
 * label width in the first entry and any both-sides trim in the second and fourth.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class LayoutSize extends BasePrinterTask {

    public static LayoutSize instance;

    public static LayoutSize getInstance() {
        if (instance == null) {
            synchronized (LayoutSize.class) {
                if (instance == null) {
                    instance = new LayoutSize();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] getTrimmingArea(int type, int cuttingMode, double printWidth, double printHeight) {
        // getLabelWidth and getPrintWidth are inherited; when the trim is 0 or less, only the
        // first entry can be non-zero.
        double scale = getLabelWidth(type);
        int trimming = BitmapFileUtils.getTrimming(cuttingMode, (int) printWidth, (int) printHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (trimming > 0) {
            return new int[]{mm2Pix(scale), trimming, 0, trimming};
        } else {
            return new int[]{mm2Pix(scale), 0, 0, 0};
        }
    }
}
