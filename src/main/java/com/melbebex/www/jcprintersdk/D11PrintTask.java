/*
 * Runs a print job for one printer model over raw input and output streams, adding page commands,
 * progress polling, pause and cancel on top of BasePrinterTask. printPage sends the job start
 * once, then, holding the shared lock, sends the hardware check, page start, size, copy count,
 * image data and page end, and polls the input stream for page-number replies until the page's
 * quantity is finished or the state leaves 1. The integer printState shared with the base class
 * drives every loop: 0 initial, 1 started, 2 paused, 3 cancelled, 4 error. pause and cancelJob
 * take the same lock, and currentPage and pausePage hold the last page number the printer reported
 * and its value when pause was asked for.
 */
package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;

import com.activeandroid.PrintTaskHelper;
import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.controller.OldPrinter;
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

/**
 * Print task for the D11 label printer.
 */
public class D11PrintTask extends BasePrinterTask {
    /**
     * Shared instance, created lazily by getInstance.
     */
    public static D11PrintTask instance;

    /**
     * Value of currentPage captured by pause; waitPrintQuantityResponse stops waiting once the
     * printer reports a page number beyond it.
     */
    public int pausePage = 0;
    /**
     * Last page number parsed from a progress reply, written by waitProgressResponse and
     * waitPrintQuantityResponse and cleared by resume and cancelJob.
     */
    public int currentPage = 0;
    /**
     * Monitor shared by printPage, pause, cancelJob and both progress loops; printPage's finally
     * block notifies it so every thread waiting on it wakes.
     */
    public final Object lock = new Object();

