/*
 * Reassembles watch packets from a raw byte stream, taken either from a given input stream or from
 * a Bluetooth socket, and passes plain reads straight through. readPacket drives the work:
 * refreshBuffer pulls up to 256 bytes into a shared ReadBuffer only once the previous chunk is
 * used up. processBuffer then walks that chunk byte by byte through a state machine that copies
 * frame bytes into mPacketBuffer. When the last CRC byte arrives, the collected bytes become a
 * Packet, and the read offset is left just past it so the next call resumes with the leftover
 * bytes.
 */
package com.dravolor.protocol;

import android.bluetooth.BluetoothSocket;

import com.dravolor.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGV;

/**
 * A Decorator to add packet readings to an input stream
 */
public class PacketInputStream extends InputStream {
    private static final int PACKET_BUFFER_SIZE = 1024;
    private InputStream mInputStream;
    /**
     * Kept only so close() can close the socket as well; it is null when the object is built from
     * a bare stream.
     */
    private BluetoothSocket mBluetoothSocket;
    private static final String TAG = LogUtils.makeLogTag(PacketInputStream.class);

    /**
     * Holds one chunk read from the stream; offset is the next byte to parse and length is the
     * count read, which becomes -1 after end of stream.
     */
    private class ReadBuffer {
        static final int BUFFER_SIZE = 256;
        byte[] buffer = new byte[BUFFER_SIZE];
        int offset = 0;
        int length = 0;

        boolean isEmpty() {
            return length == 0;
        }
    }

    /**
     * Parser position within the current frame; each state names the last byte consumed, so the
     * next byte is handled by the case for that state.
     */
    private enum State {
        WAITING_FOR_PACKET,
        RECEIVED_PACKET_HEADER,
        RECEIVED_PACKET_LENGTH,
        RECEIVED_PACKET_TYPE,
        RECEIVED_PACKET_OPTIONS,
        READING_PACKET_PAYLOAD,
        RECEIVED_PACKET_PAYLOAD,
        READING_PACKET_CRC,
        RECEIVED_PACKET_CRC,
        PACKET_CONSTRUCTION_FAILURE
    }

    /**
     * Raw length byte from the frame header, the total frame size including header and CRC; it is
     * signed, so the payload check masks it with 0xFF.
     */
    private byte mPacketLength = 0;

    // Buffer to write incomoming packet and rebuild packet object
    private ByteArrayOutputStream mPacketBuffer;
    private State mState;
    /**
     * Shared by refreshBuffer and processBuffer and kept across readPacket calls, so bytes that
     * follow one packet in the same chunk are not lost.
     */
    private ReadBuffer mReadBuffer;

    public PacketInputStream(InputStream inputStream) {
        mInputStream = inputStream;
        mReadBuffer = new ReadBuffer();

        mState = State.WAITING_FOR_PACKET;
        mPacketBuffer = new ByteArrayOutputStream(1024);
    }

    public PacketInputStream(BluetoothSocket bluetoothSoket) throws IOException {
        this(bluetoothSoket.getInputStream());
        mBluetoothSocket = bluetoothSoket;
    }

    /**
     * Single-byte and ranged reads go straight to the wrapped stream and bypass mReadBuffer, so
     * bytes already buffered for readPacket are not returned here, and bytes read here never reach
     * the packet parser.
     */
    @Override
    public int read() throws IOException {
        return mInputStream.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        LOGV(TAG, "read(buf)");
        int count = mInputStream.read(buffer);
        StringBuilder sb = new StringBuilder();
        // The count check also skips the dump when the stream returns -1.
        for (int i = 0; i < count && i < buffer.length; i++) {
            sb.append(String.format("0x%02x ", buffer[i]));
        }
        LOGV(TAG, "Dump read bytes: " + sb.toString() + "bytes length:" + count);
        return count;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        LOGV(TAG, "read(buf, " + byteOffset + ", " + byteCount + ")");
        return mInputStream.read(buffer, byteOffset, byteCount);
    }

    /**
     * The socket is closed in finally so it is released even if closing the stream throws.
     */
    @Override
    public void close() throws IOException {
        try {
            mInputStream.close();
        } finally {
            if (mBluetoothSocket != null)
                mBluetoothSocket.close();
        }
    }

