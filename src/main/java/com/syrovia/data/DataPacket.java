package com.syrovia.data;

/**
 * A packet from the printer: its command and payload.
 */
public class DataPacket {
    public final int command;
    public final byte[] data;

    /**
     * The array is stored as passed, not copied, so later writes to it show through data.
     */
    public DataPacket(int command, byte[] data) {
        this.command = command;
        this.data = data;
    }
}
