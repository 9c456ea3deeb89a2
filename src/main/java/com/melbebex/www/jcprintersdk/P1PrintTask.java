/*
 * Prints raster pages at 11.81 dots per mm on a 672-dot-wide head by driving a protocol state
 * machine held in printState and guarded by printLock. printPage is the main path: it trims blank
 * margins, builds the page, sends the job start and page number once, then margin, size, copy
 * count, rows and end-of-page, and finally polls for printed-page reports. waitProgress turns
 * those reports into progress callbacks or errors. pause and cancelJob take printLock to stop a
 * job: they cancel any page still awaiting progress, send end-job, and move the state to 2/6 or 3.
 * Any failed step sets state 4.
 */
package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;

/** Print task for P1 printers. */

public class P1PrintTask extends ProtocolV2PrinterTask {

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    public static P1PrintTask instance = null;
    /**
     * Running count of pages the printer has reported during the current job; reset in startJob
     * and sent as the first page number of each job start.
     */
    public int progressCount = 0;

    public int mMarginTop;
    public int mMarginBottom;
    /**
     * Printable length left after trimming top and bottom margins; it is reused for the page size,
     * the data-check schedule and the ribbon length reported with each page.
     */
    public int remainLength;

    /**
     * Total prints in the job; printPage refuses to run while this is zero or negative.
     */
    public int pageCount;

    /**
     * True from the moment a page's data has been sent until its prints are all reported or an
     * error arrives; pause and cancelJob read it to decide whether a cancel instruction is needed.
     */
    public boolean pageAwaitProgressStart;
    /**
     * Set by pause and cancelJob so that waitProgressResponse swallows the exceptions caused by
     * the interruption instead of rethrowing them.
     */
    public boolean isCancel = false;

    /**
     * The first check skips locking once the instance exists; the second, inside the lock, stops
     * two threads from both creating one.
     */
    public static P1PrintTask getInstance() {
        if (instance == null) {
            synchronized (P1PrintTask.class) {
                if (instance == null)
                    instance = new P1PrintTask();
            }
        }
        return instance;
    }

    @Override
    public float getDotsPerMm() {
        // 11.81 dots per mm is about 300 dots per inch (11.81 × 25.4 ≈ 300).
        return 11.81f;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream) {
        String TAG = "P1NewPrintTask";
        String fun_name = "cancelJob";
        PrintLog.debug(TAG, fun_name, " begin");
        boolean result;
        // Set before taking the lock so a progress loop that fails during the cancel does not
        // rethrow.
        isCancel = true;

        synchronized (printLock) {
            // In states 2 and 6 the job is already paused, so only the end-job check is sent; the
            // state is not moved to 3 and the printer is not marked idle here.
            if (printState.get() == 2
                    || printState.get() == 6) {
                DataCheck.checkEndJob(15, outputStream, inputStream);
                result = true;
                return result;
            }
        }

        synchronized (printLock) {
            if (printState.get() == 1 && pageAwaitProgressStart) {
                // a page is still waiting for its progress: cancel it before ending
                DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                try {
                    // Waiting on printLock releases it briefly, letting the printing thread react
                    // to the cancel before end-job is sent.
                    printLock.wait(10L);
                    printState.set(3);
                } catch (Exception ignored) {
                    //ignore exception
                }
            }
            // End-job is sent whatever the current state is; the state is then fixed at 3, which
            // stops waitProgressResponse's loop.
            sendEndJob();
            printState.set(3);
        }
        PrinterController.getInstance().setIdle(true);
        result = true;
        PrintLog.debug(TAG, fun_name, " end");
        return result;
    }

    @Override
    public int[] getTrimmingArea(int step, int drawOffsetY, double bitmapWidth, double bitmapHeight) {
        // The same padding is removed from both sides of the image, measured against the 672-dot
        // print width.
        int xPadding = BitmapFileUtils.getTrimming(drawOffsetY
                , (int) bitmapWidth
                , (int) bitmapHeight
                , BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES
                , getPrintWidth());
        //defensive code, avoid the padding area is less than 0
        if (xPadding <= 0)
            xPadding = 0;
        // Only positions 1 and 3 carry padding; the other two are always 0.
        return new int[]{0, xPadding, 0, xPadding};
    }

