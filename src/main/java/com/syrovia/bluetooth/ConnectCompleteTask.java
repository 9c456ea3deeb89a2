/*
 * Runs through the printer's post after connectGatt. A null GATT returns the machine to idle and
 * reports Disconnected. Otherwise it sets device and gatt under the printer lock, which makes
 * isCurrentGatt accept that GATT, and resets mtu to 20.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

import com.syrovia.printer.IDzPrinter;

final class ConnectCompleteTask implements Runnable {
    @Override
    public final void run() {
        if (gatt == null) {
            connectTask.printer.transitionTo(16777216);
            connectTask.printer.onConnectionStateChanged(connectTask.device, IDzPrinter.PrinterState.Disconnected);
            return;
        }

        // 保存连接相关数据
        synchronized (connectTask.printer) {
            connectTask.printer.device = connectTask.device;
            connectTask.printer.gatt = gatt;
            connectTask.printer.mtu = 20;
        }
    }

    public ConnectCompleteTask() {}

    // 当前连接的参数
    public ConnectGattTask connectTask;
    // 连接产生的Gatt
    public BluetoothGatt gatt;
}
