/*
 * Caches what is known about the connected printer: firmware and hardware versions, print-head
 * width, accuracy, head alignment, RFID read and write support, battery level and a colour-support
 * array. The string and int fields use -1 for not yet read and -3 for not supported. refreshData
 * puts the read fields back to their initial values and setData copies them from another instance.
 * NO_SUPPORT_PRINTERI_NFO is a shared instance preset to the unsupported values.
 */
package com.melbebex.www.jcprintersdk.bean;

public class PrinterInfo {


    /**
     * Versions are kept as strings so they can hold the -1 and -3 markers as text. The Number
     * getters parse them, which turns these markers into -1.0 and -3.0.
     */
    private String printerSoftwareVersion = "-1"; // 打印机固件版本号 -1 表示未获得 -3 表示打印机不支持该功能
    private String printerHardwareVersion = "-1"; // 打印机硬件版本号 -1 表示未获得 -3 表示打印机不支持该功能
    private int printerHeadWidth = -1;          // 打印机喷头宽度   -1 表示未获得 -3 表示打印机不支持该功能
    private int printingAccuracy = -1;          // 打印精度
    private int printHeadAlignment = -1;        // 打印头位置对齐
    private boolean isSupportRfid = false;   // 打印机是否支持 RFID
    /**
     * Unlike the other markers, this one starts at -3 rather than -1, and refreshData sets it back
     * to -3.
     */
    private int isSupportGetPrinterInfo = -3;   // 打印机是否支持获取打印机信息指令
    private boolean isPrinterSupportrWriteRfid = false;// 打印机是否支持写入 RFID
    /**
     * 电量
     */
    public int electricLevel = 4;
    /**
     * volatile makes a newly assigned array visible to other threads, but it does not cover writes
     * to the array's elements. Element 0 starts as 1 and the other seven start as 0.
     */
    public volatile int[] supportColor = {1,0,0,0,0,0,0,0};


    public int getElectricLevel() {
        return electricLevel;
    }

    public void setElectricLevel(int electricLevel) {
        this.electricLevel = electricLevel;
    }

    public int getIsSupportGetPrinterInfo() {
        return isSupportGetPrinterInfo;
    }

    public void setIsSupportGetPrinterInfo(int isSupportGetPrinterInfo) {
        this.isSupportGetPrinterInfo = isSupportGetPrinterInfo;
    }

    /**
     * 打印头位置对齐描述
     * -3： 不支持
     * -1： 未获取到
     */
    public int getPrintHeadAlignment() {
        return printHeadAlignment;
    }

    public void setPrintHeadAlignment(int printHeadAlignment) {
        this.printHeadAlignment = printHeadAlignment;
    }

    /**
     * 获取打印精度
     * 不支持返回-3
     */
    public int getPrintingAccuracy() {
        return printingAccuracy;
    }

    public void setPrintingAccuracy(int printingAccuracy) {
        this.printingAccuracy = printingAccuracy;
    }
    /**
     * 获取打印头宽度
     * -3： 不支持
     * -1： 未获取到
     */
    public int getPrinterHeadWidth() {
        return printerHeadWidth;
    }


    public void setPrinterHeadWidth(int printerHeadWidth) {
        this.printerHeadWidth = printerHeadWidth;
    }

    /**
     * 获取打印机软件版本
     * -3： 不支持
     * -1： 未获取到
     */
    public String getPrinterSoftwareVersion() {
        return printerSoftwareVersion;
    }

    /**
     * Parses the stored text, so "-1" gives -1.0. Text that is not a single decimal number, such
     * as 1.2.3, throws NumberFormatException, and a null stored through the setter throws
     * NullPointerException.
     */
    public double getPrinterSoftwareVersionNumber() {
        return Double.parseDouble(printerSoftwareVersion);
    }

    public void setPrinterSoftwareVersion(String printerSoftwareVersion) {
        this.printerSoftwareVersion = printerSoftwareVersion;
    }

    /**
     * 获取打印机硬件版本
     * -3： 不支持
     * -1： 未获取到
     */
    public String getPrinterHardwareVersion() {
        return printerHardwareVersion;
    }

    /**
     * Uses the same parsing as the firmware version and throws the same exceptions for text that
     * is not numeric or is null.
     */
    public double getPrinterHardwareVersionNumber() {
        return Double.parseDouble(printerHardwareVersion);
    }