    /**
     * The unsynchronised null test skips locking once the instance exists, and the second test
     * inside the class lock keeps two racing callers from each creating one.
     */
    public static D11PrintTask getInstance() {
        if (instance == null) {
            synchronized (D11PrintTask.class) {
                if (instance == null) {
                    instance = new D11PrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * Wait until data is available on the stream, for at most 1000 polls of 10 ms.
     *
     * @param inputStream inputStream
     */
    public final void waitForData(InputStream inputStream, int cnt, int available) throws IOException {
        // Exits as soon as bytes are available or the state becomes 4; if the caller passes a
        // nonzero available the loop is skipped. With cnt starting at 0, the 1001st pass throws
        // error code 5644, so the wait lasts about 1000 × 10 ms = 10 s.
        while (available == 0 && printState.get() != 4) {
            available = inputStream.available();
            cnt++;
            try {
                if (cnt > 1000) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public float getDotsPerMm() {
        // Resolution given to the base class: 8 dots per millimetre.
        return 8f;
    }

    @Override
    public int getPrintWidth() {
        return 96;
    }

    @Override
    public int[] getTrimmingArea(int width, int height, double lw, double lh) {
        // lw and lh are truncated to int, so 40.9 becomes 40. The same trim amount goes into the
        // second and fourth entries of the area; a result of zero or less means no trimming and
        // all four entries are 0.
        int d11ImageCutPix = BitmapFileUtils.getTrimming(height, (int) lw, (int) lh, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (d11ImageCutPix > 0) {
            return new int[]{0, d11ImageCutPix, 0, d11ImageCutPix};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }


    @Override
    public void setTotalQuantityOfPrints(int qty) {
        //D11不需要
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream) {
        // Selects end-job mode 1 before the base class's end-job sequence runs.
        endJobMode = 1;
        return super.endJob(outputStream, inputStream);
    }

    @Override
    public void printPage() {
        PrintLog.debug("g3", "printPage", "begin");
        try {
            // Marked busy here; pause and cancelJob set idle back to true.
            PrinterController.getInstance().setIdle(false);
            // Set and ignore errors
            DataProcess.setIgnoredErrors(new byte[]{0x0A});
            // If sendPrintStart moves the state to 1, the same call goes straight on into the page
            // block below; otherwise no page data is sent.
            if (printState.get() == 0) {
                // initialization state
                sendPrintStart();
            }
            if (printState.get() == 1) {
                // Job started: send the page data while holding the lock
                synchronized (lock) {
                    // Commands go out in this order while the lock is held, so pause and cancelJob
                    // cannot take the lock mid-page; waitProgressResponse then blocks until the
                    // page's copies are reported or the state leaves 1.
                    checkHardware();
                    sendPageStart();
                    sendPageSize(pageData);
                    sendPrintTimes(pageQuantity.quantity);
                    sendPrintData(pageData);
                    sendEndPage();
                    waitProgressResponse();
                    // Paused or cancelled
                    if (printState.get() == 2 || printState.get() == 3) {
                        // wait releases the lock for up to 10 ms, letting a pausing or cancelling
                        // thread blocked on it proceed.
                        try {
                            lock.wait(10);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (JCPrinter.PrinterException jcex) {
            // Any printer error puts the task into state 4 before handleError processes it.
            printState.set(4);
            handleError(jcex);
        } finally {
            // Runs on success and on error, so threads waiting on the lock always wake.
            synchronized (lock) {
                lock.notifyAll();
            }
            PrintLog.debug("g3", "printPage", "end");
        }
    }

    @Override
    public void sendPageStart() {
        // Any nonzero result stops the job: the exception returned for state 4 and code 5637 is
        // thrown.
        int re = DataSend.printPageStartInstructionSend(outputStream, inputStream, 16, this.callback);
        if (re != 0) {
            throw PrintTaskHelper.setStateAndGetError(this.printState, 4, 5637);
        }
        PrintLog.info("D11PrintTask", "sendPageStart", "页开始成功");
    }

    public boolean cancelPrint() {
        // Send cancel and exhaust print instructions
        int ret = DataSend.cancelPrintInstructionSend(outputStream, inputStream);
        // True only when the cancel instruction returned 0.
        return ret == 0;
    }

    public void checkHardware() {
        // The version comes from OldPrinter.sPrinterInfo; sendAllowPrintClear returns 0 without
        // sending anything for versions below 3, and that passes the check like any value other
        // than -3 and -1.
        String hardwareVer = OldPrinter.sPrinterInfo.getPrinterHardwareVersion();
        int ret = this.sendAllowPrintClear(hardwareVer, this.outputStream, this.inputStream, this.callback);
        if (ret == -3) {
            // -3 is passed on unchanged as the error code, while -1 becomes code 5632.
            throw new JCPrinter.PrinterException(ret);
        } else if (ret == -1) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream) {
        PrintLog.debug("g3", "cancelJob", "begin");
        try {
            // This can get the lock while waitProgressResponse sits in lock.wait(10); once state 3
            // is set, that loop, which only runs in state 1, ends when it gets the lock back.
            synchronized (lock) {
                printState.set(3);
                // Cancel the job and wait for the page number
                boolean waitPaging;
                try {
                    waitPaging = waitForEndPrint(outputStream, inputStream);
                } catch (Exception e) {
                    PrintLog.debug("D11PrintTask", "cancelJob", "取消任务结束和等待页码抛出异常ErrorCode.COMMUNICATION_EXCEPTION");
                    throw new JCPrinter.PrinterException(5632);
                }
                this.pausePage = 0;
                this.currentPage = 0;
                return waitPaging;
            }
        } finally {
            // Clear ignored errors
            DataProcess.setIgnoredErrors(new byte[0]);
            super.pageQuantity = null;
            PrinterController.getInstance().setIdle(true);
            this.pausePage = 0;
            this.currentPage = 0;
            PrintLog.debug("g3", "cancelJob", "end");
        }
    }


    /**
     * Wait and check the print quantity for a cancelled print job.
     *
     * @param outputStream outputStream
     * @param inputStream  inputStream
     */
    public boolean waitForEndPrint(OutputStream outputStream, InputStream inputStream) throws InterruptedException {
        // First phase sends the cancel instruction at most twice, counting any progress frame and
        // stopping early when the cancel reply has status 1. Second phase polls the end-print
        // instruction up to 100 times, 100 ms apart, returning true on an end reply with status 1
        // and false after about 10 s.
        PrintLog.debug("D11PrintTask", "endPrintWaitPage", "begin");
        int bkapReTryCount = 2;
        // Send the cancel instruction, up to two times
        int i;
        for (i = 0; i < bkapReTryCount; i++) {
            byte[] bkapdatas = DataSend.printCancelInstructionSendWaitPageNumber(outputStream, inputStream);
            if (bkapdatas != null) {
                // Page progress response: 55 55 e0 ...
                int startIndex = findBytes(bkapdatas, ProtocolConstants.PAGE_PROGRESS_HEADER, 0, bkapdatas.length);
                // Reply bytes are signed, so the status is compared with (byte) 0xe0, which is
                // -32, not 224.
                if (startIndex != -1 && bkapdatas[startIndex] == 0x55 && bkapdatas[startIndex + 1] == 0x55) {
                    int status = bkapdatas[startIndex + 2];
                    if (status == (byte) 0xe0) {
                        // Each progress frame found counts one more copy as printed before the
                        // progress callback is sent.
                        pageQuantity.decrementRemain();
                        PrintLog.debug("D11PrintTask", "endPrintWaitPage", "onProgress:" + pageQuantity.getPrintedCount());
                        OnPrintProgress callBackData = new OnPrintProgress();
                        callBackData.pageIndex = pageQuantity.getPageIndex();
                        callBackData.quantityIndex = pageQuantity.getPrintedCount();
                        callback.sdkCallback(callBackData);
                    }
                }
                // Cancel response: 55 55 d0 .. 01
                int startIndex2 = findBytes(bkapdatas, ProtocolConstants.CANCEL_RESPONSE_HEADER, 0, bkapdatas.length);
                // The status sits four bytes after the header; if the reply is too short to hold
                // it, the exception is absorbed and this attempt counts as unconfirmed.
                try {
                    if (startIndex2 != -1 && bkapdatas[startIndex2] == 0x55 && bkapdatas[startIndex2 + 1] == 0x55
                            && bkapdatas[startIndex2 + 2] == (byte) 0xd0) {
                        int status = bkapdatas[startIndex2 + 4];
                        if (status == 0x1) {
                            // Leaving here keeps i below 2, so the failure log below is skipped.
                            break;
                        }
                    }
                } catch (Exception e) {
                }

            }
        }
        // i reaches 2 only when neither attempt was confirmed; the end-print polling runs in both
        // cases.
        if (i >= bkapReTryCount) {
            PrintLog.debug("D11PrintTask", "endPrintWaitPage", "取消失败:");
        }
        // Query whether printing has stopped
        int time = 100;
        for (int j = 0; j < time; j++) {
            Thread.sleep(100);
            byte[] bkapdatas = DataSend.printEndInstructionSendWaitPageNumber(outputStream, inputStream);
            if (bkapdatas != null) {
                // Page progress response: 55 55 e0 ...
                int startIndex = findBytes(bkapdatas, ProtocolConstants.PAGE_PROGRESS_HEADER, 0, bkapdatas.length);
                if (startIndex != -1 && bkapdatas[startIndex] == 0x55 && bkapdatas[startIndex + 1] == 0x55) {
                    int status = bkapdatas[startIndex + 2];
                    if (status == (byte) 0xe0) {
                        pageQuantity.decrementRemain();
                        PrintLog.debug("D11PrintTask", "endPrintWaitPage", "onProgress:" + pageQuantity.getPrintedCount());
                        OnPrintProgress callBackData = new OnPrintProgress();
                        callBackData.pageIndex = pageQuantity.getPageIndex();
                        callBackData.quantityIndex = pageQuantity.getPrintedCount();
                        callback.sdkCallback(callBackData);
                    }
                }

                // End print response: 55 55 f4 .. 01
                int startIndex2 = findBytes(bkapdatas, ProtocolConstants.END_RESPONSE_HEADER, 0, bkapdatas.length);
                // Same layout as the cancel reply, with 0xf4 as the type byte and status 1 meaning
                // printing has stopped.
                if (startIndex2 != -1 && bkapdatas[startIndex2] == 0x55 && bkapdatas[startIndex2 + 1] == 0x55
                        && bkapdatas[startIndex2 + 2] == (byte) 0xf4) {
                    int status = bkapdatas[startIndex2 + 4];
                    if (status == 0x1) {
                        PrintLog.debug("D11PrintTask", "endPrintWaitPage", "end");
                        return true;
                    }
                }

            }
        }

        PrintLog.debug("D11PrintTask", "endPrintWaitPage", "end");
        // No callback is sent if the task is already in state 4; otherwise code 5632 is reported
        // with the current state.
        if (printState.get() != 4) {
            OnPrintError e = new OnPrintError();
            e.errorCode = 5632;
            e.printState = printState.get();
            this.callback.sdkCallback(e);
        }
        return false;
    }

    @Override
    public int findBytes(byte[] mainBytes, byte[] subBytes, int startIndex, int endIndex) {
        // Null or empty input on either side returns -1, and endIndex is clamped to the array
        // length. Example: searching 55 55 in 00 55 55 e0 with endIndex 4 gives i = 1, where 1 + 2
        // < 4 holds and both bytes match, so 1 is returned.
        if (mainBytes == null || subBytes == null || mainBytes.length == 0 || subBytes.length == 0) {
            return -1;
        }
        if (endIndex > mainBytes.length) {
            endIndex = mainBytes.length;
        }
        for (int i = startIndex; i < endIndex; i++) {
            if (mainBytes[i] == subBytes[0] && i + subBytes.length < endIndex) {
                // 第一个字节匹配上，查找后面的字节
                int j;
                for (j = 1; j < subBytes.length; j++) {
                    if (mainBytes[i + j] != subBytes[j]) {
                        break;
                    }
                }
                if (j == subBytes.length) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLog.debug("g3", "pause", "begin");
        //等待状态的转换
        if (printState.get() == 4) {
            printState.set(2);
            PrinterController.getInstance().setIdle(true);
            OnPrintPause data = new OnPrintPause(true);
            this.callback.sdkCallback(data);
        } else {
            // Recorded before the already-paused check, so a repeated pause still updates it.
            this.pausePage = currentPage;
            if (printState.get() == 2) {
                // Already paused, no more operation
                return;
            }
            // Set to pause
            printState.set(2);
            synchronized (lock) {
                boolean result = true;
                try {
                    // wait page
                    waitLastProgressResponse();
                    DataSend.cancelPrintInstructionSendAndExceptionProcessing(outputStream, inputStream);
                } catch (JCPrinter.PrinterException jcex) {
                    PrintLog.info("D11PrintTask", "pause", "cancel jcex:" + jcex.errorCode);
                    // Only code 1280, which is abnormal response 5 shifted left by 8, goes to
                    // handleError; other failures are just logged.
                    if (jcex.errorCode == 1280) {
                        handleError(jcex);
                    }
                } catch (Exception e) {
                    PrintLog.info("D11PrintTask", "pause", "cancel 异常");
                }
                // Set again because the abnormal-response path in readPrintQuantity sets state 4
                // before throwing.
                printState.set(2);
                // End the job
                try {
                    // A failure sending end-job is logged only; the pause callback below is still
                    // sent.
                    sendEndJob();
                } catch (Exception e) {
                    PrintLog.info("D11PrintTask", "pause", "sendEndJob 异常");
                }
                OnPrintPause data = new OnPrintPause(result);
                this.callback.sdkCallback(data);
                PrinterController.getInstance().setIdle(true);
            }
        }
        PrintLog.debug("g3", "pause", "end");
    }

    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        // Both counters go back to 0 so the early exit in waitPrintQuantityResponse, which needs
        // currentPage above 0, starts out false.
        pausePage = 0;
        currentPage = 0;
        super.resume(inputStream, outputStream);
    }

    @Override
    public void startJob(@NonNull GlobalCallback callback, InputStream inputStream, OutputStream outputStream) {
        // Only pausePage is cleared here; currentPage keeps its last value.
        pausePage = 0;
        super.startJob(callback, inputStream, outputStream);
    }

    /**
     * Wait to read the print quantity and return to the written quantity
     *
     * @param inputStream inputStream
     * @return Print quantity
     */
    public int waitAndReadPrintQuantity(InputStream inputStream) {
        try {
            // Wait for data
            waitForData(inputStream, 0, 0);
            // If waitForData returned because the state became 4 with no data, this array is empty
            // and parsing yields -1.
            byte[] readPrintQuantity = new byte[inputStream.available()];
            DataSend.readData(inputStream, readPrintQuantity);
            // Check for an error response
            for (int i = 1; i <= 8; i++) {
                if (DataCheck.isContainData(readPrintQuantity, DataGenerator.generateAbnormalResponse(i))) {
                    printState.set(4);
                    // Abnormal response i gives error code i << 8, so response 5 gives 5 × 256 =
                    // 1280.
                    throw new JCPrinter.PrinterException(i << 8);
                }
            }
            return parsePrintQuantity(readPrintQuantity);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * Wait for the print quantity to be returned and parsing the print quantity instruction
     *
     * @param inputStream inputStream
     */
    public int waitPrintQuantity(InputStream inputStream) {
        try {
            // Starts with zero polls and no bytes available; an IOException becomes code 5632.
            return waitPrintQuantityResponse(inputStream, 0, 0);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * Parse the print quantity data binary data
     *
     * @param readPrintQuantity binary data
     * @return Print quantity
     */
    public int parsePrintQuantity(byte[] readPrintQuantity) {
        PrintLog.info("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-数据为:" + ByteUtil.toHexLog(readPrintQuantity));
        // Stays -1 when no progress header is found or the quantity bytes are missing; callers
        // treat that as no page number yet.
        int printQty = -1;
        int size = readPrintQuantity.length;
        int index = findBytes(readPrintQuantity, ProtocolConstants.PAGE_PROGRESS_HEADER, 0, readPrintQuantity.length);
        // The quantity is a big-endian 16-bit value at offsets 4 and 5 after the header, e.g.
        // bytes 0x01 0x2C give 256 * 1 + 44 = 300; both bytes must be in the buffer.
        if (index != -1 && index + 5 < readPrintQuantity.length) {
            int pos = index + 4;
            printQty = 256 * ByteUtil.byte2int(readPrintQuantity[pos]) + ByteUtil.byte2int(readPrintQuantity[pos + 1]);
        }
        PrintLog.info("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-解析完成页码为:" + printQty);
        return printQty;
    }

    /**
     * Wait for the print quantity response, polling at most 100 times every 100 ms
     *
     * @param inputStream inputStream
     * @return Print progress
     */
    public final int waitPrintQuantityResponse(InputStream inputStream, int cnt, int available) throws IOException {
        PrintLog.debug("D11PrintTask", "waitPrintQuantityResponse", "begin");
        // Each pass sleeps 100 ms and then reads whatever bytes are available, even none; the
        // 101st pass throws code 5644, bounding the wait to about 10 s.
        while (available == 0 && printState.get() != 4) {
            PrintTaskHelper.appendAndLog(new StringBuilder("currentPage:").append(this.currentPage).append("  pausePage:"), pausePage,
                    "D11PrintTask", "waitPrintQuantityResponse");
            // Example: with pausePage 3 and currentPage 4 this returns -1 at once, which makes
            // waitLastProgressResponse stop.
            if (currentPage > 0 && currentPage > pausePage) {
                return -1;
            }
            available = inputStream.available();
            cnt++;
            try {
                if (cnt > 100) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(100);
                int readPrinted = readPrintQuantity(inputStream);
                if (readPrinted < 0) {
                    // Forced back to 0 so a reply without a page number keeps the loop going
                    // instead of ending it.
                    available = 0;
                } else {
                    // Any value of 0 or more is stored and returned; waitLastProgressResponse
                    // treats 0 like -1 and stops.
                    currentPage = readPrinted;
                    PrintLog.debug("D11PrintTask", "waitPrintQuantityResponse", "end");
                    return currentPage;
                }
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the wait with code 5632.
                throw new JCPrinter.PrinterException(5632);
            }
        }
        PrintLog.debug("D11PrintTask", "waitPrintQuantityResponse", "end");
        return -1;
    }


    /**
     * 其他全局指令: sent only when the hardware version is 3.0 or higher.
     *
     * @param hardwareVer hardware version
     */
    public int sendAllowPrintClear(String hardwareVer, OutputStream outputStream, InputStream inputStream, GlobalCallback holder) {
        // The version string is parsed as a number: "3.1" sends the instruction, "2.9" returns 0
        // without sending, and a non-numeric string throws NumberFormatException.
        double ver = Double.parseDouble(hardwareVer);
        int ret = 0;
        if (ver >= 3) {
            ret = DataSend.allowPrintClearInstructionSend(outputStream, inputStream, holder);
        }
        return ret;
    }

    /**
     * Unlike waitAndReadPrintQuantity this does not wait: it reads only the bytes already
     * available, possibly none, and returns -1 when they hold no page number.
     */
    public final int readPrintQuantity(InputStream inputStream) {
        try {
            byte[] readPrintQuantity = new byte[inputStream.available()];
            DataSend.readData(inputStream, readPrintQuantity);
            // 异常指令
            for (int i = 1; i <= 8; i++) {
                byte[] abnormalData = DataGenerator.generateAbnormalResponse(i);
                if (DataCheck.isContainData(readPrintQuantity, abnormalData)) {
                    // Set to error status
                    printState.set(4);
                    throw new JCPrinter.PrinterException(i << 8);
                }
            }
            return parsePrintQuantity(readPrintQuantity);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    public final void waitProgressResponse() {
        PrintLog.debug("g3", "waitProgressResponse", "begin");
        // Report page progress while the job is in the started state
        while (this.pageQuantity != null && !this.pageQuantity.isFinished() && printState.get() == 1) {
            synchronized (lock) {
                // The lock is already held when called from printPage; Java monitors are
                // reentrant, so this does not block.
                int printQty = waitAndReadPrintQuantity(inputStream);
                if (printQty > 0) {
                    currentPage = printQty;
                    pageQuantity.decrementRemain();
                    PrintLog.debug("g3", "waitProgressResponse", "onProgress:" + pageQuantity.getPrintedCount());
                    OnPrintProgress callBackData = new OnPrintProgress();
                    callBackData.pageIndex = pageQuantity.getPageIndex();
                    callBackData.quantityIndex = pageQuantity.getPrintedCount();
                    callback.sdkCallback(callBackData);
                }
                try {
                    // Wait for page update
                    lock.wait(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag rather than ending the loop.
                    Thread.currentThread().interrupt();
                }
            }
        }
        PrintLog.debug("g3", "waitProgressResponse", "end");
    }


    /**
     * Wait last page.
     */
    public final void waitLastProgressResponse() {
        PrintLog.debug("D11PrintTask", "waitLastProgressResponse", "begin");
        // Report page progress until no further page number arrives
        while (this.pageQuantity != null && !this.pageQuantity.isFinished()) {
            synchronized (lock) {
                int printQty = waitPrintQuantity(inputStream);
                if (printQty > 0) {
                    pageQuantity.decrementRemain();
                    PrintLog.debug("D11PrintTask", "waitLastProgressResponse", "onProgress:" + pageQuantity.getPrintedCount());
                    OnPrintProgress callBackData = new OnPrintProgress();
                    callBackData.pageIndex = pageQuantity.getPageIndex();
                    callBackData.quantityIndex = pageQuantity.getPrintedCount();
                    callback.sdkCallback(callBackData);
                    try {
                        // Wait for page update
                        lock.wait(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    // A page number of 0 or less, including the early -1 once the printer moves
                    // past pausePage, ends the wait.
                    break;
                }
            }
        }
        PrintLog.debug("D11PrintTask", "waitLastProgressResponse", "end");
    }

}
