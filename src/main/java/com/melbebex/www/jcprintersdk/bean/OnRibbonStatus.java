/*
 * Callback payload holding one integer ribbon status supplied at construction.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnRibbonStatus extends OnBaseData{
    public int ribbonStatus;

    public OnRibbonStatus(int ribbonStatus) {
        this.ribbonStatus = ribbonStatus;
    }
}
