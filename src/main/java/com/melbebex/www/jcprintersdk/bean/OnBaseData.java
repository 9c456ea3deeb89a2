/*
 * Empty base type that the printer callback payloads shown here extend.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnBaseData {
    public OnBaseData() {
    }
}
