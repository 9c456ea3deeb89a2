package com.melbebex.www.jcprintersdk.printerInterface;

/**
 * Reads a printer's information; each printer family has its own (see BasePrinter).
 */
public interface PrinterInfoGetter {
}
