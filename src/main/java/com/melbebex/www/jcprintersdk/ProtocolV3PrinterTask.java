/*
 * Runs a page-by-page print job over a stream connection, in which each command gets a framed
 * reply from the printer. printPage starts one background worker that sends the job start, asks
 * the app for pages through NeedDataCallBack and then polls progress in waitProgress. Each page
 * passed to sendPageData is queued in printTasks and sent as page start, page size, acknowledged
 * row packets and page end. checkProgress reads each progress reply to update sparePacket for flow
 * control, count printed copies against pageQuantity and totalQuantity, move to the next queued
 * task and raise progress or error events. printState is shared by every thread and the values 0,
 * 3 and 4 stop each loop; printLock guards page framing and the queue, and DataSend.sendDataLock
 * keeps each request paired with its reply.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.bean.OnPrintResume;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class ProtocolV3PrinterTask extends BasePrinterTask {
    /**
     * When true, each progress event also carries ribbonUsed: the page's mmWidth when it is
     * rotated 90 or 270 degrees, otherwise its mmHeight. printPage resets it to false.
     */
    public boolean ribbonUsageEnabled = false;
    /**
     * Tasks passed to sendPageData that still have copies left. checkProgress and pauseWaitPage
     * remove a task once it is finished and make the head the new pageQuantity; pause after an
     * error hands what is left to dataCallBack.onError.
     */
    public ArrayList<PageQuantity> printTasks = new ArrayList<>();
    /**
     * Cleared while page data is being written. During that time waitProgress does not poll the
     * printer and only sleeps 30 ms per round, so the worker polls only between writes.
     */
    public boolean sendIdle = true;
    /**
     * Counts polls made in state 1 without progress. It is reset to 0 when the page or batch
     * counter changes, and once it passes timeoutLimit, waitProgress or checkProgress throws
     * PrinterException 5644.
     */
    public int timeoutCounter = 0;
    /**
     * Page counter last reported by the printer; the difference to a new value is the number of
     * copies counted as printed. It is volatile because the worker and the sending thread both
     * read and write it.
     */
    public volatile int lastPage = 0;
    /**
     * Last batch byte seen in a progress reply; a change only resets timeoutCounter.
     */
    public volatile int lastBatch = 0;
    /**
     * printPage sets this so the first packet of a job is written without waiting for printer
     * space. sendPrintData clears it before each write, so later packets wait until sparePacket
     * allows them.
     */
    public boolean readyToSend = true;
    /**
     * Consecutive progress replies made only of zero bytes. The fifth in a row raises
     * PrinterException 5632; any other reply resets the count.
     */
    public int emptyCount = 0;
    /**
     * Pause byte copied from the progress reply. pause waits for it to reach 2, sendPrintData
     * holds packets while it is 2 in state 2, and cancelJob resets it to 0.
     */
    public int pauseState = 0;
    /**
     * Rows per data packet. It is also the amount taken off sparePacket per packet and the step of
     * the cumulative row count passed to checkLine.
     */
    public int packetSize = 200;
    /**
     * Page height threshold. A page whose dotWidth is at or above it is framed once per copy with
     * count 1; a shorter page is framed once with count remain. printPage also uses it as the
     * starting sparePacket.
     */
    public int maxPacket = 0;
    public int pageMaxPacket = 0;
    public int startPageOffset = 0;
    public int endPageOffset = 0;
    /**
     * Free space reported by the printer. sendPrintData lowers it by packetSize after each packet,
     * and each full progress reply overwrites it from bytes index+8 and index+9.
     */
    public volatile int sparePacket;
    /**
     * App-side page source: needAppData is called once at job start, need asks for the next page,
     * and onError gets back tasks that were not printed.
     */
    public NeedDataCallBack dataCallBack;
    /**
     * Set on resume; handleError waits 1 s before reporting an error that comes within 1 s of it.
     */
    public long lastActionTime;
    /**
     * Copies still to print in the whole job. It goes into the start instruction and is lowered
     * per printed copy; zero ends waitProgress, the packet loops and the pause wait.
     */
    public int totalQuantity;
    /**
     * Single worker thread running the job start and waitProgress; printPage replaces it and
     * cancelJob shuts it down.
     */
    public ThreadPoolExecutor executor;
    /**
     * Bytes per write when writeDelayMs is not 0; a value of 0 is replaced by 200 at write time.
     */
    public int chunkSize = 1024;
    /**
     * Delay in ms after each chunk; 0 writes each packet in a single call with no chunking.
     */
    public int writeDelayMs = 1;

    /**
     * Sends page start and page size under printLock after checking that the job still runs. The
     * row data goes out outside the lock, so pause and cancel can take printLock during the long
     * transfer. The state is then checked again before page end, and an early return skips page
     * end.
     */
    public void sendPage(PageQuantity printTask) {
        synchronized (printLock) {
            PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "sendPageInfo", "获得printLock锁");
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendPageStart();
            sendPageSize(printTask);
        }
        sendPrintData((PageData) printTask.payload);
        synchronized (printLock) {
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendEndPage();
        }
    }

    public void sendPageSize(PageQuantity printTask) {
        PageData page = ((PageData) printTask.payload);
        // Example with maxPacket 400 and remain 3: a page with dotWidth 500 is declared with count
        // 1 and sendPageData sends it three times, while a page with dotWidth 300 is declared once
        // with count 3.
        int count = page.dotWidth >= maxPacket ? 1 : printTask.remain;
        synchronized (DataSend.sendDataLock) {
            // Any non-zero reply throws PrinterException 5642, which passes through sendPage to
            // the handler in sendPageData.
            if (DataSend.sendPageSize(page.dotWidth, page.dotHeight, count, outputStream, inputStream, callback) != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    @Override
    public boolean cancelJob(OutputStream out, InputStream in) {
        PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "cancelJob", "call method");
        // State 3 is set before taking printLock so loops on other threads see it and stop.
        // Exceptions inside are swallowed, so the idle flag and pageQuantity are reset even when
        // cancelPrint fails.
        pauseState = 0;
        printState.set(3);
        synchronized (printLock) {
            PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "cancelJob", "获得printLock锁");
            try {
                cancelPrint();
                if (executor != null) {
                    // Interrupts the worker thread; with state 3 already set, its polling loop
                    // ends.
                    executor.shutdownNow();
                }
                // Waits 300 ms before the controller is marked idle.
                Thread.sleep(300);
            } catch (Exception ignored) {
            }
            PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "cancelJob", "end " + printState);
            PrinterController.getInstance().setIdle(true);
            // A null current task lets the next sendPageData adopt its task as current.
            pageQuantity = null;
        }
        return true;
    }

    @Override
    public boolean endJob(OutputStream out, InputStream in) {
        // Clears the current task before the base class ends the job.
        pageQuantity = null;
        return super.endJob(out, in);
    }

    @Override
    public void printPage() {
        ribbonUsageEnabled = false;
        // If no stream is set yet, waits 100 ms once and then goes on anyway.
        if (outputStream == null) {
            SystemClock.sleep(100);
        }
        pageQuantity = null;
        try {
            // Clears the list of ignored errors for the new job.
            DataProcess.setIgnoredErrors(new byte[0]);
            if (isIdleManaged()) {
                PrinterController.getInstance().setIdle(false);
            }
            // Job counters and the queue are reset under printLock, the lock that sendPageData
            // holds while it queues a task.
            synchronized (printLock) {
                lastPage = 0;
                lastBatch = 0;
                readyToSend = true;
                printTasks.clear();
                // Until the first progress reply, the printer's free space is taken to be
                // maxPacket.
                sparePacket = maxPacket;
                if (executor != null) {
                    try {
                        executor.shutdownNow();
                        executor = null;
                    } catch (Exception ignored) {
                    }
                }
                // A new single-thread pool with a unique name for each job. Any previous pool was
                // shut down just above, so only this worker polls for the job.
                executor = ThreadUtil.getSingleThreadPool("CommitDataExecutor-" + UUID.randomUUID());
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The start instruction must succeed before any data is requested; if
                            // it throws, the app is never asked for pages. needAppData and need
                            // then ask for the first page, which comes back through sendPageData,
                            // while this worker stays in waitProgress until the job ends.
                            sendPrintStart();
                            dataCallBack.needAppData();
                            dataCallBack.need();
                            waitProgress();
                        } catch (JCPrinter.PrinterException e) {
                            // Printer errors go through handleError; any other exception is only
                            // logged. The worker ends in both cases.
                            handleError(e);
                        } catch (Exception e) {
                            PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "waitProgress", "Exception......... " + e.getMessage());
                        }
                        PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "waitProgress", "waitProgress......... end");
                    }
                });
            }
        } catch (JCPrinter.PrinterException e) {
            // Catches printer errors raised while setting up the worker.
            handleError(e);
        }
        PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "printPage", "end state:" + printState);
    }

    @Override
    public void sendEndPage() {
        synchronized (DataSend.sendDataLock) {
            // Checks page end with 15 as first argument; a non-zero result throws PrinterException
            // 5638.
            int result = DataCheck.checkEndPage(15, outputStream, inputStream, callback);
            PrintLog.info("g4", "sendEndPage", "receive response");
            if (result != 0) {
                throw new JCPrinter.PrinterException(5638);
            }
        }
    }

    @Override
    public void sendPageStart() {
        synchronized (DataSend.sendDataLock) {
            // A non-zero reply throws PrinterException 5637, which leaves sendPage before page
            // size or data are sent.
            int result = DataSend.printPageStartInstructionSend(outputStream, inputStream, callback);
            if (result != 0) {
                throw new JCPrinter.PrinterException(5637);
            }
            PrintLog.info(ProtocolV3PrinterTask.class.getSimpleName(), "sendPageStart", "页开始成功");
        }
    }

    @Override
    public void sendPrintStart() {
        int result;
        // In state 1 the job is already running, so the start instruction is not sent again.
        // Otherwise it carries totalQuantity, and a failure throws PrinterException 2306.
        if (printState.get() == 1) {
            result = 0;
        } else {
            result = DataSend.printStartInstructionSendV3(outputStream, inputStream, totalQuantity);
        }
        if (result == 0) {
            PrintLog.info(ProtocolV3PrinterTask.class.getSimpleName(), "startJob", "设置为PRINT_STATE_START");
            printState.set(1);
        } else {
            throw new JCPrinter.PrinterException(2306);
        }
    }

    /**
     * Reads the page counter once, as checkProgress does, and counts printed copies from it. It
     * does not update sparePacket, the pause byte or errors, and does nothing without a current
     * task.
     */
    public void pauseWaitPage() {
        if (pageQuantity != null) {
            synchronized (DataSend.sendDataLock) {
                byte[] receiverBytes = DataSend.printWaitPageNumber(outputStream, inputStream);
                // Reply layout after the prefix at i: length byte at i+3, page counter high byte
                // at i+4 and low byte at i+5, and two 0xAA bytes at i+len+5 and i+len+6. A reply
                // without that trailer is ignored.
                int i = DataResloveUtil.getByteIndexOf(receiverBytes, ProtocolConstants.PROGRESS_LINE_PREFIX);
                if (i != -1) {
                    try {
                        // A reply cut short makes an index fail; the IndexOutOfBoundsException is
                        // caught and the reply ignored.
                        if (receiverBytes.length > i + 5) {
                            int page = (receiverBytes[i + 4] << 8) + ByteUtil.byte2int(receiverBytes[i + 5]);
                            int len = receiverBytes[i + 3];
                            if (receiverBytes[i + len + 5] != (byte) 0xAA) {
                                return;
                            }
                            if (receiverBytes[i + len + 6] != (byte) 0xAA) {
                                return;
                            }
                            // Example: lastPage 3 and reply page 5 give delta 2, so two copies are
                            // taken off the current task and off totalQuantity, each with its own
                            // progress event. A smaller page gives a negative delta: no copy is
                            // counted, but lastPage still moves.
                            int delta = page - lastPage;
                            if (delta != 0) {
                                PrintLog.info(ProtocolV3PrinterTask.class.getSimpleName(), "pauseWaitPage", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(receiverBytes));
                                lastPage = page;
                                PrintLog.info(ProtocolV3PrinterTask.class.getSimpleName(), "pauseWaitPage", "   设置lastPage:" + lastPage);
                                for (int t = 0; t < delta; t++) {
                                    pageQuantity.decrementRemain();
                                    totalQuantity--;
                                    PrintLog.info(ProtocolV3PrinterTask.class.getSimpleName(), "waitProgress", "pagePrintTask:" + this.pageQuantity.toString());
                                    try {
                                        // 10 ms pause between successive progress events.
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    OnPrintProgress onPrintProgress = new OnPrintProgress();
                                    onPrintProgress.waitTime = computeWaitTime(receiverBytes, i, len);
                                    onPrintProgress.pageIndex = pageQuantity.getPageIndex();
                                    onPrintProgress.quantityIndex = pageQuantity.getPrintedCount();
                                    if (ribbonUsageEnabled) {
                                        PageData pageData = (PageData) pageQuantity.payload;
                                        onPrintProgress.ribbonUsed = pageData.rotate == 90 || pageData.rotate == 270 ? pageData.mmWidth : pageData.mmHeight;
                                    }
                                    notifyProgress(onPrintProgress);
                                    if (pageQuantity.isFinished()) {
                                        printTasks.remove(pageQuantity);
                                        // Unlike checkProgress, a finished last task is not
                                        // cleared here, so pageQuantity keeps pointing at it.
                                        if (printTasks.size() > 0) {
                                            pageQuantity = printTasks.get(0);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (IndexOutOfBoundsException ignored) {
                    }
                }
            }
        }
    }


    /**
     * Runs on the executor thread for the whole job. It polls progress once per round until the
     * state is 0, 3 or 4 or totalQuantity reaches 0.
     */
    public void waitProgress() {
        timeoutCounter = 0;
        emptyCount = 0;
        while (printState.get() != 0 && printState.get() != 3 && printState.get() != 4 && totalQuantity != 0) {
            // While a page is being written it only sleeps; an interrupt here ends the worker with
            // a RuntimeException.
            if (!sendIdle) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                continue;
            }
            // mark true lets this poll count toward timeoutCounter.
            this.checkProgress(true);
            try {
                // Round length is 50 ms by default, 1000 ms while paused in state 2, and 2000 ms
                // for slowPrint, plus a 5 ms wait on printLock.
                int time = 50;
                int sum = 0;
                if (printState.get() == 2) {
                    time = 1000;
                } else if (slowPrint) {
                    time = 2000;
                }
                synchronized (printLock) {
                    printLock.wait(5);
                }
                long timeStart = System.currentTimeMillis();
                // Sleeps in 10 ms steps until the round length has passed since timeStart.
                while (sum < time) {
                    sum = (int) (System.currentTimeMillis() - timeStart);
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Exceeding timeoutLimit ends the job with PrinterException 5644; the worker's catch
            // passes it to handleError.
            if (timeoutCounter > timeoutLimit) {
                PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "waitProgressAlways", "超时抛出异常：");
                throw new JCPrinter.PrinterException(5644);
            }
        }
        com.activeandroid.PrintTaskHelper.appendAndLog(new StringBuilder("waitProgress......... end  mTotalQuantityOfPrints:"), totalQuantity,
                "ProtocolV3PrinterTask", "waitProgress");
    }

    @Override
    public void pause(InputStream in, OutputStream out) {
        PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "pause", "begin");
        // In state 4 no pause command is sent. It counts copies already printed, returns the
        // unprinted tasks through onError, checks end of job, marks the controller idle and
        // reports the pause.
        if (printState.get() == 4) {
            pauseWaitPage();
            dataCallBack.onError(printTasks);
            try {
                DataCheck.checkEndJob(15, out, in);
            } catch (Exception e) {
            }
            PrinterController.getInstance().setIdle(true);
            OnPrintPause onPrintPause = new OnPrintPause(true);
            callback.sdkCallback(onPrintPause);
            PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "pause", "end, state:" + printState.get());
        } else {
            synchronized (printLock) {
                PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "pause", "获得printLock锁");
                // State 2 is set first; sendPrintData then holds further packets once the
                // printer's pause byte reads 2.
                printState.set(2);
                try {
                    DataSend.sendPauseOrResume(true, out, in, callback);
                    pauseWaitPage();
                    int i = 0;
                    // Waits for the pause byte, which checkProgress updates on the worker, to
                    // reach 2. It gives up after 300 rounds of at least 55 ms each (about 16.5 s),
                    // or earlier if the state leaves 2 or totalQuantity reaches 0.
                    // printLock.wait(5) releases the lock for a moment each round.
                    while (pauseState != 2) {
                        if (printState.get() == 2 && totalQuantity != 0) {
                            Thread.sleep(50);
                            printLock.wait(5);
                        } else {
                            break;
                        }
                        i++;
                        if (i >= 300) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // sendIdle is set so waitProgress keeps polling (1000 ms rounds in state 2). The
                // pause is reported even when the wait timed out or the command failed.
                sendIdle = true;
                OnPrintPause onPrintPause = new OnPrintPause(true);
                callback.sdkCallback(onPrintPause);
                PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "pause", "end, state:" + printState.get());
            }
        }
    }

    @Override
    public void resume(InputStream in, OutputStream out) {
        PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "resume", "begin");
        // The controller is marked busy before either branch.
        PrinterController.getInstance().setIdle(false);
        // When paused, the resume command is sent, and state 1 and lastActionTime are set in
        // finally, so the job goes on even when the command fails. The resume is reported 1 s
        // later.
        if (printState.get() == 2) {
            synchronized (printLock) {
                PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "resume", "获得printLock锁");
                try {
                    DataSend.sendPauseOrResume(false, out, in, callback);
                } catch (Exception e) {
                } finally {
                    lastActionTime = System.currentTimeMillis();
                    printState.set(1);
                    PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "resume", "end " + printState);
                }
            }
            try {
                Thread.sleep(1000);
                OnPrintResume onPrintResume = new OnPrintResume(true);
                callback.sdkCallback(onPrintResume);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // In any other state the resume is reported, the state is reset to 0 and the job
            // restarts through printPage. Because the state is no longer 1, sendPrintStart sends
            // the start instruction again with the remaining totalQuantity.
            OnPrintResume onPrintResume = new OnPrintResume(true);
            callback.sdkCallback(onPrintResume);
            printState.set(0);
            printPage();
        }
    }

    /**
     * 设置总共要打印多少张标签
     *
     * @param total int
     */
    @Override
    public void setTotalQuantityOfPrints(int total) {
        // Must be set before printPage, since sendPrintStart sends it and every loop stops once it
        // reaches zero.
        this.totalQuantity = total;
    }

    @Override
    public void startJob(@NonNull GlobalCallback sdkCallback, InputStream in, OutputStream out) {
        // Counters are cleared before the base start, so the first progress reply of this job is
        // compared against 0.
        lastPage = 0;
        lastBatch = 0;
        com.activeandroid.PrintTaskHelper.appendAndLog(new StringBuilder("lastPage ="), lastPage, "ProtocolV3PrinterTask", "sendPrintData");
        super.startJob(sdkCallback, in, out);
        PrintLog.info(ProtocolV3PrinterTask.class.getSimpleName(), "waitDataCommitNew", "outputStrem4:" + inputStream + "   ");
    }

    /**
     * 向打印机发送打印数据
     *
     * @param printTask 打印任务
     */
    public void sendPageData(PageQuantity printTask) {
        synchronized (printLock) {
            // The first task after a reset becomes current before anything else is checked; a null
            // task then returns without being queued.
            if (pageQuantity == null) {
                pageQuantity = printTask;
            }
            if (printTask == null) {
                PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "sendPageData", "无数据");
                return;
            }
            PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "sendPageData", "printTask:" + printTask.toString() + " page_height:" + ((PageData) printTask.payload).dotWidth + "   maxPacket:" + maxPacket);
            // After an error the task is neither queued nor sent. It goes straight back through
            // onError in a new single-element list; the local printTasks shadows the field.
            if (printState.get() == 4) {
                ArrayList<PageQuantity> printTasks = new ArrayList<>();
                printTasks.add(printTask);
                dataCallBack.onError(new ArrayList<>(printTasks));
                return;
            }
            // Queued so that progress counting can move on to it when the current task finishes.
            printTasks.add(printTask);
        }

        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return;
        }
        try {
            // Keeps waitProgress from polling until all copies of this page have been written.
            sendIdle = false;
            // remain is read once before the loop, because checkProgress lowers it while copies
            // are being sent.
            if (((PageData) printTask.payload).dotWidth >= maxPacket) {
                int remain = printTask.remain;
                for (int i = 0; i < remain; i++) {
                    if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                        return;
                    }
                    sendPage(printTask);
                }
            } else {
                sendPage(printTask);
            }
            sendIdle = true;
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                return;
            }
            // Once the page is written and the job still runs, the app is asked for its next page.
            dataCallBack.need();
        } catch (JCPrinter.PrinterException e) {
            handleError(e);
        }
    }

    /**
     * Waits for the printer to acknowledge a packet, where result is the cumulative row count. It
     * makes up to 10 queries: a reply of 1 accepts the packet, 3 means the whole packet is written
     * again before the next query, and any other value simply queries again. The last argument is
     * true only in state 0.
     */
    public int checkLine(int result, byte[] sendData) {
        // Ten queries without a 1 end in PrinterException 1539.
        for (int i = 0; i < 10; i++) {
            int line = DataCheck.printCheckDataDataResend(outputStream, inputStream, result, printState.get() == 0);
            PrintLog.info(ProtocolV3PrinterTask.class.getSimpleName(), "checkLine", "result:" + line);
            switch (line) {
                case 1: {
                    return 1;
                }
                case 3: {
                    try {
                        if (writeDelayMs == 0) {
                            outputStream.write(sendData);
                            int length = sendData.length;
                            String hexLog = "SDK测试-send data " + ByteUtil.toHexLog(sendData);
                            PrintLog.debug("DataSend", "writeData 重发", "    allData length:" + length + "     " + hexLog);

                        } else {
                            if (chunkSize == 0) {
                                chunkSize = 200;
                            }
                            // Example: 450 bytes with chunkSize 200 gives ceil(2.25) = 3 writes
                            // covering 0–200, 200–400 and 400–450.
                            int count = (int) Math.ceil(sendData.length / ((float) chunkSize));
                            for (int p = 0; p < count; p++) {
                                int from = p * chunkSize;
                                int end = (p + 1) * chunkSize > sendData.length ? sendData.length : (p + 1) * chunkSize;
                                byte[] sendBytes = Arrays.copyOfRange(sendData, from, end);
                                int length = sendBytes.length;

                                String hexLog = "SDK测试-send data " + ByteUtil.toHexLog(sendBytes);
                                PrintLog.debug("DataSend", "writeData", "    sendData length:" + length + "     " + hexLog);

                                outputStream.write(sendBytes);
                                SystemClock.sleep(writeDelayMs);
                            }
                        }
                    } catch (IOException e) {
                        // A failed resend is only printed, and the loop goes on to query again.
                        e.printStackTrace();
                    }
                }
            }
        }
        throw new JCPrinter.PrinterException(1539);
    }

    @Override
    public void sendPrintData(PageData pageData) {
        // result holds the rows not yet acknowledged and starts at the page height dotWidth;
        // packIndex numbers packets from 1.
        int result = pageData.dotWidth;
        PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "sendPrintData", "pageHeight is " + result);
        PageData.PageSegment[] segments = pageData.segments;
        int segmentCount = segments.length;
        int packIndex = 1;

        // Each segment is sent as one packet, in order.
        for (int segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++) {
            PageData.PageSegment packetData = segments[segmentIndex];

            // 首包直接发送，之后等待打印机剩余空间足够
            while (true) {
                try {
                    // A stopped job or totalQuantity of 0 abandons the rest of the page.
                    if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4 || totalQuantity == 0) {
                        PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "sendPrintData", "state： " + printState.get());
                        return;
                    }
                    if (readyToSend) {
                        break;
                    }
                    if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                        PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "sendPrintData", "state： " + printState.get());
                        return;
                    }
                    PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "sendPrintData", "剩余空间 " + sparePacket);
                    // Polls progress to refresh sparePacket before deciding whether to send.
                    this.checkProgress(true);
                    // Sends once free space exceeds any one of the segment's row count, packetSize
                    // or the page height. Example: space 150 with 200 rows, packetSize 200 and
                    // dotWidth 120 passes because 150 > 120. Otherwise it waits about 155 ms and
                    // polls again.
                    if (sparePacket > packetData.rows.length || sparePacket > packetSize || sparePacket > pageData.dotWidth) {
                        break;
                    }
                    PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "sendPrintData", "空间不足 " + sparePacket);
                    Thread.sleep(100);
                    synchronized (printLock) {
                        printLock.wait(5);
                    }
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            long start = System.currentTimeMillis();
            // Holds the packet while the printer reports pause byte 2 in state 2, logging every 2
            // s.
            while (pauseState == 2 && printState.get() == 2 && totalQuantity != 0) {
                try {
                    Thread.sleep(100);
                    synchronized (printLock) {
                        printLock.wait(5);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (System.currentTimeMillis() - start > 2000L) {
                    PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "sendPrintData", "暂停等待中： " + printState.get());
                    start = System.currentTimeMillis();
                }
            }

            // Cancel or error during the pause returns without sending.
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "sendPrintData", "state： " + printState.get());
                return;
            }

            // waitProgress stops polling, and the next packet has to wait for space.
            sendIdle = false;
            readyToSend = false;
            // sendDataLock is held across the write and its acknowledgement, so no other exchange
            // can read a reply in between.
            synchronized (DataSend.sendDataLock) {
                try {
                    PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "sendPrintData", "生成包数据前： ");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Packet body is the row bytes of the segment, concatenated.
                    for (PageData.PageLine line : packetData.rows) {
                        baos.write(line.bytes);
                    }

                    PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "sendPrintData", "生成包数据后： ");
                    byte[] allData = baos.toByteArray();
                    int length = allData.length;
                    String hexLog = "SDK测试-send data " + ByteUtil.toHexLog(allData);
                    PrintLog.debug("DataSend", "writeData", "    allData length:" + length + "     " + hexLog);

                    if (writeDelayMs == 0) {
                        outputStream.write(allData);
                    } else {
                        if (chunkSize == 0) {
                            chunkSize = 200;
                        }
                        int count = (int) Math.ceil(allData.length / ((float) chunkSize));
                        for (int p = 0; p < count; p++) {
                            int from = p * chunkSize;
                            int end = (p + 1) * chunkSize > allData.length ? allData.length : (p + 1) * chunkSize;
                            byte[] sendData = Arrays.copyOfRange(allData, from, end);
                            PrintLog.debug("DataSend", "writeData", "start:" + from + "  end:" + end
                                    + "    sendData. length:" + sendData.length + "     " + "SDK测试-send data " + ByteUtil.toHexLog(sendData));
                            outputStream.write(sendData);
                            SystemClock.sleep(writeDelayMs);
                        }
                    }

                    baos.close();
                    int allPackCount;
                    // allPackCount is the cumulative number of rows. Example with dotWidth 450 and
                    // packetSize 200: packet 1 sends 200; after its ack result is 250, so packet 2
                    // sends 400; then result is 50, below 200, so packet 3 sends 450, the whole
                    // page.
                    if (result < packetSize) {
                        allPackCount = pageData.dotWidth;
                    } else {
                        allPackCount = packetSize * packIndex;
                    }
                    // Local estimate that lasts until the next progress reply overwrites it.
                    sparePacket -= packetSize;
                    PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "sendPrintData", "sparePacket is " + sparePacket + " packetsize:" + packetSize + "   maxPacket:" + maxPacket);

                    // checkLine either returns 1 or throws, so each acknowledged packet lowers
                    // result by packetSize.
                    if (checkLine(allPackCount, allData) == 1) {
                        result -= packetSize;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            packIndex++;
        }
    }

    @Override
    public PageData createPageData(byte[] data, int start, int length, boolean asc, boolean center) {
        // Rows are split using the current packetSize, the same value sendPrintData uses for its
        // row counts and space checks.
        return PageBuilder.build(data, start, length, packetSize, getPrintWidth(), asc, center);
    }

    public int computeWaitTime(byte[] data, int headerIndex, int len) {
        // The base version returns 0, so progress events carry waitTime 0 unless a subclass
        // overrides it.
        return 0;
    }

    /**
     * Makes one progress query. It returns true when the job has stopped or an error was raised
     * and false otherwise, including for incomplete replies. mark decides whether the poll counts
     * toward timeoutCounter. Both waitProgress and sendPrintData call it.
     */
    public boolean checkProgress(boolean mark) {
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return true;
        }
        PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "waitProgress", "开始发送数据a3：" + printState.get());
        byte[] pageCount = DataSend.printWaitPageNumber(outputStream, inputStream);
        // A null reply raises PrinterException 5632 through handleError.
        if (pageCount == null) {
            handleError(new JCPrinter.PrinterException(5632));
        } else if (Arrays.equals(pageCount, new byte[pageCount.length])) {
            // A reply made only of zero bytes, including an empty one, counts as empty.
            emptyCount++;
            com.activeandroid.PrintTaskHelper.appendAndLog(new StringBuilder("emptyCount:"), emptyCount, "ProtocolV3PrinterTask", "waitProgress");
            if (emptyCount >= 5) {
                handleError(new JCPrinter.PrinterException(5632));
                return true;
            }
        } else {
            emptyCount = 0;
        }

        if (printState.get() != 0 && printState.get() != 3 && printState.get() != 4) {
            int index = DataResloveUtil.getByteIndexOf(pageCount, ProtocolConstants.PROGRESS_LINE_PREFIX);
            if (index != -1) {
                try {
                    if (pageCount[index] == 0x55 && pageCount[index + 1] == 0x55 && pageCount[index + 2] == (byte) 0xB3) {
                        // Frame starts 0x55 0x55 0xB3 and the length byte follows. It has the same
                        // trailer and page counter as pauseWaitPage, plus batch at index+6, free
                        // space at index+8/9, error at index+10 and pause at index+11.
                        int baseIndex = pageCount[index + 3];
                        // 校验包尾 0xAA 0xAA
                        if (pageCount[index + baseIndex + 5] != (byte) 0xAA) {
                            // An incomplete frame changes no counters; it only counts toward the
                            // timeout in state 1 when mark is set.
                            PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "waitProgress", "包不完整：" + ByteUtil.toHexLog(pageCount));
                            if (printState.get() == 1 && mark) {
                                timeoutCounter = timeoutCounter + 1;
                            }
                            return false;
                        }
                        if (pageCount[index + baseIndex + 6] != (byte) 0xAA) {
                            PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "waitProgress", "包不完整：" + ByteUtil.toHexLog(pageCount));
                            if (printState.get() == 1 && mark) {
                                timeoutCounter = timeoutCounter + 1;
                            }
                            return false;
                        }

                        // 剩余空间
                        if (pageCount.length > index + 9) {
                            // Example: bytes 0x01 0x2C give 256 + 44 = 300 free.
                            sparePacket = ByteUtil.byte2int(pageCount[index + 8]) << 8;
                            sparePacket = sparePacket + ByteUtil.byte2int(pageCount[index + 9]);
                            PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "waitProgress", "sparePacket is " + sparePacket);
                        }

                        if (pageCount.length > index + 6) {
                            int page = (pageCount[index + 4] << 8) + ByteUtil.byte2int(pageCount[index + 5]);
                            int batch = ByteUtil.byte2int(pageCount[index + 6]);
                            if (batch != lastBatch) {
                                lastBatch = batch;
                                timeoutCounter = 0;
                            }
                            // Same delta counting as in pauseWaitPage. When a new page count
                            // arrives with no current task, lastPage still moves but no copies are
                            // counted.
                            if (page != lastPage) {
                                timeoutCounter = 0;
                                PrintLog.info(ProtocolV3PrinterTask.class.getSimpleName(), "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(pageCount));
                                int delta = page - lastPage;
                                lastPage = page;
                                PrintLog.info(ProtocolV3PrinterTask.class.getSimpleName(), "waitProgress", "   设置lastPage:" + lastPage);
                                if (pageQuantity != null) {
                                    for (int t = 0; t < delta; t++) {
                                        pageQuantity.decrementRemain();
                                        totalQuantity--;
                                        PrintLog.info(ProtocolV3PrinterTask.class.getSimpleName(), "waitProgress", "pagePrintTask:" + pageQuantity.toString());
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        OnPrintProgress onPrintProgress = new OnPrintProgress();
                                        onPrintProgress.waitTime = computeWaitTime(pageCount, index, baseIndex);
                                        onPrintProgress.pageIndex = pageQuantity.getPageIndex();
                                        onPrintProgress.quantityIndex = pageQuantity.getPrintedCount();
                                        if (ribbonUsageEnabled) {
                                            PageData pageData = (PageData) pageQuantity.payload;
                                            onPrintProgress.ribbonUsed = pageData.rotate == 90 || pageData.rotate == 270 ? pageData.mmWidth : pageData.mmHeight;
                                        }
                                        notifyProgress(onPrintProgress);

                                        // When a task runs out of copies it is dropped and the
                                        // next queued task becomes current. If nothing is queued,
                                        // pageQuantity becomes null under printLock, so the next
                                        // sendPageData adopts its task.
                                        if (pageQuantity.isFinished()) {
                                            printTasks.remove(pageQuantity);
                                            if (printTasks.size() > 0) {
                                                pageQuantity = printTasks.get(0);
                                            } else {
                                                synchronized (printLock) {
                                                    if (pageQuantity != null) {
                                                        pageQuantity = null;
                                                    }

                                                    if (printTasks.size() > 0) {
                                                        pageQuantity = printTasks.get(0);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (pageCount.length > index + 11) {
                            // Pause state at index + 11; 2 tells that the printer has actually
                            // paused.
                            pauseState = pageCount[index + 11];
                        }

                        if (pageCount.length > index + 10) {
                            // Read after the pause byte. A positive error byte is mapped by
                            // getCallBackErrorCode; an unmapped result of 0 becomes 65280. It is
                            // raised through handleError and the method returns true.
                            byte errCode = pageCount[index + 10];
                            if (errCode > 0) {
                                int errCodeTmp = DataProcess.getCallBackErrorCode(errCode);
                                if (errCodeTmp == 0) {
                                    errCodeTmp = 65280;
                                }

                                handleError(new JCPrinter.PrinterException(errCodeTmp));
                                return true;
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                }
            }

            int index2 = DataResloveUtil.getByteIndexOf(pageCount, ProtocolConstants.ERROR_STATUS_HEADER);
            // A separate error-status frame anywhere in the reply, with signature 85 85 -37 and
            // its code at index2+4, is mapped the same way.
            if (index2 != -1 && pageCount.length > index2 + 4 && pageCount[index2] == 85 && pageCount[index2 + 1] == 85 && pageCount[index2 + 2] == -37) {
                int errorCode = DataProcess.getCallBackErrorCode(pageCount[index2 + 4]);
                if (errorCode == 0) {
                    errorCode = 65280;
                }
                handleError(new JCPrinter.PrinterException(errorCode));
                return true;
            }

            // Each poll in state 1 with mark set counts here, so after a page change the counter
            // stands at 1 and keeps rising only while nothing changes.
            if (printState.get() == 1 && mark) {
                timeoutCounter = timeoutCounter + 1;
            }
            // In sendPrintData this exception passes through sendPage to sendPageData, which calls
            // handleError.
            if (timeoutCounter > timeoutLimit) {
                PrintLog.debug(ProtocolV3PrinterTask.class.getSimpleName(), "waitProgressAlways", "超时抛出异常：");
                throw new JCPrinter.PrinterException(5644);
            }
        }
        return false;
    }

    public void setPacketSize(int max, int size) {
        // Call before printPage, which copies maxPacket into sparePacket.
        this.packetSize = size;
        this.pageMaxPacket = max;
        this.maxPacket = max;
    }

    @Override
    public void handleError(JCPrinter.PrinterException e) {
        // An error within 1 s of the last resume is reported only after a 1 s sleep.
        if (System.currentTimeMillis() - this.lastActionTime < 1000L) {
            try {
                Thread.sleep(1000L);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // Errors after a cancel are ignored. State 4 is set only once, so only the first error
        // reaches the base handler and later ones are dropped.
        if (this.printState.get() == 3) {
            PrintLog.info(ProtocolV3PrinterTask.class.getSimpleName(), "handleException", "取消后抛异常return:");
        } else if (this.printState.get() != 4) {
            this.printState.set(4);
            super.handleError(e);
        }
    }

    public void setWriteChunk(int size, int delayMs) {
        // A size of 0 becomes 200; delayMs 0 turns chunking off.
        this.chunkSize = size == 0 ? 200 : size;
        this.writeDelayMs = delayMs;
    }

    public void setDataCallBack(@NonNull NeedDataCallBack needDataCallBack) {
        // Must be set before printPage, because the worker calls needAppData and need right after
        // the start instruction.
        this.dataCallBack = needDataCallBack;
    }

}
