package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

final class CharacteristicWriteTask implements Runnable {
    @Override
    public final void run() {
        // Event 257 moves a transfer on to its next chunk, or ends it when status is not success.
        if (callback.printer.isCurrentGatt(gatt)) {
            callback.printer.dispatchEvent(257, status);
        }
    }

    public BluetoothBlePrinter.GattCallback callback;
    public BluetoothGatt gatt;
    public int status;
}
