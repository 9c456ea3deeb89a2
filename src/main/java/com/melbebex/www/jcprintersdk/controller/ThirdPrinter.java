/*
 * Drives printers of other makers through their own connection classes instead of a
 * PrinterChannel. conn creates one maker object, which becomes the model and supplies the task.
 * Because no channel is stored and the base conn is not called, no status poll runs, out and in
 * give null, and the base methods that need a reply are overridden. Connection state, closing and
 * the setters each check the maker fields in the order snbc, detong, zicox.
 */
package com.melbebex.www.jcprintersdk.controller;

import android.content.Context;

import com.melbebex.www.jcprintersdk.DetongBluetoothPrinter;
import com.melbebex.www.jcprintersdk.LpapiPrintTask;
import com.melbebex.www.jcprintersdk.SnbcBluetoothPrinter;
import com.melbebex.www.jcprintersdk.SnbcPrintTask;
import com.melbebex.www.jcprintersdk.ZicoxBluetoothPrinter;
import com.melbebex.www.jcprintersdk.ZpPrintJob;
import com.melbebex.www.jcprintersdk.bean.BaseResult;
import com.melbebex.www.jcprintersdk.bean.PaperInfoResult;
import com.melbebex.www.jcprintersdk.bean.RfidParameterResult;
import com.melbebex.www.jcprintersdk.bean.WifiConfigureParameter;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.util.PrinterManufacturer;
import com.syrovia.printer.IDzPrinter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A printer of another maker (SNBC, Detong, Zicox), driven through its own SDK; its tasks print
 * bitmaps. Paper information, RFID and Wi-Fi settings are not supported (-3).
 */
public class ThirdPrinter extends Printer {
    public SnbcBluetoothPrinter snbc;
    public DetongBluetoothPrinter detong;
    public ZicoxBluetoothPrinter zicox;

    public ThirdPrinter(GlobalCallback callback) {
        super(0, callback);
    }

    /**
     * T2 selects SNBC, DeTong selects Detong, and any other value selects Zicox.
     */
    public boolean conn(Context context, PrinterManufacturer manufacturer, String macAddress) {
        boolean connected;
        if (manufacturer == PrinterManufacturer.T2) {
            snbc = new SnbcBluetoothPrinter(context, callback);
            connected = snbc.connect(macAddress);
            model = snbc;
        } else if (manufacturer == PrinterManufacturer.DeTong) {
            detong = new DetongBluetoothPrinter(context, callback);
            connected = detong.connect(macAddress);
            model = detong;
        } else {
            zicox = new ZicoxBluetoothPrinter(context, callback);
            connected = zicox.connect(macAddress);
            model = zicox;
        }
        // The task is taken even when connect fails.
        task = model.getPrintTask();
        return connected;
    }

    @Override
    public OutputStream out() {
        // The maker classes do their own I/O; base methods still passing the streams, such as
        // startJob, cancelJob and endJob, hand null to the task.
        return null;
    }

    @Override
    public InputStream in() {
        return null;
    }

    @Override
    public boolean isConnection() {
        // The first maker field that is set decides; Zicox counts only when its state equals 3.
        if (snbc != null) {
            return snbc.isConnected();
        }
        if (detong != null) {
            return detong.printerState == IDzPrinter.PrinterState.Connected || detong.printerState == IDzPrinter.PrinterState.Connected2;
        }
        return zicox != null && zicox.getPrinterState() == 3;
    }

    @Override
    public void close() {
        if (snbc != null) {
            snbc.disconnect();
        } else if (detong != null) {
            detong.closePrinter();
        } else if (zicox != null) {
            zicox.disconnect();
        }
    }

    @Override
    public float getMultiple() {
        // Dots per mm come from an LpapiPrintTask, else 8.
        return task instanceof LpapiPrintTask ? ((LpapiPrintTask) task).dotsPerMm : 8;
    }

    @Override
    public boolean isSupportRFID() {
        return false;
    }

    @Override
    public BaseResult setLabelType(int type) {
        // SNBC sets paper mode and Zicox sets label type; with Detong nothing is sent and 0 is
        // returned.
        if (snbc != null) {
            return new BaseResult(((SnbcPrintTask) task).setPaperMode(type));
        }
        return new BaseResult(zicox != null ? ((ZpPrintJob) task).setLabelType(type) : 0);
    }

    @Override
    public BaseResult setPrintDensity(int density) {
        // SNBC returns its own code; for Zicox, setBlackness is called, its result is not read and
        // 0 is returned, as for Detong.
        if (snbc != null) {
            return new BaseResult(((SnbcPrintTask) task).setDensity(density));
        }
        if (zicox != null) {
            zicox.setBlackness(density);
        }
        return new BaseResult(0);
    }

    @Override
    public BaseResult setPrintMode(int mode) {
        // Only SNBC switches print method, and a false from it gives -1; other makers get 0.
        return new BaseResult(snbc == null || snbc.switchPrintMethod(mode) ? 0 : -1);
    }

    @Override
    public BaseResult setDeviceWifi(WifiConfigureParameter parameter) {
        return new BaseResult(-3);
    }

    @Override
    public PaperInfoResult getPaperInfo() {
        return new PaperInfoResult(-3);
    }

    @Override
    public RfidParameterResult getRfidParameter() {
        RfidParameterResult result = new RfidParameterResult();
        result.code = -3;
        return result;
    }
}
