/*
 * Base for per-protocol label printer settings: subclasses supply the label type, calibration and
 * firmware commands, while density goes straight to DataSend. sendFirmwareData opens an update
 * with an instruction, streams the image in acknowledged 200-byte frames and reports every outcome
 * through the callback. The static updateCancelled flag is checked before each frame.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.OnFirmwareUpgrade;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.data.NiimbotSppPacket;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Settings of a label printer of a protocol version: label type, calibration, density and
 * firmware updates.
 */
public abstract class LabelPrinterBase implements PrinterInfoSetter {
    /**
     * Set to stop the firmware update under way.
     */
    public static volatile boolean updateCancelled;
    public int protocolVersion;

    public LabelPrinterBase(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public abstract void updateFirmware(String name, String hardwareVersion, String softwareVersion, byte[] data,
                                        String serial, OutputStream os, InputStream is, GlobalCallback callback);

    public abstract int setLabelType(int type, String name, OutputStream os, InputStream is, Callback callback);

    public abstract int setPositioningCalibration(int labelType, OutputStream os, InputStream is, Callback callback);

    public int setPrinterDensity(String serial, int density, OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerDensitySetterInstructionSend(density, os, is);
    }

    /**
     * Sends the update's instruction, then the firmware in frames of 200 bytes, each
     * acknowledged; progress, cancel, failure and completion go to callback.
     */
    public void sendFirmwareData(String serial, OutputStream os, InputStream is, GlobalCallback callback,
                                 byte[] data, byte[] instruction) {
        // The reply is expected under the instruction's command byte plus 0x10. No reply at all
        // reports a communication error, and a reply lacking the instruction's head reports a
        // refusal.
        byte[] reply = DataSend.exchange(instruction, (byte) (instruction[2] + 0x10), os, is, DataSend.replyTimeoutMs);
        if (reply == null || DataCheck.parseContainHeadData(reply, instruction) == null) {
            callback.sdkCallback(new OnFirmwareUpgrade(reply == null ? OnFirmwareUpgrade.COMMUNICATION_ERROR : OnFirmwareUpgrade.REFUSE));
            return;
        }
        // For example, 450 bytes go as frames at offsets 0, 200 and 400, the last one 50 bytes
        // long. Empty data sends no frame and reports completion at once.
        for (int off = 0; off < data.length; off += 200) {
            // The flag is read only between frames, so a cancel takes effect after the current
            // frame's acknowledgement.
            if (updateCancelled) {
                callback.sdkCallback(new OnFirmwareUpgrade(OnFirmwareUpgrade.CANCEL));
                return;
            }
            byte[] chunk = Arrays.copyOfRange(data, off, Math.min(data.length, off + 200));
            // Data frames use the command byte plus 1, and their acknowledgement comes under plus
            // 0x11.
            byte[] frame = NiimbotSppPacket.frame((byte) (instruction[2] + 1), chunk);
            byte[] ack = DataSend.exchange(frame, (byte) (instruction[2] + 0x11), os, is, DataSend.replyTimeoutMs);
            if (ack == null || DataCheck.parseContainHeadData(ack, frame) == null) {
                callback.sdkCallback(new OnFirmwareUpgrade(OnFirmwareUpgrade.FAIL));
                return;
            }
            // Progress is the percentage of bytes sent, rounded down: 200 of 450 gives 44.
            callback.sdkCallback(new OnFirmwareUpgrade(OnFirmwareUpgrade.NOERROR, (off + chunk.length) * 100 / data.length));
        }
        callback.sdkCallback(new OnFirmwareUpgrade(OnFirmwareUpgrade.COMPLETE, 100));
    }
}
