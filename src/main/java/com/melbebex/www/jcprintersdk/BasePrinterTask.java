package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.bean.OnPrintResume;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the print tasks of this SDK's own printers. A job: startJob, then one page per
 * commitData (printPage: print start once, page start, size, copies, the page's rows, page end,
 * then the printer's progress reports), then endJob or cancelJob. printState: 0 idle, 1 printing,
 * 2 paused, 3 cancelled, 4 error, 5 page done.
 */
public class BasePrinterTask implements PrintTask {
    /**
     * Rows between two data checks.
     */
    public static final int CHECK_DATA_INTERVAL = 200;
    /**
     * Rows of one segment of a page.
     */
    public static final int MAX_SEGMENT_HEIGHT = 200;

    /**
     * Atomic because pause, resume and cancelJob change it from other threads while a page prints.
     */
    public final AtomicInteger printState = new AtomicInteger(0);
    /**
     * Held while page commands are sent and during each progress poll; cancelJob takes it too, so
     * a cancel never interleaves with a send.
     */
    public final Object printLock = new Object();
    public OutputStream outputStream;
    public InputStream inputStream;
    public GlobalCallback callback;
    public PageQuantity pageQuantity;
    public PageData pageData;
    /**
     * 1: endJob waits for the printer to finish every label.
     */
    public int endJobMode = 0;
    /**
     * Waits longer between progress polls.
     */
    public boolean slowPrint = false;
    /**
     * Progress polls without news before the job fails with 5644.
     */
    public int timeoutLimit = 200;
    /**
     * Labels the printer has reported in this job; compared with the printer's job-wide counter,
     * so it is reset only in startJob.
     */
    private int printedInJob;

    @Override
    public void startJob(@NonNull GlobalCallback callback, InputStream inputStream, OutputStream outputStream) {
        this.callback = callback;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        // State 0 makes the next printPage send print start again.
        printState.set(0);
        pageQuantity = null;
        endJobMode = 0;
        printedInJob = 0;
    }

    @Override
    public void setTotalQuantityOfPrints(int total) {
    }

    /**
     * The rendered page (4 bytes a dot, bytes 1 to 3 RGB, width x height) as a page of this
     * printer: trimmed to the head (getTrimmingArea; margins in mm turn white), one byte a dot
     * (0 black, 0xFF white), with its rows framed by createPageData.
     */
    @Override
    public Object generatePageData(int rotate, byte[] data, int width, int height, int topMm, int leftMm,
                                   int bottomMm, int rightMm, int labelType) {
        // Four bytes a dot are needed; shorter data fails with 6656 before any work.
        if (data == null || data.length < width * height * 4) {
            throw new JCPrinter.PrinterException(6656);
        }
        int[] trim = getTrimmingArea(labelType, rotate, width, height);
        // Example: width 400 trimmed by 8 on each side gives 384, exactly the default head width.
        int across = width - trim[1] - trim[3];
        int rows = height - trim[0] - trim[2];
        if (across <= 0 || rows <= 0 || across > getPrintWidth()) {
            throw new JCPrinter.PrinterException(6147);
        }
        // Margins are taken on the trimmed page: 2 mm at 8 dots a mm is 16 dots.
        int top = mm2Pix(topMm), left = mm2Pix(leftMm), bottom = mm2Pix(bottomMm), right = mm2Pix(rightMm);
        byte[] dots = new byte[across * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < across; x++) {
                // Byte 0 of each dot is never read; trim[0] and trim[1] shift into the rendered
                // page.
                int p = ((y + trim[0]) * width + x + trim[1]) * 4;
                boolean margin = x < left || x >= across - right || y < top || y >= rows - bottom;
                // Only pure white (all three bytes 0xFF, which is -1 as a signed byte) stays
                // white; any other colour prints black.
                boolean white = data[p + 1] == -1 && data[p + 2] == -1 && data[p + 3] == -1;
                dots[y * across + x] = margin || white ? (byte) 0xFF : 0;
            }
        }
        PageData page = createPageData(dots, across, rows, false, true);
        // ConfigWriter.buildImageParam reads these dots back from page.data.
        page.data = dots;
        page.rotate = rotate;
        // Sizes come from the untrimmed page: 400 dots at 8 a mm is 50 mm.
        page.mmWidth = width / (double) getDotsPerMm();
        page.mmHeight = height / (double) getDotsPerMm();
        return page;
    }

    /**
     * Frames the rows of a page (see PageBuilder.build).
     */
    public PageData createPageData(byte[] data, int across, int rows, boolean trim, boolean center) {
        return PageBuilder.build(data, across, rows, MAX_SEGMENT_HEIGHT, getPrintWidth(), trim, center);
    }

    @Override
    public void commitData(PageQuantity pageQuantity, String name, String serial) {
        this.pageQuantity = pageQuantity;
        this.pageData = (PageData) pageQuantity.payload;
        printPage();
    }

    @Override
    public PageQuantity getPagePrintTask() {
        return pageQuantity;
    }

    @Override
    public int getPageIndex() {
        // 0 until a page has been committed, and again after cancelJob.
        return pageQuantity == null ? 0 : pageQuantity.getPageIndex();
    }

    /**
     * Prints pageData, pageQuantity.remain times, and reports each label as the printer counts it.
     */
    public void printPage() {
        try {
            DataProcess.setIgnoredErrors(new byte[0]);
            if (isIdleManaged()) {
                PrinterController.getInstance().setIdle(false);
            }
            synchronized (printLock) {
                // Only state 0 sends print start; it moves the state to 1, without which the loop
                // below never runs.
                if (printState.get() == 0) {
                    sendPrintStart();
                }
                // Remain 3 gives three sends of one copy each for direct print, otherwise one send
                // of three copies.
                int sends = isDirectPrint() ? pageQuantity.remain : 1;
                // Stops before the next send once pause or cancel has changed the state.
                for (int i = 0; i < sends && printState.get() == 1; i++) {
                    sendPageStart();
                    sendPageSize(pageData);
                    sendPrintTimes(isDirectPrint() ? 1 : pageQuantity.remain);
                    sendPrintData(pageData);
                    sendEndPage();
                }
            }
            // Outside the lock, so pause and cancelJob can take it between polls.
            waitForPrintFinish();
        } catch (JCPrinter.PrinterException e) {
            // Set before handleError so the error report carries state 4.
            printState.set(4);
            handleError(e);
        }
    }

    /**
     * Polls the printer's progress (55 55 B3, the labels printed in the job in bytes 4 and 5)
     * until the page has all its labels; an error report fails the job. False when paused or
     * cancelled first.
     */
    public boolean waitForPrintFinish() {
        int quiet = 0;
        // Local copy, so cancelJob clearing pageQuantity cannot null it mid-loop.
        PageQuantity page = pageQuantity;
        if (page == null) {
            return false;
        }
        while (!page.isFinished()) {
            byte[] reply;
            synchronized (printLock) {
                // Checked under the lock, so no poll is sent after cancelJob has started.
                if (printState.get() != 1) {
                    return false;
                }
                reply = DataSend.printWaitPageNumber(outputStream, inputStream);
            }
            if (reply == null) {
                throw new JCPrinter.PrinterException(5632);
            }
            int e = DataResloveUtil.getByteIndexOf(reply, ProtocolConstants.ERROR_STATUS_HEADER);
            // The code byte sits 4 after the header; a code of 0 is reported as 65280.
            if (e != -1 && reply.length > e + 4) {
                int code = DataProcess.getCallBackErrorCode(reply[e + 4]);
                throw new JCPrinter.PrinterException(code == 0 ? 65280 : code);
            }
            int i = DataResloveUtil.getByteIndexOf(reply, ProtocolConstants.PROGRESS_LINE_PREFIX);
            // Big-endian counter: 0x01 then 0x2C gives 300. Without a progress line nothing new is
            // counted.
            int printed = i != -1 && reply.length > i + 5
                    ? ByteUtil.byte2int(reply[i + 4]) << 8 | ByteUtil.byte2int(reply[i + 5]) : printedInJob;
            // Catches up one label at a time when the printer counted several since the last poll;
            // any progress restarts the quiet count.
            for (; printedInJob < printed; printedInJob++) {
                page.decrementRemain();
                notifyProgress(new OnPrintProgress(page.getPageIndex(), page.getPrintedCount()));
                quiet = 0;
            }
            // At 50 ms a poll, 200 quiet polls is at least 10 s; slowPrint makes it at least 100
            // s.
            if (++quiet > timeoutLimit) {
                throw new JCPrinter.PrinterException(5644);
            }
            sleep(slowPrint ? 500 : 50);
        }
        return true;
    }

    public void sendPrintStart() {
        if (DataSend.printStartInstructionSend(outputStream, inputStream) != 0) {
            throw new JCPrinter.PrinterException(2306);
        }
        // Printing starts only once the printer has accepted print start.
        printState.set(1);
    }

    public void sendPageStart() {
        if (DataSend.printPageStartInstructionSend(outputStream, inputStream, callback) != 0) {
            throw new JCPrinter.PrinterException(5637);
        }
    }

    public void sendPageSize(PageData pageData) {
        if (DataSend.sendPageSize(pageData.dotWidth, pageData.dotHeight, outputStream, inputStream, callback) != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    public void sendPrintTimes(int times) {
        int result = DataSend.printTimesInstructionSend(times, outputStream, inputStream, callback);
        if (result != 0) {
            // A negative result becomes 5642; a positive one is passed on as the error code.
            throw new JCPrinter.PrinterException(result < 0 ? 5642 : result);
        }
    }

    /**
     * Writes the page's rows, segment by segment; the printer must confirm the rows of each.
     */
    public void sendPrintData(PageData pageData) {
        int rows = 0;
        for (PageData.PageSegment segment : pageData.segments) {
            // The shared send lock covers a segment's rows and their check, so no other sender's
            // bytes come between.
            synchronized (DataSend.sendDataLock) {
                for (PageData.PageLine line : segment.rows) {
                    sendPageLine(line);
                    // The count runs across the whole page; each check gets the total so far.
                    rows += line.length;
                }
                if (DataCheck.printCheckDataDataResend(outputStream, inputStream, rows, printState.get() == 0) != 1) {
                    throw new JCPrinter.PrinterException(1539);
                }
            }
        }
    }

    public void sendPageLine(PageData.PageLine line) {
        try {
            outputStream.write(line.bytes);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    public void sendEndPage() {
        if (DataCheck.checkEndPage(20, outputStream, inputStream, callback) != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
    }

    /**
     * Reports the error (with the state) and leaves the printer idle.
     */
    public void handleError(JCPrinter.PrinterException e) {
        // Idle is set before the error is reported.
        PrinterController.getInstance().setIdle(true);
        if (callback != null) {
            callback.sdkCallback(new OnPrintError(e.errorCode, printState.get()));
        }
    }

    public void notifyProgress(OnPrintProgress progress) {
        if (callback != null) {
            callback.sdkCallback(progress);
        }
    }

    /**
     * A page is under way.
     */
    public void notifyPageStart() {
        PrinterController.getInstance().setIdle(false);
    }

    /**
     * Ends the job on the printer once it has stopped; true when it confirms.
     */
    public boolean sendEndJob() {
        boolean ended = DataCheck.checkEndJob(15, outputStream, inputStream) == 0;
        PrinterController.getInstance().setIdle(true);
        return ended;
    }

    /**
     * Tells the printer to stop printing; true when it confirms.
     */
    public boolean cancelPrint() {
        return DataSend.cancelPrintInstructionSend(outputStream, inputStream) == 0;
    }

    /**
     * The page's labels are all printed.
     */
    public void finishJob() {
        printState.set(5);
        PrinterController.getInstance().setIdle(true);
    }

    /**
     * The job was cancelled on the printer.
     */
    public void triggerAbort() {
        if (callback != null) {
            callback.sdkCallback(new com.melbebex.www.jcprintersdk.bean.OnPrintCancel());
        }
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        printState.set(2);
        DataSend.sendPauseOrResume(true, outputStream, inputStream, callback);
        PrinterController.getInstance().setIdle(true);
        if (callback != null) {
            callback.sdkCallback(new OnPrintPause(true));
        }
    }

    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        PrinterController.getInstance().setIdle(false);
        DataSend.sendPauseOrResume(false, outputStream, inputStream, callback);
        printState.set(1);
        if (callback != null) {
            callback.sdkCallback(new OnPrintResume(true));
        }
    }

    /**
     * Cancels on the printer and waits for it to stop.
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream) {
        // Set before taking the lock, so the send loop and the progress wait stop at their next
        // check and release it.
        printState.set(3);
        synchronized (printLock) {
            boolean cancelled = cancelPrint();
            sendEndJob();
            // Back to 0 so the next page sends print start again.
            printState.set(0);
            pageQuantity = null;
            PrinterController.getInstance().setIdle(true);
            return cancelled;
        }
    }

    /**
     * Waits for the printer to finish the job (longer in endJobMode 1).
     */
    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream) {
        int result = DataCheck.checkEndJob(endJobMode == 1 ? 30 : 15, outputStream, inputStream);
        printState.set(0);
        PrinterController.getInstance().setIdle(true);
        return result == 0;
    }

    /**
     * Dots for mm, rounded up unless whole within 1e-10.
     */
    @Override
    public int mm2Pix(double mm) {
        double dots = mm * getDotsPerMm();
        // 1.1 mm at 8 a mm is 8.8, giving 9; 2.5 mm is exactly 20, giving 20.
        return dots - Math.floor(dots) >= 1.0E-10 ? (int) dots + 1 : (int) dots;
    }

    public float getDotsPerMm() {
        return 8f;
    }

    /**
     * Dots of the print head.
     */
    public int getPrintWidth() {
        return 384;
    }

    /**
     * Dots cut from the top, left, bottom and right of a rendered page: the excess over the head
     * shared by both sides, and getLabelWidth(labelType) mm at the bottom.
     */
    public int[] getTrimmingArea(int labelType, int rotate, double width, double height) {
        // Width and height are cut to whole dots before the trim is worked out.
        int trim = BitmapFileUtils.getTrimming(rotate, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        // Nothing is cut from the top; the bottom cut is in mm, turned into dots.
        return new int[]{0, trim, mm2Pix(getLabelWidth(labelType)), trim};
    }

    /**
     * Millimetres of a label type that the printer cannot print (none).
     */
    public double getLabelWidth(int labelType) {
        return 0;
    }

    /**
     * Error bytes this printer may report while printing.
     */
    public HashSet<Integer> getSupportedErrors() {
        return new HashSet<>();
    }

    /**
     * Prints each label as a page of its own.
     */
    public boolean isDirectPrint() {
        return false;
    }

    /**
     * Whether a job marks the printer busy (PrinterController).
     */
    public boolean isIdleManaged() {
        return true;
    }

    /**
     * Index of key in main between start and end, when at least one byte follows it; else -1.
     */
    public int findBytes(byte[] main, byte[] key, int start, int end) {
        if (main == null || key == null || main.length == 0 || key.length == 0) {
            return -1;
        }
        end = Math.min(end, main.length);
        // A match must end before the last byte in range: with a 2-byte key and end 10, the last
        // start tried is 7.
        for (int i = start; i + key.length < end; i++) {
            int j = 0;
            while (j < key.length && main[i + j] == key[j]) {
                j++;
            }
            if (j == key.length) {
                return i;
            }
        }
        return -1;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the sleep then ends early and the caller carries on.
            Thread.currentThread().interrupt();
        }
    }
}
