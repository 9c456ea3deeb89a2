/*
 * Drives printers that describe themselves. Before conn, setsPrinterType must install a
 * ModelProfile, since conn, features, settings and setPrintMode all cast model to it. At connect
 * the configuration reply is split into entries, applied to the profile and used to size the
 * task's compressed chunks, and only then does Printer.conn take the task. The label type and
 * density setters check the profile before sending and return -3 without contacting the printer
 * when it refuses.
 */
package com.melbebex.www.jcprintersdk.controller;

import com.melbebex.www.jcprintersdk.AdvancedConfig;
import com.melbebex.www.jcprintersdk.ConfigWriter;
import com.melbebex.www.jcprintersdk.FeatureConfig;
import com.melbebex.www.jcprintersdk.ModelProfile;
import com.melbebex.www.jcprintersdk.PrinterChannel;
import com.melbebex.www.jcprintersdk.PrinterTask;
import com.melbebex.www.jcprintersdk.ProtocolConstants;
import com.melbebex.www.jcprintersdk.bean.BaseResult;
import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.bean.HardWareInfoBean;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.Arrays;

/**
 * A printer of protocol 4 and up: it reports its configuration (entries of selector, length and
 * data, see ConfigBean), which sets up its model (ModelProfile of its id).
 */
public class AutoPrinter extends Printer {

    public AutoPrinter(int protocol, GlobalCallback callback) {
        super(protocol, callback);
    }

    /**
     * Replaces any earlier model with a fresh ModelProfile for id.
     */
    public void setsPrinterType(int id, int[] support) {
        model = new ModelProfile(id);
    }

    @Override
    public boolean conn(PrinterChannel channel, HardWareInfoBean hardWareInfo) {
        // A null reply leaves the bean at its defaults; the loop below then runs no step, and the
        // defaults are applied.
        byte[] data = DataSend.query(ProtocolConstants.CONFIG_INSTRUCTION, channel.getOutputStream(), channel.getInputStream());
        ConfigBean bean = new ConfigBean();
        // Each entry is a selector byte, a length byte and that many data bytes. Example: bytes 05
        // 02 AA BB 07 01 CC give selector 5 with AA BB, then selector 7 with CC, with i going 0,
        // 4, 7. A lone trailing byte or an entry whose length runs past the end stops the walk, so
        // a cut-off reply keeps the entries before the cut.
        for (int i = 0; data != null && i + 2 <= data.length; ) {
            int length = ByteUtil.byte2int(data[i + 1]);
            if (i + 2 + length > data.length) {
                break;
            }
            ConfigBean.printConfig(bean, ByteUtil.byte2int(data[i]), Arrays.copyOfRange(data, i + 2, i + 2 + length));
            i += 2 + length;
        }
        ((ModelProfile) model).applyConfig(bean);
        // Only a PrinterTask takes the compressed chunk size the printer reported.
        ConfigWriter writer = ((ModelProfile) model).getPrintTask();
        if (writer instanceof PrinterTask) {
            ((PrinterTask) writer).compressChunkSize = bean.maxImageCompress;
        }
        // Called last, so Printer.conn picks up the task after the configuration is applied to it.
        return super.conn(channel, hardWareInfo);
    }

    private FeatureConfig features() {
        return ((ModelProfile) model).getPrinterInfoGetter();
    }

    private AdvancedConfig settings() {
        return ((ModelProfile) model).getPrinterInfoSetter();
    }

    @Override
    public boolean isSupportRFID() {
        // Answered from the configuration read at connect, with no request to the printer.
        return features().isSupportRfid();
    }

    @Override
    public BaseResult setLabelType(int type) {
        // A type the configuration rules out gets -3 and nothing is sent; density below is checked
        // the same way.
        if (!settings().isLabelTypeSupported(type)) {
            return new BaseResult(-3);
        }
        return new BaseResult(DataSend.printerLabelSetterInstructionSend(type, out(), in()));
    }

    @Override
    public BaseResult setPrintDensity(int density) {
        if (!settings().isDensityInRange(density)) {
            return new BaseResult(-3);
        }
        return new BaseResult(DataSend.printerDensitySetterInstructionSend(density, out(), in()));
    }

    @Override
    public BaseResult setPrintMode(int mode) {
        ((ModelProfile) model).getPrintTask().printMode = mode;
        return super.setPrintMode(mode);
    }
}
