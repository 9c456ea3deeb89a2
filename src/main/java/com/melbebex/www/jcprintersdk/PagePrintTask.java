/*
 * Drives one label page through a printer over a pair of streams: printPage trims blank margins
 * from the bitmap, rebuilds it for the head, and queues three workers (job start with page number,
 * page data, progress wait) that it then runs in order on the calling thread. Those workers, and
 * pause or cancel requests that arrive while the queue is busy, go into the shared taskQueue and
 * are drained by that same loop. waitProgressResponse keeps re-queuing itself until the page
 * quantity is finished. Every failure sets printState to 4 and throws a PrinterException; pause
 * sets 2, sendPageNumber sets 1, and cancelJob sets 3 while cancelling and 0 when done.
 */
package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shares printState, taskQueue, printLock, pageQuantity, the streams and the callback with its
 * base classes; the page state declared below is passed between printPage and the send and
 * progress methods.
 */
public class PagePrintTask extends NiimbotPrinterTask {

    /**
     * Pages confirmed by progress replies in this job: reset to 0 by startJob, raised once per
     * handled progress reply, and sent as the page index with the job start.
     */
    public int completedPages;
    /**
     * Blank dots at the bottom of the current page, measured by PageBuilder in printPage.
     */
    public int bottomMargin;
    /**
     * Set through setTotalQuantityOfPrints; printPage refuses to print with error 24737 when it is
     * zero or negative.
     */
    public int totalQuantity;
    /**
     * Lazily created shared instance returned by getInstance2.
     */
    public static PagePrintTask instance2;
    /**
     * Set in printPage to dotWidth minus both margins, or to 60 for a blank page; it is the length
     * sent by sendPageSize, the budget for data checks in sendPrintData and the ribbon length
     * reported with progress.
     */
    public int usableLength; // Actual print length (effective for printing)
    public int topMargin;//upper margin

    public PagePrintTask() {
        new ArrayList<>();
    }

    /**
     * Checks for null twice, outside and inside the class lock, so only early callers take the
     * lock and the instance is created inside it.
     */
    public static PagePrintTask getInstance2() {
        if (instance2 == null) {
            synchronized (PagePrintTask.class) {
                if (instance2 == null) {
                    instance2 = new PagePrintTask();
                }
            }
        }
        return instance2;
    }

    @Override
    public void setTotalQuantityOfPrints(int quantity) {
        this.totalQuantity = quantity;
    }

    @Override
    public int getPrintWidth() {
        // Head width in dots; at 11.81 dots per millimetre 664 dots is about 56.2 mm.
        // createPageData and getTrimmingArea both use it.
        return 664;
    }

    @Override
    public float getDotsPerMm() {
        return 11.81f;
    }

    @Override
    public void saveFinishedCount() {
    }

