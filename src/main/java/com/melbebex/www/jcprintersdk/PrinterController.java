package com.melbebex.www.jcprintersdk;

/**
 * Whether the printer is idle: false while a job or a command has it, true otherwise. The
 * controller's status poll only asks an idle printer.
 */
public class PrinterController {
    private static final PrinterController INSTANCE = new PrinterController();
    /**
     * Volatile: a job's thread sets it and the status poll thread reads it.
     */
    private volatile boolean idle = true;

    public static PrinterController getInstance() {
        return INSTANCE;
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    public boolean isIdle() {
        return idle;
    }
}
