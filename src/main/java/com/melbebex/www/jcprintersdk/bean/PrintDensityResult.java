/*
 * Result holding a print density with a status code.
 */
package com.melbebex.www.jcprintersdk.bean;

public class PrintDensityResult extends BaseResult {
    public int density;

    public PrintDensityResult() {
        // Copies whatever code BaseResult's default constructor left.
        density = code;
    }

    public PrintDensityResult(int code) {
        super(code);
    }
}
