/*
 * Label printer for a given protocol version. Firmware updates send a non-forced update
 * instruction plus the file through the base class. Label type and positioning calibration go
 * straight to DataSend, and the result code from DataSend is returned.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class LabelPrinterV2 extends LabelPrinterBase {
    public LabelPrinterV2(int protocolVersion) {
        super(protocolVersion);
    }

    @Override
    public void updateFirmware(String companyName, String dpi, String version, byte[] fileContent, String deviceName, OutputStream outputStream, InputStream inputStream, GlobalCallback callback) {
        // The shared static cancel flag is cleared first, so a cancel from an earlier update does
        // not stop this one.
        LabelPrinterBase.updateCancelled = false;
        byte[] instructionContent = DataGenerator.generateUpdateFirmwareInstruction(false, version);
        sendFirmwareData(deviceName, outputStream, inputStream, callback, fileContent, instructionContent);
    }

    @Override
    public int setLabelType(int i, String deviceName, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Below protocol 2, only types 1, 2, 3 and 5 are accepted. For example, 4, 0 or 6 returns
        // -3 without sending anything. Protocol 2 and above pass any value through.
        if (protocolVersion < 2) {
            if (i == 4) return -3;
            if (i > 5) return -3;
            else if (i < 1) return -3;
        }
        return DataSend.printerLabelSetterInstructionSend(i, outputStream, inputStream);
    }

    @Override
    public int setPositioningCalibration(int calibration, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(calibration, outputStream, inputStream);
    }
}
