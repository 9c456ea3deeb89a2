/*
 * Callback payload holding one integer paper RFID status supplied at construction.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnPaperRfidStatus extends OnBaseData{
    public int paperRfidStatus;

    public OnPaperRfidStatus(int paperRfidStatus) {
        this.paperRfidStatus = paperRfidStatus;
    }
}
