/*
 * Adapts a zpBluetoothPrinter to the AbstractPrintTask flow. startJob stores the callback and sets
 * state to 1. commitData stores the page task and prints every remaining copy on the calling
 * thread. cancelJob sets state to 0 and clears the task, so the loop stops before its next copy.
 * Drawing and cancelling synchronize on the same lock, and progress for each copy is posted to the
 * main thread. setLabelType chooses paperMode, which is both passed to drawBitmap and used to pick
 * the left margin.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import java.io.InputStream;
import java.io.OutputStream;

import zpSDK.zpSDK.zpBluetoothPrinter;

/**
 * Print task adapter for a zpBluetoothPrinter.
 */
public class ZpPrintJob extends AbstractPrintTask {

    /**
     * The task being printed. Setting it to null is one of the ways the print loop ends.
     */
    public PageQuantity currentTask;
    public final zpBluetoothPrinter printer;

    public ZpPrintJob(@NonNull zpBluetoothPrinter printer, @NonNull Context ignored) {
        this.printer = printer;
    }

    @Override
    public void startJob(@NonNull GlobalCallback onGlobalCallback,
                            InputStream socketInputStream,
                            OutputStream socketOutputStream
    ) {
        this.callback = onGlobalCallback;
        // The loop prints only while state is 1, so this must run before commitData.
        state = 1;
    }

    @Override
    public boolean cancelJob(OutputStream socketOutputStream, InputStream socketInputStream) {
        // Holding the lock means cancellation cannot overlap a drawBitmap call, because the loop
        // draws while holding the same lock.
        synchronized (lock) {
            state = 0;
            cancelPrint();
        }
        // The task is cleared outside the lock. The loop reads currentTask again at each pass and
        // stops when it finds null.
        currentTask = null;
        return true;
    }

    @Override
    public boolean endJob(OutputStream socketOutputStream, InputStream socketInputStream) {
        // Does nothing and always reports success.
        return true;
    }

    @Override
    public void commitData(PageQuantity data,
                              String bluetoothDeviceAddress,
                              String printerSn) {
        currentTask = data;
        // Blocks the caller until every copy is printed or the job is cancelled.
        printPageLoop();
    }

    public final void printPageLoop() {
        // The bitmap is read once, so every copy prints the same image. currentTask must be
        // non-null here and must carry a Bitmap payload.
        Bitmap bitmap = (Bitmap) currentTask.payload;

        PageQuantity task;
        while ((task = currentTask) != null && !task.isFinished()) {
            if (state == 1) {
                PrintLog.debug("o4", "printPage", "drawBitmap begin");
                synchronized (lock) {
                    PrintLog.debug("o4", "printPage", "bitmap width:" + bitmap.getWidth() + " ,height: " + bitmap.getHeight() + "labelType:" + paperMode);

                    printer.drawBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 0, paperMode);
                    // The pause grows with the task scale after any fraction is dropped: a scale
                    // of 3 gives 96 ms, and a scale of 2.9 gives 64 ms.
                    SystemClock.sleep(32 * (int) task.scale);
                    try {
                        // Waiting releases the lock for up to 10 ms, which lets cancelJob take it
                        // between copies.
                        lock.wait(10);
                    } catch (InterruptedException ignored) {
                        // Restores the interrupt flag that catching InterruptedException cleared.
                        Thread.currentThread().interrupt();
                    }
                }
                PrintLog.debug("o4", "printPage", "drawBitmap end");

                // The count drops only after the copy has been drawn.
                task.decrementRemain();

                // Progress is posted to the main thread with this page's values.
                final OnPrintProgress onPrintProgress = new OnPrintProgress();
                // A new progress object is filled for each copy, so a later copy cannot change the
                // values an earlier post delivers.
                onPrintProgress.pageIndex = task.getPageIndex();
                onPrintProgress.quantityIndex = task.getPrintedCount();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.sdkCallback(onPrintProgress);
                    }
                });
            } else {
                // Any state other than 1 ends the loop, and the copies not yet printed stay
                // counted in the task.
                break;
            }
        }
    }

    @Override
    public PageQuantity getPagePrintTask() {
        return currentTask;
    }

    @Override
    public int getPrintWidth() {
        // 74 times 8 gives a print width of 592 dots.
        return (int) (74 * getPrintDensity());
    }

    public int getPrintDensity() {
        return 8;
    }

    public double getMediaWidth(int labelType) {
        double width;
        switch (labelType) {
            // getMargins passes paperMode rather than a label type. So setLabelType(2) sets
            // paperMode 5, and that mode gets 40 here.
            case 5: {
                width = 40;
                break;
            }
            default: {
                width = 0;
            }
        }
        return width;
    }

    @Override
    public int getPageIndex() {
        // Always reports page 0.
        return 0;
    }

    @Override
    public int[] getMargins(int fileType, int imgWidth, int imgHeight, int labelType) {
        int[] trimPixel = new int[4];
        // The labelType argument is ignored, and the left margin comes from paperMode, cast to int
        // without going through mm2Pix.
        trimPixel[0] = (int) getMediaWidth(paperMode);
        trimPixel[1] = 0;
        trimPixel[2] = 0;
        // The right-side trim is computed against the 592-dot print width.
        trimPixel[3] = BitmapFileUtils.getTrimming(fileType, imgWidth, imgHeight, BitmapFileUtils.CUTTING_POSITION_RIGHT, getPrintWidth());
        return trimPixel;
    }

    /**
     * Rounds up to whole dots unless the value is already whole.
     */
    @Override
    public int mm2Pix(double mm) {
        double p = mm * 8.0;
        // For example, 2.5 mm gives 20.0 and stays 20 dots, while 2.55 mm gives about 20.4 and
        // becomes 21. A remainder below 1e-10 counts as whole.
        return (int) (p - Math.floor(p) >= 1e-10 ? (int) p + 1 : p);
    }

    /**
     * Maps the label type to the printer's paper mode; unknown types give -3.
     */
    public int setLabelType(int labelType) {
        switch (labelType) {
            case 1: {
                paperMode = 1;
                break;
            }
            case 2: {
                paperMode = 5;
                break;
            }
            case 3: {
                paperMode = 0;
                break;
            }
            case 4: {
                paperMode = 4;
                break;
            }
            default: {
                // paperMode is set to -3 as well, so a later drawBitmap receives -3 and
                // getMediaWidth gives a margin of 0.
                paperMode = -3;
                return -3;
            }
        }
        return 0;
    }
}
