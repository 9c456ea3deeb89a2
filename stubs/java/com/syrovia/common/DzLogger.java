// Stand-in for the Detong printer SDK's logger (a device SDK, not served): android.util.Log under
// the logger's name.
package com.syrovia.common;

import android.util.Log;

public class DzLogger {
    private final String tag;

    private DzLogger(String tag) {
        this.tag = tag;
    }

    public static DzLogger getLogger(String name) {
        return new DzLogger(name.length() > 23 ? name.substring(0, 23) : name);
    }

    public boolean isInfoEnabled() {
        return Log.isLoggable(tag, Log.INFO);
    }

    public boolean isDebugEnabled() {
        return Log.isLoggable(tag, Log.DEBUG);
    }

    public boolean isTraceEnabled() {
        return Log.isLoggable(tag, Log.VERBOSE);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void trace(String message) {
        Log.v(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }
}
