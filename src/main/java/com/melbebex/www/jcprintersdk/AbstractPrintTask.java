/*
 * Shared base for printer tasks: it keeps the run state, cancel flag, lock and event callback that
 * subclasses drive, and turns a raw page image into a black-and-white Bitmap cropped to the
 * printable area. generatePageData gets device margins from the subclass's getMargins, converts mm
 * borders with its mm2Pix, and rejects pages wider than getPrintWidth. Pause, resume and error
 * reports reach the GlobalCallback as event objects, and only when a callback is set.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.bean.ImageParam;
import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintResume;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * 打印实现基类
 */
public abstract class AbstractPrintTask implements PrintTask {

    public boolean cancelled    = false;
    //0:空闲 1:打印中 2:暂停 4:出错
    public int     state        = 0;
    /**
     * Monitor that subclasses wait on and notify in order to pause, resume or stop a running page.
     */
    public final Object lock    = new Object();
    public int     paperMode    = 1;
    public Handler mainHandler  = new Handler(Looper.getMainLooper());
    public GlobalCallback callback;

    public AbstractPrintTask() {
    }

    /**
     * 可打印的最大宽度（像素）
     *
     * @return
     */
    public abstract int getPrintWidth();

    /**
     * @return 上、左、下、右四个方向的裁切偏移量
     */
    public abstract int[] getMargins(int start, int widthPx, int heightPx, int dpi);

    /**
     * Divides a count by dpi, so 400 pixels at 8 dots per mm gives 50.0; callers truncate the
     * result as needed.
     */
    public static double getRatio(int i, int dpi) {
        return (double) i / (double) dpi;
    }

    @Override
    public void setTotalQuantityOfPrints(int qty) {

    }

    /**
     * From the error state the task moves to paused without taking lock. Otherwise the change is
     * made under lock, so it waits for any thread holding it. Either way a pause event follows
     * when a callback is set.
     */
    public void pausePrint() {
        if (state == 4) {
            state = 2;
            if (callback != null) {
                OnPrintPause onPrintPause = new OnPrintPause(true);
                callback.sdkCallback(onPrintPause);
            }
            return;
        }
        synchronized (lock) {
            state = 2;
        }
        if (callback != null) {
            OnPrintPause onPrintPause = new OnPrintPause(true);
            callback.sdkCallback(onPrintPause);
        }
    }

