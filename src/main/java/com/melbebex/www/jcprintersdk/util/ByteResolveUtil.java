package com.melbebex.www.jcprintersdk.util;

/**
 * Fields of the hardware information frame 55 55 B5 len data... Each reader takes the index of
 * the frame and gives 0 for a field past the frame's end. Data layout: support colour (1),
 * protocol (1), single-colour buffer rows (2), packet rows (2), send length (2), packet interval
 * (1), two-colour buffer rows (2), Wi-Fi packet size (2), Wi-Fi interval (1).
 */
public class ByteResolveUtil {

    private static int read(byte[] bytes, int index, int offset, int size) {
        int from = index + 4 + offset;
        int len = ByteUtil.byte2int(bytes[index + 3]);
        if (offset + size > len || from + size > bytes.length) {
            return 0;
        }
        int value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | ByteUtil.byte2int(bytes[from + i]);
        }
        return value;
    }

    public static int resloveSupportColor(byte[] bytes, int index) {
        return read(bytes, index, 0, 1);
    }

    public static int resloveProtocolVersion(byte[] bytes, int index) {
        return read(bytes, index, 1, 1);
    }

    public static int resloveSingleColorMaxCacheSize(byte[] bytes, int index) {
        return read(bytes, index, 2, 2);
    }

    public static int reslovePacketSize(byte[] bytes, int index) {
        return read(bytes, index, 4, 2);
    }

    public static int resloveSendPacketLength(byte[] bytes, int index) {
        return read(bytes, index, 6, 2);
    }

    public static int reslovePacketInterval(byte[] bytes, int index) {
        return read(bytes, index, 8, 1);
    }

    public static int resloveDoubleColorMaxCacheSize(byte[] bytes, int index) {
        return read(bytes, index, 9, 2);
    }

    /**
     * {packet size, interval}
     */
    public static int[] resloveWifiPacketSizeAndInterval(byte[] bytes, int index) {
        return new int[]{read(bytes, index, 11, 2), read(bytes, index, 13, 1)};
    }
}
