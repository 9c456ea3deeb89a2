/*
 * Last step of disconnect: returns the machine to idle and reports Disconnected for the device
 * captured before the printer's fields were cleared.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.syrovia.printer.IDzPrinter;

final class DisconnectTask implements Runnable {
    @Override
    public final void run() {
        // 缓存断开前的连接
        BluetoothDevice lastDevice = closeTask.device;

        // 回调连接断开
        closeTask.printer.transitionTo(16777216);
        closeTask.printer.onConnectionStateChanged(lastDevice, IDzPrinter.PrinterState.Disconnected);
    }

    public DisconnectTask() {}

    // 当前连接的断开回调句柄
    public CloseGattTask closeTask;
}