    @Override
    public void printPage() {
        // Resets the ignored-error list to empty before each page.
        DataProcess.setIgnoredErrors(new byte[0]);
        // Marks the controller busy for this page; the finish, pause and cancel paths below set it
        // back to idle.
        PrinterController.getInstance().setIdle(false);//标记生成数据前为空闲
        byte[] bitmapData = pageData.data;
        // 计算上边距和下边距
        topMargin = PageBuilder.getTopMargin(bitmapData, pageData.dotHeight);
        bottomMargin = PageBuilder.getBottomMargin(bitmapData, pageData.dotHeight);

        // 动态计算 usableLength
        usableLength = pageData.dotWidth - topMargin - bottomMargin;

        // Example: dotWidth 400 with a 20-dot top and a 30-dot bottom margin gives usableLength
        // 350.
        PageData pageData1;
        // When the bottom margin spans the whole width, no printable row is left, so a fixed
        // 60-by-30 blank page with a 30-dot top margin is built instead; usableLength stays 60, so
        // the checks below pass.
        if (pageData.dotWidth == bottomMargin) {
            List<List<byte[]>> data = new ArrayList<>();
            usableLength = 60;
            List<byte[]> row = new ArrayList<>();

            row.add(PageBuilder.createBlankLine(usableLength, (byte) 0x00, (byte) 0x00));
            data.add(row);
            pageData1 = PageBuilder.fromRows(data);
            pageData1.dotWidth = 60;
            pageData1.dotHeight = 30;
            topMargin = 30;
        } else {
            PrintLog.debug("c4","printPage","重新组装打印数据开始");
            // Rebuilds the full bitmap rotated clockwise and mirrored left to right at the head
            // width; the top margin and usableLength are sent separately by the page worker.
            pageData1 = createPageData(bitmapData, pageData.dotHeight, pageData.dotWidth, true, true);
            PrintLog.debug("c4","printPage","重新组装打印数据结束");
        }
        try {
            wait(10);
        } catch (Exception e) {
        }
        // 验证边距与打印长度

        if (topMargin > pageData.dotWidth
                || bottomMargin > pageData.dotWidth
                || usableLength <= 0) {
            // Margins wider than the page, or nothing left to print, stop the page with error 6145
            // before anything reaches the printer.
            throw new JCPrinter.PrinterException(6145);
        }
        //校验打印张数
        if (totalQuantity<=0){
            throw new JCPrinter.PrinterException(24737);
        }

        try {
            if (printState.get() == 2) {//防止用户在开始任务的过程中点击了暂停，此时打印状态为2，则直接返回
                PrintLog.debug("c4", "printPage", "\u5f00\u59cb\u4efb\u52a1\u4e4b\u524d\u70b9\u51fb\u4e86\u6682\u505c");
                return;
            }
            //启动标签打印
            taskQueue.add(new PrintWorker("print_start") {

                @Override
                public void run() {
                    PrintLog.debug("c4", "printPage", "print_start Queue :" + printState);
                    // sendPrintStart and sendPageNumber both return early once printState is 1, so
                    // only the first page of a job sends the start and page-number instructions.
                    sendPrintStart();
                    sendPageNumber(completedPages, totalQuantity);
                }
            });
            // Final copy so the anonymous worker can capture the page built above.
            PageData pageData2 = pageData1;
            taskQueue.add(new PrintWorker("print_page") {
                @Override
                public void run() {
                    PrintLog.debug("c4", "printPage", "sendPageStart Queue :" + printState);
                    // Order matters: page start, top margin, page size, copy count, row data, then
                    // end page; each step throws on a non-zero printer reply, which skips the
                    // rest.
                    sendPageStart();
                    sendMarginTop(topMargin);
                    sendPageSize(pageData2);
                    sendPrintTimes(pageQuantity.remain);
                    sendPrintData(pageData2);
                    sendEndPage();
                }
            });
            //查询进度
            taskQueue.add(new PrintWorker("wait_progress") {
                @Override
                public void run() {
                    PrintLog.debug("c4", "printPage", "wait_progress Queue :" + printState);
                    // With notify true the wait re-queues itself after each progress reply, so the
                    // loop below keeps polling until the quantity is finished or an error is
                    // thrown.
                    waitProgressResponse(true);
                }
            });
            // Runs queued workers on the calling thread in insertion order; pause and cancel
            // workers added from other threads while this runs are picked up here too.
            while (!taskQueue.isEmpty()) {
                PrintLog.debug("c4", "printPage", "printState :" + printState);
                ((Runnable) taskQueue.poll()).run();
            }
        } catch (JCPrinter.PrinterException error) {
            // Any failure in a worker drops the remaining queued work and reports the error once
            // through handleError.
            printState.set(4);
            taskQueue.clear();
            handleError(error);
        }
    }

