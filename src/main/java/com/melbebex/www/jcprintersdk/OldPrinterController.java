/*
 * Controller for an older printer line that checks each setting against the protocol version, the
 * firmware version or an allowed range before handing it to DataSend. When a check fails it
 * returns -3 and sends nothing. Firmware update clears the shared cancel flag, builds the update
 * instruction from the device name and leaves the transfer to the inherited sendFirmwareData.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.controller.OldPrinter;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class OldPrinterController extends LabelPrinterBase {


    public OldPrinterController(int handle) {
        super(handle);
    }


    @Override
    public void updateFirmware(String deviceName, String hardwareVersion, String softwareVersion, final byte[] updateFirmwareData, final String deviceSn, final OutputStream output, final InputStream input, final GlobalCallback callback) {
        LabelPrinterBase.updateCancelled = false;
        final byte[] data = updateFirmwareData;
        final byte[] instruction = DataGenerator.generateUpdateFirmwareInstruction(false, deviceName);
        sendFirmwareData(deviceSn, output, input, callback, data, instruction);
    }

    @Override
    public int setLabelType(int type, String unit, OutputStream output, InputStream input, Callback callback) {
        // Protocol 2 or newer accepts any type; older protocols accept only types 1 and 5.
        if (2 <= protocolVersion || type == 1 || type == 5) {
            return DataSend.printerLabelSetterInstructionSend(type, output, input);
        } else {
            return -3;
        }

    }

    @Override
    public int setPositioningCalibration(int labelMode, OutputStream output, InputStream input, Callback callback) {
        // Calibration needs firmware number 3 or above, read from the shared
        // OldPrinter.sPrinterInfo, together with label mode 1 or 5; for example, firmware 2.9
        // returns -3 whatever the mode.
        double number = OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber();
        if (number < 3) {
            return -3;
        } else if (labelMode == 1 || labelMode == 5) {

            return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelMode, output, input);
        } else {
            return -3;
        }

    }

    @Override
    public int setPrinterDensity(String serialNumber, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The accepted range is -2 to 3 inclusive; for example, 4 returns -3.
        if (density >= -2 && density <= 3) {
            return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream);
        } else {
            return -3;
        }

    }

}
