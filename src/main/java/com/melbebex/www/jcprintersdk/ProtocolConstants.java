package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.NiimbotSppPacket;

/**
 * Frames of the printer protocol. Every frame is 55 55, a command byte, a length byte, the data,
 * a check byte (the XOR of command, length and data) and AA AA. A reply's command is the
 * request's command plus 0x10; the markers below are the start of a reply frame.
 */
public final class ProtocolConstants {

    // Handshake: reply D1 carries the protocol level (0, 1 or 2 and up) or an error.
    public static final byte CMD_CONNECT = (byte) 0xC1;
    /**
     * Reply to C1 (C1 + 0x10 = D1), length 1, data 00 means level 0; only these first five bytes
     * are matched.
     */
    public static final byte[] CONNECT_PROTOCOL_0 = {0x55, 0x55, (byte) 0xD1, 0x01, 0x00};
    public static final byte[] CONNECT_PROTOCOL_1 = {0x55, 0x55, (byte) 0xD1, 0x01, 0x01};
    public static final byte[] CONNECT_PROTOCOL_2 = {0x55, 0x55, (byte) 0xD1, 0x01, 0x02};
    /**
     * Data FE and FD would pass as levels of 2 and up in a numeric compare, so match these errors
     * before reading the byte as a level.
     */
    public static final byte[] CONNECT_FIRMWARE_ERROR = {0x55, 0x55, (byte) 0xD1, 0x01, (byte) 0xFE};
    public static final byte[] CONNECT_APP_ERROR = {0x55, 0x55, (byte) 0xD1, 0x01, (byte) 0xFD};

    // Queries, as whole request frames.
    public static final byte[] GET_PRINTER_TYPE = NiimbotSppPacket.frame((byte) 0x40, new byte[]{1});
    /**
     * By the frame layout above, the 0x40 query is 55 55 40 01 01 40 AA AA, the check being 40 ^
     * 01 ^ 01 = 40. Each query sends the single data byte 1.
     */
    public static final byte[] LABEL_TYPE_INSTRUCTION = NiimbotSppPacket.frame((byte) 0x41, new byte[]{1});
    public static final byte[] BLUETOOTH_ADDRESS_INSTRUCTION = NiimbotSppPacket.frame((byte) 0x42, new byte[]{1});
    public static final byte[] HARDWARE_VERSION_INSTRUCTION = NiimbotSppPacket.frame((byte) 0x43, new byte[]{1});
    public static final byte[] SOFTWARE_VERSION_INSTRUCTION = NiimbotSppPacket.frame((byte) 0x44, new byte[]{1});
    public static final byte[] SN_INSTRUCTION = NiimbotSppPacket.frame((byte) 0x46, new byte[]{1});
    public static final byte[] RFID_INSTRUCTION = NiimbotSppPacket.frame((byte) 0x47, new byte[]{1});
    public static final byte[] HISTORY_INSTRUCTION = NiimbotSppPacket.frame((byte) 0x48, new byte[]{1});
    public static final byte[] PAPER_INFO_INSTRUCTION = NiimbotSppPacket.frame((byte) 0x49, new byte[]{1});
    public static final byte[] CONFIG_INSTRUCTION = NiimbotSppPacket.frame((byte) 0x4A, new byte[]{1});
    public static final byte[] HEARTBEAT_INSTRUCTION = NiimbotSppPacket.frame((byte) 0x4B, new byte[]{1});
    /**
     * A bare command byte, not a whole frame like the queries above.
     */
    public static final byte CMD_HARDWARE_INFO = (byte) 0xA5;

    // Settings; each is acknowledged with data 01.
    public static final byte CMD_SET_DENSITY = 0x21;
    public static final byte CMD_SET_LABEL_TYPE = 0x23;
    public static final byte CMD_SET_PRINT_MODE = 0x24;
    public static final byte CMD_SET_WIFI = 0x25;
    public static final byte CMD_CALIBRATE = 0x26;
    public static final byte CMD_FIRMWARE = 0x27;

    // A print job.
    public static final byte CMD_PRINT_START = 0x01;
    public static final byte CMD_PAGE_SIZE = 0x02;
    public static final byte CMD_PAGE_START = 0x03;
    public static final byte CMD_PRINT_TIMES = 0x05;
    public static final byte CMD_MARGIN_TOP = 0x06;
    public static final byte CMD_PAGE_NUMBER = 0x07;
    public static final byte CMD_CHECK_DATA = 0x08;
    public static final byte CMD_PAUSE = 0x09;
    public static final byte CMD_ALLOW_CLEAR = 0x0A;
    public static final byte CMD_WRITE_RFID = 0x0B;
    /**
     * Its reply starts 55 55 B3 (A3 + 0x10), PROGRESS_LINE_PREFIX below.
     */
    public static final byte CMD_PROGRESS = (byte) 0xA3;
    /**
     * Its reply command is 0x88 (0x78 + 0x10), PAGE_STATUS_HEADER below.
     */
    public static final byte CMD_STATUS = 0x78;
    public static final byte CMD_COMPRESSED_LINES = (byte) 0x8A;
    public static final byte CMD_COMPRESSED_IMAGE = (byte) 0x8B;

    // Waits and cancel: page done (E4), job done (F4), cancelled (D0); data 00 busy, 01 done.
    public static final byte[] WAIT_PAGE_REQUEST = NiimbotSppPacket.frame((byte) 0xD4, new byte[]{1});
    /**
     * Answered by F4, END_RESPONSE_HEADER; the cancel request's C0 is answered by D0,
     * CANCEL_RESPONSE_HEADER.
     */
    public static final byte[] WAIT_FINISH_REQUEST = NiimbotSppPacket.frame((byte) 0xE4, new byte[]{1});
    public static final byte[] CANCEL_PRINT_REQUEST = NiimbotSppPacket.frame((byte) 0xC0, new byte[]{1});

    // Markers of replies and reports.
    public static final byte[] PROGRESS_LINE_PREFIX = {0x55, 0x55, (byte) 0xB3};
    public static final byte[] PAGE_STATUS_HEADER = {0x55, 0x55, (byte) 0x88};
    public static final byte[] PAGE_PROGRESS_HEADER = {0x55, 0x55, (byte) 0xE0};
    public static final byte[] CANCEL_RESPONSE_HEADER = {0x55, 0x55, (byte) 0xD0};
    public static final byte[] END_RESPONSE_HEADER = {0x55, 0x55, (byte) 0xF4};
    public static final byte[] ERROR_STATUS_HEADER = {0x55, 0x55, (byte) 0xDB};
    /**
     * Both share the three bytes of ERROR_STATUS_HEADER and differ only in the data byte, so a
     * match on the header alone catches either.
     */
    public static final byte[] NOT_SUPPORT = {0x55, 0x55, (byte) 0xDB, 0x01, (byte) 0xFF};
    public static final byte[] BUSY = {0x55, 0x55, (byte) 0xDB, 0x01, (byte) 0xFE};

    /**
     * Constants only; never instantiated.
     */
    private ProtocolConstants() {
    }
}
