package com.melbebex.www.jcprintersdk;

import java.io.IOException;

/**
 * The link the SNBC command sets (BplPrinter, BplCommands) write to.
 */
public interface PrinterConnection {
    /**
     * Command text; the byte form below carries binary data over the same link.
     */
    void write(String text) throws IOException;

    void write(byte[] data) throws IOException;

    /**
     * Reads into buffer until the text end arrives or the timeout passes; the bytes read.
     */
    int readUntil(byte[] buffer, String end) throws IOException;
}
