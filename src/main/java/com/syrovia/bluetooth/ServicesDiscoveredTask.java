/*
 * Passes a service-discovery status to the printer as event 2 while its GATT is still current;
 * handleDiscovering then sets up characteristics or falls back to idle.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

final class ServicesDiscoveredTask implements Runnable {
    @Override
    public final void run() {
        final BluetoothBlePrinter.GattCallback callback = this.callback;
        if (callback.printer.isCurrentGatt(gatt)) {
            callback.printer.dispatchEvent(2, status);
        }
    }

    public ServicesDiscoveredTask() {}

    // 产生当前事件的回调
    public BluetoothBlePrinter.GattCallback callback;
    // 当前连接产生的Gatt
    public BluetoothGatt gatt;
    // 服务搜索结果
    public int status;
}
