/*
 * Receives each printer device a scan finds, then onFinish when it ends.
 */
package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.bean.PrinterDevice;

public interface ScanCallback {
    void onScan(PrinterDevice device);

    void onFinish();
}
