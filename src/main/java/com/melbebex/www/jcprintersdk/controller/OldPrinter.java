/*
 * Drives printers of the early protocols. setsPrinterType must run after the link is open and
 * before conn. It picks the model from the id and fills the static sPrinterInfo with the color
 * support and with versions queried over the channel. Because sPrinterType and sPrinterInfo are
 * static, every instance and the print tasks see whichever printer last went through
 * setsPrinterType. Reads and settings go through the model's getter and setter objects instead of
 * the base class's direct commands.
 */
package com.melbebex.www.jcprintersdk.controller;

import com.melbebex.www.jcprintersdk.LabelPrinterBase;
import com.melbebex.www.jcprintersdk.OldPrinterBase;
import com.melbebex.www.jcprintersdk.PrinterChannel;
import com.melbebex.www.jcprintersdk.PrinterFactory;
import com.melbebex.www.jcprintersdk.PrinterTypeConfig;
import com.melbebex.www.jcprintersdk.bean.BaseResult;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.RfidParameterResult;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;

/**
 * A printer of the first protocols (below 4). Its id picks the model: ids 0x01nn are label
 * printers of series nn (PrinterFactory), any other id a printer of type id & 0xFF
 * (PrinterTypeConfig).
 */
public class OldPrinter extends Printer {
    /**
     * The connected printer's information and id, shared with the print tasks.
     */
    public static PrinterInfo sPrinterInfo = new PrinterInfo();
    /**
     * The id from the latest setsPrinterType call, shared by all instances.
     */
    public static int sPrinterType;

    public OldPrinter(int protocol, GlobalCallback callback) {
        super(protocol, callback);
    }

    public void setsPrinterType(int id, int[] support, PrinterChannel channel) {
        sPrinterType = id;
        // Example: id 0x0103 gives PrinterFactory(3); id 0x0205 has high byte 2 and gives
        // PrinterTypeConfig(5).
        model = (id >> 8) == 1 ? new PrinterFactory(id & 0xFF) : new PrinterTypeConfig(id & 0xFF);
        OldPrinterBase getter = getter();
        // A new PrinterInfo replaces the shared one, so no field from a previous printer carries
        // over.
        sPrinterInfo = new PrinterInfo();
        sPrinterInfo.setSupportColor(support);
        sPrinterInfo.setPrinterHardwareVersion(getter.getPrinterHardWareVersion(channel.getOutputStream(), channel.getInputStream(), null));
        sPrinterInfo.setPrinterSoftwareVersion(getter.getPrinterSoftWareVersion(channel.getOutputStream(), channel.getInputStream(), null));
        // RFID counts as supported only when the model's getter allows it and the protocol is 2 or
        // higher.
        sPrinterInfo.setSupportRfid(getter.isSupportGetPrinterSuccessRfid() && protocol >= 2);
    }

    private OldPrinterBase getter() {
        return (OldPrinterBase) model.getPrinterInfoGetter();
    }

    private LabelPrinterBase setter() {
        return (LabelPrinterBase) model.getPrinterInfoSetter();
    }

    @Override
    public boolean isSupportRFID() {
        // Reads the static info, which reflects the printer set up last.
        return sPrinterInfo.isSupportRfid();
    }

    @Override
    public RfidParameterResult getRfidParameter() {
        // Asked through the model's getter with an empty string argument; rfidResult then turns
        // the returned map into the result.
        return rfidResult(getter().getPrinterRfidParameter(out(), in(), null, ""));
    }

    @Override
    public BaseResult setLabelType(int type) {
        // The setter's return value becomes the result code; unlike AutoPrinter, there is no
        // support check before sending.
        return new BaseResult(setter().setLabelType(type, "", out(), in(), null));
    }

    @Override
    public BaseResult setPrintDensity(int density) {
        return new BaseResult(setter().setPrinterDensity("", density, out(), in(), null));
    }
}
