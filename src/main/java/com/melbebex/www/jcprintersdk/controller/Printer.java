/*
 * Drives one connected printer. A subclass sets model, then conn stores the link, sizes a
 * protocol-3 task's packets and write chunks from the hardware info and starts a status poll. A
 * job runs as startJob, then one commitData for each page request, then endJob or cancelJob. The
 * PrinterController idle flag is shared by the job methods and the poll thread: startJob clears
 * it, which pauses polling, and endJob and cancelJob set it again. Reply parsing for paper and
 * RFID queries is done here for all subclasses that do not override it.
 */
package com.melbebex.www.jcprintersdk.controller;

import com.melbebex.www.jcprintersdk.BasePrinter;
import com.melbebex.www.jcprintersdk.BasePrinterTask;
import com.melbebex.www.jcprintersdk.PageQuantity;
import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.PrinterChannel;
import com.melbebex.www.jcprintersdk.PrinterController;
import com.melbebex.www.jcprintersdk.ProtocolConstants;
import com.melbebex.www.jcprintersdk.ProtocolV3PrinterTask;
import com.melbebex.www.jcprintersdk.bean.BaseResult;
import com.melbebex.www.jcprintersdk.bean.CommitJobParameter;
import com.melbebex.www.jcprintersdk.bean.HardWareInfoBean;
import com.melbebex.www.jcprintersdk.bean.OnBaseData;
import com.melbebex.www.jcprintersdk.bean.OnCoverStatus;
import com.melbebex.www.jcprintersdk.bean.OnDisconnect;
import com.melbebex.www.jcprintersdk.bean.OnElectricity;
import com.melbebex.www.jcprintersdk.bean.OnPaperRfidStatus;
import com.melbebex.www.jcprintersdk.bean.OnPaperStatus;
import com.melbebex.www.jcprintersdk.bean.OnPrintBuffer;
import com.melbebex.www.jcprintersdk.bean.OnRibbonRfidStatus;
import com.melbebex.www.jcprintersdk.bean.OnRibbonStatus;
import com.melbebex.www.jcprintersdk.bean.PaperInfoResult;
import com.melbebex.www.jcprintersdk.bean.RfidParameterResult;
import com.melbebex.www.jcprintersdk.bean.StartJobParameter;
import com.melbebex.www.jcprintersdk.bean.WifiConfigureParameter;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.PrinterManufacturer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A connected printer: its link, its model (BasePrinter) and the print task the model gives.
 * A job asks the app for pages one at a time (OnPrintBuffer with the next page's number, from
 * 1) until the labels committed reach the job's count. While the printer is idle its status
 * (battery, cover, paper, RFID, ribbon) is polled and changes are reported.
 */
public abstract class Printer implements NeedDataCallBack {
    /**
     * Protocol number fixed at construction; OldPrinter uses it in its RFID support check.
     */
    public final int protocol;
    public final GlobalCallback callback;
    public PrinterChannel channel;
    public HardWareInfoBean hardWareInfo;
    public BasePrinter model;
    public PrintTask task;
    /**
     * Labels the job asks for; need stops requesting pages once labelsCommitted reaches it.
     */
    private int labelsInJob;
    private int labelsCommitted;
    /**
     * Pages committed so far in this job; the next request's index is this plus one.
     */
    private int pagesCommitted;
    /**
     * Volatile, so close on another thread is seen by the poll loop at its next check, after its
     * current sleep.
     */
    private volatile boolean polling;
    /**
     * Last reported value of each status byte, in report's order; starting at -1 makes the first
     * poll report any byte whose value is not -1.
     */
    private final int[] status = {-1, -1, -1, -1, -1, -1};

    protected Printer(int protocol, GlobalCallback callback) {
        this.protocol = protocol;
        this.callback = callback;
    }

    public OutputStream out() {
        return channel.getOutputStream();
    }

    public InputStream in() {
        return channel.getInputStream();
    }

    /**
     * Takes the link whose handshake passed, sets the task up and starts the status poll.
     */
    public boolean conn(PrinterChannel channel, HardWareInfoBean hardWareInfo) {
        this.channel = channel;
        this.hardWareInfo = hardWareInfo;
        // Comes from the model, so model must be set before this call.
        task = model.getPrintTask();
        if (task instanceof ProtocolV3PrinterTask) {
            ProtocolV3PrinterTask v3 = (ProtocolV3PrinterTask) task;
            // A positive Wi-Fi packet size marks a Wi-Fi link, and the chunk size and interval are
            // then taken from the Wi-Fi fields.
            boolean wifi = hardWareInfo != null && hardWareInfo.wifiMaxSendPacketSize > 0;
            // Cache and packet sizes come from the hardware info when it reports a cache, else
            // 1000 and 200 are used; a packet size of 0 or less is raised to 1.
            if (hardWareInfo != null && hardWareInfo.singleColorMaxCacheSize > 0) {
                v3.setPacketSize(hardWareInfo.singleColorMaxCacheSize, Math.max(1, hardWareInfo.singlePacketSize));
            } else {
                v3.setPacketSize(1000, 200);
            }
            // Without hardware info the task's write chunk is left as it was.
            if (hardWareInfo != null) {
                v3.setWriteChunk(wifi ? hardWareInfo.wifiMaxSendPacketSize : hardWareInfo.maxSendSize,
                        wifi ? hardWareInfo.wifiSendInterval : hardWareInfo.sendInterval);
            }
        }
        channel.setOnLost(() -> callback.sdkCallback(new OnDisconnect()));
        startStatusPoll();
        // Returns true in every case.
        return true;
    }

