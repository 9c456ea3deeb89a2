// Stand-in for the SNBC printer SDK (a device SDK, not served): a command the printer's command set lacks.
package com.snbc.sdk.exception;

import java.io.IOException;

public class BarFunctionNoSupportException extends IOException {
    public BarFunctionNoSupportException(String message) {
        super(message);
    }
}
