package com.activeandroid;

import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small helpers of the printer SDK's print tasks.
 */
public final class PrintTaskHelper {

    /**
     * Moves the task to state and gives the error to throw, as in
     * {@code throw setStateAndGetError(printState, 4, 5637)}.
     */
    public static RuntimeException setStateAndGetError(AtomicInteger printState, int state, int errorCode) {
        // The state is set here, before the caller throws, so it has already changed when the
        // exception propagates.
        printState.set(state);
        return new JCPrinter.PrinterException(errorCode);
    }

    /**
     * Appends value to the message and logs it at debug level.
     */
    public static void appendAndLog(StringBuilder message, int value, String tag, String method) {
        // The builder itself is changed, so the caller's message keeps the value afterwards.
        PrintLog.debug(tag, method, message.append(value).toString());
    }

    private PrintTaskHelper() {
    }
}
