/*
 * search starts a daemon thread that broadcasts one request and then collects replies until the
 * deadline passes or a receive times out. The socket in use sits in a static field, so cancel,
 * called from any thread, can close it; the blocked receive then throws, and the loop ends. A new
 * search cancels the previous one first. Each run ends with onFinish, whether it stops at the
 * deadline, on a timeout, on a cancel or on a caught exception.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.bean.WifiPrinter;
import com.melbebex.www.jcprintersdk.callback.SearchCallback;
import com.melbebex.www.jcprintersdk.data.NiimbotSppPacket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Finds Wi-Fi printers: a search frame (55 55 4C ...) is broadcast to UDP port SEARCH_PORT and
 * each printer answers with 55 55 5C: its TCP port (2 bytes), free connections (1) and name.
 * Results come on the search thread, then onFinish.
 */
public class UdpUtil {
    public static final int SEARCH_PORT = 3000;
    /**
     * Volatile so that cancel, on another thread, sees the socket that run stored.
     */
    private static volatile DatagramSocket socket;

    public static void search(SearchCallback<WifiPrinter> callback, int seconds) {
        cancel();
        Thread thread = new Thread(() -> run(callback, seconds), "UdpUtil-search");
        thread.setDaemon(true);
        thread.start();
    }

    private static void run(SearchCallback<WifiPrinter> callback, int seconds) {
        DatagramSocket s = null;
        try {
            s = new DatagramSocket();
            socket = s;
            s.setBroadcast(true);
            String broadcast = WifiSupport.getBroadcast();
            byte[] request = NiimbotSppPacket.frame((byte) 0x4C, new byte[]{1});
            s.send(new DatagramPacket(request, request.length,
                    InetAddress.getByName(broadcast == null ? "255.255.255.255" : broadcast), SEARCH_PORT));
            // Deadline: seconds = 3 gives now + 3000 ms; the long multiply keeps large values from
            // overflowing int.
            long end = System.currentTimeMillis() + seconds * 1000L;
            byte[] buf = new byte[512];
            while (System.currentTimeMillis() < end) {
                // The timeout is the time left, kept at 1 ms or more because setSoTimeout(0) would
                // mean waiting forever.
                s.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(packet);
                } catch (SocketTimeoutException e) {
                    // No reply arrived before the deadline, so the search ends.
                    break;
                }
                // The copy trims buf to this datagram's length, since buf is reused and can still
                // hold bytes of a longer earlier reply.
                for (NiimbotSppPacket reply : NiimbotSppPacket.parse(Arrays.copyOf(buf, packet.getLength()))) {
                    byte[] data = reply.getData();
                    if (reply.getCommandWord() == (byte) 0x5C && data.length >= 3) {
                        WifiPrinter printer = new WifiPrinter();
                        printer.ipAddress = packet.getAddress().getHostAddress();
                        // Big-endian port: data 0x23, 0x28 gives 0x23 << 8 | 0x28 = 9000.
                        printer.port = ByteUtil.byte2int(data[0]) << 8 | ByteUtil.byte2int(data[1]);
                        printer.available = ByteUtil.byte2int(data[2]);
                        printer.printerName = new String(data, 3, data.length - 3, StandardCharsets.UTF_8);
                        callback.onScan(printer);
                    }
                }
            }
        } catch (Exception e) {
            PrintLog.error("UdpUtil", "search", String.valueOf(e.getMessage()));
        } finally {
            if (s != null) {
                s.close();
            }
            // Cleared only if no later search has replaced it, so an old search that is finishing
            // does not drop the new search's socket.
            if (socket == s) {
                socket = null;
            }
        }
        // Reached after the deadline, a timeout, a cancel or a caught exception alike.
        callback.onFinish();
    }

    /**
     * Ends the search under way, which then finishes at once.
     */
    public static void cancel() {
        // Read once into a local, because run may set the field to null at the same moment.
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }
}
