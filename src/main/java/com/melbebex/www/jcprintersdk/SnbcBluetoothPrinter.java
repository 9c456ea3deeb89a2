/*
 * Connects to a Bluetooth label printer through a BluetoothConnection and builds a PrinterHolder
 * session on it that uses BPLZ instructions. Both are then wrapped in a SnbcPrintTask for
 * printing. Connection state is the connectedAddress string, where empty means disconnected;
 * connect, disconnect and the broadcast receiver all reset it. After a successful connect, a
 * receiver watches for the connected device's link dropping or the adapter turning off, then
 * clears the state and reports OnDisconnect through the callback. switchPrintMethod writes a raw
 * command to switch between direct thermal and thermal transfer.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.OnDisconnect;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.snbc.sdk.barcode.enumeration.InstructionType;
import com.snbc.sdk.barcode.enumeration.PrintMethod;

import java.io.IOException;

public class SnbcBluetoothPrinter extends BasePrinter {

    public BluetoothConnection connection = null;
    /**
     * Static, so the session built by the latest connect is shared by every instance of this
     * class.
     */
    public static PrinterHolder printerSession;
    public SnbcPrintTask printTask;
    public GlobalCallback callback;
    public Context context;
    /**
     * Assigned during connect from the session and read by getPrintMethodCode.
     */
    public PrintMethodApi printerInfo;
    public PrinterHolder.SessionBuilder sessionBuilder = null;
    public String connectedAddress = "";

    public SnbcBluetoothPrinter(Context context, final GlobalCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * Returns 0 for direct thermal and 1 for any other method. It returns -1 if the query throws,
     * which includes printerInfo still being null before a connect.
     */
    public int getPrintMethodCode() {
        int code = -1;
        try {
            PrintMethod printMethod = printerInfo.getPrintMethod();
            if (printMethod == PrintMethod.DirectThermal) {
                code = 0;
            } else {
                code = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    public boolean isConnected() {
        return !TextUtils.isEmpty(connectedAddress);
    }

    @Override
    public PrinterInfoGetter getPrinterInfoGetter() {
        return null;
    }

    @Override
    public PrinterInfoSetter getPrinterInfoSetter() {
        return null;
    }

    /**
     * The callback is cleared before closing, so a disconnect broadcast arriving during the close
     * reports nothing. connectedAddress is reset even when no connection exists.
     */
    public void disconnect() {
        if (connection != null) {
            try {
                callback = null;
                connection.close();
                unregisterDisconnectReceiver();
            } catch (Exception e) {
            }
        }
        connectedAddress = "";
    }

    /**
     * Prepares a Looper on the calling thread if it has none. The print task is built in finally,
     * so it is created from the current session and connection even if preparing the Looper
     * throws.
     */
    public final void initPrinterSession() {
        try {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            printTask = new SnbcPrintTask(printerSession, connection);
        }
    }

    /**
     * Both branches clear connectedAddress, unregister the receiver and report OnDisconnect. ACL
     * disconnects from devices other than the connected one are ignored.
     */
    public BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                PrintLog.info("SNBCFactory", "DISCONNECTED", "收到断开连接广播：" + remoteDevice.getName());
                if (remoteDevice.getAddress().equals(connectedAddress)) {//如果已连接的设备和广播来的设备是同一台设备
                    connectedAddress = "";
                    unregisterDisconnectReceiver();
                    if (callback != null)
                        callback.sdkCallback(new OnDisconnect());
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    connectedAddress = "";
                    unregisterDisconnectReceiver();
                    if (callback != null) {
                        callback.sdkCallback(new OnDisconnect());
                    }
                }
            }
        }
    };

    /**
     * Listens for ACL disconnects and for adapter state changes.
     */
    public final void registerDisconnectReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        PrintLog.info("SNBCFactory", "registerBroadcast", "registerBroadcast：" + disconnectReceiver);
        context.registerReceiver(disconnectReceiver, filter);
    }

    /**
     * Throwables are swallowed because unregistering a receiver that is not registered throws.
     * This lets connect call it before each registration.
     */
    public final void unregisterDisconnectReceiver() {
        try {
            context.unregisterReceiver(disconnectReceiver);
        } catch (Throwable t) {
        }
    }

    @Override
    public PrintTask getPrintTask() {
        return printTask;
    }

    /**
     * Returns true only if every session step succeeds and a callback is set. With a null callback
     * the connection is closed again and reported as not connected.
     */
    public boolean connect(@NonNull String address) {
        // throws for an invalid address
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        connection = new BluetoothConnection(BluetoothAdapter.getDefaultAdapter(), address);
        connection.setEncoding("UTF-8");
        try {
            // Cleared before opening, so a failed attempt never leaves an earlier address marking
            // the printer as connected.
            connectedAddress = "";
            connection.open();
            sessionBuilder = new PrinterHolder.SessionBuilder();
            sessionBuilder.setConnection(connection);
            sessionBuilder.setInstructionType(InstructionType.BPLZ);
            // The session steps run in order: build, initialize, prepare, fetch the print method
            // manager, renew the header. Any exception jumps past them to the close below and
            // returns false.
            printerSession = sessionBuilder.build();
            printerSession.initialize();
            printerSession.prepare();
            printerInfo = printerSession.getPrintMethodManager();
            printerSession.renewHeader();
            // The 2000 timeout is applied only after session setup has completed.
            connection.setTimeout(2000);
            if (callback != null) {
                connectedAddress = address;
                initPrinterSession();
                // Unregistering first keeps a repeated connect from registering the same receiver
                // twice.
                unregisterDisconnectReceiver();
                registerDisconnectReceiver();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after any exception or when the callback is null. Close failures are ignored, so
        // false is still returned.
        try {
            connection.close();
        } catch (Exception e) {
        }
        connectedAddress = "";
        return false;
    }

    /**
     * Mode 2 requests thermal transfer ("T"), and every other mode requests direct thermal ("D").
     * Modes 2 and 1 return true without writing when the printer already reports the target
     * method, but mode 0 always writes. Example: mode 1 with code 0 returns at once, while mode 0
     * with code 0 still writes ^XA^MTD^XZ. A failed method query (-1) never counts as already set.
     */
    public boolean switchPrintMethod(int mode) {
        String method = "";
        if (mode == 2) {//0：直接热敏；1：热转印；2：切换到热转印
            if (getPrintMethodCode() == 1) {
                return true;
            } else {
                method = "T";
            }
        } else {//切换到直接热敏
            if (mode == 1 && getPrintMethodCode() == 0) {
                return true;
            }
            method = "D";
        }
        String modeValue = "^XA^MT" + method + "^XZ\r\n";
        try {
            connection.write(modeValue);
            // Waits 200 ms after the write before reporting success. An IOException or an
            // interrupt returns false instead.
            Thread.sleep(200);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }
}
