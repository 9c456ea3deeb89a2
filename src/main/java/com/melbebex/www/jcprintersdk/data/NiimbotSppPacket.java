package com.melbebex.www.jcprintersdk.data;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One frame of the printer protocol: 55 55, command, length, data, check (XOR of command, length
 * and data), AA AA.
 */
public class NiimbotSppPacket {
    private final byte command;
    private final byte[] data;

    public NiimbotSppPacket(byte command, byte[] data) {
        this.command = command;
        this.data = data;
    }

    public byte getCommandWord() {
        return command;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] toBytes() {
        return frame(command, data);
    }

    public static byte[] frame(byte command, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 7);
        out.write(0x55);
        out.write(0x55);
        out.write(command);
        out.write(data.length);
        byte check = (byte) (command ^ data.length);
        for (byte b : data) {
            check ^= b;
        }
        out.write(data, 0, data.length);
        out.write(check);
        out.write(0xAA);
        out.write(0xAA);
        return out.toByteArray();
    }

    /**
     * Every whole frame with a right check in the bytes, in order; bytes between frames and
     * broken frames are skipped.
     */
    public static NiimbotSppPacket[] parse(byte[] bytes) {
        List<NiimbotSppPacket> packets = new ArrayList<>();
        int i = 0;
        while (bytes != null && i + 7 <= bytes.length) {
            int len = bytes[i + 3] & 0xFF;
            int end = i + 4 + len;
            if (bytes[i] != 0x55 || bytes[i + 1] != 0x55 || end + 3 > bytes.length
                    || bytes[end + 1] != (byte) 0xAA || bytes[end + 2] != (byte) 0xAA) {
                i++;
                continue;
            }
            byte check = (byte) (bytes[i + 2] ^ bytes[i + 3]);
            for (int k = i + 4; k < end; k++) {
                check ^= bytes[k];
            }
            if (check != bytes[end]) {
                i++;
                continue;
            }
            byte[] data = new byte[len];
            System.arraycopy(bytes, i + 4, data, 0, len);
            packets.add(new NiimbotSppPacket(bytes[i + 2], data));
            i = end + 3;
        }
        return packets.toArray(new NiimbotSppPacket[0]);
    }
}
