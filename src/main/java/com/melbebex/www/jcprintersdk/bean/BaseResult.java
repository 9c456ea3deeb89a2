package com.melbebex.www.jcprintersdk.bean;

/**
 * Result of a printer command: code 0 is success, negative codes are failures.
 */
public class BaseResult {
    /**
     * Stays 0, success, when built with the no-argument constructor.
     */
    public int code;

    public BaseResult() {
    }

    public BaseResult(int code) {
        this.code = code;
    }
}
