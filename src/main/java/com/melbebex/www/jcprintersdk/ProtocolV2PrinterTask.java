/*
 * Sends pages with segment checks and waits on a page counter the printer reports. printPage holds
 * printLock for its whole loop and sends start, size, segment rows and end frames for each page,
 * then calls waitProgress, repeating until pageQuantity is finished or the state leaves 1. Each
 * segment is confirmed with the printer and resent on request before the next is sent. lastPage
 * holds the last counter seen, so only new pages decrement the remaining quantity; startJob and
 * each fresh print start reset it to 0.
 */
package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public abstract class ProtocolV2PrinterTask extends BasePrinterTask{

    /**
     * Last page counter read in this job; waitProgress compares new counters against it.
     */
    public int lastPage = 0;
    /**
     * Consecutive all-zero reads in waitProgress; five in a row fail the job.
     */
    public int emptyReadCount = 0;

    @Override
    public void sendPageSize(PageData pageData) {
        int ret = -1;
        // Any nonzero result, including -3, becomes 5642 here.
        ret = DataSend.sendPageSize(pageData.dotWidth, pageData.dotHeight, outputStream, inputStream, callback);
        if (ret != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    @Override
    public void sendPrintData(PageData pageData) {
        // dotWidth is taken as the number of rows still to confirm, and drops by
        // MAX_SEGMENT_HEIGHT each time a segment is accepted.
        int pageHeight = pageData.dotWidth;
        PrintLog.debug("g4", "sendPrintData", "pageHeight is " + pageHeight);

        int linesSent = 1;
        for (PageData.PageSegment segment : pageData.segments) {
            for (PageData.PageLine line : segment.rows) {
                sendPageLine(line);
            }
            // While at least MAX_SEGMENT_HEIGHT rows remain, the check covers linesSent * 200
            // rows, for example 400 after the second segment; for the last short part it covers
            // the whole dotWidth.
            int linesToCheck = pageHeight < MAX_SEGMENT_HEIGHT ? pageData.dotWidth : linesSent * 200;
            int checkResult = checkAndResendData(linesToCheck, segment);
            if (checkResult == 1) {
                pageHeight -= MAX_SEGMENT_HEIGHT;
            }
            linesSent++;
        }
    }
    
    /**
     * Up to 10 check rounds. Result 1 accepts the segment, result 3 resends its rows before
     * checking again, and any other result checks again without resending; ten rounds without 1
     * throw 1539.
     */
    public final int checkAndResendData(int linesToCheck, PageData.PageSegment segment) {
        final int MAX_CHECK_ATTEMPTS = 10;
        for (int i = 0; i < MAX_CHECK_ATTEMPTS; i++) {
            int checkResult = DataCheck.printCheckDataDataResend(outputStream, inputStream, linesToCheck,
                    printState.get() == 0);
            PrintLog.info("ProtocolV2PrinterTask", "sendPrintData", "result:" + checkResult);
            if (checkResult == 1) {
                return checkResult;
            }
            if (checkResult == 3) {
                for (PageData.PageLine line : segment.rows) {
                    sendPageLine(line);
                }
            }
        }
        throw new JCPrinter.PrinterException(1539);
    }

    @Override
    public void printPage() {
        try {
            DataProcess.setIgnoredErrors(new byte[0]);

            if (isIdleManaged()) {
                PrinterController.getInstance().setIdle(false);
            }

            synchronized (printLock) {
                if (printState.get() == 0) {
                    sendPrintStart();
                    // A new job restarts the counter comparison from 0.
                    lastPage = 0;
                }

                // Loops page by page until the quantity is used up or the state leaves 1
                // (printing). The state can change from another thread through printLock.
                while (!pageQuantity.isFinished() && printState.get() == 1) {
                    PrintLog.debug("ProtocolV2PrinterTask", "printPage", "send PageData begin");

                    sendPageStart();

                    sendPageSize(pageData);

                    sendPrintData(pageData);

                    sendEndPage();

                    // Returns once the counter advances, or false on pause or cancel. It throws
                    // 5644 or an error code on timeout or an error frame.
                    waitProgress();

                    PrintLog.debug("ProtocolV2PrinterTask", "printPage", "send PageData end, state:" + printState.get());
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // State 4 ends the page loop and lets a later cancel end the job.
            printState.set(4);
            handleError(e);
        } finally {
            try {
                // Gives a waiting pause or cancel a moment to take printLock.
                synchronized (printLock) {
                    printLock.wait(10);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        PrintLog.debug("ProtocolV2PrinterTask", "printPage", "end state:" + printState);
    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) { }

    /**
     * Polls the page counter up to 300 times. It returns true when the counter changes, false when
     * pause or cancel is seen, and throws 5644 on a null read, five all-zero reads in a row, or
     * 300 rounds without change.
     */
    public boolean waitProgress() {
        int printorTimeoutCount = 0;
        emptyReadCount = 0;

        while (printorTimeoutCount < 300) {
            byte[] printorBuffer = DataSend.printWaitPageNumber(outputStream, inputStream);

            if (printorBuffer == null) {
                printState.set(4);
                throw new JCPrinter.PrinterException(5644);
            }

            // A buffer made only of zero bytes counts as an empty read.
            boolean buz = Arrays.equals(printorBuffer, new byte[printorBuffer.length]);
            if (buz) {
                emptyReadCount++;
                if (emptyReadCount == 5) {
                    printState.set(4);
                    throw new JCPrinter.PrinterException(5644);
                }
            } else {
                emptyReadCount = 0;
                if (printState.get() == 2 || printState.get() == 3) {
                    return false;
                }

                // An error frame is checked first; the byte at offset 4 shifted left by 8 becomes
                // the thrown code, for example 0x02 gives 512.
                int printindex = indexOfBytes(printorBuffer, ProtocolConstants.ERROR_STATUS_HEADER);
                if (printindex != -1) {
                    if (printorBuffer[printindex] == (byte) 0x55 && printorBuffer[printindex + 1] == (byte) 0x55
                            && printorBuffer[printindex + 2] == (byte) 0xdb) {
                        printState.set(4);
                        if (printindex + 4 < printorBuffer.length) {
                            throw new JCPrinter.PrinterException(printorBuffer[printindex + 4] << 8);
                        } else {
                            throw new JCPrinter.PrinterException(5644);
                        }
                    }
                } else {
                    int lineIndex = indexOfBytes(printorBuffer, ProtocolConstants.PROGRESS_LINE_PREFIX);
                    if (lineIndex != -1) {
                        if (printorBuffer[lineIndex] == (byte) 0x55 && printorBuffer[lineIndex + 1] == (byte) 0x55
                                && printorBuffer[lineIndex + 2] == (byte) 0xb3) {
                            // The counter bytes at lineIndex + 4 and + 5 must be in the buffer.
                            if (printorBuffer.length >= lineIndex + 6) {
                                int secondByte = printorBuffer[lineIndex + 4] << 8;
                                int sum = ByteUtil.byte2int(printorBuffer[lineIndex + 5]) + secondByte;

                                // Example: lastPage 1 with counter bytes 0x00 0x03 gives increment
                                // 2, so remain drops twice and two progress callbacks fire.
                                if (sum != lastPage) {
                                    PrintLog.info("ProtocolV2PrinterTask", "waitProgress", "page:" + sum + "   lastPage:" + lastPage);

                                    int increment = sum - lastPage;
                                    lastPage = sum;
                                    // A counter below lastPage gives a negative increment, so no
                                    // callbacks fire but lastPage still moves to it.
                                    for (int j = 0; j < increment; j++) {
                                        pageQuantity.decrementRemain();

                                        OnPrintProgress onPrintProgress = new OnPrintProgress();
                                        onPrintProgress.pageIndex = pageQuantity.getPageIndex();
                                        onPrintProgress.quantityIndex = pageQuantity.getPrintedCount();
                                        notifyProgress(onPrintProgress);
                                    }

                                    try {
                                        // The wait is not inside synchronized (printLock), so this
                                        // depends on the caller holding printLock's lock.
                                        printLock.wait(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                }
                
                try {
                    // An unchanged counter waits 100 ms before the next poll; all-zero reads skip
                    // this wait.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            printorTimeoutCount++;
        }
        printState.set(4);
        throw new JCPrinter.PrinterException(5644);
    }

    /**
     * 查看子数组在source数组中第一次出现的索引
     *
     * @param source     源数组
     * @param sub  子数组
     * @return 索引值,没有找到返回 -1;
     */
    public static int indexOfBytes(byte[] source, byte[] sub) {
        if (source == null ||
                sub == null ||
                source.length == 0 ||
                sub.length == 0) {
            return -1;
        }
        int slength = source.length;
        int c = 0;
        for (int i = 0; i < slength; i++) {
            // Only the first byte of sub is compared here; the rest are checked in the inner loop.
            if (source[i] == sub[c]) {
                // A match counts only when at least one byte of source follows it; with source
                // length 4 and sub length 3, only i = 0 is tried.
                if (i + sub.length < slength) {
                    boolean finded = true;
                    int j = 1;
                    for (; j < sub.length; j++) {
                        if (source[i + j] != sub[j]) {
                            finded = false;
                            break;
                        }
                    }
                    if (finded && j == sub.length) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public void startJob(@NonNull GlobalCallback callback, InputStream inputStream, OutputStream outputStream) {
        // Reset before super.startJob so the counter starts at 0 for the new job.
        lastPage = 0;
        PrintLog.debug("ProtocolV2PrinterTask", "sendPrintData", "lastPage =" + lastPage);
        super.startJob(callback, inputStream, outputStream);
    }
}
