package com.melbebex.www.jcprintersdk.bean;

/**
 * 按键bean
 */
public class PressBean {

    /**
     * A long is used, so the press count does not overflow an int range.
     */
    public long number; // 按下次数

    /**
     * Starts as null until assigned.
     */
    public byte[] data; // 按键byte数组

}
