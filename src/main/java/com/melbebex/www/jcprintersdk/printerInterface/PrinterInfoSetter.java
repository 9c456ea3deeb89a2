package com.melbebex.www.jcprintersdk.printerInterface;

/**
 * Changes a printer's settings; each printer family has its own (see BasePrinter).
 */
public interface PrinterInfoSetter {
}
