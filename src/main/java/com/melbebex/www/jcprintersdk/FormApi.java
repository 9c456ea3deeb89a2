package com.melbebex.www.jcprintersdk;

import com.snbc.sdk.exception.BarFunctionNoSupportException;

import java.io.IOException;

/**
 * Forms of an SNBC printer: printing the form laid out, and the two form commands a command set
 * may not have.
 */
public interface FormApi {
    void printForm(int labelCount, int copies) throws IOException;

    void unsupportedCommand() throws IOException;

    /**
     * Reports the missing function as BarFunctionNoSupportException, where unsupportedCommand
     * fails with IOException.
     */
    void unsupportedBarFunction() throws BarFunctionNoSupportException;
}
