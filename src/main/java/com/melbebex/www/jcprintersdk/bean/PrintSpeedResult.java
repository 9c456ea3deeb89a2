/*
 * Result holding a print speed; the default constructor copies code into speed.
 */
package com.melbebex.www.jcprintersdk.bean;

public class PrintSpeedResult extends BaseResult {
    public int speed;

    public PrintSpeedResult() {
        speed = code;
    }

    public PrintSpeedResult(int code) {
        super(code);
    }
}
