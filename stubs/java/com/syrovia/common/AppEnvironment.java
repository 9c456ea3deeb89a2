// Stand-in for the Detong printer SDK's app environment helper (a device SDK, not served): the
// running application and whether Bluetooth is on.
package com.syrovia.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class AppEnvironment {
    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static boolean isBluetoothAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
