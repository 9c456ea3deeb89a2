/*
 * Wraps an LPAPI Bluetooth label printer behind the BasePrinter interface. The constructor builds
 * the LPAPI callback, the printer instance and the shared LpapiPrintTask. connect opens an SPP
 * link, then polls the state field that the callback writes. On connect, state changes set the
 * task's dots per millimetre. On a disconnect of the stored address, they notify the global
 * callback, fail the current print and close the printer. LPAPI print results go to the same task.
 */
package com.melbebex.www.jcprintersdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.bean.OnDisconnect;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class DetongBluetoothPrinter extends BasePrinter {
    /**
     * Bound to the main looper, so the delayed lifecycle removal runs on the main thread whichever
     * thread calls connect.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Receives OnDisconnect when the connected address drops; closePrinter sets it to null, so no
     * later disconnect is reported until it is set again.
     */
    public GlobalCallback globalCallback;
    public LPAPI printer;
    public LpapiPrintTask printTask;
    public LPAPI.Callback callback;
    /**
     * Last state reported by onStateChange; connect writes Connecting and then polls this field.
     */
    public IDzPrinter.PrinterState printerState;
    /**
     * Address given to the last connect call; the callback acts on Disconnected events only when
     * their MAC equals this value.
     */
    public String connectedAddress = "";

    public DetongBluetoothPrinter(Context context, GlobalCallback callback) {
        globalCallback = callback;
        PrintLog.info("DetongFactory", "", "初始化回调：" + callback);
        // The LPAPI instance and print task exist as soon as the constructor returns, before any
        // connection.
        initPrinter();
    }

    @Override
    public PrinterInfoGetter getPrinterInfoGetter() {
        // No info getter for this printer: callers get null and must check for it.
        return null;
    }

    @Override
    public PrinterInfoSetter getPrinterInfoSetter() {
        return null;
    }

    /**
     * Synchronized so that a close from the disconnect callback and a close from another caller
     * cannot run together; the second one sees a null printer and does nothing. Any Throwable is
     * swallowed.
     */
    public synchronized void closePrinter() {
        try {
            if (printer != null) {
                PrintLog.info("DetongFactory", "close", "关闭德佟打印机");
                // The callback is cleared before closing, so nothing is reported through
                // globalCallback after this point.
                setGlobalCallback(null);
                printer.closePrinter();
                // Nulling makes repeated closes no-ops; getPrinterInstance returns null until
                // initPrinter runs again.
                printer = null;
            }
        } catch (Throwable e) {
        }
    }

    public LPAPI getPrinterInstance() {
        return printer;
    }

    /**
     * The callback is built first because createInstance takes it. Its handlers read the printer
     * and printTask fields when each event arrives, not when the callback is created.
     */
    public final void initPrinter() {
        callback = new LPAPI.Callback() {
            @Override
            public void onStateChange(IDzPrinter.PrinterAddress printerAddress, IDzPrinter.PrinterState printerState) {
                PrintLog.info("DetongFactory", "onStateChange", "连接状态：" + printerState + "  address:" + printerAddress.macAddress);
                DetongBluetoothPrinter.this.printerState = printerState;
                try {
                    switch (printerState) {
                        case Connected:
                        case Connected2:
                            IDzPrinter.PrinterInfo printerInfo = printer.getPrinterInfo();
                            // A 203 dpi head gives 8 dots/mm and a 300 dpi head gives 12; any
                            // other value leaves the task's current setting as it is. The return
                            // after 12 ends the handler just as the break would.
                            int deviceDPI = printerInfo.deviceDPI;
                            if (203 == deviceDPI) {
                                printTask.setDotsPerMm(8);
                            } else {
                                if (300 == deviceDPI) {
                                    printTask.setDotsPerMm(12);
                                    return;
                                }
                            }
                            break;

                        case Disconnected:
                            // Disconnects of any other address are ignored, so a stale device's
                            // event cannot close the current printer.
                            if (connectedAddress.equals(printerAddress.macAddress)) {
                                if (globalCallback != null)
                                    globalCallback.sdkCallback(new OnDisconnect());
                                PrintLog.info("DetongFactory", "keepConnectionInBackground", "detong断开连接");
                                // A print still in progress is reported as Cancelled before the
                                // LPAPI instance is closed.
                                printTask.onPrintFailed(IDzPrinter.PrintFailReason.Cancelled);
                                closePrinter();
                            }
                            break;
                    }
                } catch (Throwable e) {
                }
            }

            @Override
            public void onPrinterDiscovery(IDzPrinter.PrinterAddress printerAddress, IDzPrinter.PrinterInfo printerInfo) {
            }

            @Override
            public void onProgressInfo(IDzPrinter.ProgressInfo progressInfo, Object o) {
            }

            @Override
            public void onPrintProgress(IDzPrinter.PrinterAddress printerAddress, Object tag, IDzPrinter.PrintProgress printProgress, Object data) {
                // Only Success and Failed reach the task; the failure data object is passed
                // through as LPAPI supplied it.
                switch (printProgress) {
                    case Success:
                        printTask.onPrintSuccess();
                        break;
                    case Failed:
                        printTask.onPrintFailed(data);
                        break;
                }
            }
        };
        try {
            // Looper.prepare throws if the thread already has a looper, hence the check; a thread
            // without one gets one prepared here.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Placed in finally, so printer and printTask are created even if preparing the looper
            // threw.
            printer = LPAPI.Factory.createInstance(callback);
            printTask = new LpapiPrintTask(printer);
        }
    }

    /**
     * 移除德佟自带的生命周期回调
     */
    public final boolean removeLifecycleCallback() {
        // Runs on the main thread one second later, so the call returns true at once whether or
        // not the removal works. Reflection reads Application's private callback list and
        // unregisters entries whose class is com.syrovia.common.c. Any reflection failure is
        // only logged.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Gets the running Application through ActivityThread's static
                    // currentApplication, invoked with a null receiver.
                    Class<?> activityThread = Class.forName("android.app.ActivityThread");
                    Method currentApplication = activityThread.getMethod("currentApplication");
                    Application application = (Application) currentApplication.invoke(null, (Object[]) null);
                    Class<?> contextNeedClass = Class.forName("android.app.Application");
                    // The field is private in Application, so it must be made accessible before it
                    // can be read.
                    Field mActivityLifecycleCallbacksFiled = contextNeedClass.getDeclaredField("mActivityLifecycleCallbacks");
                    mActivityLifecycleCallbacksFiled.setAccessible(true);
                    ArrayList<Application.ActivityLifecycleCallbacks> mActivityLifecycleCallbacks1 = (ArrayList<Application.ActivityLifecycleCallbacks>) mActivityLifecycleCallbacksFiled.get(application);
                    int size = mActivityLifecycleCallbacks1.size();
                    for (int i = 0; i < size; i++) {
                        Application.ActivityLifecycleCallbacks callbacks = mActivityLifecycleCallbacks1.get(i);
                        if (callbacks.getClass().getCanonicalName() != null && callbacks.getClass().getCanonicalName().equals("com.syrovia.common.c")) {
                            PrintLog.info("DetongFactory", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle success");
                            application.unregisterActivityLifecycleCallbacks(callbacks);
                        }
                    }
                } catch (Exception e) {
                    PrintLog.info("DetongFactory", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle failed " + e.getMessage());
                }
            }
        }, 1000L);
        return true;
    }

    @Override
    public PrintTask getPrintTask() {
        return printTask;
    }

    public boolean connect(@NonNull String macAddress) {
        boolean success = false;
        try {
            // Stored before opening, so a Disconnected event raised during the attempt already
            // matches this address.
            connectedAddress = macAddress;
            // Resetting to Connecting keeps a Connected or Disconnected state left from an earlier
            // link from ending the wait on its first check.
            printerState = IDzPrinter.PrinterState.Connecting;
            success = printer.openPrinterByAddress(new IDzPrinter.PrinterAddress(macAddress, IDzPrinter.AddressType.SPP));
            removeLifecycleCallback();
            // Polls up to 60 times at 500 ms, about 30 seconds. If neither Connected nor
            // Disconnected arrives in that time, the result is the value openPrinterByAddress
            // returned.
            for (int i = 0; i < 60; i++) {
                SystemClock.sleep(500);
                if (printerState == IDzPrinter.PrinterState.Connected || printerState == IDzPrinter.PrinterState.Connected2) {
                    success = true;
                    break;
                } else if (printerState == IDzPrinter.PrinterState.Disconnected) {
                    success = false;
                    break;
                }
            }
        } catch (Throwable e) {
            // Any throwable, including one from a null printer after closePrinter, makes connect
            // return false.
            success = false;
        }
        return success;
    }

    public void setGlobalCallback(GlobalCallback callback) {
        PrintLog.info("DetongFactory", "", "设置回调：" + callback);
        globalCallback = callback;
    }
}