    public void setPrinterHardwareVersion(String printerHardwareVersion) {
        this.printerHardwareVersion = printerHardwareVersion;
    }

    /**
     * 获取打印机是否支持RFID
     * 默认返回false
     */
    public boolean isSupportRfid() {
        return isSupportRfid;
    }

    public void setSupportRfid(boolean supportRfid) {
        isSupportRfid = supportRfid;
    }

    public boolean isPrinterSupportrWriteRfid() {
        return isPrinterSupportrWriteRfid;
    }

    public void setPrinterSupportrWriteRfid(boolean printerSupportrWriteRfid) {
        isPrinterSupportrWriteRfid = printerSupportrWriteRfid;
    }

    /**
     * 刷新数据   重置
     */
    public void refreshData() {
        // Resets only the eight fields read from the printer; electricLevel and supportColor keep
        // their current values.
        printerSoftwareVersion = "-1";
        printerHardwareVersion = "-1";
        printerHeadWidth = -1;
        printingAccuracy = -1;
        printHeadAlignment = -1;
        isSupportRfid = false;
        // Reset to -3 rather than -1, which matches its initial value.
        isSupportGetPrinterInfo = -3;
        isPrinterSupportrWriteRfid = false;
    }

    /**
     * 打印机不支持获取信息时使用的信息 (各项均为 -3)
     */
    public static final PrinterInfo NO_SUPPORT_PRINTERI_NFO = new PrinterInfo();
    static {
        // Runs once at class load and overwrites the -1 defaults with -3, while the RFID flags
        // stay false. Any setter called later on this shared instance changes it for all code that
        // holds it.
        NO_SUPPORT_PRINTERI_NFO.setPrinterSoftwareVersion("-3");
        NO_SUPPORT_PRINTERI_NFO.setPrinterHardwareVersion("-3");
        NO_SUPPORT_PRINTERI_NFO.setPrintHeadAlignment(-3);
        NO_SUPPORT_PRINTERI_NFO.setPrintingAccuracy(-3);
        NO_SUPPORT_PRINTERI_NFO.setPrinterHeadWidth(-3);
        NO_SUPPORT_PRINTERI_NFO.setPrinterSupportrWriteRfid(false);
        NO_SUPPORT_PRINTERI_NFO.setSupportRfid(false);
        NO_SUPPORT_PRINTERI_NFO.setIsSupportGetPrinterInfo(-3);
    }

    /**
     * Returns the stored array itself, so changing its elements changes this object's state.
     */
    public int[] getSupportColor() {
        return supportColor;
    }

    /**
     * Stores the caller's array as given without copying it.
     */
    public void setSupportColor(int[] supportColor) {
        this.supportColor = supportColor;
    }

    /**
     * The output leaves out electricLevel and supportColor.
     */
    @Override
    public String toString() {
        return "PrinterInfo{" +
                "printerSoftwareVersion='" + printerSoftwareVersion + '\'' +
                ", printerHardwareVersion='" + printerHardwareVersion + '\'' +
                ", printerHeadWidth=" + printerHeadWidth +
                ", printingAccuracy=" + printingAccuracy +
                ", printHeadAlignment=" + printHeadAlignment +
                ", isSupportRfid=" + isSupportRfid +
                ", isSupportGetPrinterInfo=" + isSupportGetPrinterInfo +
                ", isPrinterSupportrWriteRfid=" + isPrinterSupportrWriteRfid +
                '}';
    }

    /**
     * 复制另一个打印机信息的数据
     */
    public void setData(PrinterInfo printerInfo) {
        // Copies the same eight fields that refreshData resets and leaves electricLevel and
        // supportColor untouched. A null argument throws NullPointerException at the first getter
        // call.
        this.printerSoftwareVersion = printerInfo.getPrinterSoftwareVersion(); // 固件版本
        this.printerHardwareVersion = printerInfo.getPrinterHardwareVersion(); // 硬件版本
        this.printerHeadWidth = printerInfo.getPrinterHeadWidth();             // 打印机喷头宽度
        this.printingAccuracy = printerInfo.getPrintingAccuracy();             // 打印精度
        this.printHeadAlignment = printerInfo.getPrintHeadAlignment();         // 打印头位置对齐
        this.isSupportRfid = printerInfo.isSupportRfid;
        this.isSupportGetPrinterInfo = printerInfo.isSupportGetPrinterInfo;
        this.isPrinterSupportrWriteRfid = printerInfo.isPrinterSupportrWriteRfid;
    }
}
