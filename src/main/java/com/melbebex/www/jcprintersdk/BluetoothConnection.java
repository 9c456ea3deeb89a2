/*
 * Sends text or bytes to a Bluetooth printer and reads its replies over a BluetoothChannel built
 * from the address. open must succeed first, because every read and write goes through the
 * channel's streams. Text is encoded with the charset from setEncoding (UTF-8 unless changed).
 * Each read waits at most timeoutMs, which is 5000 unless setTimeout changes it.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Bluetooth serial link to an SNBC printer, over a BluetoothChannel.
 */
public class BluetoothConnection implements PrinterConnection {
    private final BluetoothChannel channel;
    private Charset encoding = Charset.forName("UTF-8");
    private int timeoutMs = 5000;

    public BluetoothConnection(BluetoothAdapter adapter, String macAddress) {
        // This only validates the address: getRemoteDevice throws IllegalArgumentException for a
        // malformed one, and its result is dropped.
        adapter.getRemoteDevice(macAddress);
        channel = new BluetoothChannel(macAddress);
    }

    public void setEncoding(String encoding) {
        this.encoding = Charset.forName(encoding);
    }

    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void open() throws IOException {
        if (!channel.connect()) {
            throw new IOException("cannot connect");
        }
    }

    public void close() {
        channel.close();
    }

    @Override
    public void write(String text) throws IOException {
        write(text.getBytes(encoding));
    }

    @Override
    public void write(byte[] data) throws IOException {
        channel.getOutputStream().write(data);
        // Flushing on each write makes every command leave at once.
        channel.getOutputStream().flush();
    }

    /**
     * What has arrived, waiting up to the timeout for the first byte; 0 when nothing came.
     */
    public int read(byte[] buffer) throws IOException {
        InputStream in = channel.getInputStream();
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            // Polls every 10 ms. An interrupt ends the wait early and sets the thread's interrupt
            // flag again.
            while (in.available() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Reads only what is already available, capped at the buffer length, so the read does not
        // block after the wait.
        int n = Math.min(in.available(), buffer.length);
        return n == 0 ? 0 : in.read(buffer, 0, n);
    }

    @Override
    public int readUntil(byte[] buffer, String end) throws IOException {
        int count = 0;
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Each read may wait a whole timeout of its own, so the call can overrun the deadline. It
        // stops on an empty read, a full buffer, or decoded text ending with end: with end "\r\n",
        // replies "OK" then "\r\n" give 4.
        while (count < buffer.length && System.currentTimeMillis() < deadline) {
            byte[] part = new byte[buffer.length - count];
            int n = read(part);
            if (n <= 0) {
                break;
            }
            System.arraycopy(part, 0, buffer, count, n);
            count += n;
            if (new String(buffer, 0, count, encoding).endsWith(end)) {
                break;
            }
        }
        return count;
    }

    /**
     * Drops what has arrived and not been read.
     */
    public void clearBuffer() throws IOException {
        InputStream in = channel.getInputStream();
        while (in.available() > 0) {
            in.read(new byte[in.available()]);
        }
    }
}
