/*
 * Builds log lines that carry the level, a millisecond timestamp, the thread name and the caller,
 * and sends them to two MessageCallback sinks. Nothing is sent unless both verbose and ready are
 * true. Both loggers must be assigned before ready is set, because the logging methods call them
 * without a null check. Each thread gets its own SimpleDateFormat, because one instance is not
 * safe to share across threads.
 */
package com.melbebex.www.jcprintersdk;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PrintLog {
    public static MessageCallback primaryLogger, secondaryLogger;
    public static boolean ready;
    /**
     * Holds one formatter per thread, created on first use in formatMessage.
     */
    public static ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<SimpleDateFormat>();
    public static boolean verbose = false;

    public static boolean isReady() {
        return ready;
    }

    public static void error(String className, String method, String message) {
        if (verbose && ready) {
            // Each sink has its own guard, so an IllegalArgumentException from the primary logger
            // still lets the secondary logger receive the line. The exception is discarded.
            try {
                primaryLogger.onMessage("ERROR", formatMessage("ERROR", className, method, message));
            } catch (IllegalArgumentException e) {
                e.getMessage();
            }
            try {
                secondaryLogger.onMessage("ERROR", formatMessage("ERROR", className, method, message));
            } catch (IllegalArgumentException e) {
                e.getMessage();
            }
        }
    }

    public static void info(String className, String method, String message) {
        if (verbose && ready) {
            // Unlike error and debug, these calls have no try block, so an exception from either
            // sink propagates to the caller.
            primaryLogger.onMessage("INFO", formatMessage("INFO", className, method, message));
            secondaryLogger.onMessage("INFO", formatMessage("INFO", className, method, message));
        }
    }

    public static void debug(String className, String method, String message) {
        if (verbose && ready) {
            try {
                // Debug reaches the secondary logger first, the reverse of the order used by error
                // and info.
                secondaryLogger.onMessage("DEBUG", formatMessage("DEBUG", className, method, message));
            } catch (IllegalArgumentException e) {
                e.getMessage();
            }
            try {
                primaryLogger.onMessage("DEBUG", formatMessage("DEBUG", className, method, message));
            } catch (IllegalArgumentException e) {
                e.getMessage();
            }
        }
    }

    public static String formatMessage(String level, String className, String method, String message) {
        // A null message gives an empty string, and the callers still pass that empty string to
        // the sinks.
        if (message == null) {
            return "";
        }
        String traceString = message.trim();
        Date date = new Date();
        SimpleDateFormat sdf = dateFormatHolder.get();
        if (sdf == null) {
            // Locale.US keeps the digits and separators of the timestamp independent of the device
            // locale.
            dateFormatHolder.set(sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US));
        }

        // The result has the shape "PrintSDK: LEVEL: timestamp: thread: Class#method(): message",
        // with surrounding whitespace removed from the message.
        return "PrintSDK: " + level + ": " + sdf.format(date) + ": " + Thread.currentThread().getName() + ": " + className + "#" + method + "(): " + traceString;
    }

    public static void exception(String className, String method, Exception e) {
        // Only ready is checked here, but error also requires verbose, so stack traces are logged
        // only when both flags are set.
        if (ready) {
            error(className, method, Log.getStackTraceString(e));
        }
    }
}
