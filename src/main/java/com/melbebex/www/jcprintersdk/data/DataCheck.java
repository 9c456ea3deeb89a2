package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.ProtocolConstants;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.RfidDataUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Checks of the printer's replies, and the exchanges that wait for a state.
 */
public class DataCheck {

    /**
     * The marker may sit anywhere in the bytes, not only at the start of a frame.
     */
    public static boolean isContainData(byte[] data, byte[] marker) {
        return DataResloveUtil.getByteIndexOf(data, marker) != -1;
    }

    public static boolean isContainDataNotSupport(byte[] data) {
        return isContainData(data, ProtocolConstants.NOT_SUPPORT);
    }

    public static boolean isContainDataBusy(byte[] data) {
        return isContainData(data, ProtocolConstants.BUSY);
    }

    /**
     * The data of the reply to the request frame instruction, or null when it is not in bytes.
     */
    public static byte[] parseContainHeadData(byte[] bytes, byte[] instruction) {
        // The reply is matched by the request's command byte plus 0x10. The result is null when no
        // frame with that code is found.
        NiimbotSppPacket p = DataSend.reply(bytes, instruction[2]);
        return p == null ? null : p.getData();
    }

    /**
     * Printer id: two bytes, high first; -1 when short.
     */
    public static int checkPrinterType(byte[] data) {
        // Example: bytes 01 02 give 258.
        return data.length < 2 ? -1 : ByteUtil.byte2int(data[0]) << 8 | ByteUtil.byte2int(data[1]);
    }

    /**
     * Serial number: hex digits in the old format, text otherwise.
     */
    public static String checkPrinterSn(byte[] data, boolean oldFormat) {
        return oldFormat ? ByteUtil.toHex(data) : new String(data, StandardCharsets.US_ASCII).trim();
    }

    /**
     * Version bytes major and minor, as "major.minor" ("-1" when short); hundredths keeps two
     * digits for the minor part.
     */
    public static String checkPrinterHardWareVersion(byte[] data, boolean hundredths) {
        if (data.length < 2) {
            return "-1";
        }
        // Example: bytes 1 and 5 give "1.5", or "1.05" with hundredths. Bytes 1 and 12 give "1.12"
        // either way.
        return String.format(Locale.US, hundredths ? "%d.%02d" : "%d.%d", ByteUtil.byte2int(data[0]), ByteUtil.byte2int(data[1]));
    }

    public static String checkPrinterSoftWareVersion(byte[] data, boolean hundredths) {
        return checkPrinterHardWareVersion(data, hundredths);
    }

