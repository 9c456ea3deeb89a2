/*
 * Adapts D11PrintTask to a head 96 dots wide at 8 dots per mm, with its own handling of cancel,
 * page start, hardware checks and progress replies. One shared instance is returned by
 * getInstance3. The shared printState value steers the waits: cancelJob sets it to 3, error paths
 * set it to 4, and the read loops stop early on these states. waitForEndPrint first sends cancel
 * requests, then polls with end requests. It finds page-progress replies with findBytes, counts
 * them through pageQuantity and notifyProgress, and reports a timeout through callback.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.OnPrintError;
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

public class D11PrintTask2 extends D11PrintTask {
    public static D11PrintTask2 instance3;

    /**
     * Lazy singleton: the second null check inside the lock stops two threads that both saw null
     * from each creating an instance.
     */
    public static D11PrintTask2 getInstance3() {
        if (instance3 == null) {
            synchronized (D11PrintTask2.class) {
                if (instance3 == null) {
                    instance3 = new D11PrintTask2();
                }
            }
        }
        return instance3;
    }

    @Override
    public int getPrintWidth(){
        return 96;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream){
        PrintLog.debug("r3", "cancelJob", "begin");
        try {
            // State 3 is set under the lock before waiting, so waitForData2 can stop polling once
            // nothing is pending; any failure during the wait becomes PrinterException 5632.
            synchronized (lock) {
                printState.set(3);
                try {
                    return waitForEndPrint(outputStream, inputStream);
                } catch (Exception e) {
                    PrintLog.debug("D11PrintTask", "cancelJob", "取消任务结束和等待页码抛出异常ErrorCode.COMMUNICATION_EXCEPTION");
                    throw new JCPrinter.PrinterException(5632);
                } finally {
                    this.pausePage = 0;
                    this.currentPage = 0;
                }
            }
        } finally {
            // Runs even when the wait throws: it clears the ignored errors, drops the page
            // counter, marks the controller idle and zeroes the page indexes again.
            DataProcess.setIgnoredErrors(new byte[0]);
            this.pageQuantity = null;
            PrinterController.getInstance().setIdle(true);
            this.pausePage = 0;
            this.currentPage = 0;
            PrintLog.debug("r3", "cancelJob", "end");
        }
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream){
        // Mode 1 is set before delegating, so the inherited end sequence sees it.
        endJobMode = 1;
        return super.endJob(outputStream, inputStream);
    }
    @Override
    public void sendPageStart(){
        // For a non-zero result, the helper receives printState, 0x04 and 5637, and the exception
        // it returns is thrown.
        int result = DataSend.printPageStartInstructionSend(outputStream, inputStream, 0x10, callback);
        if (result == 0) {
            PrintLog.info("D11PrintTask", "sendPageStart", "页开始成功");
        } else {
            throw com.activeandroid.PrintTaskHelper.setStateAndGetError(printState, 0x04, 5637);
        }
    }
    @Override
    public void checkHardware(){
        // Only -1 and -3 abort, and the result becomes the exception code; hardware versions below
        // 3 return 0 without sending anything.
        int result = sendAllowPrintClear(OldPrinter.sPrinterInfo.getPrinterHardwareVersion(), outputStream, inputStream, callback);
        if (result == -3 || result == -1) {
            throw new JCPrinter.PrinterException(result);
        }
    }

    // 等待输入流有数据，超时抛出异常
    private void waitForData2(InputStream inputStream, int waitCount, int available) throws IOException {
        // Polls every 10 ms until bytes arrive. It stops early on state 4, or on state 2 or 3
        // while nothing is waiting, and throws 5644 after more than 1000 empty polls, about 10
        // seconds. available is a local copy, so the caller reads available() again.
        while (available == 0) {
            int state = printState.get();
            if (state == 4) {
                break;
            }
            available = inputStream.available();
            if (available == 0 && (state == 2 || state == 3)) {
                break;
            }
            waitCount++;
            try {
                if (waitCount > 1000) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public int waitAndReadPrintQuantity(InputStream inputStream){
        try {
            // If the wait stopped on state with nothing to read, the array is empty and parsing it
            // yields -1.
            waitForData2(inputStream, 0, 0);
            int available = inputStream.available();
            byte[] data = new byte[available];
            DataSend.readData(inputStream, data);
            // 判断是否有异常回复
            for (int i = 1; i <= 8; i++) {
                byte[] abnormalCode = DataGenerator.generateAbnormalResponse(i);
                if (DataCheck.isContainData(data, abnormalCode)) {
                    printState.set(0x04);
                    throw new JCPrinter.PrinterException(i << 8);
                }
            }
            return parsePrintQuantity(data);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    @Override
    public void setTotalQuantityOfPrints(int quantityOfPrints){

    }
    @Override
    public int parsePrintQuantity(byte[] response){

        PrintLog.info("D11PrintTask", "checkPrintQuantity",
                "SDK-功能测试-解析页码数据-数据为:" + ByteUtil.toHexLog(response));
        int printNum = -1;
        int len = response.length;
        // The count is the big-endian pair at offsets 4 and 5 after the header, so bytes 1 and 44
        // give 300; it stays -1 if the header is missing or offset 5 lies past the end.
        int start = findBytes(response, ProtocolConstants.PAGE_PROGRESS_HEADER, 0, response.length);
        if (start != -1 && start + 5 < response.length) {
            int h = ByteUtil.byte2int(response[start + 4]);
            int l = ByteUtil.byte2int(response[start + 5]);
            printNum = h * 256 + l;
        }
        PrintLog.info("D11PrintTask", "checkPrintQuantity",
                "SDK-功能测试-解析页码数据-解析完成页码为:" + printNum);
        return printNum;
    }

    @Override
    public int sendAllowPrintClear(String hardwareVersion, OutputStream outputStream, InputStream inputStream, GlobalCallback sdkCallback){

        // The version is parsed as a number, so "3.1" sends the clear instruction and "2.9" skips
        // it; a non-numeric string throws NumberFormatException.
        if (Double.parseDouble(hardwareVersion) >= 3) {
            return DataSend.allowPrintClearInstructionSend(outputStream, inputStream, sdkCallback);
        }
        return 0;
    }
    @Override
    public int findBytes(byte[] srcBytes, byte[] key, int start, int end){
        // Null or empty input gives -1, and end is clamped to the array length.
        if (srcBytes == null || key == null) {
            return -1;
        }
        if (srcBytes.length == 0 || key.length == 0) {
            return -1;
        }
        if (end > srcBytes.length) {
            end = srcBytes.length;
        }
        for (int i = start; i < end; i++) {
            if (srcBytes[i] == key[0]) {
                // A position is tested only when key.length + i is below end: with end 4 and a
                // 2-byte key, positions 0 and 1 are tested but 2 is not.
                if (key.length + i < end) {
                    int j = 1;
                    for (; j < key.length; j++) {
                        if (srcBytes[i + j] != key[j]) {
                            break;
                        }
                    }
                    if (j == key.length) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public boolean waitForEndPrint(OutputStream outputStream, InputStream inputStream) throws InterruptedException{

        PrintLog.debug("D11PrintTask", "endPrintWaitPage", "begin");
        byte[] response;
        int i = 0;
        while (true) {
            // At most two cancel requests are sent; leaving this loop without an acknowledgement
            // still goes on to the end polling.
            if (i >= 2) {
                PrintLog.debug("D11PrintTask", "endPrintWaitPage", "取消失败:");
                break;
            }
            response = DataSend.printCancelInstructionSendWaitPageNumber(outputStream, inputStream);
            if (response != null) {
                // 读取标志位
                int index = findBytes(response, ProtocolConstants.PAGE_PROGRESS_HEADER, 0, response.length);
                // A progress reply with 0xe0 two bytes after the header counts one page as done
                // and reports it.
                if (index != -1 && response[index] == 0x55
                        && response[index + 1] == 0x55) {
                    index += 2;
                    if (response[index] == (byte) 0xe0) {
                        this.pageQuantity.decrementRemain();

                        PrintLog.debug("D11PrintTask", "endPrintWaitPage",
                                "onProgress:" + this.pageQuantity.getPrintedCount());
                        OnPrintProgress onPrintProgress = new OnPrintProgress();
                        onPrintProgress.pageIndex = this.pageQuantity.getPageIndex();
                        onPrintProgress.quantityIndex = this.pageQuantity.getPrintedCount();
                        notifyProgress(onPrintProgress);
                    }
                }
                index = findBytes(response, ProtocolConstants.CANCEL_RESPONSE_HEADER, 0, response.length);
                if (index != -1) {
                    // The try absorbs an index past the end of a short reply; the loop stops early
                    // only when the 0xd0 and 0x01 bytes match.
                    try {
                        if (response[index] == 0x55 && response[index + 1] == 0x55
                                && response[index + 2] == (byte) 0xd0
                                && response[index + 4] == 0x01) {
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            i++;
        }
        int cycleCount = 0;
        // 继续获取打印进度，直到有结果或超出时间
        while (cycleCount < 100) {
            Thread.sleep(100);
            cycleCount++;
            response = DataSend.printEndInstructionSendWaitPageNumber(outputStream, inputStream);
            if (response != null) {

                int pos = findBytes(response, ProtocolConstants.PAGE_PROGRESS_HEADER, 0, response.length);
                if (pos != -1 && response[pos] == 0x55 && response[pos + 1] == 0x55) {
                    pos += 2;
                    if (response[pos++] == (byte) 0xe0) {

                        this.pageQuantity.decrementRemain();
                        PrintLog.debug("D11PrintTask", "endPrintWaitPage",
                                "onProgress:" + this.pageQuantity.getPrintedCount());
                        OnPrintProgress onPrintProgress = new OnPrintProgress();
                        onPrintProgress.pageIndex = this.pageQuantity.getPageIndex();
                        onPrintProgress.quantityIndex = this.pageQuantity.getPrintedCount();
                        notifyProgress(onPrintProgress);
                    }
                }
                pos = findBytes(response, ProtocolConstants.END_RESPONSE_HEADER, 0, response.length);
                if (pos != -1 && response[pos] == 0x55 && response[pos + 1] == 0x55
                        && response[pos + 2] == (byte) 0xf4) {
                    // The wait ends with true only when 0xf4 and 0x01 sit at offsets 2 and 4 from
                    // the end header.
                    if (response[pos + 4] == 0x01) {
                        PrintLog.debug("D11PrintTask", "endPrintWaitPage", "end");
                        return true;
                    }
                }
            }
        }
        PrintLog.debug("D11PrintTask", "endPrintWaitPage", "end");
        // 是超时退出而不是因为取消才退出打印进度循环，应提示错误
        if (printState.get() != 0x04) {
            OnPrintError onPrintError = new OnPrintError();
            onPrintError.errorCode = 5632;
            onPrintError.printState = printState.get();
            callback.sdkCallback(onPrintError);
        }
        return false;
    }

    @Override
    public int[] getTrimmingArea(int type, int cuttingMode, double printWidth, double printHeight) {
        // The trim is computed against the 96-dot width, cut on both sides; when positive it fills
        // the second and fourth entries, and otherwise all four entries are 0.
        int trimming = BitmapFileUtils.getTrimming(cuttingMode, (int) printWidth, (int) printHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (trimming > 0) {
            return new int[]{0, trimming, 0, trimming};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    @Override
    public float getDotsPerMm(){
        return 8.0f;
    }
}
