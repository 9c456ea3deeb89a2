/*
 * Pairs a bitmap with an error code and text, so one object carries an image together with its
 * outcome.
 */
package com.melbebex.www.jcprintersdk.bean;

import android.graphics.Bitmap;

public class ImageDataInfo {
    public Bitmap bitmap;
    public int errorCode;
    public String errorInfo;

    public ImageDataInfo(Bitmap bitmap, int errorCode, String errorInfo) {
        this.bitmap = bitmap;
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
