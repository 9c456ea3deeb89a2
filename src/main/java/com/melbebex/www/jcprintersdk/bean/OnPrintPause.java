/*
 * Callback payload holding one pause flag supplied at construction.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnPrintPause extends OnBaseData{
    public boolean isPaused;

    public OnPrintPause(boolean isPaused) {
        this.isPaused = isPaused;
    }
}
