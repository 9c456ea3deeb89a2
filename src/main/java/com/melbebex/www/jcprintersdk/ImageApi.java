/*
 * Contract for setting a label's size and drawing a bitmap at x, y on it.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Images on an SNBC printer's label.
 */
public interface ImageApi {
    void setLabelLayout(int width, int height) throws IOException;

    void printBitmap(int x, int y, Bitmap bitmap) throws IOException, InterruptedException;
}
