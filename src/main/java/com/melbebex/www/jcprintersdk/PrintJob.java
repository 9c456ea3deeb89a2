/*
 * Drives one print job over a printer's input and output streams. printPage sends a page's
 * commands and then reads page-count replies, while pause and cancelJob stop the job from another
 * call path. All of these share the inherited printState, lock, pageQuantity, currentPage and
 * pausePage. State 0 triggers the job start, 1 lets a page run, 2 is set by pause, 3 by cancelJob
 * and 4 on a printer error. Each reply is read from the stream and scanned for abnormal-response
 * patterns 1 to 8; otherwise it is parsed into a page count, which decrements the remaining copies
 * and is reported through notifyProgress.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrintJob extends D11PrintTask {

    /**
     * Checks the instance again inside the class lock, so a caller that waited there reuses the
     * instance the first caller just built.
     */
    public static D11PrintTask getInstance() {
        if (instance == null) {
            synchronized (PrintJob.class) {
                if (instance == null) {
                    instance = new PrintJob();
                }
            }
        }
        return instance;
    }


    @Override
    public int waitAndReadPrintQuantity(final InputStream is) {
        try {
            // Blocks until bytes are available, error state 4 is set, or nothing arrives while
            // paused; in the last two cases the buffer below is empty.
            waitForStreamData(is, 0, 0);
            byte[] buff = new byte[is.available()];
            DataSend.readData(is, buff);
            //所有错误码遍历比较
            for (int k = 1; k <= 8; k++) {
                if (DataCheck.isContainData(buff, DataGenerator.generateAbnormalResponse(k))) {
                    printState.set(4);
                    throw new JCPrinter.PrinterException(k << 8);
                }
            }
            return parsePrintQuantity(buff);
        } catch (IOException e) {
            // Any stream I/O failure is reported as code 5632.
            throw new JCPrinter.PrinterException(5632);
        }
    }


    /**
     * 等待并读取打印张数
     */
    @Override
    public int waitPrintQuantity(final InputStream is) {
        try {
            // Starts the poll counter and byte count at zero; the result is -1 when the recorded
            // pause point was already passed.
            return pollPrintQuantity(is, 0, 0);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }


    /**
     * 取消打印
     */
    @Override
    public boolean cancelJob(final OutputStream os, final InputStream is) {
        PrintLog.debug("g3", "cancelJob", "begin");
        boolean result;
        try {
            // Holds the lock so the state change and the end-of-print exchange don't interleave
            // with printPage or pause.
            synchronized (lock) {
                printState.set(3);
                try {
                    // Any failure here, not only I/O, is rethrown as 5632.
                    result = waitForEndPrint(os, is);
                } catch (Exception e) {
                    PrintLog.debug("D110PrintTask", "cancelJob", "取消任务结束和等待页码抛出异常ErrorCode.COMMUNICATION_EXCEPTION");
                    throw new JCPrinter.PrinterException(5632);
                } finally {
                    // Wakes a thread blocked in lock.wait, such as printPage after its page loop,
                    // whether or not the end exchange succeeded.
                    lock.notify();
                }
                printState.set(0);
                pausePage = 0;
                currentPage = 0;
            }
        } finally {
            //解除等待异常
            DataProcess.setIgnoredErrors(new byte[]{});
            pageQuantity = null;
            PrinterController.getInstance().setIdle(true);
            pausePage = 0;
            currentPage = 0;
            PrintLog.debug("g3", "cancelJob", "end");
        }
        return result;
    }

    /**
     * 执行打印
     */
    @Override
    public void printPage() {
        PrintLog.debug("g3", "printPage", "begin");
        try {
            // Marks the controller busy and makes DataProcess ignore error byte 10 for the whole
            // job; cancelJob clears that list again.
            PrinterController.getInstance().setIdle(false);
            DataProcess.setIgnoredErrors(new byte[]{10});
            // sendPrintStart runs only for a fresh job; the state is read again below, so the page
            // is sent only if it is 1 afterward.
            if (printState.get() == 0) {
                sendPrintStart();
            }
            if (printState.get() == 1) {
                synchronized (lock) {
                    // Commands go in a fixed order: hardware check, size, page start, copy count
                    // from pageQuantity.remain, raster data, page end. The progress wait must
                    // follow the page end so the replies belong to this page.
                    checkHardware();
                    sendPageSize(pageData);
                    sendPageStart();
                    sendPrintTimes(pageQuantity.remain);
                    sendPrintData(pageData);
                    sendEndPage();
                    //等待返回的具体页码
                    awaitProgressResponse();
                    // After a pause or cancel, a short wait releases the lock so the thread that
                    // changed the state can run.
                    if (printState.get() == 2 || printState.get() == 3) {
                        try {
                            lock.wait(10L);
                        } catch (Exception e) {

                        }
                    }
                    return;
                }
            }
        } catch (JCPrinter.PrinterException printerException) {
            // Any printer error ends the page in state 4 and is passed to handleError instead of
            // propagating to the caller.
            printState.set(4);
            handleError(printerException);
            return;
        } finally {
            synchronized (lock) {
                // Wakes every waiter on the lock on each exit path, including errors and the case
                // where the state was not 1.
                lock.notifyAll();
            }
            PrintLog.debug("g3", "printPage", "end");
        }
    }

    @Override
    public void pause(final InputStream is, final OutputStream os) {
        PrintLog.debug("l3", "pause", "begin");
        // In the error state no commands are sent: the job is only marked paused and reported as
        // paused successfully.
        if (printState.get() == 4) {
            printState.set(2);
            PrinterController.getInstance().setIdle(true);
            callback.sdkCallback(new OnPrintPause(true));
        } else {
            // The pause point is recorded before the already-paused check, so a repeated pause
            // still updates pausePage.
            pausePage = currentPage;
            //如果已经是暂停状态则不在发送指令
            if (printState.get() == 2) {
                return;
            }
            printState.set(2);
            synchronized (lock) {
                // Drains outstanding page replies first so the progress counts are final, then
                // cancels and ends the job. The callback reports true only when both cancelPrint
                // and sendEndJob succeed.
                waitLastProgress();
                if (!cancelPrint()) {
                    callback.sdkCallback(new OnPrintPause(false));
                } else if (sendEndJob()) {
                    callback.sdkCallback(new OnPrintPause(true));
                    PrinterController.getInstance().setIdle(true);
                } else {
                    callback.sdkCallback(new OnPrintPause(false));
                }
            }
        }
        PrintLog.debug("l3", "pause", "end");
    }

    /**
     * 等待接口指令应答流
     */
    private void waitForStreamData(InputStream is, int i, int readBytes) throws IOException {
        // Callers pass readBytes 0 so the loop runs at least once; it exits as soon as data is
        // available.
        while (readBytes == 0) {
            int statu = printState.get();
            if (statu == 4) {
                return;
            }
            readBytes = is.available();
            // While paused, an empty stream is not waited on.
            if ((readBytes == 0 && statu == 2)) {
                return;
            }
            try {
                i++;
                // Polls every 10 ms; past 1000 polls, about 10 seconds, it throws 5644.
                if (i > 1000) {
                    throw new JCPrinter.PrinterException(5644);
                } else {
                    Thread.sleep(10L);
                }
            } catch (InterruptedException ignored) {

            }
        }
    }

    /**
     * 等待获取打印机回应指令
     */
    private int pollPrintQuantity(InputStream is, int i, int readBytes) throws IOException {
        PrintLog.debug("l3", "waitPrintQuantityResponse", "begin");
        // Stays -1 if the loop ends on error state 4 without a reply.
        int printQuantity = -1;
        while (readBytes == 0) {
            if (printState.get() == 4) {
                break;
            }
            PrintLog.debug("l3", "waitPrintQuantityResponse", "currentPage:" + currentPage + "  pausePage:" + pausePage);
            // Once a reply has moved currentPage beyond the recorded pause point, no further reply
            // is awaited; for example, currentPage 5 with pausePage 4 returns -1.
            if (currentPage > 0 && currentPage > pausePage) {
                return -1;
            }
            readBytes = is.available();
            try {
                i++;
                //循环10秒
                if (i > 100) {
                    throw new JCPrinter.PrinterException(5644);
                } else {
                    Thread.sleep(50 * 2);
                    int flag = readPageResponse(is);
                    // A negative parse result means no page count yet, so resetting readBytes to 0
                    // keeps the loop polling.
                    if (flag < 0) {
                        readBytes = 0;
                    } else {
                        printQuantity = flag;
                        currentPage = printQuantity;
                        break;
                    }
                }
            } catch (InterruptedException ignored) {
                // An interrupt during the sleep aborts the wait as 5632.
                throw new JCPrinter.PrinterException(5632);
            }
        }
        PrintLog.debug("l3", "waitPrintQuantityResponse", "end");
        return printQuantity;
    }

    private void waitLastProgress() {
        PrintLog.debug("l3", "waitLastProgressResponse", "begin");
        try {
            // Each positive page reply counts one finished copy; a non-positive reply ends the
            // drain early.
            while (null != pageQuantity && !pageQuantity.isFinished()) {
                synchronized (lock) {
                    int quantity = waitPrintQuantity(inputStream);
                    if (quantity > 0) {
                        pageQuantity.decrementRemain();
                        PrintLog.debug("l3", "waitLastProgressResponse", "onProgress:" + pageQuantity.getPrintedCount());
                        notifyProgress(new OnPrintProgress(pageQuantity.getPageIndex(), pageQuantity.getPrintedCount()));
                        try {
                            lock.wait(10);
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                        }
                    } else {
                        break;
                    }
                }
            }
        } catch (JCPrinter.PrinterException e) {
            //忽略返回串口错误
        }
        PrintLog.debug("l3", "waitLastProgressResponse", "end");
    }

    /**
     * 等待页码和重复回复处理
     */
    private void awaitProgressResponse() {
        PrintLog.debug("g3", "waitProgressResponse", "begin");
        // Loops only while copies remain and the state stays 1, so a pause, cancel or error ends
        // it after the current reply.
        while (null != pageQuantity && !pageQuantity.isFinished() && printState.get() == 1) {
            synchronized (lock) {
                int quantity = waitAndReadPrintQuantity(inputStream);
                // A positive reply becomes currentPage and removes one copy; for example, with
                // remain 3, three such replies bring it to 0.
                if (quantity > 0) {
                    currentPage = quantity;
                    PrintLog.debug("l3", "waitProgressResponse", "收到页码后，剩余张数：" + pageQuantity.remain);
                    pageQuantity.decrementRemain();
                    PrintLog.debug("g3", "waitProgressResponse", "onProgress:" + pageQuantity.getPrintedCount());
                    notifyProgress(new OnPrintProgress(pageQuantity.getPageIndex(), pageQuantity.getPrintedCount()));
                }
                try {
                    // wait releases the lock fully, even though printPage already holds it, so
                    // cancelJob or pause can take the lock between replies.
                    lock.wait(10);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (null != pageQuantity) {
            PrintLog.debug("g3", "waitProgressResponse", "剩余张数：" + pageQuantity.remain + "  当前份数:" + pageQuantity.getPrintedCount() + " 当前页数:" + pageQuantity.getPageIndex());
        }
        PrintLog.debug("g3", "waitProgressResponse", "end");
    }


    /**
     * 尝试读取页码，如果读取失败，代表有错误
     *
     * @param is 输入流
     */
    private int readPageResponse(final InputStream is) {
        try {
            // Reads only what is available now, without waiting; with nothing available the buffer
            // is empty and parsePrintQuantity decides the result.
            byte[] buffer = new byte[is.available()];
            DataSend.readData(is, buffer);
            //所有错误码遍历比较
            for (int k = 1; k <= 8; k++) {
                if (DataCheck.isContainData(buffer, DataGenerator.generateAbnormalResponse(k))) {
                    printState.set(4);
                    throw new JCPrinter.PrinterException(k << 8);
                }
            }
            return parsePrintQuantity(buffer);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

}
