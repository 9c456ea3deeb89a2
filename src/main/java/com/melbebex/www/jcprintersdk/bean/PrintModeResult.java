/*
 * Result holding a print mode value with a status code.
 */
package com.melbebex.www.jcprintersdk.bean;

public class PrintModeResult extends BaseResult {
    public int mode;

    public PrintModeResult(int code) {
        super(code);
    }

    public PrintModeResult() {
    }
}