    @Override
    public void sendEndPage() {
        // Waits for the end-page reply, passing 20 as DataCheck's wait argument; any non-zero
        // result becomes error 5638.
        int result = DataCheck.checkEndPage(20, outputStream, inputStream, callback);
        PrintLog.info(BasePrinterTask.class.getCanonicalName(), "sendEndPage", "receive response");
        if (result != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
    }

    @Override
    public PageData createPageData(byte[] data, int height, int width, boolean clockwiseRotate, boolean flipLeftAndRight) {
        // Rotation and flipping are forwarded to PageBuilder together with 200 and the head width
        // from getPrintWidth.
        return PageBuilder.build(data, height, width, 200, getPrintWidth(), clockwiseRotate, flipLeftAndRight);
    }

    @Override
    public void sendPrintStart() {
        // State 1 is set by sendPageNumber after the first page, so later pages skip the start
        // instruction.
        if (printState.get() == 1) {
            return;
        }
        int result = DataSend.printStartInstructionSend(outputStream, inputStream);
        if (result != 0) {
            throw new JCPrinter.PrinterException(2306);
        }
    }

    @Override
    public Object generatePageData(int pageIndex, byte[] imageData, int width, int height, int maxWidth, int widthThreshold, int lengthThreshold, int maxLength, int direction) {
        // Converts maxWidth and lengthThreshold from millimetres to dots after raising each to at
        // least 2 mm; for example maxWidth 1 becomes 2 mm, 23.62 dots, rounded up to 24.
        return super.generatePageData(pageIndex, imageData, width, height, mm2Pix(maxWidth < 2 ? 2 : maxWidth), widthThreshold, mm2Pix(lengthThreshold < 2 ? 2 : lengthThreshold), maxLength, direction);
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLog.info("P1PrintTask","pause","finishedPrintCount:"+finishedPrintCount);
        // An empty queue means no printPage loop is draining it, so the pause is carried out here
        // directly; otherwise a print_pause worker is queued for that loop to run.
        if (taskQueue.isEmpty()) {
            PrintLog.debug("c4", "pause", "isEmpty true");
            // After a failure (state 4) nothing is cancelled: the job end is awaited and the task
            // is marked paused.
            if (printState.get() == 4) {
                waitForPrintFinish();
                PrinterController.getInstance().setIdle(true);
                saveFinishedCount();
                taskQueue.clear();
                printState.set(2);
                if (callback != null) {
                    PrintLog.debug("c4", "pause", "success");
                    PrinterController.getInstance().setIdle(true);
                    callback.sdkCallback(new OnPrintPause(true));
                }
            } else {
                // Under printLock, state becomes 2 before the cancel is sent, so a printPage that
                // has not yet reached its pause check returns early. The cancel goes to the
                // streams passed in here; error 1280 aborts the pause through handleError, and
                // other exceptions are ignored.
                synchronized (printLock) {
                    printState.set(2);
                    try {
                        DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                    } catch (Exception exception) {
                        if (exception instanceof JCPrinter.PrinterException) {
                            JCPrinter.PrinterException printerException = (JCPrinter.PrinterException) exception;
                            if (printerException.errorCode == 1280) {
                                handleError(printerException);
                                return;
                            }
                        }
                    }
                    if (printState.get() != 4) {
                        try {
                            // Reads the last progress reply without re-queuing (notify false) so
                            // the counts are current before the job end is awaited; failures are
                            // only logged.
                            waitProgressResponse(false);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    waitForPrintFinish();
                    PrinterController.getInstance().setIdle(true);
                    saveFinishedCount();
                    taskQueue.clear();
                    if (callback != null) {
                        PrintLog.debug("c4", "pause", "success");
                        callback.sdkCallback(new OnPrintPause(true));
                    }
                }
            }
        } else {
            PrintLog.debug("c4", "pause", "isEmpty false");
            // Runs after workers already queued, so a page being sent finishes first; a refused
            // cancel only reports OnPrintPause(false) and leaves printState unchanged.
            taskQueue.add(new PrintWorker("print_pause") {
                @Override
                public void run() {
                    boolean canceled = cancelPrint();
                    if (canceled) {
                        if (printState.get() != 4) {
                            try {
                                waitProgressResponse(false);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        synchronized (printLock) {
                            printState.set(2);
                            waitForPrintFinish();
                            PrinterController.getInstance().setIdle(true);
                            saveFinishedCount();
                            taskQueue.clear();
                            if (callback != null) {
                                PrintLog.debug("c4", "pause", "success");
                                callback.sdkCallback(new OnPrintPause(true));
                            }
                        }
                    } else {
                        callback.sdkCallback(new OnPrintPause(false));
                        PrintLog.debug("c4", "pause", "fail");
                    }
                }
            });
        }
        PrintLog.info("P1PrintTask","pause","finishedPrintCount:"+finishedPrintCount);
    }

    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        super.resume(inputStream, outputStream);
        PrintLog.info("P1PrintTask", "pause", "finishedPrintCount:" + finishedPrintCount);
    }

    @Override
    public boolean waitForPrintFinish() {
        try {
            // Waits for the job-end reply, passing 15 to DataCheck; the queue is cleared whatever
            // the outcome.
            int result = DataCheck.checkEndJob(15, outputStream, inputStream);
            taskQueue.clear();
            if (result == 0) {
                return true;
            }
            // A non-zero result is reported as error 5632 with print state 3 and false is
            // returned; the finally block sets the controller idle in every case, including when
            // checkEndJob throws.
            if (callback != null) {
                OnPrintError printError = new OnPrintError();
                printError.errorCode = 5632;
                printError.printState = 3;
                callback.sdkCallback(printError);
            }
        } finally {
            PrinterController.getInstance().setIdle(true);
        }
        return false;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream) {
        PrintLog.debug("i2", "cancelJob", "begin---printState:" + printState);
        try {
            synchronized (printLock) {
                // A paused job was already stopped on the printer, so cancelling only resets the
                // state to 0.
                if (printState.get() == 2) {
                    printState.set(0);
                    return true;
                }
            }
            // After a failure the job is only closed, and endJob's result is returned.
            if (printState.get() == 4) {
                boolean success = endJob(outputStream, inputStream);
                printState.set(0);
                PrinterController.getInstance().setIdle(true);
                return success;
            }
            // State 3 marks the cancel in progress while its worker waits in the queue.
            printState.set(3);
            AtomicBoolean result = new AtomicBoolean();
            CountDownLatch latch = new CountDownLatch(1);
            taskQueue.add(new PrintWorker("cancel_job") {
                @Override
                public void run() {
                    // On an accepted cancel the worker reads a final progress reply if copies
                    // remain, ends the job, calls triggerAbort and drops pageQuantity before
                    // resetting to 0; a refused cancel yields false.
                    if (cancelPrint()) {
                        printState.set(1);
                        if (pageQuantity != null && !pageQuantity.isFinished()) {
                            try {
                                waitProgressResponse(false);
                            } catch (JCPrinter.PrinterException e) {
                                //ignore
                            }
                        }
                        endJob(outputStream, inputStream);
                        PrinterController.getInstance().setIdle(true);
                        triggerAbort();
                        pageQuantity = null;
                        taskQueue.clear();
                        printState.set(0);
                        result.set(true);
                    } else {
                        result.set(false);
                    }
                    latch.countDown();
                }
            });
            // When the cancel worker is the only queued item it runs here on the caller's thread;
            // otherwise the caller waits up to 5 seconds for the printPage loop to run it and
            // returns false if it has not by then.
            if (taskQueue.size() == 1) {
                ((Runnable) taskQueue.poll()).run();
            } else {
                try {
                    latch.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            PrintLog.debug("i2", "cancelJob", "end");
            return result.get();
        } finally {
            PrinterController.getInstance().setIdle(true);
        }
    }

    @Override
    public void startJob(@NonNull GlobalCallback callback, InputStream inputStream, OutputStream outputStream) {
        // Queued work from an earlier job is dropped after the base start, and the page counter
        // restarts at 0.
        super.startJob(callback, inputStream, outputStream);
        taskQueue.clear();
        completedPages = 0;
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream) {
        boolean ret = true;
        try {
            // A PrinterException from waitForPrintFinish goes to handleError and is reported as
            // false instead of propagating.
            ret = waitForPrintFinish();
            PrinterController.getInstance().setIdle(true);
        } catch (JCPrinter.PrinterException exception) {
            handleError(exception);
            ret = false;
        }
        return ret;
    }

    public void sendPrintTimes(int printTimes) {
        // Sends how many copies of the current page to print; printPage passes
        // pageQuantity.remain. A non-zero reply sets state 4 and is thrown as the error code
        // itself.
        int result = DataSend.printTimesInstructionSend(printTimes, outputStream, inputStream, callback);
        if (result != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(result);
        }
    }

    public void sendPageNumber(int pageIndex, int totalQuantity) {
        if (printState.get() == 1) {
            return;
        }
        // pageIndex is completedPages, the pages already confirmed in this job, sent with the
        // total; success moves printState to 1.
        int printResult = DataSend.printPageNumberInstructionSend(pageIndex, totalQuantity, outputStream, inputStream, callback);
        if (printResult != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(printResult);
        }
        printState.set(1);
    }

    @Override
    public void sendPageSize(PageData pageData) {
        // The page length sent is usableLength (margins removed, or 60 for a blank page), with
        // pageData.dotHeight as the other dimension.
        int size = DataSend.sendPageSize(usableLength, pageData.dotHeight, outputStream, inputStream, callback);
        if (size != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(size);
        }
    }

    @Override
    public void sendPrintData(PageData pageData) {
        // Page length not yet covered by a data check.
        int remainLength = usableLength;
        int checkIndex = 1;
        for (PageData.PageSegment block : pageData.segments) {
            for (PageData.PageLine line : block.rows) {
                sendPageLine(line);
            }
            // after every full check interval the printer has to confirm the data received so far
            if (remainLength >= BasePrinterTask.CHECK_DATA_INTERVAL) {
                // Example: if usableLength is 2.5 check intervals, checks 1 and 2 follow the first
                // two segments and later segments get none, since only half an interval remains.
                int nextIndex = checkIndex + 1;
                // The last argument is true only when printState is 0; a failed check stops the
                // page with error 1539.
                boolean checked = DataCheck.printCheckData200(outputStream, inputStream, checkIndex, printState.get() == 0);
                remainLength -= BasePrinterTask.CHECK_DATA_INTERVAL;
                if (!checked) {
                    printState.set(4);
                    throw new JCPrinter.PrinterException(1539);
                }
                checkIndex = nextIndex;
            }
        }
    }

    public void sendMarginTop(int marginTop) {
        // Sends the trimmed top margin in dots; a non-zero reply sets state 4 and is thrown as
        // that code.
        int result = DataSend.printMarginTopInstructionSend(marginTop, outputStream, inputStream, callback);
        if (result != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(result);
        }
    }

    @Override
    public boolean cancelPrint() {
        try {
            // True only for a zero reply; any exception, including a PrinterException, is logged
            // and treated as a refused cancel.
            int result = DataSend.cancelPrintInstructionSend(outputStream, inputStream);
            if (result != 0) {
                return false;
            }
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    public double pixToMm(double pix) {
        // Divides by 11.81 dots per millimetre and rounds up to two decimals; for example 590 dots
        // is 49.9577 mm, reported as 49.96.
        return new BigDecimal(pix / 11.81).setScale(2, BigDecimal.ROUND_CEILING).doubleValue();
    }

    @Override
    public int[] getTrimmingArea(int scaleRatio, int screenWidth, double labelWidth, double labelHeight) {
        // Both sides are trimmed by the same amount, clamped to 0 when getTrimming returns zero or
        // less, and returned as {0, r, 0, r}.
        int result = BitmapFileUtils.getTrimming(screenWidth, (int) labelWidth, (int) labelHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (result <= 0) {
            result = 0;
        }
        return new int[]{0, result, 0, result};
    }

    public final ProgressInfo parsePageCount(byte[] data) {
        PrintLog.info("P1PrintTask", "checkPrintQuantity",
                "SDK-\u529f\u80fd\u6d4b\u8bd5-\u89e3\u6790\u9875\u7801\u6570\u636e-\u6570\u636e\u4e3a:"
                + ByteUtil.toHexLog(data));
        int length = data.length;
        // Searches the whole buffer for the first page-progress header; pageCount stays -1 when
        // the header is missing or the buffer ends before its sixth byte.
        int start = findBytes(data, ProtocolConstants.PAGE_PROGRESS_HEADER, 0, data.length);
        int pageCount = -1;
        if (start != -1) {
            // the page count follows the header as a big-endian 16-bit value at offsets 4 and 5
            int lowIndex = start + 5;
            if (lowIndex < data.length) {
                start += 4;
                // Example: 0x01 at offset 4 and 0x02 at offset 5 give 1 * 256 + 2 = 258.
                int high = ByteUtil.byte2int(data[start]) * 256;
                pageCount = ByteUtil.byte2int(data[lowIndex]) + high;
            }
        }
        PrintLog.info("P1PrintTask", "checkPrintQuantity",
                "SDK-\u529f\u80fd\u6d4b\u8bd5-\u89e3\u6790\u9875\u7801\u6570\u636e-\u89e3\u6790\u5b8c\u6210\u9875\u7801\u4e3a:"
                + pageCount);
        // quantityIndex is not set here; readProgressResponse fills it after parsing.
        return new ProgressInfo(pageCount, new byte[0]);
    }

    @Override
    public void waitProgressResponse(boolean notify) {
        PrintLog.info("c4", "waitProgress", "beginisContinue:" + notify + "   finishedPrintCount:" + finishedPrintCount);
        // Without a page quantity there is nothing to track, as after cancelJob has cleared it.
        if (null == pageQuantity) {
            PrintLog.debug("c4", "waitProgress", "null == pagePrintTask");
            return;
        }
        ProgressInfo progressInfo = null;
        // A re-queued wait (notify true) stops once printState leaves 1, as after a pause; the
        // single reads from pause and cancel (notify false) go ahead in any state.
        if (printState.get() != 1) {
            if (notify) {
                return;
            }
        }
        progressInfo = readProgressResponse(notify);
        if (progressInfo == null) {
            return;
        }
        int printedCount = progressInfo.progressValue;

        if (-1 == printedCount) {
            return;
        }
        // A count above the page quantity only decrements the remaining copies; otherwise remain
        // is set to the reported count minus finishedPrintCount, so 5 reported with 3 finished
        // sets 2.
        if (printedCount > pageQuantity.quantity) {
            pageQuantity.decrementRemain();
        } else {
            pageQuantity.setRemain(printedCount - finishedPrintCount);
        }
        OnPrintProgress progress = new OnPrintProgress(pageQuantity.getPageIndex(), pageQuantity.getPrintedCount());
        // Ribbon use is the page's usableLength converted to millimetres.
        progress.ribbonUsed = pixToMm(usableLength);
        notifyProgress(progress);
        completedPages++;
        // Once the quantity is finished, finishJob runs and no further wait is queued.
        if (pageQuantity.isFinished()) {
            finishJob();
            return;
        }
        if (!notify) {
            return;
        }
        // An abnormal reply found next to a valid count is thrown, on the notifying path only, as
        // its index shifted left by 8; index 3 becomes error 768.
        if (progressInfo.quantityIndex != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(progressInfo.quantityIndex << 8);
        }
        // Re-queues itself so the printPage loop reads the next progress reply.
        taskQueue.add(new PrintWorker("wait_progress") {
            @Override
            public void run() {
                waitProgressResponse(true);
            }
        });
    }

    @Override
    public ProgressInfo readProgressResponse(boolean notify) {
        try {
            // Blocks until bytes arrive or the wait gives up, then reads everything currently
            // available in one buffer.
            waitPrintQuantityResponse2(0, 0, notify);
            byte[] data = new byte[inputStream.available()];
            DataSend.readData(inputStream, data);
            ProgressInfo progress = parsePageCount(data);
            PrintLog.debug("c4", "waitPrintQuantityResponse", "progress is null "
                    + (progress.progressValue == -1));
            // Keeps the last of the eight abnormal replies found in the buffer; a valid count is
            // still returned with it.
            for (int i = 1; i <= 8; i++) {
                byte[] hex = DataGenerator.generateAbnormalResponse(i);
                if (DataCheck.isContainData(data, hex)) {
                    progress.quantityIndex = i;
                }
            }
            if (progress.progressValue != -1) {
                return progress;
            }
            // Without a count, the first abnormal reply found ends printing as error i << 8; with
            // neither, null is returned and the caller skips this reply.
            for (int i = 1; i <= 8; i++) {
                byte[] hex = DataGenerator.generateAbnormalResponse(i);
                if (DataCheck.isContainData(data, hex)) {
                    printState.set(4);
                    throw new JCPrinter.PrinterException(i << 8);
                }
            }
        } catch (IOException exception) {
            // A read failure is reported as error 5632.
            printState.set(4);
            throw new JCPrinter.PrinterException(5632);
        }
        PrintLog.debug("c4", "waitPrintQuantityResponse", "progress return null");
        return null;
    }

    public void waitPrintQuantityResponse2(int i, int waitTime, boolean isContinue) throws IOException {
        PrintLog.debug("c4", "waitPrintQuantityResponse", "begin");
        // Polls inputStream.available() every 40 ms for up to 500 tries, about 20 seconds, and
        // stops as soon as bytes are available; a non-zero waitTime passed in returns at once.
        while (waitTime == 0) {
            waitTime = inputStream.available();
            i++;
            try {
                if (i <= 500) {
                    Thread.sleep(40);
                    continue;
                }
                PrintLog.debug("c4", "waitPrintQuantityResponse", "timeout");
                // On timeout only state 1 raises error 5644; in any other state the method returns
                // and the caller reads whatever is there.
                if (printState.get() == 1) {
                    printState.set(4);
                    throw new JCPrinter.PrinterException(5644);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait with state 4 and restores the thread's interrupt
                // flag.
                printState.set(4);
                PrintLog.debug("c4", "waitPrintQuantityResponse","InterruptedException");
                Thread.currentThread().interrupt();
            }
            break;
        }
    }

    @Override
    public HashSet<Integer> getSupportedErrors() {
        // Returns a new empty set on each call.
        return new HashSet<>();
    }

    @Override
    public int mm2Pix(double length) {
        double value = length * 11.81;
        int intValue = (int) value;
        // Rounds up unless the fractional part is below 1e-10, which absorbs floating-point noise;
        // 10 mm is 118.1 dots, returned as 119.
        return value - Math.floor(value) >= 1.0E-10d ? intValue + 1 : intValue;
    }
}
