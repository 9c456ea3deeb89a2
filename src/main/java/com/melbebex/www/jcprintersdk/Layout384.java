/*
 * Printer task for a 384-dot head at 8 dots per mm, shared as one lazily created instance. Its
 * trimming area applies the both-sides trim and puts mm2Pix of a type-dependent scale in the third
 * entry.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class Layout384 extends ProtocolV3PrinterTask {

    public static Layout384 instance;

    public static Layout384 getInstance() {
        if (instance == null) {
            synchronized (Layout384.class) {
                if (instance == null) {
                    instance = new Layout384();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] getTrimmingArea(int type, int cuttinMode, double printWidth, double printHeight) {
        int trimming = BitmapFileUtils.getTrimming(cuttinMode, (int) printWidth, (int) printHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (trimming > 0) {
            // The third entry is mm2Pix(1.0) for type 2 and mm2Pix(0) otherwise, and the second
            // and fourth carry the trim when it is positive.
            return new int[]{0, trimming, mm2Pix(getScale(type)), trimming};
        } else {
            return new int[]{0, 0, mm2Pix(getScale(type)), 0};
        }
    }

    /**
     * Only type 2 gives 1.0; every other type gives 0.
     */
    public double getScale(int type) {
        double scale = 0;
        if (type == 2) {
            scale = 1.0;
        }
        return scale;
    }

    @Override
    public int getPrintWidth() {
        return 384;
    }

    @Override
    public float getDotsPerMm() {
        return 8.0f;
    }
}
