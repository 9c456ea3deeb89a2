/*
 * Declares four constants, with no fields or methods.
 */
package com.melbebex.www.jcprintersdk.util;

public enum PrinterManufacturer {
    JC, T2, DeTong, zicox
}
