package com.melbebex.www.jcprintersdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.melbebex.www.jcprintersdk.bean.BaseResult;
import com.melbebex.www.jcprintersdk.bean.BluetoothPrinter;
import com.melbebex.www.jcprintersdk.bean.CommitJobParameter;
import com.melbebex.www.jcprintersdk.bean.PaperInfoResult;
import com.melbebex.www.jcprintersdk.bean.ThirdJobParam;
import com.melbebex.www.jcprintersdk.bean.WifiConfigureParameter;
import com.melbebex.www.jcprintersdk.bean.WifiPrinter;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.callback.SearchCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

/**
 * JCPrinterFacade
 * JC SDK Facade
 **/
public final class JCPrinterFacade {

    /**
     * Created along with the facade, so every caller reaching it through getInstance works on this
     * same printer object.
     */
    public JCPrinter printer = new JCPrinter();
    public static JCPrinterFacade instance;

    /**
     * Creates the shared facade on first use. The second null check inside the lock stops a thread
     * that waited on the lock from replacing an instance another thread has just created.
     */
    public static JCPrinterFacade getInstance() {
        if (instance == null) {
            synchronized (JCPrinterFacade.class) {
                if (instance == null) {
                    instance = new JCPrinterFacade();
                }
            }
        }
        return instance;
    }

    public void setCallback(@NonNull GlobalCallback callback) {
        printer.setCallback(callback);
    }


    public void release() {
        printer.close();
    }


    public boolean initialize(@NonNull Context context) {
        return printer.initialize(context);
    }

    public boolean endJob() {
        PrintLog.info("a", "endJob", "call method");
        return printer.endJob();
    }


    public float getScale() {
        return printer.getMultiple();
    }

    /**
     * 查询纸张信息
     */
    public PaperInfoResult getPaperInfo() {
        return printer.queryPaperInfo();
    }

    public boolean isOpen() {
        return printer.isConnected();
    }

    @WorkerThread
    public BaseResult configureWifi(@NonNull WifiConfigureParameter mParameters) {
        return printer.configureWifi(mParameters);
    }

    public void searchBluetoothPrinters(final int timeout, @NonNull SearchCallback<BluetoothPrinter> printerListener) {
        printer.searchBluetoothPrinters(timeout, printerListener);
    }

    /**
     * Stops the printer search: 0 Bluetooth, 1 Wi-Fi, any other value both.
     */
    public void cancelSearch(final int value) {
        printer.cancelSearch(value);
    }

    public void searchWifiPrinters(@NonNull SearchCallback<WifiPrinter> printerListener) {
        printer.searchWifiPrinters(printerListener);
    }

    @WorkerThread
    public boolean connectBluetooth(@NonNull BluetoothPrinter printer) {
        return this.printer.connectBluetoothPrinter(printer);
    }

    @WorkerThread
    public boolean connectWifi(@NonNull WifiPrinter printer) {
        // Only the address and port of the WifiPrinter are passed on to the printer.
        return this.printer.connectWifiPrinter(printer.ipAddress, printer.port);
    }

    public void sendThirdJob(@NonNull ThirdJobParam param) {
        printer.startThirdJob(param);
    }


    /**
     * Cancels the running print job and returns whether it was cancelled.
     */
    public boolean cancelJob() {
        return printer.cancelJob();
    }

    /**
     * 发送任务
     */
    public void commitJob(@NonNull CommitJobParameter parameter) {
        printer.commitData(parameter);
    }


    /**
     * Rounds mm times the scale up to the next whole number, treating a fractional part below
     * 1e-10 as floating-point noise and dropping it. Example: with a scale of 8, 10.05 mm gives
     * about 80.4 and returns 81, while 10 mm gives exactly 80 and returns 80.
     */
    public int toDots(double mm) {
        double value = mm * getScale();
        double fraction = value - Math.floor(value);
        if (fraction >= 0.0000000001d) {
            return ((int) value + 1);
        }
        return (int) value;
    }

}
