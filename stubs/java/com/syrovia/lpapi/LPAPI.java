// Stand-in for the Detong LPAPI printer SDK (a device SDK, not served): a plain printer that
// connects to a valid Bluetooth address while Bluetooth is on and prints each bitmap, keeping it
// and reporting through the callback on its own thread.
package com.syrovia.lpapi;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;

import com.syrovia.printer.IDzPrinter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LPAPI {
    private final Callback callback;
    private IDzPrinter.PrinterAddress address;
    public final List<Bitmap> printed = new CopyOnWriteArrayList<>();

    private LPAPI(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state);

        void onPrinterDiscovery(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterInfo info);

        void onProgressInfo(IDzPrinter.ProgressInfo info, Object data);

        void onPrintProgress(IDzPrinter.PrinterAddress address, Object tag, IDzPrinter.PrintProgress progress, Object data);
    }

    public static class Factory {
        public static LPAPI createInstance(Callback callback) {
            return new LPAPI(callback);
        }
    }

    private void later(Runnable r) {
        Thread t = new Thread(r, "LPAPI");
        t.setDaemon(true);
        t.start();
    }

    public boolean openPrinterByAddress(IDzPrinter.PrinterAddress printer) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean ok = adapter != null && adapter.isEnabled() && BluetoothAdapter.checkBluetoothAddress(printer.macAddress);
        IDzPrinter.PrinterState state = ok ? IDzPrinter.PrinterState.Connected : IDzPrinter.PrinterState.Disconnected;
        address = ok ? printer : null;
        later(() -> callback.onStateChange(printer, state));
        return ok;
    }

    public void closePrinter() {
        IDzPrinter.PrinterAddress closed = address;
        address = null;
        if (closed != null) {
            later(() -> callback.onStateChange(closed, IDzPrinter.PrinterState.Disconnected));
        }
    }

    public IDzPrinter.PrinterInfo getPrinterInfo() {
        return new IDzPrinter.PrinterInfo();
    }

    /**
     * Prints one label; false when no printer is open.
     */
    public boolean printBitmap(Bitmap bitmap, Object tag) {
        IDzPrinter.PrinterAddress printer = address;
        if (printer == null) {
            return false;
        }
        printed.add(bitmap);
        later(() -> callback.onPrintProgress(printer, tag, IDzPrinter.PrintProgress.Success, null));
        return true;
    }
}
