package com.dravolor.protocol;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A Decorator to add packet writing to an output stream. A packet's buffer already holds its CRC.
 */
public class PacketOutputStream extends OutputStream {
    private final OutputStream mOutputStream;

    public PacketOutputStream(OutputStream outputStream) {
        mOutputStream = outputStream;
    }

    public PacketOutputStream(BluetoothSocket bluetoothSocket) throws IOException {
        this(bluetoothSocket.getOutputStream());
    }

    @Override
    public void write(int oneByte) throws IOException {
        mOutputStream.write(oneByte);
    }

    public synchronized void writePacket(Packet packet) throws IOException {
        mOutputStream.write(packet.getBuffer());
    }

    @Override
    public void flush() throws IOException {
        mOutputStream.flush();
    }

    @Override
    public void close() throws IOException {
        mOutputStream.close();
    }
}
