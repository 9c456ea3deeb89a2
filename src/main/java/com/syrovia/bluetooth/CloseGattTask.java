/*
 * Closes a detached GATT on HandlerHolder's handler, then posts DisconnectTask through the
 * printer's post for the idle transition and the Disconnected report. It carries the device
 * because disconnect has already cleared the printer's field.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

final class CloseGattTask implements Runnable {
    public CloseGattTask(BluetoothBlePrinter printer, BluetoothGatt gatt, BluetoothDevice device) {
        this.printer = printer;
        this.gatt = gatt;
        this.device = device;
    }

    @Override
    public final void run() {
        try {
            // A failing close is only logged, and the Disconnected report still follows.
            gatt.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        DisconnectTask task = new DisconnectTask();
        task.closeTask = this;
        printer.post(task);
    }

    // 当前连接的打印机
    public final BluetoothBlePrinter printer;
    // 当前连接产生的Gatt
    public final BluetoothGatt gatt;
    // 当前连接的设备
    public final BluetoothDevice device;
}
