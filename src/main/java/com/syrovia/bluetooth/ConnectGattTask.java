/*
 * Opens the GATT with autoConnect false and a fresh GattCallback on HandlerHolder's handler, then
 * posts the result through the printer's post so ConnectCompleteTask stores it there.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

final class ConnectGattTask implements Runnable {
    public ConnectGattTask(BluetoothBlePrinter printer, BluetoothDevice device) {
        this.printer = printer;
        this.device = device;
    }

    @Override
    public final void run() {
        Context context = printer.context;
        BluetoothBlePrinter.GattCallback callback = printer.new GattCallback();
        // connectGatt may return null, and ConnectCompleteTask handles that case.
        BluetoothGatt gatt = device.connectGatt(context, false, callback);
        ConnectCompleteTask task = new ConnectCompleteTask();
        task.connectTask = this;
        task.gatt = gatt;
        printer.post(task);
    }

    // 当前连接的打印机
    public final BluetoothBlePrinter printer;

    // 打印机的连接信息
    public final BluetoothDevice device;

}
