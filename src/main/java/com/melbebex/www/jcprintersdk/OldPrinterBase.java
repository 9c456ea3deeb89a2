/*
 * Base for printers of the first protocols: it keeps the device type given at construction and
 * leaves every query to subclasses, which get the output and input streams to talk over and a
 * callback.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.BluetoothAddressResult;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * What can be read from a printer of the first protocols.
 */
public abstract class OldPrinterBase implements PrinterInfoGetter {
    public final int deviceType;

    public OldPrinterBase(int deviceType) {
        this.deviceType = deviceType;
    }

    public abstract HashMap<String, Object> getPrintingHistory(OutputStream os, InputStream is, Callback callback);

    /**
     * Callers can check this and isSupportGetPrinterSuccessRfid before asking for history or RFID
     * data.
     */
    public abstract boolean isSupportGetPrinterHistory();

    public abstract boolean isSupportGetPrinterSuccessRfid();

    public abstract int getLabelType(OutputStream os, InputStream is, Callback callback);

    public abstract BluetoothAddressResult getPrinterBluetoothAddress(OutputStream os, InputStream is, Callback callback);

    public abstract String getPrinterHardWareVersion(OutputStream os, InputStream is, Callback callback);

    public abstract String getPrinterSoftWareVersion(OutputStream os, InputStream is, Callback callback);

    public abstract String getPrinterSn(OutputStream os, InputStream is, Callback callback);

    /**
     * Takes a file path besides the streams and callback, unlike the other queries.
     */
    public abstract HashMap<String, Object> getPrinterRfidParameter(OutputStream os, InputStream is, Callback callback, String filePath);
}
