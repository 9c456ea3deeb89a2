/*
 * Callback payload carrying one integer cover status supplied at construction.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnCoverStatus extends OnBaseData{
    public int coverStatus;

    public OnCoverStatus(int coverStatus) {
        this.coverStatus = coverStatus;
    }
}
