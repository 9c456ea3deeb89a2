// Stand-in for the Detong printer SDK's UI handler holder (a device SDK, not served): a Handler
// on the main thread.
package com.syrovia.view;

import android.os.Handler;
import android.os.Looper;

public class HandlerHolder {
    public static Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