    @Override
    public int mm2Pix(double mm) {
        // Rounds up to whole dots unless the product is already whole within 1e-10: 10 mm gives
        // 118.1 and returns 119, while 0 mm returns 0.
        double height = mm * 11.81;
        return (int) ((height - Math.floor(height)) < 1.0E-10D ? height : (int) height + 1);
    }

    @Override
    public int getPrintWidth() {
        // 672 dots is about 56.9 mm at 11.81 dots per mm.
        return 672;
    }

    @Override
    public void setTotalQuantityOfPrints(int printsTotal) {
        this.pageCount = printsTotal;
    }

    @Override
    public void printPage() {
        // Both flags are cleared first so a previous pause or cancel cannot suppress errors or
        // trigger a cancel for this page.
        isCancel = false;
        pageAwaitProgressStart = false;
        // 打印开始，清空所有忽略的错误
        DataProcess.setIgnoredErrors(new byte[0]);
        PrinterController.getInstance().setIdle(false);
        PageData rasterPage = pageData;
        byte[] slice = rasterPage.data;
        // Margins are measured over dotHeight, and their sum is taken from dotWidth, so dotWidth
        // is the length along which blank space is trimmed.
        mMarginTop = PageBuilder.getTopMargin(slice, rasterPage.dotHeight);
        mMarginBottom = PageBuilder.getBottomMargin(slice, rasterPage.dotHeight);

        // For example, dotWidth 400 with a top margin of 20 and a bottom margin of 30 leaves
        // remainLength 350.
        remainLength = rasterPage.dotWidth - mMarginTop - mMarginBottom;
        PageData page;
        // A bottom margin equal to the whole width means the bitmap is entirely blank; it is
        // replaced by a 60 × 30 blank page so something is still fed.
        if (rasterPage.dotWidth == mMarginBottom) {
            //空白bitmap
            final ArrayList newSchemes = new ArrayList<>();
            // Set to 60 before the range check below, so a blank page passes it.
            remainLength = 60;
            ArrayList scheme = new ArrayList<>();
            scheme.add(PageBuilder.createBlankLine(
                    remainLength,
                    (byte) 0,
                    (byte) 0
            ));
            newSchemes.add(scheme);

            page = PageBuilder.fromRows(newSchemes);
            page.dotWidth = 60;
            page.dotHeight = 30;
            mMarginTop = 30;
        } else {
            page = createPageData(slice, rasterPage.dotHeight, rasterPage.dotWidth, true, true);
        }

        // Margins wider than the page, or nothing left to print, fail with 6145. This happens
        // outside the try, so the state is not set to 4.
        if (mMarginTop > rasterPage.dotWidth ||
                mMarginBottom > rasterPage.dotWidth ||
                remainLength <= 0) {
            throw new JCPrinter.PrinterException(6145);
        }

        // Error 24737 is raised when setTotalQuantityOfPrints was not given a positive total.
        if (pageCount <= 0) {
            throw new JCPrinter.PrinterException(24737);
        }
        try {
            synchronized (printLock) {
                PrintLog.debug("b4", "printPage", "sendPageStart Queue :" + printState);
                // Job start and page number are sent only from state 0; sendPageNumber moves the
                // state to 1 on success, which the next block requires.
                if (printState.get() == 0) {
                    sendPrintStart();
                    sendPageNumber(progressCount, pageCount);
                }

                // This order is the page protocol: notify, margin, size, copy count, rows, end
                // page; each step throws on a non-zero reply.
                if (printState.get() == 1) {
                    notifyPageStart();
                    sendMarginTop(mMarginTop);
                    sendPageSize(page);
                    sendPrintTimes(pageQuantity.remain);
                    sendPrintData(page);
                    sendEndPage();
                    try {
                        // The flag is raised before the short wait because that wait releases
                        // printLock, and a pause or cancel entering then must know a page is in
                        // flight.
                        pageAwaitProgressStart = true;
                        printLock.wait(10L);
                    } catch (InterruptedException ignored) {
                        ignored.printStackTrace();
                    }
                    waitProgressResponse();

                } else {
                    PrintLog.error("h2", "printPage", "failed to send page data cause of wrong state:" + printState.get());
                }
            }
        } catch (JCPrinter.PrinterException e) {
            printState.set(4);
            handleError(e);
        }
    }

