package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

final class CharacteristicChangedTask implements Runnable {
    @Override
    public final void run() {
        // Message 258 hands the notified bytes to the connected state's receiver.
        if (callback.printer.isCurrentGatt(gatt)) {
            callback.printer.sendMessage(258, 0, value);
        }
    }

    public BluetoothBlePrinter.GattCallback callback;
    public BluetoothGatt gatt;
    public byte[] value;
}
