/*
 * Result holding printer log text, which starts empty rather than null, with a status code.
 */
package com.melbebex.www.jcprintersdk.bean;

public class PrinterLogResult extends BaseResult {
    public String log = "";

    public PrinterLogResult() {
    }

    public PrinterLogResult(int code) {
        super(code);
    }

}
