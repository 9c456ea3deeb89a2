/*
 * Callback payload carrying one integer power value supplied at construction.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 电量回调
 */
public class OnElectricity extends OnBaseData{
    public int powerValue;

    public OnElectricity(int powerValue) {
        this.powerValue = powerValue;
    }
}
