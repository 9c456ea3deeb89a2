/*
 * Buffer-index callback payload; no constructor sets index, so it starts at 0.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 缓存序号回调
 */
public class OnPrintBuffer extends OnBaseData{
    public int index;
}
