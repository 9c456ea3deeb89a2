// Stand-in for the Detong printer SDK's hex helper (a device SDK, not served).
package com.syrovia.common;

public class HexUtils {
    public static String toHexString(byte value, boolean prefix) {
        return (prefix ? "0x" : "") + String.format("%02X", value & 0xFF);
    }
}
