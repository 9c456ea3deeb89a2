/*
 * Opens a TCP socket to ip and port with a 3000 ms connect timeout, turns off Nagle's algorithm so
 * short frames go out at once, and hands the socket's streams to the base channel.
 */
package com.melbebex.www.jcprintersdk;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP link to a printer on the network.
 */
public class WifiChannel extends PrinterChannel {
    public final String ip;
    public final int port;
    private Socket socket;

    public WifiChannel(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    protected void open() throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(ip, port), 3000);
        socket.setTcpNoDelay(true);
        attach(socket.getInputStream(), socket.getOutputStream());
    }

    @Override
    protected void shut() {
        try {
            // socket is null if close runs before any open.
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
