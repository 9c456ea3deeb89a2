/*
 * Sends rasterised label pages to a printer over the job's streams, with flow control driven by
 * the printer's status frames. sendPageSize announces each page and chooses between sending every
 * segment (fullPage) and sending only the rows computed by computePageDiff against previousPage.
 * sendPrintData then either writes each segment's rows through sendLine or, when compressChunkSize
 * is above zero, batches rows into Minilzo-compressed packets through sendCompressedPages. Before
 * each write, waitForBuffer polls status until sparePacket covers the packets about to be sent,
 * and waitIfPaused holds while the printer reports a pause. readResponse parses status frames and
 * updates shared state: sparePacket, pauseState, lastPage, timeoutCounter, the current
 * pageQuantity and progress callbacks. Writes to the printer are done while holding
 * DataSend.sendDataLock.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.ImageParam;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.bean.PressBean;
import com.melbebex.www.jcprintersdk.bean.SendPageSizeBean;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.ImageCompressUtil;
import com.niimbot.printsdk.minilzo.Minilzo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fields used here but not declared, such as outputStream, inputStream, sparePacket, packetSize,
 * maxPacket, printState and functionSupport, come from the superclass chain and are shared with
 * its methods.
 */
public class PrinterTask extends ConfigWriter {
    /**
     * Last page handed to computePageDiff, used as the base for the next diff; startJob clears it
     * so a new job never diffs against a page from an earlier job.
     */
    public PageData previousPage;
    /**
     * Above zero, rows are sent as compressed batches of at most this many raw bytes, and
     * checkProgress and computeWaitTime switch to the compressed status layout; zero keeps plain
     * line sending.
     */
    public long compressChunkSize = 0;
    /**
     * Set by sendPageSize for the current page: true sends pageData.segments in full, false sends
     * only pageData.pageSegments, the rows that differ from previousPage.
     */
    public boolean fullPage = true;

    /**
     * Packs raw rows into batches of at most maxSize bytes, each tagged with a packet count capped
     * at maxPacket, then compresses and sends each batch in order. For example, with maxSize 1000
     * and three 400-byte lines, the first two make 800 bytes; the third would reach 1200, so a
     * batch of 800 bytes with count 2 is flushed, and the third line becomes a final batch of 400
     * bytes with count 1.
     */
    public final void sendCompressedPages(PageData pageData, long maxSize, boolean diff) {
        int max = 0;
        // true: line data sent as compress command, false: compressed image data
        boolean useCompressCommand = true;
        ArrayList<PressBean> arrayList = new ArrayList();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // Only the first character of the capability string is checked; '1' selects the
            // image-compression layout built from pageData.lines.
            boolean supportImageCompress = functionSupport.supportImageCompress.charAt(0) == '1';

            if (supportImageCompress && pageData.lines.length > 0) {
                // Batches built from plain lines are later wrapped with getCompressImage instead
                // of getCompressCommand.
                useCompressCommand = false;
                int i = 0;
                int num = 0;
                while (i < pageData.lines.length) {
                    // In this branch num counts bytes and max counts lines in the current batch; a
                    // line that would push the byte total past maxSize closes the batch first.
                    if (pageData.lines[i].length + num > maxSize) {
                        PressBean pressBean = new PressBean();
                        pressBean.data = byteArrayOutputStream.toByteArray();
                        pressBean.number = Math.min(maxPacket, max);
                        arrayList.add(pressBean);
                        byteArrayOutputStream.close();
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        max = 0;
                        num = 0;
                    }
                    byteArrayOutputStream.write(pageData.lines[i]);
                    num += pageData.lines[i].length;
                    max++;
                    // The last line always closes the batch it was just written into, so no rows
                    // are left unsent.
                    if (i == pageData.lines.length - 1) {
                        PressBean pressBean2 = new PressBean();
                        pressBean2.data = byteArrayOutputStream.toByteArray();
                        pressBean2.number = Math.min(maxPacket, max);
                        arrayList.add(pressBean2);
                        byteArrayOutputStream = new ByteArrayOutputStream();
                    }
                    i++;
                }
            } else {
                // In diff mode only the changed segments from computePageDiff are packed;
                // otherwise every segment of the page.
                int length = diff ? pageData.pageSegments.length : pageData.segments.length;
                int packageCount = 0;
                int segmentIndex = 0;
                while (segmentIndex < length) {
                    PageData.PageSegment pageSegment = diff ? pageData.pageSegments[segmentIndex] : pageData.segments[segmentIndex];
                    int lineIndex = 0;
                    while (lineIndex < pageSegment.rows.length) {
                        PageData.PageLine pageLine = pageSegment.rows[lineIndex];
                        // Here the roles swap: max counts bytes and packageCount counts packets in
                        // the current batch.
                        if (max + pageLine.bytes.length > maxSize) {
                            PressBean pressBean3 = new PressBean();
                            pressBean3.data = byteArrayOutputStream.toByteArray();
                            pressBean3.number = Math.min(maxPacket, packageCount);
                            arrayList.add(pressBean3);
                            byteArrayOutputStream = new ByteArrayOutputStream();
                            byteArrayOutputStream.write(pageLine.bytes);
                            // A diff row can carry several packets, counted by
                            // PageBuilder.countPackets; in full-page mode each row counts as one
                            // packet.
                            packageCount = diff ? PageBuilder.countPackets(pageLine.bytes) : 1;
                            max = pageLine.bytes.length;
                        } else {
                            byteArrayOutputStream.write(pageLine.bytes);
                            packageCount = diff ? packageCount + PageBuilder.countPackets(pageLine.bytes) : packageCount + 1;
                            max += pageLine.bytes.length;
                        }
                        lineIndex++;
                    }
                    // After the last segment the open batch is flushed, but only if rows were
                    // written to it since the previous flush.
                    if (segmentIndex == length - 1) {
                        PressBean pressBean4 = new PressBean();
                        pressBean4.data = byteArrayOutputStream.toByteArray();
                        pressBean4.number = Math.min(maxPacket, packageCount);
                        if (pressBean4.data.length > 0) {
                            arrayList.add(pressBean4);
                        }
                    }
                    segmentIndex++;
                }
            }
        } catch (IOException ignored) {
        }
        try {
            byteArrayOutputStream.close();
        } catch (IOException e2) {
        }

