/*
 * Holds a printer's capability settings, filled one item at a time by the static printConfig.
 * printConfig takes a selector number and that item's raw bytes, stores the decoded value in the
 * matching public field and logs it. Most flag items become eight-character bit strings built by
 * getBinaryString and then reversed. Size and range items become ints read from one, two or four
 * bytes. toString prints every field as labelled lines, but only once supportGetPauseTime
 * (selector 21) has been set.
 */
package com.melbebex.www.jcprintersdk.bean;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.TreeMap;

public class ConfigBean {

    /**
     * Only partSupport, supportTube, supportImageCompress and localTemplate have initializers,
     * since each initializer in a multi-variable declaration binds to its own name. Those four
     * therefore start as eight '0' flags, while the other strings stay null until printConfig sets
     * them.
     */
    public String language, printerModel, superRfid, rfidSupport,
            lableType, slicer, printerControl, supportGetPauseTime, supportColor, speedQuality, pipeCalibration, partSupport = "00000000",
            supportTube = "00000000", supportImageCompress = "00000000", localTemplate = "00000000", currentTime, voiceSupport,
            styleSupport;
    /**
     * Two-element arrays from selectors 6, 7, 8, 17 and 19, with the first byte at index 0 (logged
     * as the maximum) and the second at index 1. Each stays null until its selector arrives, which
     * is why toString checks them.
     */
    public int[] electric, density, speed, supportAutoClose, slicerHigh;
    /**
     * Filled by printConfig from one or two bytes; the fields without initializers still default
     * to 0 as Java int fields.
     */
    public int printerDpi, maxCompress = 0, sixteenGrayPacket = 0,
            printerWidth, printerHeight, testPageMaxTime, cutHeight, maxTimeCount = 0, printerPosition;
    /**
     * Four-byte value from selector 35, kept in a Long so the sum is not limited to a signed
     * 32-bit int; starts at 0 rather than null.
     */
    public Long maxImageCompress = 0L;
    /**
     * Result of selector 24, keyed by each record's first byte in ascending order; every selector
     * 24 call replaces it with a fresh map.
     */
    public TreeMap<Integer, String> keyBeans;
    public String supportProtocol;

    /**
     * Returns the byte as exactly eight binary digits, most significant first. Adding 0x100 forces
     * a ninth leading 1 that substring(1) drops, so leading zeros are kept. Example: 5 gives 261,
     * then "100000101", then "00000101"; -1 masks to 255 and gives "11111111".
     */
    public static String getBinaryString(byte b) {
        return Integer.toBinaryString((b & 0xFF) + 0x100).substring(1);
    }

