package com.melbebex.www.jcprintersdk.data;

import java.nio.charset.StandardCharsets;

public class DataGenerator {

    /**
     * The printer's error report for an error byte: 55 55 DB 01 code check AA AA.
     */
    public static byte[] generateAbnormalResponse(int code) {
        // Only the low 8 bits of code are kept.
        return NiimbotSppPacket.frame((byte) 0xDB, new byte[]{(byte) code});
    }

    /**
     * Starts a firmware update: data is a flag (1 forces the update) and the version text.
     */
    public static byte[] generateUpdateFirmwareInstruction(boolean force, String version) {
        // A null version sends only the flag byte. Characters outside ASCII are encoded as '?'.
        byte[] text = (version == null ? "" : version).getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[text.length + 1];
        data[0] = (byte) (force ? 1 : 0);
        System.arraycopy(text, 0, data, 1, text.length);
        return NiimbotSppPacket.frame(com.melbebex.www.jcprintersdk.ProtocolConstants.CMD_FIRMWARE, data);
    }
}
