/*
 * Print task for a 384-dot head at 8 dots/mm, which gives a 48 mm print line. Its trimming area is
 * computed with cutting on both sides.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class TrimmingPrintConfig extends ProtocolV3PrinterTask {
    public static TrimmingPrintConfig instance;

    public static TrimmingPrintConfig getInstance() {
        if (instance == null) {
            synchronized (TrimmingPrintConfig.class) {
                if (instance == null) {
                    instance = new TrimmingPrintConfig();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] getTrimmingArea(int dpi, int lpSpace, double labelWidth, double labelHeight) {
        // Label width and height are truncated to int before the trimming is computed. The
        // trimming uses cutting on both sides and the 384-dot print width.
        int trimming = BitmapFileUtils.getTrimming(lpSpace, (int) labelWidth, (int) labelHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (trimming > 0) {
            // The trimming value fills the second and fourth slots. The third slot is mm2Pix of
            // the dpi ratio, so it is mm2Pix(1) when dpi is 2 and mm2Pix(0) otherwise.
            return new int[]{0, trimming, mm2Pix(getDpiRatio(dpi)), trimming};
        } else {
            // A zero or negative trimming is never passed on: those slots become 0.
            return new int[]{0, 0, mm2Pix(getDpiRatio(dpi)), 0};
        }
    }

    public double getDpiRatio(int dpi) {
        // Maps only a dpi code of 2 to 1; every other code maps to 0.
        return dpi == 2 ? 1 : 0;
    }

    @Override
    public int getPrintWidth() {
        return 384;
    }

    @Override
    public float getDotsPerMm() {
        return 8f;
    }

}
