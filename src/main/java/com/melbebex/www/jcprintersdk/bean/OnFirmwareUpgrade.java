/*
 * Firmware-upgrade callback payload pairing an error code with a progress value. The error code is
 * compared against the class's int constants: NOERROR (0) means no error, COMPLETE (8) marks a
 * finished upgrade, and the other constants give the reason an upgrade stopped.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 固件升级回调
 */
public class OnFirmwareUpgrade extends OnBaseData{
    public int errorCode;    // 错误码
    public int progress ;    // 进度

    public static final int Disconnect = 1;           // 断连
    public static final int PARAM_ERROR = 2;          // 参数错误
    public static final int LOW_POWER = 3;            // 电量低
    public static final int CRC_VERIFY_FAIL = 4;      // 校验错误
    public static final int REFUSE = 5;               // 拒绝
    public static final int COMMUNICATION_ERROR = 6;  // 通信错误
    public static final int CANCEL = 7;               // 取消
    public static final int COMPLETE = 8;             // 升级完成
    public static final int FAIL = 9;                 // 升级失败
    public static final int UNSUPPORT = 10;            // 不支持升级
    public static final int BUSY = 10;                // 忙碌




    public OnFirmwareUpgrade(int errorCode, int progress) {
        this.errorCode = errorCode;
        this.progress = progress;
    }

    /**
     * This constructor leaves progress at its default of 0, so callers reading progress from an
     * error-only event get 0.
     */
    public OnFirmwareUpgrade(int errorCode) {
        this.errorCode = errorCode;
    }

    public static final int NOERROR = 0;             // 正常，即没有错误

}
