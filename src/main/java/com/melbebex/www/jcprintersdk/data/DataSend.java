package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.ProtocolConstants;
import com.melbebex.www.jcprintersdk.bean.GetResultBean;
import com.melbebex.www.jcprintersdk.bean.SendPageSizeBean;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sends the printer's commands and reads their replies. Each exchange holds sendDataLock, so a
 * reply is read by the thread that asked for it. Setters answer 0 when the printer acknowledges
 * (reply data 01), -1 without a reply, -2 busy, -3 not supported, or the SDK code of the error
 * the printer reports.
 */
public class DataSend {
    /**
     * This lock is shared by every exchange in the process, across all printers, not one lock per
     * connection.
     */
    public static final Object sendDataLock = new Object();
    /**
     * How long a reply is waited for.
     */
    public static int replyTimeoutMs = 3000;

    /**
     * Writes request and reads until a frame with replyCommand or an error report arrives, or the
     * time is up. Returns every byte read (empty when nothing came), or null on an I/O error.
     */
    public static byte[] exchange(byte[] request, byte replyCommand, OutputStream os, InputStream is, int timeoutMs) {
        // Writing and reading happen under one lock, so another thread's request cannot take this
        // reply.
        synchronized (sendDataLock) {
            try {
                os.write(request);
                os.flush();
                PrintLog.debug("DataSend", "exchange", "send " + ByteUtil.toHexLog(request));
                ByteArrayOutputStream read = new ByteArrayOutputStream();
                long end = System.currentTimeMillis() + timeoutMs;
                // The loop polls available() with 5 ms sleeps instead of a blocking read, so the
                // timeout holds even when nothing arrives.
                while (System.currentTimeMillis() < end) {
                    int n = is.available();
                    if (n > 0) {
                        byte[] buf = new byte[n];
                        // readData blocks until all n bytes that available() reported have been
                        // read.
                        readData(is, buf);
                        read.write(buf);
                        // Ignored error reports are removed before matching, so they cannot end
                        // the wait the way an 0xDB frame would.
                        byte[] bytes = dropIgnoredErrors(read.toByteArray());
                        for (NiimbotSppPacket p : NiimbotSppPacket.parse(bytes)) {
                            // Any error report ends the wait too, since the expected reply will
                            // not follow it.
                            if (p.getCommandWord() == replyCommand || p.getCommandWord() == (byte) 0xDB) {
                                // All bytes read are returned, including unrelated frames, and
                                // callers pick out their reply by its code.
                                return bytes;
                            }
                        }
                    } else {
                        Thread.sleep(5);
                    }
                }
                // On timeout, whatever arrived is returned, possibly empty. Callers then find no
                // reply frame and answer -1.
                return dropIgnoredErrors(read.toByteArray());
            } catch (IOException e) {
                return null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt gives an empty array, as a timeout would, and the flag is restored.
                return new byte[0];
            }
        }
    }

    static byte[] command(byte command, byte[] data, OutputStream os, InputStream is) {
        // The reply code is the command plus 0x10, with byte wrap-around. Example: 0xF5 gives
        // 0x05.
        return exchange(NiimbotSppPacket.frame(command, data), (byte) (command + 0x10), os, is, replyTimeoutMs);
    }

    /**
     * Reply frames carry their command's reply code.
     */
    static NiimbotSppPacket reply(byte[] bytes, byte command) {
        for (NiimbotSppPacket p : NiimbotSppPacket.parse(bytes)) {
            // When several frames match, the first one wins.
            if (p.getCommandWord() == (byte) (command + 0x10)) {
                return p;
            }
        }
        return null;
    }

    static int ack(byte[] bytes, byte command) {
        if (bytes == null) {
            return -1;
        }
        // Errors are checked first, so a reply that comes with an error report still gives the
        // error code.
        int error = errorOf(bytes);
        if (error != 0) {
            return error;
        }
        NiimbotSppPacket p = reply(bytes, command);
        return p != null && p.getData().length > 0 && p.getData()[0] == 1 ? 0 : -1;
    }

