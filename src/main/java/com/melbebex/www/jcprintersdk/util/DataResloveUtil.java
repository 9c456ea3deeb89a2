package com.melbebex.www.jcprintersdk.util;

public class DataResloveUtil {

    /**
     * Index of the first occurrence of key in data, or -1 (also for a null or empty array).
     */
    public static int getByteIndexOf(byte[] data, byte[] key) {
        if (data == null || key == null || key.length == 0) {
            return -1;
        }
        outer:
        for (int i = 0; i + key.length <= data.length; i++) {
            for (int j = 0; j < key.length; j++) {
                if (data[i + j] != key[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
