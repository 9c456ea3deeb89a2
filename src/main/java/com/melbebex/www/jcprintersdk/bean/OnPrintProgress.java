/*
 * Print-progress payload holding page and copy indexes, ribbon use, wait time and RFID text. The
 * no-argument constructor leaves the indexes at 0, and rfid starts empty rather than null.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 进度
 */
public class OnPrintProgress extends OnBaseData{

    public int pageIndex;
    public int quantityIndex;

    public OnPrintProgress() {
    }

    public OnPrintProgress(int pageIndex, int quantityIndex) {
        this.pageIndex = pageIndex;
        this.quantityIndex = quantityIndex;
    }

    public double ribbonUsed;
    public int waitTime;
    public String rfid = "";
}
