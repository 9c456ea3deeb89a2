package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * A bitmap as rows of bits padded to 32 dots, first dot in the high bit; a light dot (luminance
 * 128 and up) is 1.
 */
public class BitmapConverter {

    /**
     * 0, or -1 when out is too small.
     */
    public int convert(Bitmap bitmap, byte[] out) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows pad to whole 32-dot words: width 100 becomes 128 dots, 16 bytes.
        int bytesPerRow = (width + 31) / 32 * 4;
        if (out.length < bytesPerRow * height) {
            return -1;
        }
        // Bits are only ever set, never cleared, so out should arrive zeroed.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = bitmap.getPixel(x, y);
                // Weights sum to 1000, so white gives 255 and black 0.
                int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (luminance >= 128) {
                    out[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return 0;
    }
}
