/*
 * Connects through a subclass's open, which must call attach with the link's streams, then starts
 * a daemon thread that copies the raw input into a growing ring buffer. Tasks read that buffer
 * through getInputStream, blocking until bytes arrive, and write straight to getOutputStream.
 * close clears open before shutting the link, so a reader that then fails reports no loss; only a
 * drop while still open runs onLost.
 */
package com.melbebex.www.jcprintersdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A link to a printer. A reader thread moves what the printer sends into a buffer that the
 * tasks poll (available) and read from any thread; when the link drops, the listener hears it.
 */
public abstract class PrinterChannel {
    private InputStream rawInput;
    private OutputStream output;
    private final Buffer input = new Buffer();
    private volatile boolean open;
    private volatile Runnable onLost;

    /**
     * Opens the link and attaches the printer's streams.
     */
    protected abstract void open() throws IOException;

    protected abstract void shut();

    public boolean connect() {
        try {
            open();
            // Clears the finished mark a previous close left, so reads block again instead of
            // ending.
            input.reopen();
            open = true;
            Thread reader = new Thread(this::pump, "PrinterChannel-reader");
            reader.setDaemon(true);
            reader.start();
            return true;
        } catch (IOException e) {
            PrintLog.error("PrinterChannel", "connect", e.getMessage());
            // Undoes a partial open through shut.
            close();
            return false;
        }
    }

    private void pump() {
        byte[] buf = new byte[1024];
        try {
            int n;
            while (open && (n = rawInput.read(buf)) >= 0) {
                input.put(buf, n);
            }
        } catch (IOException ignored) {
        }
        // Still open means the link dropped by itself rather than through close.
        if (open) {
            close();
            Runnable listener = onLost;
            if (listener != null) {
                listener.run();
            }
        }
    }

    protected final void attach(InputStream in, OutputStream out) {
        rawInput = in;
        output = out;
    }

    public void close() {
        open = false;
        input.finish();
        shut();
    }

    public boolean isConnected() {
        return open;
    }

    /**
     * Runs when the link drops by itself (not on close).
     */
    public void setOnLost(Runnable onLost) {
        this.onLost = onLost;
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    private static final class Buffer extends InputStream {
        private byte[] data = new byte[4096];
        /**
         * start is the index of the oldest byte and count how many bytes are held; bytes wrap
         * modulo the array length.
         */
        private int start, count;
        private boolean closed;

        synchronized void put(byte[] b, int n) {
            if (count + n > data.length) {
                // Grows to double or to what is needed, copying the held bytes in order to index
                // 0: 4000 held plus 1024 new in 4096 gives 8192.
                byte[] bigger = new byte[Math.max(data.length * 2, count + n)];
                for (int i = 0; i < count; i++) {
                    bigger[i] = data[(start + i) % data.length];
                }
                data = bigger;
                start = 0;
            }
            for (int i = 0; i < n; i++) {
                data[(start + count + i) % data.length] = b[i];
            }
            count += n;
            // Wakes readers blocked in read.
            notifyAll();
        }

        synchronized void finish() {
            closed = true;
            notifyAll();
        }

        private synchronized void reopen() {
            closed = false;
        }

        @Override
        public synchronized int available() {
            return count;
        }

        @Override
        public synchronized int read() throws IOException {
            byte[] one = new byte[1];
            // Masking keeps bytes in 0 to 255, apart from -1 at the end.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            // Ends with -1 only when empty and finished, so bytes already held are still returned
            // after close.
            while (count == 0) {
                if (closed) {
                    return -1;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException(e);
                }
            }
            // Returns what is held, up to len, without waiting for more.
            int n = Math.min(len, count);
            for (int i = 0; i < n; i++) {
                b[off + i] = data[(start + i) % data.length];
            }
            start = (start + n) % data.length;
            count -= n;
            return n;
        }
    }
}
