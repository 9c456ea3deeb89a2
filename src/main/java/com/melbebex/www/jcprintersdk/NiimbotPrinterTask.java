/*
 * Runs one print job on printers that answer with NiimbotSppPacket frames, through a single shared
 * instance. printPage holds printLock while it sends one page. It then releases the lock and polls
 * for progress through waitProgressResponse, readProgressResponse and parseProgressResponse, which
 * update pageQuantity and report progress. pause and cancelJob take printLock before changing
 * printState, and can step in during printPage's short wait(10) or its progress polling. As the
 * code uses them, state 0 is no open job, 1 printing, 2 pause requested, 3 cancelled, 4 error, 5
 * quantity done and 6 paused with the job ended.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.controller.OldPrinter;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.data.NiimbotSppPacket;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;

public class NiimbotPrinterTask extends BasePrinterTask {
    /**
     * Created lazily by getInstance; it is volatile so the double-checked locking there only ever
     * hands out a fully built object.
     */
    public static volatile NiimbotPrinterTask instance;

    /**
     * Guards printState changes in printPage, pause and cancelJob. Its timed wait calls also act
     * as short sleeps that release the lock, so another thread can take it.
     */
    public final Object printLock = new Object();
    /**
     * Quantities already added into finishedPrintCount; because a set rejects duplicates,
     * updateFinishedCount cannot count the same quantity twice.
     */
    public final HashSet<PageQuantity> finishedTasks = new HashSet<>();

    /**
     * Offset subtracted from the printer's progress value before it becomes pageQuantity's remain.
     * It grows as quantities finish and is negative after a pause (see saveFinishedCount).
     */
    public int finishedPrintCount = 0;

    public static NiimbotPrinterTask getInstance() {
        if (instance == null) {
            synchronized (NiimbotPrinterTask.class) {
                if (instance == null) instance = new NiimbotPrinterTask();
            }
        }
        return instance;
    }

    /**
     * Cleared by cancelJob, and by printPage when the state is wrong after a page has started.
     */
    public LinkedBlockingDeque<PrintWorker> taskQueue = new LinkedBlockingDeque<>();

    /**
     * 取消打印任务
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream) {
        PrintLog.debug("i2", "cancelJob", "begin");
        // Records the state seen under the lock, so the branches below act on where the job stood
        // before this cancel changed it.
        int old = -1;

        synchronized (printLock) {
            PrintLog.debug("i2", "cancelJob", "synchronized begin");
            old = printState.get();
            // Only a job in state 1 gets the cancel frame and moves to 3; other states keep their
            // value and are handled outside the lock.
            if (old == 1) {
                cancelPrint();
                printState.set(3);

                PrintLog.debug("i2", "cancelJob", "set state:PRINT_STATE_CANCEL");
            }
            PrintLog.debug("i2", "cancelJob", "synchronized end");
        }

        // 6 means pause has already ended the job on the printer, so only the state needs
        // resetting.
        if (old == 6) {
            printState.set(0);
        } else if (printState.get() == 4 || printState.get() == 5) {
            // States 4 and 5 still have a job open on the printer, so endJob waits for it to
            // finish before the state returns to 0.
            endJob(outputStream, inputStream);
            printState.set(0);
        } else if (printState.get() == 3) {
            if (pageQuantity != null && !pageQuantity.isFinished()) {
                try {
                    // Exceptions from this read are dropped so that endJob and the resets below
                    // still run.
                    waitProgressResponse(false);
                } catch (JCPrinter.PrinterException e) {}
            }
            endJob(outputStream, inputStream);
            printState.set(0);
        }

        // Runs whatever the starting state, so after any cancel pageQuantity is null and taskQueue
        // is empty; the method returns true even when endJob fails.
        resetState();
        PrinterController.getInstance().setIdle(true);

        taskQueue.clear();
        PrintLog.debug("i2", "cancelJob", "end");
        return true;
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream) {
        synchronized (printLock) {
            // State 0 means no job is open, so no wait-finish frames are sent.
            if (printState.get() == 0) {
                return true;
            }
        }
        try {
            // On timeout the state is left unchanged and false is returned, while the finally
            // block still marks the controller idle.
            if (!waitForPrintFinish()) return false;
            printState.set(0);
        } catch (JCPrinter.PrinterException e) {
            // Printer errors are reported through handleError instead of being thrown to the
            // caller.
            handleError(e);
            return false;
        } finally {
            PrinterController.getInstance().setIdle(true);
        }
        return true;
    }

    @Override
    public HashSet<Integer> getSupportedErrors() {
        // Returns a new empty set on each call.
        return new HashSet<>();
    }

    /**
     * 发送打印内容
     */
    @Override
    public void printPage() {
        PrintLog.debug("i2", "printPage", "method begin");
        DataProcess.setIgnoredErrors(new byte[0]);

        PrinterController.getInstance().setIdle(false);
        // State 2 here comes from pause while no job was open (pause sets 2 from state 0), so no
        // page is sent; idle was already set to false above.
        if (printState.get() == 2) {
            PrintLog.debug("c4", "printPage", "开始任务之前点击了暂停");
            return;
        }

        try {
            synchronized (printLock) {
                PrintLog.debug("i2", "printPage", "start print begin");
                int temp = printState.get();
                // 0 starts a new job with a print-start frame; 5 means the previous quantity
                // finished, so the next page continues the open job without a new start.
                if (temp == 0 || temp == 5) {
                    if (printState.get() == 0) {
                        sendPrintStart();
                    }

                    printState.set(1);

                    PrintLog.debug("i2", "printPage", "send page data begin");
                    temp = printState.get();
                    if (temp == 1) {
                        sendPageStart();

                        // RFID data is written only for printer types 2050 and 2052, and only when
                        // the quantity has a non-empty label.
                        if(!TextUtils.isEmpty(pageQuantity.label) && (2050 == OldPrinter.sPrinterType || 2052 == OldPrinter.sPrinterType)) {
                            sendRfidData(pageQuantity.label);
                        }
                        // Passed as height then width; sendPageSize swaps them again, so DataSend
                        // receives dotWidth first and dotHeight second.
                        sendPageSize(pageData.dotHeight, pageData.dotWidth);

                        // The print times are set from the remaining quantity of the current task.
                        sendPrintTimes(pageQuantity.remain);

                        sendPrintData(pageData);

                        // Returns once the printer acknowledges the page, or after ten
                        // unacknowledged polls.
                        sendEndPage();

                        try {
                            // wait releases printLock for up to 10 ms, letting a pending pause or
                            // cancel change the state before polling starts.
                            printLock.wait(10);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        PrintLog.debug("i2", "printPage", "send page data end");
                    } else {
                        PrintLog.error("i2", "printPage", "failed to send page data cause of wrong state:" + temp);
                        taskQueue.clear();
                    }
                } else {
                    PrintLog.error("i2", "printPage", "failed to start print cause of wrong state:" + temp);
                    return;
                }
            }

            // Polling runs outside printLock so pause and cancelJob can run meanwhile. A pause or
            // cancel that got the lock during the wait above leaves state 2 or 3 and skips
            // polling.
            if (printState.get() == 1) {
                waitProgressResponse(true);
            }
        } catch (JCPrinter.PrinterException e) {
            // State 4 lets a later cancelJob end the job with endJob.
            printState.set(4);
            handleError(e);
        }

        PrintLog.debug("i2", "printPage", "end");
    }

    public abstract static class PrintWorker implements Runnable {
        /**
         * The name argument is not stored.
         */
        public PrintWorker(String name) {}
    }

    /**
     * 发送等待完成帧，直到接收到完成状态
     */
    @Override
    public boolean waitForPrintFinish() {

        // At most 20 rounds. A round that reports unfinished sleeps 500 ms, so the wait lasts
        // about 10 s plus request time before giving up.
        int loopCount = 0;
        while (loopCount < 20) {
            try {
                NiimbotSppPacket[] buffer = DataSend.sendRequest(10, outputStream, inputStream, ProtocolConstants.WAIT_FINISH_REQUEST);

                // An empty reply throws 5632, the same code used below for an IOException.
                if (buffer.length == 0) {
                    throw new JCPrinter.PrinterException(5632);
                } else {
                    boolean isFinished = false;
                    for (NiimbotSppPacket packet : buffer) {
                        if (packet.getCommandWord() == (byte) 0xdb) { // 错误状态
                            // Sets state 4 and throws when the frame matches a known abnormal
                            // response, which ends the wait.
                            checkAbnormalResponse(packet.toBytes());
                        }
                        if (packet.getCommandWord() == (byte) 0xe0) { // 打印进度主动上报
                            // Progress reports can come mixed into this reply, so they are applied
                            // here to keep remain and the finished counts current.
                            handleResponsePacket(packet);
                        }

                        if (packet.getCommandWord() == (byte) 0xf4) { // 等待打印任务全部完成
                            if (packet.getData() != null) {
                                byte status = packet.getData()[0];
                                if (status == (byte) 0x00) { // 打印未完成
                                    SystemClock.sleep(500);
                                    // break only leaves the packet scan, so any packets after this
                                    // one in the same reply are not examined.
                                    break;
                                } else if (status == (byte) 0x01) { // 打印完成
                                    // The scan keeps going so that later error or progress packets
                                    // in the same reply are still handled.
                                    isFinished = true;
                                }
                            }
                        }
                    }

                    if (isFinished) {
                        return true;
                    }
                    loopCount++;
                }
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5632);
            }
        }
        // Reached after 20 unfinished rounds; endJob then returns false and leaves the state
        // unchanged.
        return false;
    }

    /**
     * 发送等待打印完帧，直到接收到完成状态
     */
    @Override
    public void sendEndPage() {
        // Same polling pattern as waitForPrintFinish, but keyed on 0xe4 and capped at 10 rounds.
        // After 10 unfinished rounds it returns normally, so printPage moves on to progress
        // polling.
        int loopCount = 0;
        while (loopCount < 10) {
            try {
                NiimbotSppPacket[] buffer = DataSend.sendRequest(10, outputStream, inputStream, ProtocolConstants.WAIT_PAGE_REQUEST);

                if (buffer.length == 0) {
                    throw new JCPrinter.PrinterException(5632);
                } else {
                    boolean isFinished = false;

                    for (NiimbotSppPacket packet : buffer) {
                        if (packet.getCommandWord() == (byte) 0xdb) { // 错误状态
                            checkAbnormalResponse(packet.toBytes());
                        }
                        if (packet.getCommandWord() == (byte) 0xe0) { // 打印进度主动上报
                            handleResponsePacket(packet);
                        }

                        if (packet.getCommandWord() == (byte) 0xe4) {
                            if (packet.getData() != null) {
                                byte status = packet.getData()[0];
                                if (status == (byte) 0x00) { // 00 未完成 01 完成
                                    SystemClock.sleep(500);
                                    break;
                                } else if (status == (byte) 0x01) {
                                    isFinished = true;
                                }
                            }
                        }
                    }

                    if (isFinished) {
                        return;
                    }
                    loopCount++;
                }
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5632);
            }
        }
    }

    /**
     * Sends cancel frames until a 0xd0 reply with status 1 arrives, at most 10 times. Both
     * callers, cancelJob and pause, ignore the result and set their state either way.
     */
    public boolean cancelPrint() {
        PrintLog.info("i2", "cancelPrint", "call method");
        int loopCount = 0;
        while (loopCount < 10) {
            try {
                NiimbotSppPacket[] buffer = DataSend.sendRequest(10, outputStream, inputStream, ProtocolConstants.CANCEL_PRINT_REQUEST);
                if (buffer.length == 0) {
                    throw new JCPrinter.PrinterException(5632);
                } else {
                    boolean isFinished = false;

                    for (NiimbotSppPacket packet : buffer) {
                        if (packet.getCommandWord() == (byte) 0xdb) { // 错误状态
                            checkAbnormalResponse(packet.toBytes());
                        }
                        if (packet.getCommandWord() == (byte) 0xe0) { // 打印进度主动上报
                            handleResponsePacket(packet);
                        }

                        if (packet.getCommandWord() == (byte) 0xd0) {
                            if (packet.getData() != null) {
                                byte status = packet.getData()[0];
                                if (status == (byte) 0x00) { // 00 未完成 01 完成
                                    SystemClock.sleep(500);
                                    break;
                                } else if (status == (byte) 0x01) {
                                    isFinished = true;
                                }
                            }
                        }
                    }

                    if (isFinished) {
                        return true;
                    }
                    loopCount++;
                }
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5632);
            }
        }
        return false;
    }

    /**
     * Clears the per-job counters and drops the current quantity, so later callers must not expect
     * pageQuantity to be non-null.
     */
    public void resetState() {
        finishedTasks.clear();
        finishedPrintCount = 0;
        pageQuantity = null;
    }

    public void saveFinishedCount() {
        PrintLog.debug("i2", "saveFinishedCount", "begin");
        // Counts of finished quantities are dropped, because the offset set below takes their
        // place for the paused quantity.
        finishedTasks.clear();
        finishedPrintCount = 0;
        if (pageQuantity != null && !pageQuantity.isFinished()) {
            // Example: with 3 copies of an unfinished quantity printed, finishedPrintCount becomes
            // -3, so a later progress value of 2 gives setRemain(5) in waitProgressResponse.
            finishedPrintCount = -pageQuantity.getPrintedCount();
        }
        PrintLog.debug("i2", "saveFinishedCount", "finishedPrintCount is" + finishedPrintCount);
        PrintLog.debug("i2", "saveFinishedCount", "end");
    }

    /**
     * Handles one progress report, or gives up after three empty reads. When isContinue is true
     * and the state is still 1, it then calls itself again, so with isContinue it keeps polling
     * for the whole quantity, adding one stack frame per report.
     */
    public void waitProgressResponse(boolean isContinue) {
        PrintLog.debug("i2", "waitProgressResponse", "begin isContinue:" + isContinue);
        if (pageQuantity != null) {
            // A quantity already finished, for example through handleResponsePacket, is counted
            // and moved to state 5 without reading.
            if (pageQuantity.isFinished()) {
                updateFinishedCount();
                synchronized (printLock) {
                    printState.set(5);
                }
                return;
            }

            int count = 0;
            // Cancel (3) and error (4) stop the reads, but pause's state 2 does not.
            while (count < 3 && printState.get() != 3 && printState.get() != 4) {
                ProgressInfo progressInfo = readProgressResponse(isContinue);
                if (progressInfo == null) {
                    count++;
                    continue;
                }
                PrintLog.debug("i2", "waitProgressResponse", "progress:" + progressInfo.toString());
                // Example: progress 7 with finishedPrintCount 3 sets remain to 4.
                pageQuantity.setRemain(progressInfo.progressValue - finishedPrintCount);
                PrintLog.debug("i2", "waitProgressResponse", "progress response:" + progressInfo.progressValue + ", task remain quantity:" + pageQuantity.remain);
                OnPrintProgress onPrintProgress = new OnPrintProgress();

                // 设置 App 进度弹框展示的 表纸用量
                double ribbonUse = pageData.rotate == 90 || pageData.rotate == 270 ? pageData.mmWidth : pageData.mmHeight;
                onPrintProgress.ribbonUsed = ribbonUse;

                if (!TextUtils.isEmpty(progressInfo.rfid)) {
                    onPrintProgress.rfid = progressInfo.rfid;
                }

                // 设置 App 进度弹框展示的 表纸用量
                onPrintProgress.ribbonUsed = ribbonUse;

                // The page and copy indexes come from pageQuantity after remain was updated, so
                // they reflect this report.
                onPrintProgress.pageIndex = pageQuantity.getPageIndex();
                onPrintProgress.quantityIndex = pageQuantity.getPrintedCount();
                notifyProgress(onPrintProgress);
                // Only one report is handled per call; the recursive call below reads the next
                // one.
                break;
            }

            if (isContinue && printState.get() == 1) {
                waitProgressResponse(true);
            }
        }
    }

    public final void sendPageSize(int pageWidth, int pageHeight) {
        // A return of -3 becomes 6144, and any other nonzero return is thrown as its own code.
        int ret = DataSend.sendPageSize(pageHeight, pageWidth, outputStream, inputStream, callback);
        if (ret == -3) {
            throw new JCPrinter.PrinterException(6144);
        } else if (ret != 0) {
            throw new JCPrinter.PrinterException(ret);
        }
    }

    public final void sendRfidData(String rfid) {
        PrintLog.debug("i2", "sendWriteRFID", rfid);
        try {
            int ret = DataSend.sendWriteRFID(ByteUtil.convertRFIDStringToBytes(rfid), outputStream, inputStream, callback);
            // Only -3 fails the page, with 5120; other nonzero results and IOExceptions are logged
            // and printing continues without the RFID write.
            if (ret == -3) {
                throw new JCPrinter.PrinterException(5120);
            } else if (ret == 0) {
                PrintLog.debug("i2", "sendWriteRFID", "success");
            } else {
                PrintLog.debug("i2", "sendWriteRFID", "fail");
            }
        } catch (IOException e) {
            PrintLog.debug("i2", "sendWriteRFID", "fail");
        }
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        synchronized (printLock) {
            // Only state 1 sends the cancel frame and becomes 2; any other state keeps its value
            // for the branches below.
            if (printState.get() == 1) {
                cancelPrint();
                printState.set(2);
            }
        }
        int state = printState.get();
        // States 1, 2, 4 and 5 end the job and move to 6; state 0 records a pause before any job;
        // 6 and 3 report failure to the callback.
        if (state != 6 && state != 3 && state != 0) {
            if (state == 2) {
                if (pageQuantity != null && !pageQuantity.isFinished()) {
                    try {
                        // Exceptions are dropped so that endJob and the state change below still
                        // run.
                        waitProgressResponse(false);
                    } catch (JCPrinter.PrinterException e) {}
                }
            }
            PrintLog.debug("i2", "pause", "send endJob state: state " + state);
            synchronized (printLock) {
                if (state == 1) {
                    waitProgressResponse(false);
                }
                endJob(outputStream, inputStream);
                PrinterController.getInstance().setIdle(true);
                // Reads pageQuantity's printed count, so it comes after the last progress read
                // above and before the state becomes 6.
                saveFinishedCount();
                printState.set(6);
                if (callback != null) {
                    OnPrintPause onPrintPause = new OnPrintPause(true);
                    callback.sdkCallback(onPrintPause);
                }
                PrintLog.debug("i2", "pause", "end");
            }
            return;
        }
        // Pausing before any job succeeds and leaves state 2, which makes the next printPage
        // return without printing.
        if (state == 0) {
            if (callback != null) {
                OnPrintPause onPrintPause = new OnPrintPause(true);
                callback.sdkCallback(onPrintPause);
            }
            printState.set(2);
            return;
        }
        if (callback != null) {
            OnPrintPause onPrintPause = new OnPrintPause(false);
            callback.sdkCallback(onPrintPause);
        }
        PrintLog.error("i2", "pause", "fail to pause cause of wrong state: state" + state);
    }

    @Override
    public void startJob(@NonNull GlobalCallback callback, InputStream inputStream, OutputStream outputStream) {
        super.startJob(callback, inputStream, outputStream);

        // Reset after super.startJob so a new job starts with no offset from an earlier one.
        finishedTasks.clear();
        finishedPrintCount = 0;
    }

    public void updateFinishedCount() {
        // HashSet.add returns false for a quantity already present, so repeated calls for the same
        // quantity add its printed count only once.
        if (pageQuantity != null && finishedTasks.add(pageQuantity)) {
            finishedPrintCount += pageQuantity.getPrintedCount();
        }
        PrintLog.debug("i2", "updateFinishedCount", "finishedPrintCount: " + finishedPrintCount);
    }

    public final void checkAbnormalResponse(byte[] buf) {
        // Codes 1 to 8 become code << 8, so code 3 gives 768; 0x0A, 0x0E and 0x0F map to fixed
        // codes, and any other pattern passes. The first match sets state 4 and throws.
        for (int i = 0x01; i <= 0x08; i++) {
            if (DataCheck.isContainData(buf, DataGenerator.generateAbnormalResponse(i))) {
                printState.set(4);
                throw new JCPrinter.PrinterException(i << 8);
            }
        }

        if (DataCheck.isContainData(buf, DataGenerator.generateAbnormalResponse(0x0A))) {
            printState.set(4);
            throw new JCPrinter.PrinterException(5120);
        }

        if (DataCheck.isContainData(buf, DataGenerator.generateAbnormalResponse(0x0E))) {
            printState.set(4);
            throw new JCPrinter.PrinterException(3328);
        }

        if (DataCheck.isContainData(buf, DataGenerator.generateAbnormalResponse(0x0F))) {
            printState.set(4);
            throw new JCPrinter.PrinterException(3072);
        }
    }

    /**
     * Waits in 50 ms steps for bytes on inputStream. With isContinue and state 2, 3 or 4 it stops
     * after 50 polls (about 2.5 s), otherwise after 150 (about 7.5 s), throwing 5644 only if the
     * state is still 1 at that point.
     */
    public void waitPrintQuantityResponse(int retryCount, int availableBytes, boolean isContinue) throws IOException {
        PrintLog.debug("i2", "waitPrintQuantityResponse", "wait begin, printState: " + printState);
        while (availableBytes == 0) {
            int p = printState.get();
            if ((p == 3 || p == 2 || p == 4) && isContinue && retryCount >= 50) {
                PrintLog.debug("i2", "waitPrintQuantityResponse", "wait interrupt, printState: " + printState);
                break;
            }
            // Read after the early-exit check, so the while condition sees the new count on the
            // next pass.
            availableBytes = inputStream.available();
            retryCount++;
            if (retryCount <= 150) {
                synchronized (printLock) {
                    try {
                        printLock.wait(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                continue;
            }

            if (printState.get() == 1) {
                PrintLog.debug("i2", "waitPrintQuantityResponse", "wait timeout");
                throw new JCPrinter.PrinterException(5644);
            }
            break;
        }
        PrintLog.debug("i2", "waitPrintQuantityResponse", "wait end, printState: " + printState);
    }

    public ProgressInfo readProgressResponse(boolean isContinue) {
        try {
            waitPrintQuantityResponse(0, 0, isContinue);
            // Nothing available means the wait gave up early; null is returned, and
            // waitProgressResponse counts it toward its three tries.
            if (inputStream.available() > 0) {
                // All available bytes are read at once, so several frames are parsed together and
                // only the first usable progress frame counts.
                byte[] buf = new byte[inputStream.available()];
                DataSend.readData(inputStream, buf);
                checkAbnormalResponse(buf);
                return parseProgressResponse(buf);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new JCPrinter.PrinterException(5632);
        }
        return null;
    }

    public final ProgressInfo parseProgressResponse(byte[] data) {
        NiimbotSppPacket[] packets = NiimbotSppPacket.parse(data);
        for (NiimbotSppPacket packet : packets) {
            if (packet.getCommandWord() == (byte) 0xe0) {
                // A 2-byte payload is a big-endian counter, so 0x01 0x02 gives 258.
                if (packet.getData().length == 2) {
                    // For printer types 2050 and 2052 with a label, only the 14-byte form that
                    // carries RFID is accepted.
                    if (!TextUtils.isEmpty(pageQuantity.label) && (2050 == OldPrinter.sPrinterType || 2052 == OldPrinter.sPrinterType)) {
                        return null;
                    }
                    int current = ByteUtil.byte2int(packet.getData()[0]) << 8;
                    current += ByteUtil.byte2int(packet.getData()[1]);

                    return new ProgressInfo(current, new byte[0]);
                } else if (packet.getData().length == 14) {
                    int current = ByteUtil.byte2int(packet.getData()[0]) << 8;
                    current += ByteUtil.byte2int(packet.getData()[1]);

                    byte[] rfid = Arrays.copyOfRange(packet.getData(), 2, 14);

                    return new ProgressInfo(current, rfid);
                }
            } else if (packet.getCommandWord() == (byte) 0xC6) {
                // 0xC6 frames are only logged and give no progress.
                PrintLog.debug("i2", "byteToProgress", "reset timeout");
            }
        }
        // Also reached when a 0xe0 payload has any length other than 2 or 14.
        return null;
    }


    public static class ProgressInfo {
        public String rfid;
        public int progressValue;
        public int quantityIndex = 0;

        public ProgressInfo(int progressValue, byte[] rfid) {
            this.progressValue = progressValue;
            // The RFID bytes are stored as text, so callers test it with TextUtils.isEmpty.
            this.rfid = ByteUtil.convertRFIDBytesToString(rfid);
        }

        @NonNull
        @Override
        public String toString() {
            return "index:" + progressValue + "rfid:" + rfid;
        }
    }

    @Override
    public int getPrintWidth() {
        // In dots; at getDotsPerMm's 11.81 dots per mm this is about 72.5 mm.
        return 856;
    }

    @Override
    public int[] getTrimmingArea(int rotate, int totalHeight, double mmHeight, double bottomMargin) {
        // mmHeight and bottomMargin are cut to whole millimetres, so 30.7 becomes 30.
        int realHeight = BitmapFileUtils.getTrimming(totalHeight, (int) mmHeight, (int) bottomMargin, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        // A non-positive result from getTrimming yields 0 in both height entries while the width
        // entry is kept.
        if (realHeight > 0) {
            return new int[]{0, realHeight, mm2Pix(getLabelWidth(rotate)), realHeight};
        } else {
            return new int[]{0, 0, mm2Pix(getLabelWidth(rotate)), 0};
        }
    }

    @Override
    public PageData createPageData(byte[] data, int width, int height, boolean firstOption, boolean secondOption) {
        // Both options are forced to false whatever the caller passes.
        return super.createPageData(data, width, height, false,false);
    }

    @Override
    public float getDotsPerMm() {
        return 11.81F;
    }

    /**
     * Applies a progress packet that arrived during another request. It updates remain, notifies
     * progress and, once the quantity is finished, counts it and sets state 5 so the next
     * printPage continues the open job.
     */
    public final void handleResponsePacket(NiimbotSppPacket packet) {
        // The packet is turned back into bytes so the same payload rules as readProgressResponse
        // apply.
        ProgressInfo response = parseProgressResponse(packet.toBytes());
        if (response != null) {
            OnPrintProgress onPrintProgress = new OnPrintProgress();
            pageQuantity.setRemain(response.progressValue - finishedPrintCount);
            double mmHeight = pageData.rotate == 90 || pageData.rotate == 270 ? pageData.mmWidth : pageData.mmHeight;
            onPrintProgress.ribbonUsed = mmHeight;

            if (!TextUtils.isEmpty(response.rfid)) {
                onPrintProgress.rfid = response.rfid;
            }
            onPrintProgress.pageIndex = pageQuantity.getPageIndex();
            onPrintProgress.quantityIndex = pageQuantity.getPrintedCount();
            notifyProgress(onPrintProgress);

            if (pageQuantity.isFinished()) {
                updateFinishedCount();
                printState.set(5);
            }
        }
    }
}