    public final void waitProgressResponse() {
        final String TAG = "P1NewPrintTask";
        final String fun_name = "waitProgressResponse";
        PrintLog.debug(TAG, fun_name, "begin");
        // Loops until all prints of the page are reported or the state leaves 1; waitProgress
        // returning false with the state still 1 simply polls again.
        while (pageQuantity != null &&
                !pageQuantity.isFinished() &&
                printState.get() == 1) {
            try {
                waitProgress();
            } catch (JCPrinter.PrinterException e) {
                // After a pause or cancel the error is dropped and the loop rechecks the state,
                // which the interrupting call has moved away from 1.
                if (!isCancel)
                    throw e;
            } catch (Exception e) {
                if (!isCancel)
                    throw e;
            }
        }
        PrintLog.debug(TAG, fun_name, "end");

    }

    public void sendPrintTimes(int times) {
        // A non-zero return code becomes the thrown error and also sets the state to 4.
        int ret = DataSend.printTimesInstructionSend(times, outputStream, inputStream, callback);
        if (ret != 0) {
            throw com.activeandroid.PrintTaskHelper.setStateAndGetError(
                    printState,
                    4,
                    ret);
        }
    }

    public void sendMarginTop(int marginTop) {
        int ret = DataSend.printMarginTopInstructionSend(marginTop, outputStream, inputStream, callback);
        if (ret != 0) {
            throw com.activeandroid.PrintTaskHelper.setStateAndGetError(
                    printState,
                    4,
                    ret);
        }
    }

    @Override
    public void sendPrintData(PageData pageData) {
        // A local copy is counted down, so remainLength itself stays intact for the page size and
        // ribbon length.
        int remain = remainLength;
        int count = 1;
        PageData.PageSegment[] segments = pageData.segments;
        for (PageData.PageSegment segment : segments) {
            PageData.PageLine[] lines = segment.rows;
            for (PageData.PageLine line : lines) {
                this.sendPageLine(line);
            }

            // Checks only run while at least one full interval of length remains; for a
            // remainLength of three intervals plus some rows, checks 1, 2 and 3 follow the first
            // three segments and later segments go unchecked.
            if (remain >= BasePrinterTask.CHECK_DATA_INTERVAL) {
                // check the sent data once per interval of rows
                if (!DataCheck.printCheckData200(outputStream, inputStream, count++, printState.get() == 0)) {
                    throw com.activeandroid.PrintTaskHelper.setStateAndGetError(
                            printState,
                            4,
                            1539);
                }
                // A failed check ends the page with error 1539 and state 4.
                remain -= BasePrinterTask.CHECK_DATA_INTERVAL;
            }
        }
    }

    @Override
    public void sendPrintStart() {
        // Skipped once the job is in state 1, so later pages of the same job do not resend job
        // start; a failure throws 2306 without changing the state.
        if (printState.get() != 1) {
            int ret = DataSend.printStartInstructionSend(outputStream, inputStream);
            if (ret != 0) {
                throw new JCPrinter.PrinterException(2306);
            }
        }
    }

