/*
 * Callback payload holding one integer paper status supplied at construction.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnPaperStatus extends OnBaseData{
    public int paperStatus;

    public OnPaperStatus(int paperStatus) {
        this.paperStatus = paperStatus;
    }
}
