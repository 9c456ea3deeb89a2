/*
 * Drives a Bluetooth label printer through a zpSDK zpBluetoothPrinter, created in the constructor
 * together with a ZpPrintJob that wraps it. connect opens the printer synchronously and, on
 * success, registers a receiver. That receiver reports OnDisconnect through the callback when the
 * connected device's link drops or the adapter turns off. disconnect unregisters the receiver,
 * closes the printer only when its state is 3, and drops the callback.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.OnDisconnect;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import zpSDK.zpSDK.PrinterInterface;
import zpSDK.zpSDK.zpBluetoothPrinter;

public class ZicoxBluetoothPrinter extends BasePrinter {

    public zpBluetoothPrinter printer;
    public PrintTask printTask;
    public GlobalCallback callback;
    public Context context;
    public String connectedAddress = "";

    /**
     * A null context is only logged; construction still goes on to build the printer and print
     * task.
     */
    public ZicoxBluetoothPrinter(final Context context, final GlobalCallback callback){
        if(context == null) {
            PrintLog.error("b0", "constructor", "context is null!");
        }
        this.callback = callback;
        this.context = context;
        initPrinter();
    }

    /**
     * ACL disconnects from other devices are ignored. An adapter turning off reports OnDisconnect
     * without clearing connectedAddress.
     */
    public BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                PrintLog.info("ZicoxFactory", "DISCONNECTED", "收到断开连接广播：" + remoteDevice.getName());
                if (remoteDevice.getAddress().equals(connectedAddress)) {//如果已连接的设备和广播来的设备是同一台设备
                    connectedAddress = "";
                    // Unregisters through the Context handed to onReceive rather than the stored
                    // field.
                    context.unregisterReceiver(disconnectReceiver);
                    if (callback != null) {
                        callback.sdkCallback(new OnDisconnect());
                    }
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    context.unregisterReceiver(disconnectReceiver);
                    if (callback != null) {
                        callback.sdkCallback(new OnDisconnect());
                    }
                }
            }
        }
    };

    @Override
    public PrinterInfoGetter getPrinterInfoGetter() {
        return null;
    }

    @Override
    public PrinterInfoSetter getPrinterInfoSetter() {
        return null;
    }

    public PrinterInterface getPrinterInterface() {
        return printer;
    }

    public int getPrinterState() {
        return printer.getPrintersState();
    }

    public final void initPrinter() {
        // Passes null to the zpBluetoothPrinter constructor. This one printer object is then
        // reused by every later connect and by the print task.
        printer = new zpBluetoothPrinter(null);
        printTask = new ZpPrintJob(printer, context);
    }

    public final void registerDisconnectReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(disconnectReceiver, filter);
    }

    /**
     * Exceptions are swallowed because unregistering a receiver that is not registered throws.
     * connect and disconnect rely on this.
     */
    public final void unregisterDisconnectReceiver() {
        try {
            context.unregisterReceiver(disconnectReceiver);
        } catch (Exception e) {
        }
    }

    public void disconnect() {
        unregisterDisconnectReceiver();
        // The printer is closed only when getPrintersState returns 3.
        if (getPrinterState() == 3) {
            printer.close();
        }
        callback = null;
    }

    @Override
    public PrintTask getPrintTask() {
        return printTask;
    }

    public boolean connect(@NonNull String address) {
        // The address is stored before opening and is kept even when opening fails.
        connectedAddress = address;
        boolean connectSuccess = printer.openPrinterSync(address);
        // Unregistering first prevents a second registration of the same receiver after repeated
        // connects. The receiver is registered again only on success.
        unregisterDisconnectReceiver();
        if (connectSuccess) {
            registerDisconnectReceiver();
        }
        return connectSuccess;
    }

    /**
     * Clamps blackness into the range 1 to 5 before passing it on. Example: 0 becomes 1 and 9
     * becomes 5.
     */
    public void setBlackness(int blackness) {
        if (blackness > 5) blackness = 5;
        if (blackness < 1) blackness = 1;
        getPrinterInterface().settingblackness(blackness);
    }
}
