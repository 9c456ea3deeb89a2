// Stand-in for the Detong printer SDK's byte helper (a device SDK, not served).
package com.syrovia.common;

public class BytesUtils {
    /**
     * Copies src[start, end) to dst from dstOffset.
     */
    public static void copy(byte[] dst, int dstOffset, byte[] src, int start, int end) {
        System.arraycopy(src, start, dst, dstOffset, end - start);
    }
}