    @Override
    public Object generatePageData(int dpi, byte[] data, int paperWidth,
                                   int paperHeight, int topMm, int leftMm, int bottomMm, int rightMm, int paperMode) {
        // Input holds 4 bytes per pixel, row by row; a shorter array fails with 6656.
        if (data.length < (paperWidth * 4) * paperHeight) {
            throw new JCPrinter.PrinterException(6656);
        }

        // Margins are top, left, bottom, right in pixels, and the buffer keeps one byte per pixel
        // of the cropped area. For example, a 400-wide page with left and right margins of 8 gives
        // rows of 384.
        int[] margins = getMargins(0, paperWidth, paperHeight, dpi);
        //打印的宽高
        int printWidth = paperWidth - margins[1] - margins[3];
        int printHeight = paperHeight - margins[0] - margins[2];
        ByteBuffer bb = ByteBuffer.allocate(printWidth * printHeight);
        //判断内容是否超出真实的纸张边界
        if (AbstractPrintTask.this.mm2Pix(leftMm) + AbstractPrintTask.this.mm2Pix(rightMm) > paperWidth
                || AbstractPrintTask.this.mm2Pix(topMm) + AbstractPrintTask.this.mm2Pix(bottomMm) > paperHeight) {
            // Left plus right border, and top plus bottom border, in pixels, must fit within the
            // paper, and no border may be negative; either failure throws 5376.
            throw new JCPrinter.PrinterException(5376);
        }
        //不能小于0
        if (topMm < 0 || leftMm < 0 || bottomMm < 0 || rightMm < 0) {
            throw new JCPrinter.PrinterException(5376);
        }
        //取每个点的像素值进行处理
        for (int i = 0, pixelOffset = 0; i < paperHeight * paperWidth; i++, pixelOffset += 4) {
            int x = i % paperWidth;
            int y = i / paperWidth;
            //不能超过纸张中的打印区域
            boolean leftBound = x >= margins[1];
            boolean rightBound = x < printWidth + margins[1];
            boolean topBound = y >= margins[0];
            boolean botomBound = y < printHeight + margins[0];
            // Pixels cut off by the margins are skipped, so exactly printWidth × printHeight bytes
            // go into the buffer.
            if (!leftBound || !rightBound || !topBound || !botomBound) {
                continue;
            }

            //检查是否在边界内
            //左、上、右、下加上边界的范围
            boolean leftBoundBorder = x >= AbstractPrintTask.this.mm2Pix(leftMm) + margins[1];
            boolean rightBoundBorder = x <= paperWidth - margins[3] - AbstractPrintTask.this.mm2Pix(rightMm);
            boolean topBoundBorder = y >= AbstractPrintTask.this.mm2Pix(topMm) + margins[0];
            boolean botomBoundBorder = y <= paperHeight - margins[2] - AbstractPrintTask.this.mm2Pix(bottomMm);

            // Byte 0 of each pixel is not checked. A pixel counts as white only when bytes 1 to 3
            // are all 0xFF; anything else counts as black.
            byte pixel;
            //第1~3字节均为0xFF时视为白色，否则为黑色
            if (data[pixelOffset + 1] == -1 && data[pixelOffset + 2] == -1 && data[pixelOffset + 3] == -1) {
                pixel = (byte) -1;
            } else {
                pixel = 0;
            }
            //如果是边界外的点则位图置为白色
            boolean innerBorder = !leftBoundBorder || !rightBoundBorder || !topBoundBorder || !botomBoundBorder;

            // Pixels within the requested mm border are forced white. For example, where mm2Pix(1)
            // is 8 and leftMm is 1, the first 8 columns after the left margin come out white.
            if (innerBorder) {
                //白色
                bb.put((byte) -1);
            } else {
                //原像素
                bb.put(pixel);
            }
        }

        //打包数据
        ImageParam imageParam = new ImageParam();
        imageParam.width = paperWidth - margins[1] - margins[3];
        imageParam.height = paperHeight - margins[0] - margins[2];
        imageParam.data = bb.array();
        PrintLog.info("g4", "generatePageData", "pageHeight is " + imageParam.height);

        // A crop wider than the device maximum, or one with no area, fails with 6147.
        if (imageParam.width > getPrintWidth()) {
            throw new JCPrinter.PrinterException(6147);
        }
        //检查参数
        if (imageParam.width <= 0 || imageParam.height <= 0) {
            throw new JCPrinter.PrinterException(6147);
        }
        // Each byte becomes an opaque ARGB pixel: 0 is black and any other value is white.
        int[] bitmapData = new int[imageParam.data.length];
        int color;
        for (int i = 0; i < bitmapData.length; i++) {
            if (imageParam.data[i] == 0) {
                //Black
                color = 0;
            } else {
                //White
                color = 255;
            }
            bitmapData[i] = Color.rgb(color, color, color);
        }
        final Bitmap bitmap = Bitmap.createBitmap(bitmapData,
                imageParam.width, imageParam.height, Bitmap.Config.ARGB_8888);

        return bitmap;
    }

    @Override
    public void pause(InputStream input, OutputStream outputStream) {
        pausePrint();
    }

    @Override
    public void resume(InputStream input, OutputStream outputStream) {
        // Sets state without touching lock, so a subclass whose print loop waits on lock must wake
        // it itself.
        state = 1;
        if (callback != null) {
            OnPrintResume onPrintResume = new OnPrintResume(true);
            callback.sdkCallback(onPrintResume);
        }
    }

    public boolean cancelPrint() {
        // Only sets the flag and reports success; stopping the work is left to code that reads
        // cancelled.
        cancelled = true;
        return true;
    }

    public void reportError(int errorCode) {
        if (callback != null) {
            OnPrintError onPrintError = new OnPrintError();
            onPrintError.errorCode = errorCode;
            callback.sdkCallback(onPrintError);
        }
    }

    @Override
    public abstract int mm2Pix(double mm);
}
