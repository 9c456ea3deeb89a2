/*
 * Passes a descriptor-write status to the printer as event 3, but only while its GATT is still
 * current; handleEnableNotify advances its queue on it.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

final class DescriptorWriteTask implements Runnable {
    @Override
    public final void run() {
        final BluetoothBlePrinter.GattCallback callback = this.callback;
        if (callback.printer.isCurrentGatt(gatt)) {
            callback.printer.dispatchEvent(3, status);
        }
    }

    public DescriptorWriteTask() {}

    // 产生当前事件的回调
    public BluetoothBlePrinter.GattCallback callback;
    // 当前连接产生的Gatt
    public BluetoothGatt gatt;
    // 描述符写入结果
    public int status;
}
