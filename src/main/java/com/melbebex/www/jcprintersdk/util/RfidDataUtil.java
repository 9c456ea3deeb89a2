/*
 * Builds a default RFID parameter map: the three identifier keys get empty strings and the five
 * numeric keys share one placeholder.
 */
package com.melbebex.www.jcprintersdk.util;

import java.util.HashMap;

/**
 * Rfid数据处理 Util 类
 */
public class RfidDataUtil {

    public static HashMap<String,Object> getDefaultRfidParam(boolean isDefaultRFID){
        HashMap<String,Object> rfidParam = new HashMap<>();
        rfidParam.put("RfidUuid","");
        rfidParam.put("RfidBarCode","");
        rfidParam.put("RfidBatchSerialNumber","");
        // The placeholder is -1 when isDefaultRFID is true and -3 otherwise.
        rfidParam.put("RfidAllPaperMetres",isDefaultRFID?-1:-3);
        rfidParam.put("RfidUsedPaperMetres",isDefaultRFID?-1:-3);
        rfidParam.put("RfidConsumablesType",isDefaultRFID?-1:-3);
        rfidParam.put("RfidDefaultState",isDefaultRFID?-1:-3);
        rfidParam.put("RfidCapacity",isDefaultRFID?-1:-3);
        return rfidParam;
    }

}