    @Override
    public boolean waitProgress() {
        // 等待进度的时间总共30s
        final int WAIT_PROGRESS_TIME_5S = 300;
        // 300 polls with a 100 ms wait each give the 30-second limit; running out ends in error
        // 5644 with state 4.
        for (int i = 0; i < WAIT_PROGRESS_TIME_5S; i++) {
            byte[] response = DataSend.printWaitPageNumber(outputStream, inputStream);
            // No reply at all is treated like a timeout: error 5644 with state 4.
            if (response == null) {
                throw com.activeandroid.PrintTaskHelper.setStateAndGetError(
                        printState,
                        4,
                        5644);
            }

            // A pause (2) or cancel (3) already in effect ends the wait without an error.
            if (printState.get() == 2 || printState.get() == 3)
            {
                return false;
            }
            // Error replies are looked for first; only a reply without the error header is checked
            // for a page report.
            int pos = indexOfBytes(response, ProtocolConstants.ERROR_STATUS_HEADER);
            if (pos != -1) {
                if (response[pos] == 85
                        && response[pos + 1] == 85
                        && response[pos + 2] == -37) {
                    printState.set(4);
                    // Byte pos + 4 holds the error; when the reply is too short to contain it, the
                    // generic 5644 is thrown instead.
                    if (pos + 4 < response.length) {
                        // map the printer's error byte to the SDK error code
                        switch (response[pos + 4]) {
                            case 14:
                                response[pos + 4] = 13;
                                break;
                            case 15:
                                response[pos + 4] = 12;
                                break;
                            case 10:
                                response[pos + 4] = 20;
                                break;
                        }
                    } else {
                        pageAwaitProgressStart = false;
                        throw new JCPrinter.PrinterException(5644);
                    }
                    pageAwaitProgressStart = false;
                    // The mapped byte is shifted into the high byte of the code, for example 14
                    // becomes 13 and then 13 << 8 = 3328.
                    throw new JCPrinter.PrinterException(response[pos + 4] << 8);
                }
            } else {
                // A page report needs the prefix, the marker byte at pos + 2, and at least six
                // bytes from pos so that the two page-number bytes exist.
                pos = indexOfBytes(response, ProtocolConstants.PROGRESS_LINE_PREFIX);
                if (pos != -1 && response[pos] == 85
                        && response[pos + 1] == 85) {
                    if (response[pos + 2] == -77) {
                        if (response.length >= pos + 6) {
                            // The high byte keeps its sign and the low byte is read unsigned, so
                            // bytes 0x00 and 0x03 give page 3.
                            int page = (response[pos + 4] << 8) + ByteUtil.byte2int(response[pos + 5]);

                            if (page != lastPage) {
                                PrintLog.info("P1NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                                // One reply can report several pages: going from lastPage 1 to
                                // page 3 gives pageJump 2, so two progress callbacks and two
                                // decrements.
                                int pageJump = page - lastPage;
                                lastPage = page;
                                for (int j = 0; j < pageJump; j++) {
                                    progressCount++;
                                    pageQuantity.decrementRemain();
                                    OnPrintProgress p = new OnPrintProgress(pageQuantity.getPageIndex(), pageQuantity.getPrintedCount());
                                    // Each print reports the same ribbon length, derived from the
                                    // trimmed page length.
                                    p.ribbonUsed = convertRibbonLength((double) remainLength);
                                    this.notifyProgress(p);
                                }
                                if (pageQuantity.isFinished()) {
                                    pageAwaitProgressStart = false;
                                }
                                try {
                                    printLock.wait(10L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // A repeated page number falls through to the 100 ms wait below
                                // instead of returning.
                                return true;
                            }
                        }
                    }
                }
            }
            try {
                printLock.wait(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A pause (2, settling at 6) or cancel (3) made during the wait ends it without error.
            if (printState.get() == 2 || printState.get() == 3 || printState.get() == 6) {
                return false;
            }
        }
        throw com.activeandroid.PrintTaskHelper.setStateAndGetError(printState,
                4,
                5644);
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        final String TAG = "g4";
        final String fun_name = "pause";
        PrintLog.debug(TAG, fun_name, "begin, state:" + printState.get());

        // From the error state the job is just ended; failures of the end-job check are ignored
        // and the state stays 2.
        if (printState.get() == 4) {
            synchronized (printLock) {
                try {
                    printState.set(2);
                    DataCheck.checkEndJob(15, outputStream, inputStream);
                } catch (Exception ignored) {
                }
            }
            PrinterController.getInstance().setIdle(true);
            callback.sdkCallback(new OnPrintPause(true));
            return;
        }

        synchronized (printLock) {
            // Outside state 1 no instruction is sent, but the state below still becomes 6 and the
            // pause callback is still sent.
            if (printState.get() == 1) {
                isCancel = true;
                if (pageAwaitProgressStart) {
                    try {
                        DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                    } catch (Exception ex) {
                        PrintLog.info("P1NewPrintTask", "pause", "取消异常cancel");
                        if (ex instanceof JCPrinter.PrinterException) {
                            int errorCode = ((JCPrinter.PrinterException) ex).errorCode;
                            // Error 0x0500 is handed to handleError and the method returns early,
                            // so neither the idle flag nor the pause callback is set; other errors
                            // are ignored.
                            if (errorCode == 0x0500) {
                                handleError((JCPrinter.PrinterException) ex);
                                return;
                            }
                        }
                    }
                    // The short wait releases printLock so the progress loop can see the cancel
                    // before end-job is sent.
                    try {
                        printLock.wait(10L);
                    } catch (Exception ignored) {
                        //ignore exception
                    }
                    // State 2 is set before end-job so waitProgress stops polling during it; 6
                    // follows only if end-job succeeds.
                    try {
                        printState.set(2);
                        sendEndJob();
                        printState.set(6);
                    } catch (Exception ex) {
                        PrintLog.info("P1NewPrintTask", "pause", "取消异常EndJob");
                        if (ex instanceof JCPrinter.PrinterException) {
                            int errorCode = ((JCPrinter.PrinterException) ex).errorCode;
                            if (errorCode == 0x0500) {
                                handleError((JCPrinter.PrinterException) ex);
                                return;
                            }
                        }
                    }
                } else {
                    // With no page awaiting progress there is nothing to cancel, so only the
                    // end-job check is sent.
                    try {
                        PrintLog.debug("P1NewPrintTask", "pause", "未等页码时点暂停直接发总结束");
                        printState.set(2);
                        DataCheck.checkEndJob(15, outputStream, inputStream);
                    } catch (Exception ignored) {
                    }
                }
            }
            // Every path that reaches here, including a failed end-job, leaves the job in state 6.
            printState.set(6);
        }

        PrinterController.getInstance().setIdle(true);
        callback.sdkCallback(new OnPrintPause(true));
        PrintLog.debug(TAG, fun_name, "end, state:" + printState.get());
    }

    @Override
    public void sendEndPage() {
        // A non-zero reply throws 5638 without touching the state; printPage's catch then sets 4.
        int ret = DataCheck.checkEndPage(20, outputStream, inputStream, callback);
        PrintLog.info(BasePrinterTask.class.getCanonicalName(), "sendEndPage", "receive response");
        if (ret != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
    }

    @Override
    public HashSet<Integer> getSupportedErrors() {
        // A new empty set is built on each call.
        return new HashSet<>();
    }

    @Override
    public PageData createPageData(byte[] raster, int height, int width, boolean flipHorizontal, boolean offset) {
        // Passes the fixed 672-dot print width along with the caller's flip and offset flags.
        return PageBuilder.build(raster, height, width, 200, getPrintWidth(), flipHorizontal, offset);
    }

    @Override
    public void startJob(@NonNull GlobalCallback callback, InputStream inputStream, OutputStream outputStream) {
        super.startJob(callback, inputStream, outputStream);
        // Reset after the base setup so page numbering for the new job starts from 0.
        progressCount = 0;
    }

    public double convertRibbonLength(double pixels) {
        // Rounding mode 2 is ROUND_CEILING, so 350 dots gives 350 / 11.81 ≈ 29.636 and rounds up
        // to 29.64 mm.
        BigDecimal decimal = new BigDecimal(pixels / 11.81).setScale(2, 2);
        return decimal.doubleValue();
    }

    @Override
    public void sendPageSize(final PageData pageData) {
        final int retCode;
        // The length sent is the trimmed remainLength, not pageData.dotWidth; for a blank page
        // both are 60.
        retCode = DataSend.sendPageSize(remainLength, pageData.dotHeight, outputStream, inputStream, callback);
        if (retCode != 0) {
            throw com.activeandroid.PrintTaskHelper.setStateAndGetError(
                    printState,
                    4,
                    retCode);
        }
    }

    /**
     * Sent only while the state is not 1; success sets the state to 1, which allows printPage to
     * send page data.
     */
    public void sendPageNumber(int lastPages, int pageCount) {
        if (printState.get() != 1) {
            int ret = DataSend.printPageNumberInstructionSend(lastPages, pageCount, outputStream, inputStream, callback);
            if (ret != 0) {
                throw com.activeandroid.PrintTaskHelper.setStateAndGetError(
                        printState,
                        4,
                        ret);
            }
            printState.set(1);
        }
    }
}
