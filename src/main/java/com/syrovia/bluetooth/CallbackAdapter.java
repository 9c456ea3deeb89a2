/*
 * Forwards a DataReceiver's onDataReceived and onMessage to the owning printer.
 * handleConnectionState creates one per connection.
 */
package com.syrovia.bluetooth;

import com.syrovia.data.DataPacket;

final class CallbackAdapter extends DataReceiver {
    public CallbackAdapter(BluetoothBlePrinter printer) {
        this.printer = printer;
    }

    @Override
    public final void onDataReceived(DataPacket data) {
        printer.onDataReceived(data);
    }

    @Override
    public final void onMessage(String message) {
        printer.onMessage(message);
    }

    public final BluetoothBlePrinter printer;
}
