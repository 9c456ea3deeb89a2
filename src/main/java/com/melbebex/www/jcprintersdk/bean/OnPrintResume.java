/*
 * Callback payload holding one resume flag supplied at construction.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnPrintResume extends OnBaseData{
    public boolean isResumed;

    public OnPrintResume(boolean isResumed) {
        this.isResumed = isResumed;
    }
}
