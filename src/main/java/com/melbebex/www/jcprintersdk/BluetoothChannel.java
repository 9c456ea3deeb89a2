/*
 * Opens an RFCOMM socket to the printer at macAddress through the device's default adapter and
 * hands the socket's own streams to the base channel through attach. shut closes that same socket,
 * which open keeps in a field.
 */
package com.melbebex.www.jcprintersdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Serial-port (RFCOMM) link to a Bluetooth printer.
 */
public class BluetoothChannel extends PrinterChannel {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public final String macAddress;
    private BluetoothSocket socket;

    public BluetoothChannel(String macAddress) {
        this.macAddress = macAddress;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void open() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IOException("no Bluetooth");
        }
        // The socket is kept so shut can close it. connect blocks until the link is up, or throws
        // IOException, in which case attach is never reached.
        socket = adapter.getRemoteDevice(macAddress).createRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect();
        attach(socket.getInputStream(), socket.getOutputStream());
    }

    @Override
    protected void shut() {
        // Close errors are swallowed. If open never created a socket, it is null and nothing
        // happens.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
