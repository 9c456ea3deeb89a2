/*
 * Finds nearby Bluetooth devices by classic discovery and reports adapter-off and link-loss
 * events. The constructor registers one broadcast receiver on the given context and creates a
 * Handler on its main looper. getBluetoothPrinter stores the caller's callback in a static field,
 * restarts discovery and schedules a timeout that stops discovery and calls onFinish. The receiver
 * turns each found device with a readable, non-empty name into a BluetoothPrinter for that
 * callback, and forwards adapter-off and disconnect events to bluetoothOffListener only while
 * connType is 0.
 */
package com.melbebex.www.jcprintersdk.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.Logger;
import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.bean.BluetoothPrinter;
import com.melbebex.www.jcprintersdk.callback.SearchCallback;

/**
 * 蓝牙工具类
 */

public class BluetoothUtil {
    private Context context;
    private Handler handler;
    /**
     * This field is static, so all instances share it and the most recent getBluetoothPrinter call
     * decides where found devices go.
     */
    public static SearchCallback<BluetoothPrinter> scanBluetoothCallback;
    public BluetoothOffListener bluetoothOffListener;
    /**
     * Only 0 lets the receiver call bluetoothOffListener; any other value silences both the off
     * and disconnect events.
     */
    public int connType;
    public BluetoothUtil(Context context) {
        this.context = context;
        // Scan timeouts posted here run on the context's main thread.
        handler = new Handler(context.getMainLooper());
        registerBroadcast(context);
    }

    private boolean checkPermission(String... permissions) {
        for (String permission : permissions) {
            // Below Android 6.0 (API 23) there are no runtime permissions, so every permission
            // counts as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 注册蓝牙广播
     */
    private void registerBroadcast(Context context) {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(btDiscoveryReceiver, filter);
    }

    /**
     * 取消搜索
     */
    public void cancelDiscovery() {
        Logger.logInfo("BluetoothUtil", "SearchTest  cancelDiscovery", "取消搜索");
        // Removing all handler messages also drops a pending scan timeout, so after an outside
        // call here that scan's onFinish is never delivered.
        handler.removeCallbacksAndMessages(null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android 12 (API 31) stopping discovery needs BLUETOOTH_SCAN; without it the
                // call is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (checkPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                        adapter.cancelDiscovery();
                    }
                } else {
                    adapter.cancelDiscovery();
                }
            } else {
                adapter.cancelDiscovery();
            }
        }
    }


    public void setBluetoothOffListener(BluetoothOffListener bluetoothOffListener) {
        this.bluetoothOffListener = bluetoothOffListener;
    }

    /**
     * 接收搜索蓝牙打印机的广播
     */
    private BroadcastReceiver btDiscoveryReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // Only STATE_OFF is acted on; other states are only logged.
                    int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    Logger.logInfo("BluetoothUtil", "ACTION_STATE_CHANGED", "SearchTest蓝牙状态变化：  status:" + status + "  ");
                    switch (status) {
                        case BluetoothAdapter.STATE_OFF:
                            if ((bluetoothOffListener != null) && (connType == 0)) {
                                bluetoothOffListener.off();
                            }
                            break;
                    }
                } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    // Any failure here, such as a missing device extra, is dropped silently and
                    // never reaches the outer catch.
                    try {
                        // This falls back to -1 when the extra is absent; the value only feeds the
                        // log.
                        int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        Logger.logInfo("BluetoothUtil", "ACTION_ACL_DISCONNECTED", "SearchTest蓝牙状态变化：  status:" + status + "    name:" + btDevice.getName());
                        if (connType == 0 && btDevice.getName() != null) {
                            if (bluetoothOffListener != null) {
                                bluetoothOffListener.disconnect(btDevice.getName());
                            }

                        }
                    } catch (Exception e) {
                    }
                } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (btDevice == null) {
                        return;
                    }
                    String name = "";
                    // On API 31 and later, reading the name needs BLUETOOTH_CONNECT. Without it,
                    // name stays empty and the device is skipped below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (checkPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                            name = btDevice.getName();
                        }
                    } else {
                        name = btDevice.getName();
                    }
                    Logger.logInfo("BluetoothUtil", "ACTION_FOUND", "SearchTest搜索到设备：  name:" + name + "  ");
                    // Unnamed devices are never reported, and nothing is reported until a callback
                    // has been stored.
                    if (!TextUtils.isEmpty(name) && scanBluetoothCallback != null) {
                        // Signal strength is read from the broadcast extras as a short.
                        BluetoothPrinter bluetoothPrinter = new BluetoothPrinter(name, btDevice.getAddress(), intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI));
                        bluetoothPrinter.device = btDevice;
                        scanBluetoothCallback.onScan(bluetoothPrinter);
                    }
                }
            } catch (Exception e) {
                // Failures here, including a null action, end up only in the log.
                Logger.logError("BluetoothUtil", "SearchTest onReceive", e.getMessage());
            }

        }
    };

    /**
     * 蓝牙关闭及断开监听
     */
    public interface BluetoothOffListener {
        // 蓝牙关闭
        void off();

        // 设备断开连接
        void disconnect(String name);
    }

    /**
     * 开始搜索蓝牙设备,注意：每次搜索需要判断SDK
     */
    public void getBluetoothPrinter(final int second, final SearchCallback<BluetoothPrinter> scanCallback) {
        try {
            Logger.logInfo("BluetoothUtil", "SearchTest  getBluetoothPrinter", "开始搜索");
            // The callback is stored before any check, so it stays the receiver's target even when
            // this method returns early.
            scanBluetoothCallback = scanCallback;
            if (context == null) return;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                // With no adapter or Bluetooth off, the caller gets onFinish at once and no scan
                // starts.
                scanCallback.onFinish();
                return;
            }
            // Drops the previous scan's pending timeout so only this call's timer can finish the
            // search.
            handler.removeCallbacksAndMessages(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (!checkPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                        Logger.logError("BluetoothUtil", "SearchTest  getBluetoothPrinter", "无权限停止搜索");
                        scanCallback.onFinish();
                        return;
                    } else {
                        Logger.logInfo("BluetoothUtil", "SearchTest  启动搜索", "");
                        // Cancelling first restarts any discovery already running, so the full
                        // search window begins now.
                        adapter.cancelDiscovery();
                        adapter.startDiscovery();
                    }
                } else {
                    Logger.logInfo("BluetoothUtil", "SearchTest  启动搜索", "");
                    adapter.cancelDiscovery();
                    adapter.startDiscovery();
                }
            } else {
                Logger.logInfo("BluetoothUtil", "SearchTest  启动搜索", "");
                adapter.cancelDiscovery();
                adapter.startDiscovery();
            }
            // After the given number of seconds, discovery stops and the search ends; second = 10
            // gives a 10000 ms delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.logInfo("BluetoothUtil", "SearchTest  getBluetoothPrinter", "搜索完成");
                    cancelDiscovery();
                    scanCallback.onFinish();
                }
            }, second * 1000L);
        } catch (Throwable e) {
            // Errors raised while starting the search are logged and not rethrown; the delayed
            // runnable runs later, outside this try.
            PrintLog.error("BluetoothUtil", "getBluetoothPrinter", e.toString());
        }
    }
}
