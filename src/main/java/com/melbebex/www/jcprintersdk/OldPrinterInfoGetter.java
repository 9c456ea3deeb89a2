/*
 * Answers printer information queries for an older protocol. Each query sends one instruction over
 * the output stream and reads the reply from the input stream through DataSend, then parses it
 * with DataCheck. Most getters first check the reply for the instruction's header with
 * parseContainHeadData. When the header is absent they return a sentinel: "-1" for strings, a
 * negative status for the Bluetooth address. It reports support for printing-history and RFID
 * queries. The callback parameters are accepted everywhere, but only getPrintingHistory passes one
 * on.
 */
package com.melbebex.www.jcprintersdk;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.BluetoothAddressResult;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.controller.OldPrinter;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class OldPrinterInfoGetter extends OldPrinterBase {

    /**
     * The device type is handed unchanged to OldPrinterBase.
     */
    public OldPrinterInfoGetter(int deviceType) {
        super(deviceType);
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(final OutputStream os, final InputStream is, final Callback callback) {
        // Starts as an empty list, so the map always carries a list even when nothing can be
        // parsed.
        ArrayList<PrintingHistoryData> resultList = new ArrayList<>();
        HashMap<String, Object> resultMap = new HashMap<>(2);
        byte[] temp = DataSend.printerPrintingHistorySend(os, is);
        // The reply is parsed only when bytes came back; a zero-length reply keeps the empty list.
        if(temp.length > 0){
            resultList = DataCheck.printingHistoryData(temp, callback, false);
        }
        // Status 0 means at least one history entry was parsed. -1 covers both an empty reply and
        // a reply with no entries. Both keys are always present in the returned map.
        if(resultList.size() > 0){
            resultMap.put("rfidHistoryMetresStatusCode", 0);
        }else{
            resultMap.put("rfidHistoryMetresStatusCode", -1);
        }
        resultMap.put("rfidHistoryMetres", resultList);
        return resultMap;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    @Override
    public int getLabelType(final OutputStream os, final InputStream is, final Callback callback) {
        // Returns whatever DataSend yields for the label type instruction, with no header check
        // here.
        return DataSend.printerLabelGetterInstructionSend(
                os, is, ProtocolConstants.LABEL_TYPE_INSTRUCTION, 8);
    }

    @Override
    public BluetoothAddressResult getPrinterBluetoothAddress(final OutputStream os, final InputStream is, final Callback callback) {
        // The reply is tested for "not supported" before "busy", and both before header parsing.
        // The resulting statuses are -3 for not supported, -2 for busy, -1 for a missing header or
        // empty MAC, and 0 for success.
        byte[] tempData = DataSend.getPrinterBluetoothAddress(
                os, is, ProtocolConstants.BLUETOOTH_ADDRESS_INSTRUCTION, 13);
        if (DataCheck.isContainDataNotSupport(tempData)) {
            return new BluetoothAddressResult(-3);
        }
        if (DataCheck.isContainDataBusy(tempData)) {
            return new BluetoothAddressResult(-2);
        }
        tempData = DataCheck.parseContainHeadData(tempData, ProtocolConstants.BLUETOOTH_ADDRESS_INSTRUCTION);
        if (tempData == null) {
            return new BluetoothAddressResult(-1);
        }
        String macAddress = DataCheck.checkPrinterMacAddress(tempData);
        // A null or empty MAC gives status -1 with an empty string, so the result never carries a
        // null address.
        int statusCode = !TextUtils.isEmpty(macAddress) ? 0 : -1;
        return new BluetoothAddressResult(statusCode, TextUtils.isEmpty(macAddress) ? "" : macAddress);
    }

    @Override
    public String getPrinterHardWareVersion(final OutputStream os, final InputStream is, final Callback callback) {
        byte[] tempData = DataSend.printerHardWareVersionGetterInstructionSend(
                os, is, ProtocolConstants.HARDWARE_VERSION_INSTRUCTION, 9);
        // Null means the reply lacked the hardware version header, and the caller gets the string
        // "-1" in place of a version.
        byte[] sourceDataTemp = DataCheck.parseContainHeadData(tempData, ProtocolConstants.HARDWARE_VERSION_INSTRUCTION);
        if (sourceDataTemp == null) {
            return "-1";
        }
        String hardWareVersion = DataCheck.checkPrinterHardWareVersion(sourceDataTemp, false);
        return hardWareVersion;
    }

    @Override
    public String getPrinterSoftWareVersion(final OutputStream os, final InputStream is, final Callback callback) {
        byte[] tempData = DataSend.printerSoftWareVersionGetterInstructionSend(
                os, is, ProtocolConstants.SOFTWARE_VERSION_INSTRUCTION, 9);
        // Same header check as for the hardware version; a missing header returns "-1".
        byte[] sourceDataTemp = DataCheck.parseContainHeadData(tempData, ProtocolConstants.SOFTWARE_VERSION_INSTRUCTION);
        if (sourceDataTemp == null) {
            return "-1";
        }
        String softWareVersion = DataCheck.checkPrinterSoftWareVersion(sourceDataTemp, false);
        return softWareVersion;
    }

    @Override
    public String getPrinterSn(final OutputStream os, final InputStream is, final Callback callback) {
        // Only the data field of the send result is parsed.
        byte[] tempData = DataSend.printerSnGetterInstructionSend(
                os, is, ProtocolConstants.SN_INSTRUCTION).data;
        byte[] sourceDataTemp = DataCheck.parseContainHeadData(tempData, ProtocolConstants.SN_INSTRUCTION);
        if (sourceDataTemp == null) {
            return "-1";
        }
        String serialNumber = "";
        // Firmware below 1.0, read from the shared OldPrinter.sPrinterInfo, parses the serial
        // number with the flag true, and any other version with false. The result therefore
        // depends on the version already stored there.
        if (OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber() < 1.0) {
            serialNumber = DataCheck.checkPrinterSn(sourceDataTemp, true);
        } else {
            serialNumber = DataCheck.checkPrinterSn(sourceDataTemp, false);
        }
        return serialNumber;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(final OutputStream os, final InputStream is, final Callback callback, String filePath) {
        // The raw reply data goes straight to DataCheck with no header check, and the returned map
        // is passed back unchanged.
        final byte[] tempData = DataSend.printerRFIDInfoGetterInstructionSend(os, is).data;
        HashMap<String, Object> result = DataCheck.checkPrinterRfidParameter(tempData);
        return result;
    }
}