    public static String checkPrinterMacAddress(byte[] data) {
        if (data.length < 6) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // Only the first six bytes are used, in upper-case hex separated by colons.
            sb.append(i == 0 ? "" : ":").append(String.format(Locale.US, "%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The label's RFID from the reply bytes: state, used and total metres (two bytes each), then
     * the tag's id. Without a reply, the defaults that mark it unread.
     */
    public static HashMap<String, Object> checkPrinterRfidParameter(byte[] bytes) {
        byte[] data = parseContainHeadData(bytes, ProtocolConstants.RFID_INSTRUCTION);
        // Fewer than five data bytes leaves the metres unreadable, so the unread defaults are
        // given.
        if (data == null || data.length < 5) {
            return RfidDataUtil.getDefaultRfidParam(false);
        }
        HashMap<String, Object> map = RfidDataUtil.getDefaultRfidParam(true);
        map.put("RfidDefaultState", ByteUtil.byte2int(data[0]));
        // Example: 01 2C is 300 metres.
        map.put("RfidUsedPaperMetres", ByteUtil.byte2int(data[1]) << 8 | ByteUtil.byte2int(data[2]));
        map.put("RfidAllPaperMetres", ByteUtil.byte2int(data[3]) << 8 | ByteUtil.byte2int(data[4]));
        // The id is whatever follows the fifth byte, so it is empty when exactly five bytes came.
        byte[] uuid = new byte[data.length - 5];
        System.arraycopy(data, 5, uuid, 0, uuid.length);
        map.put("RfidUuid", ByteUtil.convertRFIDBytesToString(uuid));
        return map;
    }

    /**
     * History entries of the reply: 8 bytes of RFID and 2 of used metres each.
     */
    public static ArrayList<PrintingHistoryData> printingHistoryData(byte[] bytes, Callback callback, boolean unused) {
        ArrayList<PrintingHistoryData> list = new ArrayList<>();
        byte[] data = parseContainHeadData(bytes, ProtocolConstants.HISTORY_INSTRUCTION);
        // Bytes short of a full 10-byte entry at the end are dropped. Missing data gives an empty
        // list.
        for (int i = 0; data != null && i + 10 <= data.length; i += 10) {
            PrintingHistoryData entry = new PrintingHistoryData();
            byte[] rfid = new byte[8];
            System.arraycopy(data, i, rfid, 0, 8);
            entry.rfid = ByteUtil.toHex(rfid);
            entry.usedMetres = ByteUtil.byte2int(data[i + 8]) << 8 | ByteUtil.byte2int(data[i + 9]);
            list.add(entry);
        }
        return list;
    }

    /**
     * Asks up to tries times, half a second apart, whether the printer is done with the job:
     * 0 when done, the error code it reports, or -1.
     */
    public static int checkEndJob(int tries, OutputStream os, InputStream is) {
        return waitDone(tries, ProtocolConstants.WAIT_FINISH_REQUEST, os, is);
    }

    /**
     * Same for the page in hand.
     */
    public static int checkEndPage(int tries, OutputStream os, InputStream is, GlobalCallback callback) {
        return waitDone(tries, ProtocolConstants.WAIT_PAGE_REQUEST, os, is);
    }

    /**
     * Each try can take up to replyTimeoutMs plus 500 ms. For example, 10 tries at 3000 ms can
     * last about 35 s before -1.
     */
    private static int waitDone(int tries, byte[] request, OutputStream os, InputStream is) {
        for (int i = 0; i < tries; i++) {
            byte[] r = DataSend.exchange(request, (byte) (request[2] + 0x10), os, is, DataSend.replyTimeoutMs);
            if (r == null) {
                return -1;
            }
            int error = DataSend.errorOf(r);
            // Error reports are checked before the data, so a fault ends the wait at once.
            if (error != 0) {
                return error;
            }
            byte[] data = parseContainHeadData(r, request);
            // Only data byte 1 means done; any other value waits and asks again.
            if (data != null && data.length > 0 && data[0] == 1) {
                return 0;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller, and -1 is given as for a timeout.
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        return -1;
    }

    /**
     * Asks whether the printer holds rows lines of the page: 1 yes, 3 send the last segment
     * again, -1 no answer. When stopped (no job running) nothing is asked and 1 is given.
     */
    public static int printCheckDataDataResend(OutputStream os, InputStream is, int rows, boolean stopped) {
        if (stopped) {
            return 1;
        }
        // rows is sent as two bytes, high byte first, so values above 65535 wrap. Example: 600 is
        // sent as 02 58.
        byte[] r = DataSend.command(ProtocolConstants.CMD_CHECK_DATA, new byte[]{(byte) (rows >> 8), (byte) rows}, os, is);
        NiimbotSppPacket p = r == null ? null : DataSend.reply(r, ProtocolConstants.CMD_CHECK_DATA);
        // The first data byte is returned as a signed byte, so values other than 1 and 3 pass
        // through unchanged.
        return p == null || p.getData().length == 0 ? -1 : p.getData()[0];
    }

    /**
     * The check after each block of 200 rows; count is the number of blocks sent.
     */
    public static boolean printCheckData200(OutputStream os, InputStream is, int count, boolean stopped) {
        // Example: count 3 asks about 600 rows. Only answer 1 gives true, so a resend request (3)
        // and no answer both give false.
        return printCheckDataDataResend(os, is, count * 200, stopped) == 1;
    }
}
