// Stand-in for the SNBC printer SDK (a device SDK, not served): the values this project uses.
package com.snbc.sdk.barcode.enumeration;

public enum InstructionType {
    BPLZ
}
