/*
 * Result pairing the print quality model value with the inherited status code; model stays 0 until
 * it is assigned.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 打印质量
 */
public class PrintQualityResult extends BaseResult{

    /**
     * 1 : 高质量 、 2： 高速
     */
    public int model;

    public PrintQualityResult(int code) {
        super(code);
    }

    public PrintQualityResult() {
    }
}
