package com.melbebex.www.jcprintersdk.data;

/**
 * Error bytes of the printer's error reports and the SDK's error codes.
 */
public class DataProcess {
    /**
     * The array is volatile and is only ever replaced whole, so a reader on another thread sees
     * either the old set or the new one.
     */
    private static volatile byte[] ignoredErrors = new byte[0];

    /**
     * Error bytes that the replies of the current page leave out (DataSend drops their reports).
     */
    public static void setIgnoredErrors(byte[] errors) {
        // The array is copied, so later changes to the caller's array do not alter the set. null
        // clears the set.
        ignoredErrors = errors == null ? new byte[0] : errors.clone();
    }

    static boolean isIgnored(byte code) {
        for (byte b : ignoredErrors) {
            if (b == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * The SDK code of a printer error byte: 1 to 13 give code << 8 (cover open 1 is 256), except
     * 10 (RFID write failed, 5120); 14 and 15 give 3328 and 3072; anything else is unknown, 0.
     */
    public static int getCallBackErrorCode(byte code) {
        switch (code) {
            case 0x0A:
                return 5120;
            case 0x0E:
                return 3328;
            case 0x0F:
                return 3072;
            default:
                // Example: 3 gives 768. Bytes from 0x80 up are negative as Java bytes, so they
                // give 0.
                return code >= 1 && code <= 0x0D ? code << 8 : 0;
        }
    }
}