    /**
     * 0 without an error report, else -3 (not supported), -2 (busy) or the SDK error code.
     */
    static int errorOf(byte[] bytes) {
        // The not-supported and busy markers are searched for anywhere in the bytes, before error
        // frames are considered.
        if (DataCheck.isContainDataNotSupport(bytes)) {
            return -3;
        }
        if (DataCheck.isContainDataBusy(bytes)) {
            return -2;
        }
        for (NiimbotSppPacket p : NiimbotSppPacket.parse(bytes)) {
            if (p.getCommandWord() == (byte) 0xDB && p.getData().length > 0) {
                int code = DataProcess.getCallBackErrorCode(p.getData()[0]);
                // An unknown error byte maps to 65280, so it is never 0, which would read as no
                // error.
                return code == 0 ? 65280 : code;
            }
        }
        return 0;
    }

    static int setter(byte command, byte[] data, OutputStream os, InputStream is) {
        return ack(command(command, data, os, is), command);
    }

    /**
     * Each pass removes one ignored report and then parses the rest again, until none is left.
     */
    private static byte[] dropIgnoredErrors(byte[] bytes) {
        for (NiimbotSppPacket p : NiimbotSppPacket.parse(bytes)) {
            if (p.getCommandWord() == (byte) 0xDB && p.getData().length > 0 && DataProcess.isIgnored(p.getData()[0])) {
                byte[] frame = p.toBytes();
                // The frame is located by its own bytes, so its first occurrence is the one cut
                // out.
                int at = com.melbebex.www.jcprintersdk.util.DataResloveUtil.getByteIndexOf(bytes, frame);
                byte[] rest = new byte[bytes.length - frame.length];
                System.arraycopy(bytes, 0, rest, 0, at);
                System.arraycopy(bytes, at + frame.length, rest, at, rest.length - at);
                return dropIgnoredErrors(rest);
            }
        }
        return bytes;
    }