        // Each batch is compressed, then the loop waits for enough printer space for its packet
        // count and rechecks cancel and pause before writing.
        for (int i = 0; i < arrayList.size(); i++) {

            byte[] compress = Minilzo.compress(arrayList.get(i).data, arrayList.get(i).data.length);
            responseReceived = false;
            // waitForBuffer returns true only when the job was cancelled, so both this branch and
            // the next stop sending the remaining batches.
            if (waitForBuffer((int) arrayList.get(i).number)) {
                return;
            } else if (isCancelled()) {
                return;
            } else {
                waitIfPaused();
                if (isCancelled()) {
                    return;
                }
                byte[] compressData1;
                if (useCompressCommand) {
                    // The batch position i is sent as the packet index; readResponse reads that
                    // index back from the status frame to find this batch's retry status.
                    compressData1 = DataSend.getCompressCommand(compress, i);
                } else {
                    compressData1 = DataSend.getCompressImage(compress, i);
                }
                long number = arrayList.get(i).number;
                long number2 = arrayList.get(i).number;

                // array() returns the whole backing buffer, so what is written is the wrapped
                // command followed by nine zero bytes.
                ByteBuffer byteBuffer = ByteBuffer.allocate(compressData1.length + 9);
                byteBuffer.put(compressData1);
                byte[] array = byteBuffer.array();
                synchronized (DataSend.sendDataLock) {
                    // Up to ten send attempts per batch; each attempt is followed by up to fifty
                    // status reads.
                    for (int retry = 0; retry < 10; retry++) {
                        if (writeDelayMs == 0) {
                            try {
                                outputStream.write(array);
                                PrintLog.info("ProtocolV6PrinterTask", "sendPress", ByteUtil.toHexLog(array));
                            } catch (IOException e) {
                            }
                        } else {
                            // With a write delay, the data is written in slices of chunkSize bytes
                            // (200 when unset). For 450 bytes that is ceil(450/200) = 3 slices:
                            // 0–200, 200–400 and 400–450, with writeDelayMs between them.
                            if (chunkSize == 0) {
                                chunkSize = 200;
                            }
                            int ceil = (int) Math.ceil((float) array.length / chunkSize);
                            for (int chunkIndex = 0; chunkIndex < ceil; chunkIndex++) {
                                int start = chunkSize * chunkIndex;
                                int end = chunkSize * (chunkIndex + 1);
                                if (end > array.length) {
                                    end = array.length;
                                }
                                byte[] copyOfRange = Arrays.copyOfRange(array, start, end);
                                try {
                                    PrintLog.debug("DataSend", "writeData", "start:" + start + "  end:" + end + "    sendData. length:" + compressData1.length + "     " + ("SDK测试-send data " + ByteUtil.toHexLog(copyOfRange)));
                                    outputStream.write(copyOfRange);
                                    SystemClock.sleep(writeDelayMs);
                                } catch (IOException e) {
                                    // A failed slice write drops the rest of this attempt's slices
                                    // and goes straight to reading status, which can then ask for
                                    // a resend.
                                    break;
                                }
                            }
                        }
                        // 1: packet accepted, 2: send the packet again, -1: abort
                        boolean accepted = false;
                        for (int attempt = 0; attempt < 50; attempt++) {
                            // Reads already-pending bytes and ignores the cancel state, so an
                            // in-flight batch is still acknowledged.
                            int status = readResponse(true, i, true, true);
                            // An incomplete frame gets a 10 ms pause before the next read; other
                            // values besides 1, 2 and -1 are read again at once.
                            if (status == 0) {
                                SystemClock.sleep(10);
                            }
                            if (status == 1) {
                                accepted = true;
                                break;
                            }
                            if (status == 2) {
                                break;
                            }
                            if (status == -1) {
                                // -1 abandons this batch and every later batch of the page.
                                return;
                            }
                        }
                        // Without acceptance the next attempt resends the same array; after ten
                        // attempts the loop moves on to the next batch.
                        if (accepted) {
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void sendPrintData(PageData pageData) {
        // Polls status once so sparePacket and pauseState are fresh before the first wait.
        checkProgress(true);
        waitForBuffer(1);
        waitIfPaused();
        if (isCancelled()) {
            return;
        }
        if (fullPage) {
            // The compressed path handles the whole page itself, including its own buffer waits
            // and retries.
            if (compressChunkSize > 0) {
                sendCompressedPages(pageData, compressChunkSize, false);
                return;
            }
            // pageHeight starts at the page's dot width and drops by packetSize each time sendLine
            // reports status 1; it decides which sentHeight value is passed.
            int pageHeight = pageData.dotWidth;
            int previousBlocks = 1;
            PrintLog.debug("ProtocolV6PrinterTask", "sendPrintData", "pageHeight is " + pageHeight);
            PageData.PageSegment[] pageSegmentArr = pageData.segments;
            for (PageData.PageSegment pageSegment : pageSegmentArr) {
                responseReceived = false;
                waitForBuffer(pageSegment.rows.length);
                waitIfPaused();
                if (isCancelled()) {
                    return;
                }
                try {
                    synchronized (DataSend.sendDataLock) {
                        PrintLog.debug("ProtocolV6PrinterTask", "sendPrintData", "生成包数据前： ");
                        // sentHeight is packetSize times the segments sent so far, or dotWidth
                        // once the remainder is below one packet. With packetSize 100 and dotWidth
                        // 350, and status 1 each time, the calls pass 100, 200, 300 and then 350.
                        if (sendLine(pageSegment, pageHeight < packetSize ? pageData.dotWidth : packetSize * previousBlocks) == 1) {
                            pageHeight -= packetSize;
                        }
                        // Lowering sparePacket locally keeps the next waitForBuffer from counting
                        // space already used before a status frame refreshes it.
                        sparePacket -= packetSize;
                        PrintLog.debug("ProtocolV6PrinterTask", "sendPrintData", "sparePacket is " + sparePacket + " packetsize:" + packetSize + "   maxPacket:" + maxPacket);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // previousBlocks counts segments sent, including the one just written.
                previousBlocks++;
            }
            return;
        }
        try {
            if (this.compressChunkSize > 0) {
                sendCompressedPages(pageData, compressChunkSize, true);
                return;
            }
            PageData.PageSegment[] pageSegmentArr2 = pageData.pageSegments;
            // diffSize is the running total of segment counts, passed to sendLine as the
            // sentHeight of the diff path.
            int diffSize = 0;
            for (PageData.PageSegment pageSegment : pageSegmentArr2) {
                diffSize += pageSegment.count;
                PrintLog.debug("ProtocolV6PrinterTask", "sendPrintData", "diffSize is " + diffSize);
                responseReceived = false;
                // Each diff segment waits for space equal to its own count, not for a fixed
                // packetSize.
                if (waitForBuffer(pageSegment.count)) {
                    return;
                } else if (isCancelled()) {
                    return;
                } else {
                    waitIfPaused();
                    if (isCancelled()) {
                        return;
                    }
                    synchronized (DataSend.sendDataLock) {
                        sendLine(pageSegment, diffSize);
                        sparePacket -= packetSize;
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public void sendPageSize(PageQuantity pageQuantity) {
        PageData pageData = (PageData) pageQuantity.payload;
        // A page at least maxPacket dots wide is announced as a single block; narrower pages carry
        // the requested quantity.
        int blockNumber = pageData.dotWidth >= maxPacket ? 1 : pageQuantity.quantity;
        // Full-page mode is forced when the buffer wait is skipped, the page is too wide to diff,
        // the page has no current index (-1) or computePageDiff left no diff segments.
        if (skipBufferWait || pageData.dotWidth >= maxPacket || pageData.currentIndex == -1 || pageData.pageSegments == null) {
            this.fullPage = true;
        } else {
            this.fullPage = false;
        }

        synchronized (DataSend.sendDataLock) {
            int mode = 0;
            // The mode field is set only for printers without image compression but with
            // partial-page support: 1 for a full page, 2 for a diff page; otherwise it stays 0.
            if (functionSupport.supportImageCompress.charAt(0) == '0' && functionSupport.partSupport.charAt(0) == '1') {
                mode = fullPage ? 1 : 2;

            }
            // A diff page also sends its currentIndex; any nonzero result from
            // DataSend.sendPageSize aborts with a PrinterException.
            if (DataSend.sendPageSize(new SendPageSizeBean(pageData.dotWidth, pageData.dotHeight, blockNumber, 0, pageData.pageType, mode, fullPage ? 0 : pageData.currentIndex), outputStream, inputStream, callback) != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    /**
     * Blocks until sparePacket is at least the requested packet count. Returns true only when the
     * job is cancelled; returns false once there is room or when skipBufferWait is set.
     */
    public final boolean waitForBuffer(int i) {
        while (!skipBufferWait) {
            try {
                if (isCancelled()) {
                    return true;
                }
                PrintLog.debug("ProtocolV6PrinterTask", "sendPrintData", "剩余空间 " + sparePacket + "    needPacket:" + i);
                if (sparePacket >= i) {
                    return false;
                }
                // Asks the printer for a fresh status so sparePacket may grow before backing off.
                checkProgress(true);
                if (sparePacket >= i) {
                    return false;
                }
                PrintLog.debug("ProtocolV6PrinterTask", "sendPrintData", "空间不足 " + sparePacket);
                // Backs off about 155 ms per round. The short wait on printLock lets a notify cut
                // only that 5 ms part short.
                Thread.sleep(100L);
                synchronized (printLock) {
                    printLock.wait(5L);
                }
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Clearing the flag makes a skip apply to one wait only; the next call waits normally.
        skipBufferWait = false;
        return false;
    }


    @Override
    public void pauseWaitPage() {
        if (compressChunkSize == 0) {
            super.pauseWaitPage();
            return;
        }
        OnPrintProgress progress;
        if (this.pageQuantity != null) {
            synchronized (DataSend.sendDataLock) {
                byte[] response = DataSend.printCompressWaitPageNumber(this.outputStream, this.inputStream, 0);
                int headerIndex = DataResloveUtil.getByteIndexOf(response, ProtocolConstants.PAGE_STATUS_HEADER);
                if (headerIndex != -1) {
                    try {
                        if (response.length > headerIndex + 8) {
                            // The page counter is big-endian in bytes 7 and 8; for example 0x01
                            // and 0x2C give 256 + 44 = 300.
                            int page = ((response[headerIndex + 7]) << 8) + ByteUtil.byte2int(response[headerIndex + 8]);
                            // Byte 3 gives the offset used to find the closing 0xAA 0xAA pair;
                            // frames without it are ignored.
                            int functionByte = response[headerIndex + 3];
                            if (response[headerIndex + functionByte + 5] == -86 && response[headerIndex + functionByte + 6] == -86) {
                                if (page != lastPage) {
                                    PrintLog.info("ProtocolV6PrinterTask", "pauseWaitPage", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(response));
                                    // One progress report is sent per page printed since the last
                                    // frame; lastPage 4 and page 7 give three reports, while a
                                    // smaller page number updates lastPage without any report.
                                    int num = page - lastPage;
                                    lastPage = page;
                                    PrintLog.info("ProtocolV6PrinterTask", "pauseWaitPage", "   设置lastPage:" + lastPage);
                                    for (int i = 0; i < num; i++) {
                                        this.pageQuantity.decrementRemain();
                                        totalQuantity--;
                                        PrintLog.info("ProtocolV6PrinterTask", "waitProgress", "pageQuantity:" + this.pageQuantity.toString());
                                        SystemClock.sleep(10);
                                        progress = new OnPrintProgress();
                                        int rfidlen;
                                        // RFID data is read only when the frame is long enough:
                                        // its length sits at byte 15 and the bytes follow from
                                        // byte 16.
                                        if (isRfidSupportedNow() && functionByte > 11 && (rfidlen = response[headerIndex + 15]) > 0 && response.length > headerIndex + 16 + rfidlen) {
                                            String rfids = ByteUtil.convertRFIDBytesToString(Arrays.copyOfRange(response, headerIndex + 16, headerIndex + 16 + rfidlen));
                                            PrintLog.info("ProtocolV6PrinterTask", "waitProgress", "   rfids:" + rfids);
                                            if (!TextUtils.isEmpty(rfids)) {
                                                progress.rfid = rfids;
                                            }
                                        }

                                        progress.waitTime = computeWaitTime(response, headerIndex, functionByte);
                                        progress.pageIndex = this.pageQuantity.getPageIndex();
                                        progress.quantityIndex = this.pageQuantity.getPrintedCount();
                                        if (isRibbonSupported()) {
                                            PageData taskPage = (PageData) this.pageQuantity.payload;
                                            // Ribbon use is the label's millimetre width for 90 or
                                            // 270 degree rotation, otherwise its millimetre
                                            // height.
                                            progress.ribbonUsed = taskPage.rotate == 90 || taskPage.rotate == 270 ? taskPage.mmWidth : taskPage.mmHeight;
                                        }
                                        notifyProgress(progress);
                                        // A finished task leaves the queue and the next queued
                                        // task, if any, becomes current for later page reports.
                                        if (this.pageQuantity.isFinished()) {
                                            printTasks.remove(this.pageQuantity);
                                            if (printTasks.size() > 0) {
                                                this.pageQuantity = printTasks.get(0);
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                    }
                }
            }
        }
    }

    /**
     * Treats printState values 0, 3 and 4, or no pages left to print, as cancelled, and logs the
     * state each time it does.
     */
    public final boolean isCancelled() {
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4 || totalQuantity == 0) {
            com.activeandroid.PrintTaskHelper.appendAndLog(new StringBuilder("state： ").append(printState.get()).append("  totalQuantity:"), totalQuantity,
                    "ProtocolV6PrinterTask", "isCancel");
            return true;
        }
        return false;
    }

    /**
     * Sleeps in roughly 105 ms rounds while the printer reports pause state 2, the print state is
     * 2 and pages remain. The loop reads no status itself, so it ends only when these fields
     * change.
     */
    public final void waitIfPaused() {
        while (pauseState == 2 && printState.get() == 2 && totalQuantity != 0) {
            try {
                Thread.sleep(100L);
                synchronized (printLock) {
                    printLock.wait(5L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            PrintLog.debug("ProtocolV6PrinterTask", "sendPrintData", "暂停等待中： " + printState.get());
        }
    }

    @Override
    public void startJob(@NonNull GlobalCallback globalCallback, InputStream inputStream, OutputStream outputStream) {
        // Clearing previousPage before the superclass starts the job means the first page is
        // always sent in full.
        this.previousPage = null;
        super.startJob(globalCallback, inputStream, outputStream);
    }

    @Override
    public void computePageDiff(PageData pageData) {
        try {
            PrintLog.info("ProtocolV6PrinterTask", "diffData", "partSupport:" + functionSupport.partSupport.charAt(0) + " comparePageData " + previousPage + "   maxPacket:" + maxPacket + "  datas.dotWidth:" + pageData.dotWidth);
            if (functionSupport.partSupport.charAt(0) == '1' && previousPage != null && pageData.dotWidth < maxPacket) {
                if (functionSupport.supportImageCompress.charAt(0) == '0' && pageData.dotHeight == previousPage.dotHeight) {
                    if (pageData.dotWidth == previousPage.dotWidth) {
                        pageData.pageSegments = PageBuilder.diffPages(pageData, previousPage, printMode, getPrintWidth(), maxPacket, packetSize);
                        PrintLog.info("ProtocolV6PrinterTask", "diffData", "diffData.size():" + pageData.pageSegments.length);
                    }
                }
                // The page becomes the base for the next diff whether or not a diff was built
                // here; an exception leaves both previousPage and pageSegments as they were.
                previousPage = pageData;
            } else {
                previousPage = pageData;
            }
        } catch (Exception ignored) {
        }
    }

    public PageData generatePageData(int printType, byte[] bitmapData, int width, int height, int rotate, int offsetX, int offsetY, int printWidth, int printHeight) {
        // Prepares the bitmap with the current print settings, then cuts it into packetSize-row
        // segments at the printer's print width.
        ImageParam image = buildImageParam(printType, bitmapData, width, height, rotate, offsetX, offsetY, printWidth, printHeight);
        PageData generatePage = PageBuilder.build(image.data, image.width, image.height, packetSize, getPrintWidth(), false, true);
        return generatePage;
    }

    /**
     * Joins the segment's rows into one byte array and writes it whole or in delayed slices, then
     * returns checkLine's status for the sentHeight given; sendPrintData treats 1 as a block
     * consumed.
     */
    public final int sendLine(PageData.PageSegment pageSegment, int sentHeight) throws IOException {
        int readRespStatus = 0;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        PageData.PageLine[] lineArr = pageSegment.rows;
        for (PageData.PageLine aLineArr : lineArr) {
            byteArrayOutputStream.write(aLineArr.bytes);
        }
        PrintLog.debug("ProtocolV6PrinterTask", "sendPrintData", "生成包数据后： ");
        byte[] data = byteArrayOutputStream.toByteArray();
        int length = data.length;
        String msg = "SDK测试-send data " + ByteUtil.toHexLog(data);
        int chunkCount;
        int chunkIndex;
        byte[] tempArray;
        PrintLog.debug("DataSend", "writeData", "    allData length:" + length + "     " + msg);
        byteArrayOutputStream.close();
        if (writeDelayMs == 0) {

            outputStream.write(data);
        } else {
            if (chunkSize == 0) {
                chunkSize = 200;
            }

            // Same slicing as sendCompressedPages: 450 bytes with chunkSize 200 give three writes
            // of 200, 200 and 50 bytes.
            chunkCount = (int) Math.ceil((float) data.length / chunkSize);
            chunkIndex = 0;

            while (chunkIndex < chunkCount) {
                int start = chunkSize * chunkIndex;
                int end = chunkSize * (chunkIndex + 1);
                chunkIndex++;
                if (end > data.length) {
                    end = data.length;
                }
                tempArray = Arrays.copyOfRange(data, start, end);
                PrintLog.debug("DataSend", "writeData", "start:" + start + "  end:" + end + "    sendData. length:" + tempArray.length + "     " + ("SDK测试-send data " + ByteUtil.toHexLog(tempArray)));
                outputStream.write(tempArray);
                SystemClock.sleep(writeDelayMs);
            }
        }

        // Status is read only after the whole segment is written.
        readRespStatus = checkLine(sentHeight, data);
        return readRespStatus;
    }

    @Override
    public int computeWaitTime(byte[] data, int index, int dataLength) {
        int time = 0;
        int tempIndex;

        if (compressChunkSize == 0) {
            if (dataLength > 8) {
                tempIndex = index + 12;
                try {
                    if (dataLength > data[tempIndex] + 9 && data.length > tempIndex + data[tempIndex] + 1) {
                        time = data[tempIndex + data[tempIndex] + 1];
                        PrintLog.debug("ProtocolV6PrinterTask", "resolveTime", "时间：" + data[tempIndex + data[tempIndex] + 1]);
                    }
                } catch (Exception e) {
                    PrintLog.debug("ProtocolV6PrinterTask", "resolveTime", "未解析到时间");
                }
            }
        } else if (dataLength > 11) {
            tempIndex = index + 15;
            try {
                if (dataLength > data[tempIndex] + 12 && data.length > tempIndex + data[tempIndex] + 1) {
                    time = data[tempIndex + data[tempIndex] + 1];
                    PrintLog.debug("ProtocolV6PrinterTask", "resolveTime", "时间：" + data[tempIndex + data[tempIndex] + 1]);
                }
            } catch (Exception e) {
                PrintLog.debug("ProtocolV6PrinterTask", "resolveTime", "未解析到时间");
            }
        }
        return time;
    }

    @Override
    public boolean checkProgress(boolean z) {
        if (compressChunkSize == 0) {
            super.checkProgress(z);
        } else {
            readResponse(true, 0, false, false);
        }
        return true;
    }

    /**
     * Reads one status frame. Returns the retry status echoed for packetIndex, 0 for an incomplete
     * frame, or -1 on error or cancel. Throws once timeoutCounter passes timeoutLimit.
     */
    public int readResponse(boolean countTimeout, int packetIndex, boolean ignoreCancel, boolean readPending) {

        if (!ignoreCancel && isCancelled()) {
            return -1;
        }
        PrintLog.debug("ProtocolV6PrinterTask", "waitProgress", "开始发送数据a3");

        byte[] response = null;
        // Bytes already waiting on the stream, for example a reply to a just-sent batch, are used
        // first; only if none are read is a new status query sent for packetIndex.
        if (readPending) {
            try {
                if (DataSend.waitResponse(inputStream)) {
                    response = new byte[inputStream.available()];
                }
            } catch (Exception e) {
                response = null;
            }
            if (response != null) {
                try {
                    inputStream.read(response);
                    PrintLog.debug("DataSend", "readData", "SDK测试-receive data " + ByteUtil.toHexLog(response));
                } catch (Exception ignored) {
                }
            }
        }
        if (response == null) {
            response = DataSend.printCompressWaitPageNumber(outputStream, inputStream, packetIndex);
        }

        byte retryStatus = 0;
        if (response == null) {
            handleError(new JCPrinter.PrinterException(5632));
        } else if (Arrays.equals(response, new byte[response.length])) {
            emptyCount++;
            com.activeandroid.PrintTaskHelper.appendAndLog(new StringBuilder("emptyCount:"), emptyCount, "ProtocolV6PrinterTask", "waitProgress");
            if (emptyCount >= 5) {
                handleError(new JCPrinter.PrinterException(5632));
                return -1;
            }
        } else {
            emptyCount = 0;
        }
        if (!ignoreCancel && isCancelled()) {
            return -1;
        }
        int headerIndex = DataResloveUtil.getByteIndexOf(response, ProtocolConstants.PAGE_STATUS_HEADER);

        if (headerIndex != -1) {
            try {
                // Fields are parsed only when the page-status header bytes match at the found
                // position.
                if (response[headerIndex] == 85 && response[headerIndex + 1] == 85 && response[headerIndex + 2] == -120) {
                    int functionByte = response[headerIndex + 3];
                    // a complete frame ends with 0xAA 0xAA
                    if (response[headerIndex + functionByte + 5] != -86 || response[headerIndex + functionByte + 6] != -86) {
                        PrintLog.debug("ProtocolV6PrinterTask", "waitProgress", "包不完整：" + ByteUtil.toHexLog(response));
                        if (printState.get() == 1 && countTimeout) {
                            timeoutCounter++;
                        }
                        return 0;
                    }
                    if (response.length > headerIndex + 12) {
                        // Free packet space is the unsigned big-endian value of bytes 11 and 12;
                        // 0x01 and 0x90 give 400. waitForBuffer relies on this value.
                        sparePacket = ByteUtil.byte2int(response[headerIndex + 11]) << 8;
                        sparePacket += ByteUtil.byte2int(response[headerIndex + 12]);
                        PrintLog.debug("ProtocolV6PrinterTask", "waitProgress", "sparePacket is " + sparePacket);
                    }
                    if (response.length > headerIndex + 9) {
                        int page = (response[headerIndex + 7] << 8) + ByteUtil.byte2int(response[headerIndex + 8]);
                        int batch = ByteUtil.byte2int(response[headerIndex + 9]);
                        // A change in batch or page number resets timeoutCounter, so only reads
                        // without progress add up towards the timeout.
                        if (batch != lastBatch) {
                            lastBatch = batch;
                            timeoutCounter = 0;
                        }
                        if (page != lastPage) {
                            timeoutCounter = 0;
                            PrintLog.info("ProtocolV6PrinterTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(response));
                            // One progress report per page advanced, as in pauseWaitPage: lastPage
                            // 2 and page 5 give three reports.
                            int num = page - lastPage;
                            lastPage = page;
                            PrintLog.info("ProtocolV6PrinterTask", "waitProgress", "   设置lastPage:" + lastPage);
                            if (this.pageQuantity != null) {
                                for (int pageCount = 0; pageCount < num; pageCount++) {
                                    this.pageQuantity.decrementRemain();
                                    totalQuantity--;
                                    PrintLog.info("ProtocolV6PrinterTask", "waitProgress", "pageQuantity:" + this.pageQuantity.toString());
                                    SystemClock.sleep(10);
                                    OnPrintProgress progress = new OnPrintProgress();

                                    int rfidlen;
                                    if (isRfidSupportedNow() && functionByte > 11 && (rfidlen = response[headerIndex + 12 + 3]) > 0 && response.length > headerIndex + 13 + 3 + rfidlen) {
                                        String rfids = ByteUtil.convertRFIDBytesToString(Arrays.copyOfRange(response, headerIndex + 13 + 3, headerIndex + 13 + 3 + rfidlen));
                                        PrintLog.info("ProtocolV6PrinterTask", "waitProgress", "   rfids:" + rfids);
                                        if (!TextUtils.isEmpty(rfids)) {
                                            progress.rfid = rfids;
                                        }
                                    }

                                    progress.waitTime = computeWaitTime(response, headerIndex, functionByte);
                                    progress.pageIndex = this.pageQuantity.getPageIndex();
                                    progress.quantityIndex = this.pageQuantity.getPrintedCount();
                                    if (isRibbonSupported()) {
                                        PageData taskPage = (PageData) this.pageQuantity.payload;
                                        progress.ribbonUsed = taskPage.rotate == 90 || taskPage.rotate == 270 ? taskPage.mmWidth : taskPage.mmHeight;
                                    }
                                    notifyProgress(progress);
                                    if (this.pageQuantity.isFinished()) {
                                        printTasks.remove(this.pageQuantity);
                                        if (printTasks.size() > 0) {
                                            this.pageQuantity = printTasks.get(0);
                                        } else {
                                            // With the queue empty the current task is cleared
                                            // under printLock, and the queue is checked again in
                                            // case a task arrived meanwhile.
                                            synchronized (printLock) {
                                                if (this.pageQuantity != null) {
                                                    this.pageQuantity = null;
                                                }
                                                if (printTasks.size() > 0) {
                                                    this.pageQuantity = printTasks.get(0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (response.length > headerIndex + 14) {
                        // Byte 14 is the pause state that waitIfPaused checks.
                        pauseState = response[headerIndex + 14];
                    }
                    if (response.length > headerIndex + 13) {
                        byte errorCode = response[headerIndex + 13];
                        // Only positive error bytes count; the mapped code falls back to 65280
                        // when the mapping gives 0, and -1 is returned before any retry status is
                        // read.
                        if (errorCode > 0) {
                            int errorCodeFinal = DataProcess.getCallBackErrorCode(errorCode);
                            handleError(new JCPrinter.PrinterException(errorCodeFinal == 0 ? 65280 : errorCodeFinal));
                            return -1;
                        }
                    }
                }
                // retry status of the packet whose index is echoed in bytes 4 and 5
                byte indexHigh = (byte) (packetIndex / 256);
                byte indexLow = (byte) (packetIndex % 256);
                // The echo must match both bytes of packetIndex; index 300 needs 1 and 44. With no
                // match the status stays 0, which senders treat as "read again".
                if (response[headerIndex + 4] == indexHigh && response[headerIndex + 5] == indexLow) {
                    retryStatus = response[headerIndex + 6];
                }
            } catch (IndexOutOfBoundsException e2) {
            }
        }

        int idx2 = DataResloveUtil.getByteIndexOf(response, ProtocolConstants.ERROR_STATUS_HEADER);


        // A separate error frame carries its code at byte 4; it is mapped like the page-status
        // error and also ends with -1.
        if (idx2 != -1 && response.length > idx2 + 4 && response[idx2] == 85 && response[idx2 + 1] == 85 && response[idx2 + 2] == -37) {

            int errorCode2 = DataProcess.getCallBackErrorCode(response[idx2 + 4]);

            handleError(new JCPrinter.PrinterException(errorCode2 == 0 ? 65280 : errorCode2));
            return -1;
        }

        // While printing (state 1), every counted read adds to timeoutCounter, even a well-formed
        // one, unless a page or batch change has just reset it.
        if (printState.get() == 1 && countTimeout) {
            timeoutCounter++;
        }
        // Passing timeoutLimit throws instead of returning, so callers' retry loops end with the
        // exception.
        if (timeoutCounter > timeoutLimit) {
            PrintLog.debug("ProtocolV6PrinterTask", "waitProgressAlways", "超时抛出异常：");
            throw new JCPrinter.PrinterException(5644);
        } else {
            PrintLog.info("ProtocolV6PrinterTask", "sendCompressData", "retryStatus:" + ((int) retryStatus));
            return retryStatus;
        }
    }

    @Override
    public PageData createPageData(byte[] bArr, int i, int i2, boolean z, boolean z2) {
        if (functionSupport.supportImageCompress.charAt(0) == '1') {
            if (printMode == 0 || printMode == 2) {
                return ImageCompressUtil.generatePageData(bArr, i, i2, z);
            }
        }
        return super.createPageData(bArr, i, i2, z, z2);
    }


}
