/*
 * Same behaviour as TrimmingPrintConfig: a 384-dot head at 8 dots/mm with both-sides trimming,
 * kept as a separate lazily created singleton.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class TrimmingPrintConfigB extends ProtocolV3PrinterTask {
    public static TrimmingPrintConfigB instance;

    /**
     * Double-checked lazy creation; the lock is taken only while no instance exists yet.
     */
    public static TrimmingPrintConfigB getInstance() {
        if (instance == null) {
            synchronized (TrimmingPrintConfigB.class) {
                if (instance == null) {
                    instance = new TrimmingPrintConfigB();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] getTrimmingArea(int dpi, int lpSpace, double labelWidth, double labelHeight) {
        // Width and height are truncated to int. The trimming is computed for both-side cutting
        // over 384 dots.
        int trimming = BitmapFileUtils.getTrimming(lpSpace, (int) labelWidth, (int) labelHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (trimming > 0) {
            // When trimming is positive, it fills the second and fourth slots, and the third is
            // mm2Pix of the dpi ratio.
            return new int[]{0, trimming, mm2Pix(getDpiRatio(dpi)), trimming};
        } else {
            // A trimming of zero or less becomes 0 in both of those slots.
            return new int[]{0, 0, mm2Pix(getDpiRatio(dpi)), 0};
        }
    }

    @Override
    public int getPrintWidth() {
        return 384;
    }

    @Override
    public float getDotsPerMm() {
        return 8f;
    }

    public double getDpiRatio(int dpi) {
        // Only a dpi code of 2 yields 1; every other code yields 0.
        return dpi == 2 ? 1 : 0;
    }

}
