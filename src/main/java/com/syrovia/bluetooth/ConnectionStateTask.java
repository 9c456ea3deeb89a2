/*
 * Turns a connection-state callback into event 1 for the printer, rechecking isCurrentGatt because
 * the GATT may have been detached after posting. A failed status skips the event and disconnects,
 * and STATE_DISCONNECTED dispatches the event and then disconnects.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

final class ConnectionStateTask implements Runnable {
    @Override
    public final void run() {
        final int newState = this.newState;
        final BluetoothBlePrinter.GattCallback callback = this.callback;
        if (callback.printer.isCurrentGatt(gatt)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 连接状态改变成功
                callback.printer.dispatchEvent(1, newState);

                if (newState != BluetoothGatt.STATE_DISCONNECTED) {
                    return;
                }
            }

            // 断开当前连接
            callback.printer.disconnect();
        }
    }

    public ConnectionStateTask() {}

    // 产生当前事件的回调
    public BluetoothBlePrinter.GattCallback callback;
    // 当前连接产生的Gatt
    public BluetoothGatt gatt;
    // 状态转换结果
    public int status, newState;
}