    /**
     * Returns the first packet completed in the unread part of mReadBuffer, or null once the chunk
     * is used up with a frame still partial; the partial frame and mState carry over to the next
     * call.
     */
    private Packet processBuffer() throws IOException {
        LOGV(TAG, "processBuffer() " + mReadBuffer.length + " " + mReadBuffer.offset);
        for (int i = mReadBuffer.offset; i < mReadBuffer.length && i < mReadBuffer.buffer.length; i++) {
            // Advancing offset for each byte lets a return in the middle of the chunk leave offset
            // right after the packet's last byte.
            byte b = mReadBuffer.buffer[mReadBuffer.offset++];

            LOGV(TAG, "Byte/State: " + String.format("0x%02x", b) + "/" + mState);
            switch (mState) {
                // Bytes before a 0x01 marker are dropped, which lets the parser find the next
                // frame after noise or a rejected frame.
                case WAITING_FOR_PACKET:
                    if (b == Packet.HEADER_MARKER) {
                        mPacketBuffer.write(b);
                        mState = State.RECEIVED_PACKET_HEADER;
                    } else
                        mState = State.WAITING_FOR_PACKET;
                    break;
                case RECEIVED_PACKET_HEADER:
                    mPacketLength = b;
                    mPacketBuffer.write(b);
                    mState = State.RECEIVED_PACKET_LENGTH;
                    break;
                case RECEIVED_PACKET_LENGTH:
                    mPacketBuffer.write(b);
                    mState = State.RECEIVED_PACKET_TYPE;
                    break;
                case RECEIVED_PACKET_TYPE:
                    mPacketBuffer.write(b);
                    mState = State.RECEIVED_PACKET_OPTIONS;
                    break;
                case RECEIVED_PACKET_OPTIONS:
                    mPacketBuffer.write(b);
                    // Packet without payload: this byte was the first CRC byte, only the last one
                    // follows
                    if (mPacketLength == (Packet.SIZE_OF_PACKET_FRAME + Packet.SIZE_OF_CRC))
                        mState = State.RECEIVED_PACKET_CRC;
                    else
                        mState = State.READING_PACKET_PAYLOAD;
                    break;
                case READING_PACKET_PAYLOAD:
                    // Example for length byte 8 (two payload bytes): the options case wrote byte
                    // 5, this case writes byte 6 (6 > 6 fails) and then byte 7 (7 > 6), after
                    // which only the final CRC byte remains.
                    mPacketBuffer.write(b);
                    // Only the last CRC byte is left to read
                    if (mPacketBuffer.size() > (mPacketLength & 0xFF) - Packet.SIZE_OF_CRC)
                        mState = State.RECEIVED_PACKET_CRC;

                    break;
                case RECEIVED_PACKET_PAYLOAD:
                    mPacketBuffer.write(b);
                    mState = State.READING_PACKET_CRC;
                    break;
                case READING_PACKET_CRC:
                    mPacketBuffer.write(b);
                    mState = State.RECEIVED_PACKET_CRC;
                    break;
                case RECEIVED_PACKET_CRC:
                    mPacketBuffer.write(b);
                    mState = State.WAITING_FOR_PACKET;

                    try {
                        // Packet checks the length byte against the collected size and a minimum
                        // of six bytes, but the CRC is neither checked nor recomputed here.
                        Packet packet = new Packet(mPacketBuffer.toByteArray());
                        mPacketBuffer.reset();
                        mPacketLength = 0;
                        LOGV(TAG, "Packet received: " + packet.toString());

                        return packet;
                    } catch (IllegalArgumentException e) {
                        // State is already WAITING_FOR_PACKET, so a later readPacket keeps parsing
                        // the bytes after the bad frame. Example for length byte 3: the frame
                        // still runs to 7 bytes, and Packet rejects it because 3 != 7.
                        mPacketBuffer.reset();
                        mPacketLength = 0;
                        throw new StreamCorruptedException(e.getMessage());
                    }
                case PACKET_CONSTRUCTION_FAILURE:
                    throw new IOException("Incorrect input: failed to construct packet");
            }
        }
        return null;
    }

    /**
     * True only before any chunk has been read or after a read returned zero bytes; after end of
     * stream length is -1 and this returns false.
     */
    boolean isBufferEmpty() {
        return mReadBuffer.length == 0;
    }

    /**
     * Returns the number of bytes read, 0 when unread bytes remain and nothing was read, or -1 at
     * end of stream.
     */
    private int refreshBuffer() throws IOException {
        LOGV(TAG, "refreshBuffer " + mReadBuffer.length + " " + mReadBuffer.offset);
        int bytesRead = 0;
        if (mReadBuffer.length == 0 || mReadBuffer.offset >= mReadBuffer.length) {
            LOGV(TAG, "refreshBuffer(): reading new portion from watch...");
            // Goes through read(byte[]) so each chunk is dumped to the verbose log.
            bytesRead = read(mReadBuffer.buffer);
            mReadBuffer.length = bytesRead;
            mReadBuffer.offset = 0;
        } else
            LOGV(TAG, "refreshBuffer(): skip, buffer is not processed yet");

        LOGD(TAG, "Number of bytes read from watch: " + bytesRead);
        return bytesRead;
    }

    /**
     * Blocks until a whole packet is parsed, throwing EOFException if the stream ends between
     * packets and StreamCorruptedException if it ends mid-frame or the frame is rejected.
     */
    public final Packet readPacket() throws IOException {
        int bytesRead;
        Packet packet = null;
        LOGV(TAG, "readPacket(): " + mReadBuffer.length + " " + mReadBuffer.offset);

        // A zero from refreshBuffer means buffered bytes are still pending, so the loop keeps
        // parsing them.
        do {
            bytesRead = refreshBuffer();
            if (bytesRead < 0)
                break;

            packet = processBuffer();
        } while (packet == null);

        if (packet == null) {
            if (bytesRead == -1 && mPacketBuffer.size() == 0)
                throw new EOFException("No more data to read");

            if (bytesRead == -1 && mPacketBuffer.size() != 0)
                throw new StreamCorruptedException("Failed to get the rest of the packet");

        }
        LOGV(TAG, "Return packet");
        return packet;
    }
}
