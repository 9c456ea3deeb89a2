/*
 * Wraps one label printer connection behind a single object. initialize stores the context and
 * watches Bluetooth state. The connect methods choose a Printer implementation: ThirdPrinter for
 * some manufacturers, or one built by JcConnHelper over Bluetooth or Wi-Fi. Later query, setting
 * and job calls are forwarded to that printer field, where null means nothing is connected and
 * isPrinterPresent guards many calls. Printer events arrive through internalCallback, which turns
 * OnDisconnect into cleanup and forwards the rest to the caller's callback. The expected order is
 * initialize, setCallback, connect, then startJob or startThirdJob, commitData, and endJob or
 * cancelJob.
 */
package com.melbebex.www.jcprintersdk.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.BaseResult;
import com.melbebex.www.jcprintersdk.bean.BluetoothPrinter;
import com.melbebex.www.jcprintersdk.bean.CommitJobParameter;
import com.melbebex.www.jcprintersdk.bean.OnBaseData;
import com.melbebex.www.jcprintersdk.bean.OnDisconnect;
import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.PaperInfoResult;
import com.melbebex.www.jcprintersdk.bean.RfidParameterResult;
import com.melbebex.www.jcprintersdk.bean.StartJobParameter;
import com.melbebex.www.jcprintersdk.bean.ThirdJobParam;
import com.melbebex.www.jcprintersdk.bean.WifiConfigureParameter;
import com.melbebex.www.jcprintersdk.bean.WifiPrinter;
import com.melbebex.www.jcprintersdk.callback.GetData;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.callback.SearchCallback;
import com.melbebex.www.jcprintersdk.controller.AutoPrinter;
import com.melbebex.www.jcprintersdk.controller.Printer;
import com.melbebex.www.jcprintersdk.controller.ThirdPrinter;
import com.melbebex.www.jcprintersdk.ManufacturerLookup;
import com.melbebex.www.jcprintersdk.PrinterController;
import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.util.BluetoothUtil;
import com.melbebex.www.jcprintersdk.util.JcConnHelper;
import com.melbebex.www.jcprintersdk.util.PrinterManufacturer;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.util.UdpUtil;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class JCPrinter {

    public Context context;
    /**
     * Empty when no name is known; set to the connected printer's name after a successful
     * Bluetooth connect, compared by the duplicate-connect shortcut and by the Bluetooth
     * disconnect listener.
     */
    public volatile String printerName = "";
    public BluetoothUtil bluetoothUtil;
    public Printer printer;
    public GlobalCallback callback;
    public JcConnHelper connHelper;
    public SearchCallback<BluetoothPrinter> searchCallback;
    /**
     * Replaced by each startJob; endJob and cancelJob submit their work to it and then shut it
     * down.
     */
    public ExecutorService executor;
    /**
     * Handed to every printer implementation, so all printer events pass through here; callback
     * must already be set or forwarding fails.
     */
    public GlobalCallback internalCallback = new GlobalCallback() {
        @Override
        public void sdkCallback(OnBaseData onBaseData) {
            if (onBaseData instanceof OnDisconnect) {
                // A disconnect is not forwarded directly: passiveDisconnect clears state first and
                // then emits its own OnDisconnect to the caller.
                passiveDisconnect();
            } else {
                callback.sdkCallback(onBaseData);
            }
        }
    };

    /* 上次连接成功的时间 */
    public long lastConnectTime = 0L;

    //region 蓝牙连接和搜索相关方法
    /* 是否正在连接 */
    public boolean connecting = false;

    /**
     * 被动断开连接并回调
     */
    public final synchronized void passiveDisconnect() {
        // Synchronized with connectBluetoothPrinter and close, so cleanup cannot interleave with a
        // connect. The early return means repeated disconnect events yield a single OnDisconnect
        // callback; a failing printer.close is swallowed so state is still cleared.
        try {
            if (!isPrinterPresent()) {
                return;
            }
            try {
                printer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            PrintLog.info("JCPrinter", "passiveDisconnect", "回调断开连接");
            callback.sdkCallback(new OnDisconnect());
            printer = null;
            printerName = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before searching or connecting, since bluetoothUtil is created only here; returns
     * false only for a null context.
     */
    public boolean initialize(Context context) {
        if (context == null) {
            return false;
        }
        this.context = context;
        bluetoothUtil = new BluetoothUtil(context);
        bluetoothUtil.setBluetoothOffListener(new BluetoothUtil.BluetoothOffListener() {
            @Override
            public void off() {
                // 蓝牙关闭时，清空连接
                passiveDisconnect();
            }

            @Override
            public void disconnect(String macAddress) {
                // Reacts only when the reported address equals printerName and no connect is in
                // progress; other devices dropping are ignored.
                if (macAddress.equals(printerName) && !connecting) {
                    passiveDisconnect();
                }
            }
        });
        return true;
    }

    public void setCallback(@NonNull GlobalCallback callback) {
        this.callback = callback;
    }

    public float getMultiple() {
        // A null printer throws here and is caught, so with no connection this returns the
        // fallback 8.
        try {
            return printer.getMultiple();
        } catch (Exception e) {
            logError("getMultiple", e);
            return 8;
        }
    }


    /**
     * 通过指定条码打印机来打开蓝牙连接
     *
     * @param printer 条码打印机对象
     * @return 连接成功返回true，失败返回false
     */
    @SuppressLint("MissingPermission")
    public synchronized boolean connectBluetoothPrinter(BluetoothPrinter printer) {
        // Reset in the finally block, so every exit path, including early returns and exceptions,
        // clears the flag.
        connecting = true;
        PrintLog.info("JCPrinter", "connectBluetoothPrinter", "外部调用");
        PrinterManufacturer manufacturer;
        try {
            BluetoothAdapter adp = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adp.getRemoteDevice(printer.macAddress);
            // An active discovery scan is stopped before opening the link.
            if (adp.isDiscovering()) {
                adp.cancelDiscovery();
            }
            // 0 marks a Bluetooth link; connectWifiPrinter sets 1.
            bluetoothUtil.connType = 0;
            // Without a device, context or callback the method returns false and leaves the
            // current printer untouched.
            if (device != null && context != null && callback != null) {
                manufacturer = ManufacturerLookup.manufacturerOf(printer.printerName);
                // These manufacturers use ThirdPrinter and skip the duplicate-connect shortcut;
                // lastConnectTime is not updated on this path.
                if (manufacturer == PrinterManufacturer.T2 || manufacturer == PrinterManufacturer.DeTong || manufacturer == PrinterManufacturer.zicox) {
                    closeForSwitch(manufacturer);
                    // 第三方打印机
                    ThirdPrinter thirdPrinter = new ThirdPrinter(internalCallback);
                    // Assigned before conn, so the field is non-null while connecting and is reset
                    // to null with an empty name if conn fails.
                    this.printer = thirdPrinter;
                    boolean res = thirdPrinter.conn(context, manufacturer, printer.macAddress);
                    if (res) {
                        this.printerName = printer.printerName;
                        return true;
                    } else {
                        this.printer = null;
                        this.printerName = "";
                        return false;
                    }

                }
                long time = System.currentTimeMillis();
                // Example: lastConnectTime 10000 and now 12500 gives 2500 < 3000, so isLess is
                // true; at 13500 the gap is 3000 and it is false.
                boolean isLess = time - lastConnectTime < 3000;
                PrintLog.info("JCPrinter", "openPrinterByAddress", "isLess：  " + isLess);
                // 3秒内重复连接同一台打印机直接返回
                if (this.printerName != null && this.printerName.equals(printer.printerName) && isLess) {
                    try {
                        PrintLog.info("JCPrinter", "openPrinterByAddress", "return 0  " + (this.printer != null));
                        if (this.printer != null && (this.printer.getDeviceAttributes() != null && this.printer.getDeviceAttributes().isValid())) {
                            PrintLog.info("JCPrinter", "openPrinterByAddress", "return 0  " + (this.printer != null) + "   Attributes:" + this.printer.getDeviceAttributes());
                            Thread.sleep(2000);
                            PrintLog.info("JCPrinter", "openPrinterByAddress", "return 0  " + (this.printer != null));
                            // Refreshing the timestamp here means back-to-back repeat calls keep
                            // extending the window.
                            lastConnectTime = System.currentTimeMillis();
                            // True only when the attributes are still non-null and valid after the
                            // wait.
                            boolean isSleep = !(this.printer.getDeviceAttributes() == null || !this.printer.getDeviceAttributes().isValid());
                            boolean re = this.printer != null && isSleep;
                            PrintLog.info("JCPrinter", "openPrinterByAddress", "重复调用连接直接返回" + re);
                            return re;
                        }
                    } catch (Exception e) {
                        // 出错时改为重新连接
                    }
                }
                // The previous printer is told which manufacturer comes next before the field is
                // cleared.
                closeForSwitch(manufacturer);
                connHelper = new JcConnHelper(internalCallback);
                // A null printer from jcConnBluetooth means failure; name and timestamp are
                // updated only on success.
                this.printer = connHelper.jcConnBluetooth(printer);
                if (this.printer != null) {
                    this.printerName = printer.printerName;
                    lastConnectTime = System.currentTimeMillis();
                }
                return this.printer != null;
            }
            return false;
        } catch (Exception e) {
            logError("connectBluetoothPrinter", e);
            return false;
        } finally {
            connecting = false;
        }
    }

    /**
     * 开始搜索蓝牙打印机，并设置回调
     *
     * @param searchCallback 搜索蓝牙打印机回调接口
     */
    public void searchBluetoothPrinters(int searchTime, @NonNull SearchCallback<BluetoothPrinter> searchCallback) {
        // The callback is kept on the instance; searchTime is passed through unchanged.
        this.searchCallback = searchCallback;
        bluetoothUtil.getBluetoothPrinter(searchTime, searchCallback);
    }

    /**
     * 关闭指定通道的搜索
     *
     * @param type 0 ： bluetooth  1： wlan  2： 全部
     */
    public void cancelSearch(int type) {
        // Any value other than 0 or 1 cancels both Bluetooth discovery and the UDP search.
        if (type == 0) {
            bluetoothUtil.cancelDiscovery();
        } else if (type == 1) {
            UdpUtil.cancel();
        } else {
            bluetoothUtil.cancelDiscovery();
            UdpUtil.cancel();
        }
    }

    //endregion

    //region WLAN连接和搜索相关方法

    /**
     * 通过UDP广播的方式来搜索wifi打印机
     * 开始搜索，并设置回调
     *
     * @param searchCallback 搜索wifi打印机回调接口
     */
    public void searchWifiPrinters(@NonNull SearchCallback<WifiPrinter> searchCallback) {
        UdpUtil.search(searchCallback, 5);
    }

    /**
     * 通过UUID来打开wifi连接
     *
     * @param uuid 打印机UUID
     * @param port 打印机开放的端口
     * @return 连接成功返回true，失败返回false
     */
    public boolean connectWifiPrinter(String uuid, int port) {
        try {
            // Bad input returns false before the existing printer is closed.
            if (TextUtils.isEmpty(uuid) || context == null || callback == null) {
                return false;
            }
            closeForSwitch(PrinterManufacturer.JC);
            connHelper = new JcConnHelper(internalCallback);
            bluetoothUtil.connType = 1;
            // Success is judged only by whether jcConnWifi returned a printer.
            printer = connHelper.jcConnWifi(uuid, port);
            return printer != null;
        } catch (Exception e) {
            logError("openWifiPrinters", e);
            return false;

        }
    }

    //endregion

    //region 数据传输相关方法

    /**
     * 开始打印的入口方法
     *
     * @param startJobParameter 打印参数
     */
    public void startJob(StartJobParameter startJobParameter) {
        // 检查是否连接打印机
        if (!isPrinterPresent()) {
            // Reported through internalCallback, which forwards it to the caller, instead of
            // throwing.
            internalCallback.sdkCallback(new OnPrintError(23, OnPrintError.CANCEL));
            return;
        }
        try {
            // A new executor per job; the job runs asynchronously, so startJob returns before
            // printer.startJob begins, and endJob or cancelJob later submit to this same executor.
            executor = ThreadUtil.getSingleThreadPool("API-" + UUID.randomUUID().toString());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    PrintLog.info("JCPrinter", "startJob", "SDK测试-进入方法:  paperType" + ":" + startJobParameter.paperType + "  color:" + startJobParameter.colorType + "  quality:" + startJobParameter.qualityType + "  printCount:" + startJobParameter.printCount);
                    printer.startJob(startJobParameter);
                }
            });
        } catch (Exception e) {
            logError("startJob", e);
        }
    }

    /**
     * 开始打印的入口方法
     *
     * @param startJobParameter 打印参数
     */
    public void startThirdJob(ThirdJobParam startJobParameter) {
        // Applies paper type, mode and density in that order, mapping each failure code to its own
        // OnPrintError. For paper type and mode, -3, -2 and -1 stop the job. Code -4 (no printer,
        // from runCommand) hits default and continues, and startJob then reports error 23.
        BaseResult setPaperTypeResult = setPaperType(startJobParameter.paperType);
        switch (setPaperTypeResult.code) {
            case -3:
                internalCallback.sdkCallback(new OnPrintError(16, OnPrintError.CANCEL));
                return;
            case -2:
                internalCallback.sdkCallback(new OnPrintError(9, OnPrintError.CANCEL));
                return;
            case -1:
                internalCallback.sdkCallback(new OnPrintError(17, OnPrintError.CANCEL));
                return;
            default:
                break;
        }
        BaseResult setModelResult = setModel(startJobParameter.model);
        switch (setModelResult.code) {
            case -3:
                internalCallback.sdkCallback(new OnPrintError(31, OnPrintError.CANCEL));
                return;
            case -2:
                internalCallback.sdkCallback(new OnPrintError(9, OnPrintError.CANCEL));
                return;
            case -1:
                internalCallback.sdkCallback(new OnPrintError(18, OnPrintError.CANCEL));
                return;
            default:
                break;
        }
        // checkRfidPaper may replace the requested density with -2 before setDensity is called.
        BaseResult setDensityResult = setDensity(checkRfidPaper(startJobParameter.density));
        // 浓度设置只有在 -2 时中止，其余情况回调错误后仍继续打印
        switch (setDensityResult.code) {
            case -3:
                internalCallback.sdkCallback(new OnPrintError(30, OnPrintError.CANCEL));
                break;
            case -2:
                internalCallback.sdkCallback(new OnPrintError(9, OnPrintError.CANCEL));
                return;
            case -1:
                internalCallback.sdkCallback(new OnPrintError(19, OnPrintError.CANCEL));
                break;
            default:
                break;
        }
        // Only color, paper type, quality and count are carried over; mode and density were
        // already sent to the printer above.
        startJob(new StartJobParameter(startJobParameter.colorType, startJobParameter.paperType, startJobParameter.qualityType, startJobParameter.printCount));


    }


    /**
     * 检查RFID标签是否可用， 不可用则返回-2
     */
    public final int checkRfidPaper(int density) {
        // Checked only when shouldCheckRfid holds; otherwise the density passes through unchanged.
        if (shouldCheckRfid()) {
            RfidParameterResult result = queryRfidParameter();
            // A failed query or non-zero result code yields -2.
            if (result == null || result.code != 0) {
                return -2;
            }
            List<RfidParameterResult.RfidParameter> list = result.data;
            // Every tag must have state 0 and paper left; an empty list returns the density
            // unchanged.
            for (int i = 0; i < list.size(); i++) {
                RfidParameterResult.RfidParameter parameter = list.get(i);
                if (parameter.state != 0) {
                    return -2;
                }
                // Example: usedPaperMetres 10 and allPaperMetres 10 gives 10 >= 10, so -2 is
                // returned.
                if (parameter.usedPaperMetres >= parameter.allPaperMetres) {
                    return -2;
                }
            }
        }
        return density;
    }

    public final boolean shouldCheckRfid() {
        // Names starting with B21 or B3S and AutoPrinter instances skip the check; otherwise it
        // depends on isRfidSupported, which is false with no printer.
        return !(getPrinterName().startsWith("B21") || getPrinterName().startsWith("B3S") || (getPrinter() instanceof AutoPrinter)) && isRfidSupported();
    }

    /**
     * 取消打印任务
     *
     * @return 取消打印是否成功
     */
    public boolean cancelJob() {
        try {
            // With no executor there is no job to cancel, so true is returned. A timeout after
            // 30000 ms, an interruption or an exception from the task makes invokeAny throw, and
            // the method returns false.
            if (executor != null) {
                return (Boolean) executor.invokeAny(Collections.singletonList(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        printer.cancelJob();
                        return true;
                    }
                }), 30000, TimeUnit.MILLISECONDS);
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path, so after cancelJob the next job needs a fresh startJob to get a
            // working executor.
            if (executor != null && !executor.isShutdown()) {
                executor.shutdownNow();
            }
        }
    }

    /**
     * 结束打印任务
     *
     * @return 结束打印是否成功
     */
    public boolean endJob() {
        try {
            // Waits up to 14 seconds and returns printer.endJob's own result; a timeout or
            // exception returns false.
            if (executor != null) {
                return (Boolean) executor.invokeAny(Collections.singletonList(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return printer.endJob();
                    }
                }), 14, TimeUnit.SECONDS);
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logError("endJob", e);
            PrintLog.info("JCPrinter", "endJob", "endJob 返回false");
            return false;
        } finally {
            if (executor != null && !executor.isShutdown()) {
                executor.shutdownNow();
            }
        }

    }

    public void commitData(CommitJobParameter parameter) {
        try {
            // Failures are only logged, so the caller gets no signal that the data was not sent.
            printer.commitData(parameter);
        } catch (Exception e) {
            PrintLog.info("JCPrinter", "commitData", "error:" + e.getMessage());
        }
    }
    //endregion

    //region 打印机查询和设置方法

    /**
     * 查询打印机是否已连接
     *
     * @return 是否已连接
     */
    public boolean isConnected() {
        try {
            if (!isPrinterPresent()) {
                return false;
            }
            // Having a printer object is not enough; the printer's own connection check decides.
            return printer.isConnection();
        } catch (Exception e) {
            return false;
        }
    }

    public Printer getPrinter() {
        return printer;
    }


    /**
     * 查询打印机是否支持rfid
     *
     * @return true - 支持，false - 不支持
     */
    public boolean isRfidSupported() {
        try {
            if (!isPrinterPresent()) {
                return false;
            }
            // The finally block sets idle back to true on every path, including the early
            // no-printer return, which never set it to false.
            PrinterController.getInstance().setIdle(false);
            return printer.isSupportRFID();
        } catch (Exception e) {
            return false;
        } finally {
            PrinterController.getInstance().setIdle(true);
        }
    }

    /**
     * 设置打印机的wifi配置信息
     *
     * @param parameter Wifi参数
     * @return BaseResult
     */
    public BaseResult configureWifi(WifiConfigureParameter parameter) {
        // Each public query or setting below wraps a private forwarder in runCommand, so all share
        // its no-printer and exception handling.
        return runCommand(() -> setDeviceWifi(parameter), new BaseResult());
    }

    /**
     * 查询打印机纸张信息
     *
     * @return PaperInfoResult
     */
    public PaperInfoResult queryPaperInfo() {
        return runCommand(() -> getPaperInfo(), new PaperInfoResult());
    }

    /**
     * 查询打印机RFID参数
     *
     * @return RfidParameterResult
     */
    public RfidParameterResult queryRfidParameter() {
        return runCommand(() -> getRfidParameter(), new RfidParameterResult());
    }

    /**
     * 设置打印浓度
     *
     * @param density 密度值
     * @return BaseResult
     */
    public BaseResult setDensity(int density) {
        return runCommand(() -> applyPrintDensity(density), new BaseResult());
    }

    /**
     * 设置纸张类型
     *
     * @param labelType 纸张类型
     * @return BaseResult
     */
    public BaseResult setPaperType(int labelType) {
        return runCommand(() -> applyLabelType(labelType), new BaseResult());
    }