    private void startStatusPoll() {
        polling = true;
        // A daemon thread checking every 2 seconds, so it does not keep the process alive.
        Thread thread = new Thread(() -> {
            while (polling) {
                // Skips the heartbeat while a job runs or the link is down, so polling does not
                // send on the streams a job is using.
                if (PrinterController.getInstance().isIdle() && channel.isConnected()) {
                    byte[] data = DataSend.query(ProtocolConstants.HEARTBEAT_INSTRUCTION, out(), in());
                    // Replies shorter than 6 bytes are dropped, since report reads six.
                    if (data != null && data.length >= 6) {
                        report(data);
                    }
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // An interrupt ends this poll thread; only another conn starts a new one.
                    return;
                }
            }
        }, "Printer-status");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Status data: battery level, cover, paper, paper RFID, ribbon RFID, ribbon.
     */
    private void report(byte[] data) {
        // Only a byte that changed since its last report raises an event. Example: the same
        // battery byte twice stays quiet, while a cover byte going from 0 to 1 sends
        // OnCoverStatus(1).
        for (int i = 0; i < 6; i++) {
            int value = ByteUtil.byte2int(data[i]);
            if (value == status[i]) {
                continue;
            }
            // Stored first, so the same value is not reported again on the next poll.
            status[i] = value;
            OnBaseData event = i == 0 ? new OnElectricity(value) : i == 1 ? new OnCoverStatus(value)
                    : i == 2 ? new OnPaperStatus(value) : i == 3 ? new OnPaperRfidStatus(value)
                    : i == 4 ? new OnRibbonRfidStatus(value) : new OnRibbonStatus(value);
            callback.sdkCallback(event);
        }
    }

    public void close() {
        polling = false;
        // Also works before conn, since channel may still be null.
        if (channel != null) {
            channel.close();
        }
    }

    /**
     * Before a link to another printer (of maker manufacturer) is opened.
     */
    public void switchClose(PrinterManufacturer manufacturer) {
        close();
    }

    public boolean isConnection() {
        return channel != null && channel.isConnected();
    }

    /**
     * This printer while its link is up, else null.
     */
    public Printer getDeviceAttributes() {
        return isConnection() ? this : null;
    }

    public boolean isValid() {
        // True only with a live link and a task taken at conn.
        return isConnection() && task != null;
    }

    /**
     * Dots per mm of the print head.
     */
    public float getMultiple() {
        // Falls back to 8 when the task is not a BasePrinterTask; getPaperInfo divides by this.
        return task instanceof BasePrinterTask ? ((BasePrinterTask) task).getDotsPerMm() : 8;
    }

    public void startJob(StartJobParameter parameter) {
        // printCount counts labels, not pages: a job of 3 pages with 2 copies each has printCount
        // 6.
        labelsInJob = parameter.printCount;
        labelsCommitted = 0;
        pagesCommitted = 0;
        // Clearing idle pauses the status poll until cancelJob or endJob sets it again.
        PrinterController.getInstance().setIdle(false);
        task.setTotalQuantityOfPrints(parameter.printCount);
        task.startJob(callback, in(), out());
        // A protocol-3 task is given this printer as its NeedDataCallBack before printPage starts
        // it, and page requests then come through need.
        if (task instanceof ProtocolV3PrinterTask) {
            ((ProtocolV3PrinterTask) task).setDataCallBack(this);
            ((ProtocolV3PrinterTask) task).printPage();
        } else {
            // Pages print on the thread that commits them; the first request leaves the job's
            // executor free for cancelJob and endJob.
            Thread first = new Thread(this::need, "Printer-pages");
            first.setDaemon(true);
            first.start();
        }
    }

    /**
     * Prints a rendered page.
     */
    public void commitData(CommitJobParameter parameter) {
        // Rotation, pixels and size go to the task, which builds its own page object from them.
        Object page = task.generatePageData(parameter.rotate, parameter.data, parameter.width, parameter.height,
                0, 0, 0, 0, 0);
        // Numbered from 1, matching the index of the OnPrintBuffer request that asked for it.
        PageQuantity quantity = new PageQuantity(++pagesCommitted, page, parameter.copies);
        quantity.label = parameter.epc;
        // Counted before sending, so need already sees this page's copies when deciding whether to
        // ask for more.
        labelsCommitted += parameter.copies;
        // A protocol-3 task takes the page through sendPageData and asks for more through need;
        // other tasks commit it on this thread.
        if (task instanceof ProtocolV3PrinterTask) {
            ((ProtocolV3PrinterTask) task).sendPageData(quantity);
        } else {
            task.commitData(quantity, "", "");
            PageQuantity done = task.getPagePrintTask();
            // The next page is requested once the task has no page in hand or reports its current
            // page finished.
            if (done == null || done.isFinished()) {
                need();
            }
        }
    }

    @Override
    public void needAppData() {
        PrintLog.debug("Printer", "needAppData", "job started, labels: " + labelsInJob);
    }

    @Override
    public void need() {
        // Example with printCount 5 and 2 copies per page: after pages 1 and 2 (4 labels) page 3
        // is requested, after page 3 (6 labels) nothing more is.
        if (labelsCommitted < labelsInJob) {
            OnPrintBuffer buffer = new OnPrintBuffer();
            buffer.index = pagesCommitted + 1;
            callback.sdkCallback(buffer);
        }
    }

    @Override
    public void onError(ArrayList<PageQuantity> unprinted) {
        // Only logs the count; counters and idle state are left as they are.
        PrintLog.error("Printer", "onError", unprinted.size() + " pages not printed");
    }

    public void cancelJob() {
        task.cancelJob(out(), in());
        // Idle is set after the cancel command returns, which lets the status poll resume.
        PrinterController.getInstance().setIdle(true);
    }

    public boolean endJob() {
        boolean ended = task.endJob(out(), in());
        // Idle is set whether or not the end succeeded.
        PrinterController.getInstance().setIdle(true);
        return ended;
    }

    public BaseResult setDeviceWifi(WifiConfigureParameter parameter) {
        return new BaseResult(DataSend.printerWifiSetterInstructionSend(parameter.ssid, parameter.password, out(), in()));
    }

    /**
     * Paper data: gap, total height, type, width, direction, tail length, sizes in dots (two bytes)
     * and converted to mm.
     */
    public PaperInfoResult getPaperInfo() {
        byte[] data = DataSend.query(ProtocolConstants.PAPER_INFO_INSTRUCTION, out(), in());
        // A missing reply or one shorter than 10 bytes gives code -1.
        if (data == null || data.length < 10) {
            return new PaperInfoResult(-1);
        }
        float dotsPerMm = getMultiple();
        PaperInfoResult result = new PaperInfoResult(0);
        // Two-byte sizes are read high byte first. Example at 8 dots per mm: gap bytes 00 18 are
        // 24 dots, which is 3 mm.
        result.gapHeightPixel = u16(data, 0);
        result.totalHeightPixel = u16(data, 2);
        result.paperType = ByteUtil.byte2int(data[4]);
        result.paperWidthPixel = u16(data, 5);
        result.direction = ByteUtil.byte2int(data[7]);
        result.tailLengthPixel = u16(data, 8);
        result.gapHeight = result.gapHeightPixel / dotsPerMm;
        result.totalHeight = result.totalHeightPixel / dotsPerMm;
        result.paperWidth = result.paperWidthPixel / dotsPerMm;
        result.tailLength = result.tailLengthPixel / dotsPerMm;
        return result;
    }

    private static int u16(byte[] data, int at) {
        // Example: bytes 01 2C give 300.
        return ByteUtil.byte2int(data[at]) << 8 | ByteUtil.byte2int(data[at + 1]);
    }

    /**
     * The RFID of the loaded labels.
     */
    public RfidParameterResult getRfidParameter() {
        // Sends the RFID request and parses its reply bytes into the map that rfidResult reads.
        return rfidResult(DataCheck.checkPrinterRfidParameter(
                DataSend.printerRFIDInfoGetterInstructionSend(out(), in()).data));
    }

    protected static RfidParameterResult rfidResult(HashMap<String, Object> map) {
        RfidParameterResult result = new RfidParameterResult();
        int state = (Integer) map.get("RfidDefaultState");
        // A negative state becomes the code with no entries; otherwise one entry holds state and
        // metres, and the code is not set here.
        if (state < 0) {
            result.code = state;
            return result;
        }
        RfidParameterResult.RfidParameter parameter = new RfidParameterResult.RfidParameter();
        parameter.state = state;
        parameter.usedPaperMetres = (Integer) map.get("RfidUsedPaperMetres");
        parameter.allPaperMetres = (Integer) map.get("RfidAllPaperMetres");
        result.data.add(parameter);
        return result;
    }

    public abstract boolean isSupportRFID();

    public abstract BaseResult setLabelType(int type);

    public abstract BaseResult setPrintDensity(int density);

    /**
     * Sends the mode command directly; AutoPrinter extends this and ThirdPrinter replaces it.
     */
    public BaseResult setPrintMode(int mode) {
        return new BaseResult(DataSend.printerModeSetterInstructionSend(mode, out(), in()));
    }
}
