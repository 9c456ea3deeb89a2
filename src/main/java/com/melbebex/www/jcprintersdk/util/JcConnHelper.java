/*
 * Opens a Bluetooth or Wi-Fi channel to a printer and checks it before handing back a Printer.
 * checkPrinterConnect sends the connect handshake, reads the protocol level from the reply and
 * asks for the printer id. At level 2 or above it also requests hardware info, which may raise the
 * level. Level 4 or above gets an AutoPrinter and lower levels an OldPrinter. When the check
 * fails, the connect methods return null and close the channel.
 */
package com.melbebex.www.jcprintersdk.util;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.BluetoothChannel;
import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.PrinterChannel;
import com.melbebex.www.jcprintersdk.ProtocolConstants;
import com.melbebex.www.jcprintersdk.WifiChannel;
import com.melbebex.www.jcprintersdk.bean.BluetoothPrinter;
import com.melbebex.www.jcprintersdk.bean.GetResultBean;
import com.melbebex.www.jcprintersdk.bean.HardWareInfoBean;
import com.melbebex.www.jcprintersdk.bean.OnFirmError;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.controller.AutoPrinter;
import com.melbebex.www.jcprintersdk.controller.OldPrinter;
import com.melbebex.www.jcprintersdk.controller.Printer;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

/**
 * 检测类
 */

public class JcConnHelper {

    public static final String TAG = "JcConnHelper";
    /**
     * Handed to every Printer this class creates, and used to report a firmware error after a
     * successful connect.
     */
    public GlobalCallback globalCallback;

    public JcConnHelper(GlobalCallback globalCallback) {
        this.globalCallback = globalCallback;
    }

    //连接打印机
    public Printer jcConnBluetooth(BluetoothPrinter printer) {
        // Returns the checked Printer, or null. The channel is closed when the check yields null
        // or any step throws.
        BluetoothChannel channel = new BluetoothChannel(printer.macAddress);
        try {
            if (channel.connect()) {
                //连接后等待一秒
                SystemClock.sleep(1000);
                Printer jcPrinter = checkPrinterConnect(channel);
                if (jcPrinter == null) {
                    channel.close();
                } else {
                    return jcPrinter;
                }
            }
        } catch (Exception e) {
            channel.close();
            PrintLog.error(TAG, "jcConnBluetooth", e.getMessage());
        }
        return null;
    }

    public Printer jcConnWifi(String ip, int port) {
        // Same flow as jcConnBluetooth, but with no wait after connecting.
        WifiChannel channel = new WifiChannel(ip, port);
        try {
            if (channel.connect()) {
                Printer jcPrinter = checkPrinterConnect(channel);
                if (jcPrinter == null) {
                    channel.close();
                } else {
                    return jcPrinter;
                }
            }
        } catch (Exception e) {
            channel.close();
            PrintLog.error(TAG, "jcConnWifi", e.getMessage());
        }

        return null;
    }

    //连接并检测连接打印机是否正确 - 需要判断打印机型号
    private Printer checkPrinterConnect(PrinterChannel channel) {
        //硬件支持信息, 下标1为颜色支持
        int[] printerSupport = new int[8];
        // Entry 0 is set to 1 here. Entry 1 is filled from the hardware color only at protocol
        // level 2 or above, and otherwise stays 0.
        printerSupport[0] = 1;

        //协议等级
        int protocolLevel = 0;
        //0: 正常, -4: 固件错误, -3/-1: 其他错误
        int jcError = 0;

        //打印机硬件信息
        HardWareInfoBean hardWareInfoBean = null;

        byte[] connectResult = DataSend.getConnectProtocol(channel.getOutputStream(), channel.getInputStream());

        // Checks the handshake reply against each known answer in turn, and the first match wins;
        // an unrecognized reply sets -1.
        if (DataCheck.isContainData(connectResult, ProtocolConstants.CONNECT_PROTOCOL_0)) {
            protocolLevel = 0;
        } else if (DataCheck.isContainData(connectResult, ProtocolConstants.CONNECT_PROTOCOL_1)) {
            protocolLevel = 1;
        } else if (DataCheck.isContainData(connectResult, ProtocolConstants.CONNECT_PROTOCOL_2)) {
            protocolLevel = 2;
        } else if (DataCheck.isContainData(connectResult, ProtocolConstants.CONNECT_FIRMWARE_ERROR)) {
            jcError = -4;
        } else if (DataCheck.isContainData(connectResult, ProtocolConstants.CONNECT_APP_ERROR)) {
            jcError = -3;
        } else {
            jcError = -1;
        }

        // A firmware-error reply still goes on to connect, and the error is reported only if that
        // connect succeeds.
        if (jcError == 0 || jcError == -4) {
            //获得打印机id
            int printerId = getPrinterId(channel);
            if (printerId == -1)
                return null;

            if (protocolLevel >= 2) {
                //查询打印机硬件信息
                byte[] data = DataSend.getPrinterStatusData(channel.getOutputStream(), channel.getInputStream());
                // A reply that cannot be resolved into hardware info ends the check with null.
                hardWareInfoBean = HardWareInfoBean.resloveHardWareInfo(data, channel);
                if (hardWareInfoBean == null)
                    return null;

                //颜色赋值
                printerSupport[1] = hardWareInfoBean.color;

                //协议更新
                if (hardWareInfoBean.protocol > 0)
                    protocolLevel = hardWareInfoBean.protocol;
            }

            //信息赋值
            Printer mPrinter;

            if (protocolLevel >= 4) {//新版打印机
                mPrinter = new AutoPrinter(protocolLevel, globalCallback);
                ((AutoPrinter)mPrinter).setsPrinterType(printerId, printerSupport);
            } else {
                mPrinter = new OldPrinter(protocolLevel, globalCallback);
                ((OldPrinter)mPrinter).setsPrinterType(printerId, printerSupport, channel);
            }
            // conn receives the hardware info, which stays null below protocol level 2.
            if (mPrinter.conn(channel, hardWareInfoBean)) {
                if (jcError == -4) {
                    globalCallback.sdkCallback(new OnFirmError());
                }
                return mPrinter;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns -1 when the type query reports a nonzero state or the reply lacks the expected
     * header; otherwise it returns the id from DataCheck.checkPrinterType.
     */
    private int getPrinterId(PrinterChannel channel) {
        //获取打印的类型
        GetResultBean printerIdResult = DataSend.printerTypeGetterInstructionSend(channel.getOutputStream(), channel.getInputStream(), ProtocolConstants.GET_PRINTER_TYPE);
        //返回参数错误
        if (printerIdResult.state != 0)
            return -1;

        //解析返回信息
        byte[] idData = DataCheck.parseContainHeadData(printerIdResult.data, ProtocolConstants.GET_PRINTER_TYPE);
        if (idData == null)
            return -1;

        return DataCheck.checkPrinterType(idData); //获取打印机id值
    }
}