    private static byte[] u16(int value) {
        // Two bytes, high byte first; bits above 16 are lost. Example: 300 gives 01 2C.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Reads exactly buffer.length bytes.
     */
    public static void readData(InputStream is, byte[] buffer) throws IOException {
        int off = 0;
        while (off < buffer.length) {
            // read may return fewer bytes than asked for, so the loop runs until the buffer is
            // full.
            int n = is.read(buffer, off, buffer.length - off);
            if (n < 0) {
                // The end of the stream before the buffer is full throws instead of giving partial
                // data.
                throw new IOException("stream closed");
            }
            off += n;
        }
        if (buffer.length > 0) {
            PrintLog.debug("DataSend", "readData", "SDK测试-receive data " + ByteUtil.toHexLog(buffer));
        }
    }

    /**
     * True once bytes are waiting, within about a second.
     */
    public static boolean waitResponse(InputStream is) throws IOException {
        try {
            // 100 checks 10 ms apart make about one second. An interrupt ends the wait early with
            // false.
            for (int i = 0; i < 100; i++) {
                if (is.available() > 0) {
                    return true;
                }
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    // Handshake and queries

    public static byte[] getConnectProtocol(OutputStream os, InputStream is) {
        byte[] r = command(ProtocolConstants.CMD_CONNECT, new byte[]{1}, os, is);
        // An I/O error becomes an empty array, so callers need not check for null.
        return r == null ? new byte[0] : r;
    }

    public static byte[] getPrinterStatusData(OutputStream os, InputStream is) {
        byte[] r = command(ProtocolConstants.CMD_HARDWARE_INFO, new byte[]{1}, os, is);
        return r == null ? new byte[0] : r;
    }

    /**
     * Sends a query frame; state 0 with the reply bytes when the reply came.
     */
    public static GetResultBean printerTypeGetterInstructionSend(OutputStream os, InputStream is, byte[] instruction) {
        byte[] r = exchange(instruction, (byte) (instruction[2] + 0x10), os, is, replyTimeoutMs);
        GetResultBean result = new GetResultBean();
        if (r == null || DataCheck.parseContainHeadData(r, instruction) == null) {
            // state is -1 on an I/O error, the printer's code when it reports an error, and
            // otherwise -1 when no reply frame came. It is left as the bean sets it when the reply
            // is found.
            result.state = r == null ? -1 : errorOf(r) != 0 ? errorOf(r) : -1;
        }
        if (r != null) {
            // The bytes are kept even on failure, so the caller can still inspect them.
            result.data = r;
        }
        return result;
    }

    public static GetResultBean printerSnGetterInstructionSend(OutputStream os, InputStream is, byte[] instruction) {
        return printerTypeGetterInstructionSend(os, is, instruction);
    }

    public static GetResultBean printerRFIDInfoGetterInstructionSend(OutputStream os, InputStream is) {
        return printerTypeGetterInstructionSend(os, is, ProtocolConstants.RFID_INSTRUCTION);
    }

    /**
     * The reply bytes of a query; replyLength is the size of the whole reply frame.
     */
    public static byte[] printerHardWareVersionGetterInstructionSend(OutputStream os, InputStream is, byte[] instruction, int replyLength) {
        return printerTypeGetterInstructionSend(os, is, instruction).data;
    }

    public static byte[] printerSoftWareVersionGetterInstructionSend(OutputStream os, InputStream is, byte[] instruction, int replyLength) {
        return printerTypeGetterInstructionSend(os, is, instruction).data;
    }

    public static byte[] getPrinterBluetoothAddress(OutputStream os, InputStream is, byte[] instruction, int replyLength) {
        return printerTypeGetterInstructionSend(os, is, instruction).data;
    }

    public static byte[] printerPrintingHistorySend(OutputStream os, InputStream is) {
        return printerTypeGetterInstructionSend(os, is, ProtocolConstants.HISTORY_INSTRUCTION).data;
    }

    /**
     * The label type the printer reports, or a negative code.
     */
    public static int printerLabelGetterInstructionSend(OutputStream os, InputStream is, byte[] instruction, int replyLength) {
        GetResultBean r = printerTypeGetterInstructionSend(os, is, instruction);
        byte[] data = DataCheck.parseContainHeadData(r.data, instruction);
        // The label type is an unsigned byte from 0 to 255, so negative results are always codes.
        return data == null || data.length == 0 ? (r.state != 0 ? r.state : -1) : ByteUtil.byte2int(data[0]);
    }

    /**
     * The data of a query's reply, or null.
     */
    public static byte[] query(byte[] instruction, OutputStream os, InputStream is) {
        return DataCheck.parseContainHeadData(printerTypeGetterInstructionSend(os, is, instruction).data, instruction);
    }

    // Settings

    public static int printerLabelSetterInstructionSend(int type, OutputStream os, InputStream is) {
        return setter(ProtocolConstants.CMD_SET_LABEL_TYPE, new byte[]{(byte) type}, os, is);
    }

    public static int printerDensitySetterInstructionSend(int density, OutputStream os, InputStream is) {
        return setter(ProtocolConstants.CMD_SET_DENSITY, new byte[]{(byte) density}, os, is);
    }

    public static int printerModeSetterInstructionSend(int mode, OutputStream os, InputStream is) {
        return setter(ProtocolConstants.CMD_SET_PRINT_MODE, new byte[]{(byte) mode}, os, is);
    }

    public static int printerLabelPositioningCalibrationSetterInstructionSend(int labelType, OutputStream os, InputStream is) {
        return setter(ProtocolConstants.CMD_CALIBRATE, new byte[]{(byte) labelType}, os, is);
    }

    /**
     * Data: SSID length, SSID, password length, password (UTF-8).
     */
    public static int printerWifiSetterInstructionSend(String ssid, String password, OutputStream os, InputStream is) {
        byte[] s = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] p = password.getBytes(StandardCharsets.UTF_8);
        // Each length takes one byte. Example: SSID "home" and an 8-byte password give 04, the
        // four bytes, 08, the eight bytes: 14 bytes in all.
        byte[] data = new byte[s.length + p.length + 2];
        data[0] = (byte) s.length;
        System.arraycopy(s, 0, data, 1, s.length);
        data[s.length + 1] = (byte) p.length;
        System.arraycopy(p, 0, data, s.length + 2, p.length);
        return setter(ProtocolConstants.CMD_SET_WIFI, data, os, is);
    }

    // A print job

    public static int printStartInstructionSend(OutputStream os, InputStream is) {
        return setter(ProtocolConstants.CMD_PRINT_START, new byte[]{1}, os, is);
    }

    /**
     * Print start with the job's total number of labels.
     */
    public static int printStartInstructionSendV3(OutputStream os, InputStream is, int total) {
        return setter(ProtocolConstants.CMD_PRINT_START, u16(total), os, is);
    }

    public static int printPageStartInstructionSend(OutputStream os, InputStream is, GlobalCallback callback) {
        return setter(ProtocolConstants.CMD_PAGE_START, new byte[]{1}, os, is);
    }

    public static int printPageStartInstructionSend(OutputStream os, InputStream is, int option, GlobalCallback callback) {
        return setter(ProtocolConstants.CMD_PAGE_START, new byte[]{(byte) option}, os, is);
    }

    /**
     * Page of rows lines of columns dots.
     */
    public static int sendPageSize(int rows, int columns, OutputStream os, InputStream is, GlobalCallback callback) {
        return sendPageSize(rows, columns, 1, os, is, callback);
    }

    /**
     * Page of rows lines of columns dots, printed count times.
     */
    public static int sendPageSize(int rows, int columns, int count, OutputStream os, InputStream is, GlobalCallback callback) {
        // rows, columns and count take two bytes each, high byte first. Example: 240, 384 and 1
        // give 00 F0 01 80 00 01.
        byte[] data = new byte[6];
        System.arraycopy(u16(rows), 0, data, 0, 2);
        System.arraycopy(u16(columns), 0, data, 2, 2);
        System.arraycopy(u16(count), 0, data, 4, 2);
        return setter(ProtocolConstants.CMD_PAGE_SIZE, data, os, is);
    }

    /**
     * The packet protocol's page size: also the page type, the send mode (1 whole page, 2 diff)
     * and the first row of a diff page.
     */
    public static int sendPageSize(SendPageSizeBean bean, OutputStream os, InputStream is, GlobalCallback callback) {
        // The layout is height, width, count (two bytes each), page type, mode, then the two-byte
        // diff index: 10 bytes.
        byte[] data = new byte[10];
        System.arraycopy(u16(bean.height), 0, data, 0, 2);
        System.arraycopy(u16(bean.width), 0, data, 2, 2);
        System.arraycopy(u16(bean.count), 0, data, 4, 2);
        data[6] = (byte) bean.pageType;
        data[7] = (byte) bean.mode;
        System.arraycopy(u16(bean.diffIndex), 0, data, 8, 2);
        return setter(ProtocolConstants.CMD_PAGE_SIZE, data, os, is);
    }

    public static int printTimesInstructionSend(int times, OutputStream os, InputStream is, GlobalCallback callback) {
        return setter(ProtocolConstants.CMD_PRINT_TIMES, u16(times), os, is);
    }

    public static int printMarginTopInstructionSend(int margin, OutputStream os, InputStream is, GlobalCallback callback) {
        return setter(ProtocolConstants.CMD_MARGIN_TOP, u16(margin), os, is);
    }

    /**
     * Labels already printed and the job's total.
     */
    public static int printPageNumberInstructionSend(int printed, int total, OutputStream os, InputStream is, GlobalCallback callback) {
        byte[] data = new byte[4];
        System.arraycopy(u16(printed), 0, data, 0, 2);
        System.arraycopy(u16(total), 0, data, 2, 2);
        return setter(ProtocolConstants.CMD_PAGE_NUMBER, data, os, is);
    }

    public static int sendPauseOrResume(boolean pause, OutputStream os, InputStream is, GlobalCallback callback) {
        return setter(ProtocolConstants.CMD_PAUSE, new byte[]{(byte) (pause ? 1 : 0)}, os, is);
    }

    public static int allowPrintClearInstructionSend(OutputStream os, InputStream is, GlobalCallback callback) {
        return setter(ProtocolConstants.CMD_ALLOW_CLEAR, new byte[]{1}, os, is);
    }

    public static int sendWriteRFID(byte[] rfid, OutputStream os, InputStream is, GlobalCallback callback) throws IOException {
        byte[] r = command(ProtocolConstants.CMD_WRITE_RFID, rfid, os, is);
        if (r == null) {
            // Unlike the setters, a missing reply throws here, so a failed RFID write is not just
            // -1.
            throw new IOException("no reply");
        }
        return ack(r, ProtocolConstants.CMD_WRITE_RFID);
    }

    public static int cancelPrintInstructionSend(OutputStream os, InputStream is) {
        byte[] r = printCancelInstructionSendWaitPageNumber(os, is);
        if (r == null) {
            return -1;
        }
        int error = errorOf(r);
        if (error != 0) {
            return error;
        }
        byte[] data = DataCheck.parseContainHeadData(r, ProtocolConstants.CANCEL_PRINT_REQUEST);
        return data != null && data.length > 0 && data[0] == 1 ? 0 : -1;
    }

    /**
     * Cancel that throws the printer's error as a PrinterException.
     */
    public static int cancelPrintInstructionSendAndExceptionProcessing(OutputStream os, InputStream is) {
        int result = cancelPrintInstructionSend(os, is);
        // Only positive codes, which are printer errors, throw. -1, -2 and -3 are returned.
        if (result > 0) {
            throw new JCPrinter.PrinterException(result);
        }
        return result;
    }

    // Progress

    /**
     * The progress reply 55 55 B3 (page, batch, free buffer, error, pause) with whatever else
     * arrived; null on an I/O error.
     */
    public static byte[] printWaitPageNumber(OutputStream os, InputStream is) {
        return command(ProtocolConstants.CMD_PROGRESS, new byte[]{1}, os, is);
    }

    /**
     * The status reply 55 55 88 of the packet protocol, echoing the packet index.
     */
    public static byte[] printCompressWaitPageNumber(OutputStream os, InputStream is, int packetIndex) {
        return command(ProtocolConstants.CMD_STATUS, u16(packetIndex), os, is);
    }

    public static byte[] printCancelInstructionSendWaitPageNumber(OutputStream os, InputStream is) {
        return exchange(ProtocolConstants.CANCEL_PRINT_REQUEST, (byte) 0xD0, os, is, replyTimeoutMs);
    }

    public static byte[] printEndInstructionSendWaitPageNumber(OutputStream os, InputStream is) {
        return exchange(ProtocolConstants.WAIT_FINISH_REQUEST, (byte) 0xF4, os, is, replyTimeoutMs);
    }

    /**
     * Sends a request frame and gives the frames of the reply; waits timeout tenths of a second.
     */
    public static NiimbotSppPacket[] sendRequest(int timeout, OutputStream os, InputStream is, byte[] request) throws IOException {
        // timeout is in tenths of a second. Example: 30 waits 3000 ms.
        byte[] r = exchange(request, (byte) (request[2] + 0x10), os, is, timeout * 100);
        if (r == null) {
            throw new IOException("no reply");
        }
        return NiimbotSppPacket.parse(r);
    }

    // Compressed data of the packet protocol: 55 55, command, two length bytes, packet index, data.

    public static byte[] getCompressCommand(byte[] compressed, int index) {
        return longFrame(ProtocolConstants.CMD_COMPRESSED_LINES, index, compressed);
    }

    public static byte[] getCompressImage(byte[] compressed, int index) {
        return longFrame(ProtocolConstants.CMD_COMPRESSED_IMAGE, index, compressed);
    }

    private static byte[] longFrame(byte command, int index, byte[] data) {
        // The length counts the two index bytes plus the data. Example: 100 data bytes give length
        // 102, sent as 00 66.
        int len = data.length + 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream(len + 8);
        out.write(0x55);
        out.write(0x55);
        out.write(command);
        // write(int) keeps only the low 8 bits, so lengths above 65535 wrap.
        out.write(len >> 8);
        out.write(len);
        out.write(index >> 8);
        out.write(index);
        out.write(data, 0, data.length);
        // The check byte is the XOR of the command, the length bytes, the index bytes and the
        // data. The 55 55 head and AA AA tail are left out.
        byte check = (byte) (command ^ (len >> 8) ^ len ^ (index >> 8) ^ index);
        for (byte b : data) {
            check ^= b;
        }
        out.write(check);
        out.write(0xAA);
        out.write(0xAA);
        return out.toByteArray();
    }
}
