// Stand-in for the Detong printer SDK's types (a device SDK, not served): the values this project's
// printer SDK and BLE layer use.
package com.syrovia.printer;

public interface IDzPrinter {

    enum PrinterState {
        Connecting, Connected, Connected2, Disconnected
    }

    enum AddressType {
        SPP
    }

    enum PrintProgress {
        Success, Failed
    }

    enum PrintFailReason {
        Cancelled
    }

    class PrinterAddress {
        public final String macAddress;
        public final AddressType addressType;

        public PrinterAddress(String macAddress, AddressType addressType) {
            this.macAddress = macAddress;
            this.addressType = addressType;
        }
    }

    class PrinterInfo {
        public int deviceDPI = 203;
    }

    class ProgressInfo {
    }
}
