/*
 * Callback payload holding one integer ribbon RFID status supplied at construction.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnRibbonRfidStatus extends OnBaseData{
    public int ribbonRfidStatus;

    public OnRibbonRfidStatus(int ribbonRfidStatus) {
        this.ribbonRfidStatus = ribbonRfidStatus;
    }
}
