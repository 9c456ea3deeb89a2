package com.melbebex.www.jcprintersdk.util;

/**
 * Trimming of a label image that is wider than the print head.
 */
public class BitmapFileUtils {
    public static final int CUTTING_POSITION_BOTH_SIDES = 0;
    public static final int CUTTING_POSITION_RIGHT = 1;

    /**
     * Dots to cut from each trimmed side so that the image fits a head of printWidth dots. The
     * width runs across the head, or the height for an image turned by 90 or 270 degrees. Both
     * sides share the excess, rounded up (an excess of 5 cuts 3 from each); the right side alone
     * takes all of it; an image that fits gives 0.
     */
    public static int getTrimming(int rotate, int width, int height, int position, int printWidth) {
        int across = rotate == 90 || rotate == 270 ? height : width;
        int excess = across - printWidth;
        if (excess <= 0) {
            return 0;
        }
        return position == CUTTING_POSITION_BOTH_SIDES ? (excess + 1) / 2 : excess;
    }
}
