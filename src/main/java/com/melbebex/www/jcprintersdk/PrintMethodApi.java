package com.melbebex.www.jcprintersdk;

import com.snbc.sdk.barcode.enumeration.PrintMethod;

import java.io.IOException;

/**
 * The print method (direct thermal or thermal transfer) an SNBC printer is set to.
 */
public interface PrintMethodApi {
    /**
     * Fails with IOException; PrintMethodInfoApi's version throws BarFunctionNoSupportException
     * instead.
     */
    PrintMethod getPrintMethod() throws IOException;
}
