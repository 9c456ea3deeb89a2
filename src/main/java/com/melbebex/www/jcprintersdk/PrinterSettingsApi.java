/*
 * Three settings calls, any of which may throw IOException: density as a plain int, direction and
 * paper mode as enums of the vendor SDK.
 */
package com.melbebex.www.jcprintersdk;

import com.snbc.sdk.barcode.enumeration.PaperMode;
import com.snbc.sdk.barcode.enumeration.PrinterDirection;

import java.io.IOException;

/**
 * Settings of an SNBC printer.
 */
public interface PrinterSettingsApi {
    void setPrintDensity(int density) throws IOException;

    void setPrinterDirection(PrinterDirection direction) throws IOException;

    void setPaperMode(PaperMode mode) throws IOException;
}
