/*
 * Prints one bitmap page label by label: commitData asks the api for one print, then waits on lock
 * until onPrintSuccess or onPrintFailed records the result, and repeats while copies remain and
 * state stays 1. The callbacks share lock, lastResult and currentTask with that loop. startJob
 * must run first to set state 1, and cancelJob or endJob set state 0 to stop it.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints bitmaps on a Detong printer through LPAPI, one label at a time: each waits for the
 * printer's success or failure (onPrintSuccess, onPrintFailed).
 */
public class LpapiPrintTask extends AbstractPrintTask {
    public final LPAPI api;
    public int dotsPerMm = 8;
    public PageQuantity currentTask;
    /**
     * null while a print is pending; the callbacks set it to true or false to end the wait.
     */
    private volatile Boolean lastResult;

    public LpapiPrintTask(LPAPI api) {
        this.api = api;
    }

    public void setDotsPerMm(int dotsPerMm) {
        this.dotsPerMm = dotsPerMm;
    }

    @Override
    public void startJob(@NonNull GlobalCallback callback, InputStream inputStream, OutputStream outputStream) {
        this.callback = callback;
        state = 1;
        cancelled = false;
    }

    @Override
    public void commitData(PageQuantity pageQuantity, String name, String serial) {
        currentTask = pageQuantity;
        Bitmap bitmap = (Bitmap) pageQuantity.payload;
        while (currentTask != null && !currentTask.isFinished() && state == 1) {
            synchronized (lock) {
                lastResult = null;
                // A refused request goes through onPrintFailed with a null reason, which is not
                // Cancelled, so it reports 5632 and sets state 4, ending both loops.
                if (!api.printBitmap(bitmap, currentTask)) {
                    onPrintFailed(null);
                }
                while (lastResult == null && state == 1) {
                    try {
                        // wait releases lock so the callbacks can enter; the 100 ms limit rechecks
                        // state, since endJob changes it without notifying.
                        lock.wait(100);
                    } catch (InterruptedException e) {
                        // An interrupt leaves state at 1 and the page unfinished.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    public void onPrintSuccess() {
        synchronized (lock) {
            if (currentTask != null) {
                // One label is done; the loop in commitData ends once the page isFinished.
                currentTask.decrementRemain();
                if (callback != null) {
                    callback.sdkCallback(new OnPrintProgress(currentTask.getPageIndex(), currentTask.getPrintedCount()));
                }
            }
            lastResult = true;
            lock.notifyAll();
        }
    }

    /**
     * A cancelled print ends the job quietly; any other failure is error 5632.
     */
    public void onPrintFailed(Object reason) {
        synchronized (lock) {
            state = 4;
            if (reason != IDzPrinter.PrintFailReason.Cancelled) {
                reportError(5632);
            }
            lastResult = false;
            lock.notifyAll();
        }
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream) {
        synchronized (lock) {
            state = 0;
            currentTask = null;
            lock.notifyAll();
        }
        return cancelPrint();
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream) {
        state = 0;
        return true;
    }

    @Override
    public PageQuantity getPagePrintTask() {
        return currentTask;
    }

    @Override
    public int getPageIndex() {
        return currentTask == null ? 0 : currentTask.getPageIndex();
    }

    @Override
    public int getPrintWidth() {
        // 48 mm of head, which is 384 dots at the default 8 dots per mm.
        return 48 * dotsPerMm;
    }

    @Override
    public int[] getMargins(int rotate, int widthPx, int heightPx, int dpi) {
        return new int[]{0, 0, 0, BitmapFileUtils.getTrimming(rotate, widthPx, heightPx, BitmapFileUtils.CUTTING_POSITION_RIGHT, getPrintWidth())};
    }

    @Override
    public int mm2Pix(double mm) {
        double dots = mm * dotsPerMm;
        // Rounds up unless the fraction is below 1e-10: 10.1 mm at 8 dots is 80.8, giving 81,
        // while 2.5 mm is exactly 20.
        return dots - Math.floor(dots) >= 1e-10 ? (int) dots + 1 : (int) dots;
    }
}
