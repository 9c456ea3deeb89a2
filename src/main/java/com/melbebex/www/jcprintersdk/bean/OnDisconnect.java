package com.melbebex.www.jcprintersdk.bean;

/**
 * 断开连接回调
 */
public class OnDisconnect extends OnBaseData{
}
