package com.melbebex.www.jcprintersdk;

import com.snbc.sdk.barcode.enumeration.PrintMethod;
import com.snbc.sdk.exception.BarFunctionNoSupportException;

/**
 * The print method, for a command set that may not tell it.
 */
public interface PrintMethodInfoApi {
    /**
     * Throws BarFunctionNoSupportException where the command set has no such query.
     */
    PrintMethod getPrintMethod() throws BarFunctionNoSupportException;
}
