package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.PrinterManufacturer;

/**
 * Tells the printer's maker by its Bluetooth name: SNBC (T2...), Detong (DT...), Zicox (XT...);
 * any other name is one of this SDK's own printers.
 */
public class ManufacturerLookup {

    public static PrinterManufacturer manufacturerOf(String name) {
        // Null gives JC. Matching ignores case, with Locale.US so the result does not depend on
        // the device's locale.
        String upper = name == null ? "" : name.toUpperCase(java.util.Locale.US);
        if (upper.startsWith("T2")) {
            return PrinterManufacturer.T2;
        }
        if (upper.startsWith("DT")) {
            return PrinterManufacturer.DeTong;
        }
        if (upper.startsWith("XT")) {
            return PrinterManufacturer.zicox;
        }
        return PrinterManufacturer.JC;
    }
}
