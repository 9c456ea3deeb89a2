package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

final class RssiReadTask implements Runnable {
    @Override
    public final void run() {
        // Event 5 reports a reading to the RSSI polling state.
        if (callback.printer.isCurrentGatt(gatt)) {
            callback.printer.sendMessage(5, status, rssi);
        }
    }

    public BluetoothBlePrinter.GattCallback callback;
    public BluetoothGatt gatt;
    public int status;
    public int rssi;
}