    /**
     * Decodes one capability item. The selector picks the field, and data must hold at least the
     * bytes that case reads (one, two or four, or whole five-byte records for 24), or indexing
     * throws; extra bytes are ignored. Calls may come in any order, and a repeated selector
     * overwrites the earlier value.
     */
    public static void printConfig(ConfigBean configBean, int selector, byte[] data) {
        switch (selector) {
            case 1:
                // Reversing puts bit 0 at index 0, so flag k is charAt(k): byte 0x05 becomes
                // "10100000", with bits 0 and 2 set. Every single-byte flag case below uses the
                // same form.
                configBean.language = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "打印机语言   " + configBean.language);
                break;
            case 2:
                configBean.printerModel = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "打印模式   " + configBean.printerModel);
                break;
            case 3:
                configBean.superRfid = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "超高频rfid：" + configBean.superRfid);
                break;
            case 4:
                // Two bytes, high byte first: 0x01, 0x2C gives 1 * 256 + 44 = 300. Cases 10, 11,
                // 30 and 32 combine their bytes the same way.
                configBean.printerDpi = ByteUtil.byte2int(data[0]) * 256 + ByteUtil.byte2int(data[1]);
                PrintLog.info("ConfigBean", "printConfig", "打印头DPI：" + configBean.printerDpi);
                break;
            case 5:
                configBean.rfidSupport = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "支持的rfid：" + configBean.rfidSupport);
                break;
            case 6:
                // Stored in byte order: the first byte at index 0 is logged as the maximum, the
                // second at index 1 as the minimum.
                configBean.electric = new int[]{ByteUtil.byte2int(data[0]), ByteUtil.byte2int(data[1])};
                PrintLog.info("ConfigBean", "printConfig", "最大电量：" + configBean.electric[0] + "最小电量：" + configBean.electric[1]);
                break;
            case 7:
                configBean.density = new int[]{ByteUtil.byte2int(data[0]), ByteUtil.byte2int(data[1])};
                PrintLog.info("ConfigBean", "printConfig", "最大浓度：" + configBean.density[0] + "最小浓度：" + configBean.density[1]);
                break;
            case 8:
                configBean.speed = new int[]{ByteUtil.byte2int(data[0]), ByteUtil.byte2int(data[1])};
                PrintLog.info("ConfigBean", "printConfig", "最大速度：" + configBean.speed[0] + "最小速度：" + configBean.speed[1]);
                break;
            case 9:
                // The four bytes are joined in order and then reversed, so index 0 is bit 0 of
                // data[3] and index 31 is bit 7 of data[0]. The result is a 32-character flag
                // string.
                configBean.lableType = new StringBuffer(getBinaryString(data[0]) + getBinaryString(data[1]) + getBinaryString(data[2]) + getBinaryString(data[3])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "支持的纸张类型：" + configBean.lableType);
                break;
            case 10:
                configBean.printerWidth = ByteUtil.byte2int(data[0]) * 256 + ByteUtil.byte2int(data[1]);
                PrintLog.info("ConfigBean", "printConfig", "打印头宽度：" + configBean.printerWidth);
                break;
            case 11:
                configBean.printerHeight = ByteUtil.byte2int(data[0]) * 256 + ByteUtil.byte2int(data[1]);
                PrintLog.info("ConfigBean", "printConfig", "最大打印高度：" + configBean.printerHeight);
                break;
            case 12:
                // Single byte only; cases 13, 22 and 36 read their value the same way.
                configBean.cutHeight = ByteUtil.byte2int(data[0]);
                PrintLog.info("ConfigBean", "printConfig", "标签高度与缝隙：" + configBean.cutHeight);
                break;
            case 13:
                configBean.printerPosition = ByteUtil.byte2int(data[0]);
                PrintLog.info("ConfigBean", "printConfig", "打印头位置：" + configBean.printerPosition);
                break;
            case 14:
                configBean.voiceSupport = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "打印机音量：" + configBean.voiceSupport);
                break;
            case 15:
                configBean.styleSupport = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "打印主机：" + configBean.styleSupport);
                break;
            case 16:
                configBean.supportProtocol = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "打印协议：" + configBean.supportProtocol);
                break;
            case 17:
                configBean.supportAutoClose = new int[]{ByteUtil.byte2int(data[0]), ByteUtil.byte2int(data[1])};
                PrintLog.info("ConfigBean", "printConfig", "最大关机时间：" + configBean.supportAutoClose[0] + "最小关机时间：" + configBean.supportAutoClose[1]);
                break;
            case 18:
                configBean.slicer = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "切刀功能：" + configBean.slicer);
                break;
            case 19:
                configBean.slicerHigh = new int[]{data[0], data[1]};
                PrintLog.info("ConfigBean", "printConfig", "最大切刀深度：" + configBean.slicerHigh[0] + "最小切刀深度：" + configBean.slicerHigh[1]);
                break;
            case 20:
                configBean.printerControl = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "打印控制：" + configBean.printerControl);
                break;
            case 21:
                configBean.supportGetPauseTime = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "暂停时间：" + configBean.supportGetPauseTime);
                break;
            case 22:
                configBean.testPageMaxTime = ByteUtil.byte2int(data[0]);
                PrintLog.info("ConfigBean", "printConfig", "测纸功能：" + configBean.testPageMaxTime);
                break;
            case 23:
                configBean.currentTime = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "实时时间功能：" + configBean.currentTime);
                break;
            case 24:
                // Builds a "key,bits&" text used only for the log line; callers read the map.
                String key = "";
                configBean.keyBeans = new TreeMap<Integer, String>();
                // each record is 5 bytes: the ++i inside the body and the step of 4 move past one
                for (int i = 0; i + 4 < data.length; i += 4) {
                    // The key byte is cast as a signed value, so bytes 0x80 to 0xFF appear as
                    // negatives in both the log and the map keys.
                    key += ((int) data[i]) + ",";
                    // Java evaluates operands left to right, so data[i+4], data[i+3] and data[i+2]
                    // are read with the old i before ++i reads data[i+1]. After the reversal,
                    // index 0 is bit 0 of the record's second byte, so the four value bytes are
                    // taken lowest byte first.
                    String keyValue = new StringBuffer(getBinaryString(data[i + 4]) + getBinaryString(data[i + 3]) + getBinaryString(data[i + 2]) + getBinaryString(data[++i])).reverse().toString();
                    key += keyValue + "&";
                    // By now i has moved one ahead, so i - 1 is the key byte. A duplicate key
                    // overwrites its map entry and the last record wins, while the log text keeps
                    // both. Example: 10 bytes give records at 0 and 5; with 9 bytes the loop stops
                    // at i = 5 because 9 < 9 is false, and the last four bytes are ignored.
                    configBean.keyBeans.put((int) data[i - 1], keyValue);
                }
                PrintLog.info("ConfigBean", "printConfig", "按键功能：" + key);
                break;
            case 26:
                configBean.supportColor = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "打印颜色：" + configBean.supportColor);
                break;
            case 27:
                configBean.speedQuality = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "速度/质量模式：" + configBean.speedQuality);
                break;
            case 28:
                configBean.pipeCalibration = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "走管长度校准：" + configBean.pipeCalibration);
                break;
            case 29:
                configBean.partSupport = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "是否支持部分重传：" + configBean.partSupport);
                break;
            case 30:
                configBean.maxCompress = ByteUtil.byte2int(data[0]) * 256 + ByteUtil.byte2int(data[1]);
                PrintLog.info("ConfigBean", "printConfig", "最大压缩行：" + configBean.maxCompress);
                break;
            case 31:
                configBean.supportTube = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "是否支持套管：" + configBean.supportTube);
                break;
            case 32:
                configBean.sixteenGrayPacket = ByteUtil.byte2int(data[0]) * 256 + ByteUtil.byte2int(data[1]);
                PrintLog.info("ConfigBean", "printConfig", "16阶灰阶最大缓存和：" + configBean.sixteenGrayPacket);
                break;
            case 33:
                configBean.localTemplate = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "是否支持本地模版：" + configBean.localTemplate);
                break;
            case 34:
                configBean.supportImageCompress = new StringBuffer(getBinaryString(data[0])).reverse().toString();
                PrintLog.info("ConfigBean", "printConfig", "是否支持图片压缩：" + configBean.supportImageCompress);
                break;
            case 35:
                // Four bytes, high byte first. The first term is widened to long before the 24-bit
                // shift, so the additions are done in long. Example: 0x00, 0x01, 0x00, 0x00 gives
                // 65536.
                configBean.maxImageCompress =
                        (((long) ByteUtil.byte2int(data[0]) << 24) + (ByteUtil.byte2int(data[1]) << 16) + (ByteUtil.byte2int(data[2]) << 8)
                                + ByteUtil.byte2int(data[3]));
                PrintLog.info("ConfigBean", "printConfig", "图片压缩最大压缩字节数：" + configBean.maxImageCompress);
                break;
            case 36:
                configBean.maxTimeCount = ByteUtil.byte2int(data[0]);
                PrintLog.info("ConfigBean", "printConfig", "本地模板支持的最大时间个数：" + configBean.maxTimeCount);
                break;
            // Any selector without a case, such as 25 or any value above 36, leaves the bean
            // unchanged and logs nothing.
            default:
                break;
        }
    }

    @NonNull
    @Override
    public String toString() {
        // TextUtils.isEmpty is true for null or "", so until selector 21 has been decoded the
        // whole dump is replaced by the failure text, even if other fields are set.
        if (TextUtils.isEmpty(this.supportGetPauseTime)) {
            return "获取失败";
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("打印机语言   " + this.language + "\n");
            sb.append("打印模式   " + this.printerModel + "\n");
            sb.append("超高频rfid：" + this.superRfid + "\n");
            sb.append("打印头DPI：" + this.printerDpi + "\n");
            sb.append("支持的rfid：" + this.rfidSupport + "\n");
            // Array fields are printed only when set, because indexing a null array would throw.
            // Unset strings print as "null" and unset ints as 0.
            if (this.electric != null) {
                sb.append("最大电量：" + this.electric[0] + "最小电量：" + this.electric[1] + "\n");
            }
            if (this.density != null) {
                sb.append("最大浓度：" + this.density[0] + "最小浓度：" + this.density[1] + "\n");
            }
            if (this.speed != null) {
                sb.append("最大速度：" + this.speed[0] + "最小速度：" + this.speed[1] + "\n");
            }
            sb.append("纸张类型：" + this.lableType + "\n");
            sb.append("打印头宽度：" + this.printerWidth + "\n");
            sb.append("最大打印高度：" + this.printerHeight + "\n");
            sb.append("标签高度与缝隙：" + this.cutHeight + "\n");
            sb.append("打印头位置：" + this.printerPosition + "\n");
            sb.append("打印机音量：" + this.voiceSupport + "\n");
            sb.append("打印主机：" + this.styleSupport + "\n");
            sb.append("打印协议：" + this.supportProtocol + "\n");
            if (supportAutoClose != null) {
                sb.append("最大关机时间：" + this.supportAutoClose[0] + "最小关机时间：" + this.supportAutoClose[1] + "\n");
            }
            sb.append("切刀功能：" + this.slicer + "\n");
            if (slicerHigh != null) {
                sb.append("最大切刀深度：" + this.slicerHigh[0] + "最小切刀深度：" + this.slicerHigh[1] + "\n");
            }
            sb.append("打印控制：" + this.printerControl + "\n");
            sb.append("暂停时间：" + this.supportGetPauseTime + "\n");
            sb.append("测纸功能：" + this.testPageMaxTime + "\n");
            sb.append("实时时间功能：" + this.currentTime + "\n");
            // TreeMap.toString lists the entries in ascending key order as {key=bits, ...}, or
            // prints null if selector 24 never arrived.
            sb.append("按键功能：" + this.keyBeans + "\n");
            sb.append("打印颜色：" + this.supportColor + "\n");
            sb.append("速度/质量模式：" + this.speedQuality + "\n");
            sb.append("走管长度校准：" + this.pipeCalibration + "\n");
            sb.append("是否支持部分重传：" + this.partSupport + "\n");
            sb.append("最大压缩行：" + this.maxCompress + "\n");
            sb.append("是否支持套管：" + this.supportTube + "\n");
            sb.append("16阶最大缓存行：" + this.sixteenGrayPacket + "\n");
            sb.append("是否支持图片压缩：" + this.supportImageCompress + "\n");
            sb.append("图片压缩最大压缩字节数：" + this.maxImageCompress + "\n");
            sb.append("是否支持本地模版：" + this.localTemplate + "\n");
            sb.append("本地模板支持的最大时间个数：" + this.maxTimeCount + "\n");
            return sb.toString();
        }
    }
}