/**
     * 设置打印模式
     *
     * @param mode 打印模式
     * @return BaseResult
     */
    public BaseResult setModel(int mode) {
        return runCommand(() -> applyPrintMode(mode), new BaseResult());
    }

    /**
     * Returns defResult with code -4 when no printer is set and -1 when the call throws; otherwise
     * returns the printer's result as is. The idle flag is cleared for the duration of the call
     * and restored on both paths.
     */
    public final <T extends BaseResult> T runCommand(GetData<T> getData, T defResult) {
        if (!isPrinterPresent()) {
            defResult.code = -4;
            return defResult;
        }
        try {
            PrinterController.getInstance().setIdle(false);
            T result = getData.run();
            PrinterController.getInstance().setIdle(true);
            return result;
        } catch (Exception e) {
            defResult.code = -1;
            PrinterController.getInstance().setIdle(true);
            return defResult;
        }
    }

    public final boolean isPrinterPresent() {
        return printer != null;
    }

    /**
     * 关闭打印机连接
     */
    public synchronized void close() {
        // Unlike passiveDisconnect, this always emits OnDisconnect, even with no printer. The
        // callback call sits outside the try, so callback must be set before close is used.
        try {
            PrintLog.info("JCPrinter", "close", "调用close");
            if (isPrinterPresent()) {
                printer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        printer = null;
        printerName = "";
        callback.sdkCallback(new OnDisconnect());
    }

    /**
     * Logs the exception message under the given method name and prints the stack trace.
     */
    public final void logError(String method, Exception e) {
        PrintLog.error("JCPrinter", method, "ex:" + e.getMessage());
        e.printStackTrace();
    }

    public void closeForSwitch(PrinterManufacturer manufacturer) {
        // Exceptions from switchClose are swallowed; the field is nulled in every case, but
        // printerName is left as it was.
        try {
            if (printer != null) {
                printer.switchClose(manufacturer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        printer = null;
    }

    public String getPrinterName() {
        return printerName;
    }

    /**
     * Private forwarders used as runCommand lambdas; each assumes printer is non-null, which
     * runCommand checks first.
     */
    private BaseResult setDeviceWifi(WifiConfigureParameter parameter) {
        return printer.setDeviceWifi(parameter);
    }

    private PaperInfoResult getPaperInfo() {
        return printer.getPaperInfo();
    }

    private RfidParameterResult getRfidParameter() {
        return printer.getRfidParameter();
    }

    private BaseResult applyLabelType(int labelType) {
        return printer.setLabelType(labelType);
    }

    private BaseResult applyPrintDensity(int density) {
        return printer.setPrintDensity(density);
    }

    private BaseResult applyPrintMode(int mode) {
        return printer.setPrintMode(mode);
    }

    /**
     * Unchecked exception carrying a numeric errorCode set by its constructor.
     */
    public static class PrinterException extends RuntimeException {
        public int errorCode;

        public PrinterException(int errorCode) {
            this.errorCode = errorCode;
        }
    }
}
