/*
 * Print-error callback payload pairing an error code with a print state, where PAUSE (1) and
 * CANCEL (2) are the state values defined here. The no-argument constructor leaves both fields at
 * 0.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 代表错误信息
 */
public class OnPrintError extends OnBaseData{
    /**
     * 错误码
     */
    public int errorCode;
    /**
     * 打印状态
     */
    public int printState;

    public static final int PAUSE = 1;
    public static final int CANCEL = 2;

    public OnPrintError() {
    }

    public OnPrintError(int errorCode, int printState) {
        this.errorCode = errorCode;
        this.printState = printState;
    }

}
