package com.syrovia.bluetooth;

import com.syrovia.data.DataPacket;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Frames what the printer sends, which may arrive split over several notifications. A packet is
 * STX (0x02), its command, the payload length and the payload; other bytes are text, one message
 * per line. Bytes of an unfinished packet or line wait for the next notification.
 */
public abstract class DataReceiver {
    public static final byte STX = 0x02;

    /**
     * Also told of every packet, whichever connection's receiver framed it.
     */
    public interface Listener {
        void onDataReceived(DataPacket data);
    }

    private static volatile Listener listener;
    private byte[] buffer = new byte[0];

    public static void setListener(Listener newListener) {
        listener = newListener;
    }

    public abstract void onDataReceived(DataPacket data);

    public abstract void onMessage(String message);

    public final void receive(byte[] data) {
        byte[] all = Arrays.copyOf(buffer, buffer.length + data.length);
        System.arraycopy(data, 0, all, buffer.length, data.length);
        int start = 0;
        while (start < all.length) {
            int end;
            if (all[start] == STX) {
                if (all.length - start < 3 || all.length - start < 3 + (all[start + 2] & 0xFF)) {
                    break;
                }
                end = start + 3 + (all[start + 2] & 0xFF);
                DataPacket packet = new DataPacket(all[start + 1] & 0xFF, Arrays.copyOfRange(all, start + 3, end));
                onDataReceived(packet);
                Listener current = listener;
                if (current != null) {
                    current.onDataReceived(packet);
                }
            } else {
                end = start;
                while (end < all.length && all[end] != '\n' && all[end] != STX) {
                    end++;
                }
                if (end == all.length) {
                    break;
                }
                String line = new String(all, start, end - start, StandardCharsets.UTF_8).trim();
                if (!line.isEmpty()) {
                    onMessage(line);
                }
                if (all[end] == '\n') {
                    end++;
                }
            }
            start = end;
        }
        buffer = Arrays.copyOfRange(all, start, all.length);
    }
}
