package com.dravolor.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravolor.util.LogUtils;

import java.io.Serializable;
import java.util.Arrays;

import static com.dravolor.util.LogUtils.LOGE;

/**
 * Abstraction of a package sent from/to a watch
 */

public class Packet implements Parcelable, Serializable {
    public static final byte HEADER_MARKER = 0x01;

    /**
     * Wire layout is marker, total length, type, options, payload, then two CRC bytes with the low
     * byte first. A 3-byte payload gives a 9-byte frame with the CRC at offsets 7 and 8.
     */
    private static final int BUFFER_OFFSET_HEADER = 0;
    private static final int BUFFER_OFFSET_LENGTH = 1;
    private static final int BUFFER_OFFSET_TYPE = 2;
    private static final int BUFFER_OFFSET_OPTIONS = 3;
    private static final int BUFFER_OFFSET_PAYLOAD = 4;

    private byte[] mBuffer;
    /**
     * Index of the first CRC byte: SIZE_OF_PACKET_FRAME plus the payload size. The CRC covers
     * every byte before it.
     */
    private int mBufferOffsetCrc;

    protected static final int SIZE_OF_PACKET_FRAME = BUFFER_OFFSET_PAYLOAD; // 4 fixed bytes are: HEADER, LENGTH, CMD, OPTIONS
    protected static final int SIZE_OF_CRC = 2; // 2 bytes of CRC

    private int mSizeOfPayload;

    private static final String TAG = LogUtils.makeLogTag(Packet.class);

    /**
     * Rejects buffers shorter than the 6-byte empty frame, and buffers whose length byte differs
     * from the array length.
     */
    private void validate() throws IllegalArgumentException {
        // Validate length
        if (mBuffer.length < SIZE_OF_PACKET_FRAME + SIZE_OF_CRC)
            throw new IllegalArgumentException("Incorrect packet size");

        // Validate incoming packet
        if (mBuffer[BUFFER_OFFSET_LENGTH] != mBuffer.length)
            throw new IllegalArgumentException("Incorrect message length. Packet: " + toString());

        if (mSizeOfPayload != mBuffer.length - SIZE_OF_PACKET_FRAME - SIZE_OF_CRC) {
            LOGE(TAG, "Size of payload: " + mSizeOfPayload);
            throw new IllegalArgumentException("Incorrect payload length");
        }
        // TODO:  check CRC
    }

    /**
     * The register starts at 0xFFFF and shifts left. It XORs 0x1021 when the bit shifted out
     * differs from the input bit. Input bits are taken least significant first, since 7 - i runs
     * from 0 to 7.
     */
    private void calculateCrc() {
        // Calculate CRC
        short crc = (short) 0xffff;


        for (int j = 0; j < mBufferOffsetCrc; j++) {
            byte c = mBuffer[j];
            for (int i = 7; i >= 0; i--) {
                boolean bit = ((crc >> 15) & 1) == 1;
                crc = (short) (crc << 0x01);
                if (bit ^ ((c >> (7 - i) & 1) == 1)) {
                    crc = (short) (crc ^ 0x1021);
                }
            }
        }

        // Adds 0x10000 to the sign-extended short so % and / split it into bytes. 0x8001 (-32767)
        // becomes 32769, written as 0x01 then 0x80. 0x1234 becomes 0x11234, written as 0x34 then
        // 0x112, which the byte cast cuts to 0x12.
        int crcValue = crc - 0xffff0000;
        mBuffer[mBufferOffsetCrc] = (byte) (crcValue % 256);
        mBuffer[mBufferOffsetCrc + 1] = (byte) (crcValue / 256);
    }

    /**
     * Creates packet to be sent from mobile to watch
     *
     * @param type       Type of the packet
     * @param options    Options of the packet
     * @param payloadSrc Packet's payload to fill the body of the packet with
     */
    public Packet(Type type, byte options, byte[] payloadSrc) {
        // A null payload is treated the same as an empty one.
        mSizeOfPayload = (payloadSrc != null) ? payloadSrc.length : 0;
        mBufferOffsetCrc = SIZE_OF_PACKET_FRAME + mSizeOfPayload;
        mBuffer = new byte[SIZE_OF_PACKET_FRAME + mSizeOfPayload + SIZE_OF_CRC];
        mBuffer[BUFFER_OFFSET_HEADER] = HEADER_MARKER;
        // The length byte counts the whole frame, including the four frame bytes and the CRC, not
        // just the payload.
        mBuffer[BUFFER_OFFSET_LENGTH] = (byte) mBuffer.length;
        mBuffer[BUFFER_OFFSET_TYPE] = type.getCode();
        mBuffer[BUFFER_OFFSET_OPTIONS] = options;

        if (mSizeOfPayload > 0)
            System.arraycopy(payloadSrc, 0, mBuffer, BUFFER_OFFSET_PAYLOAD, payloadSrc.length);

        // Must run last, because the CRC covers the header and payload written above.
        calculateCrc();
    }

    /**
     * Simplified constructor to create a packet from mobile to watch with an empty payload
     *
     * @param type    Type of the packet
     * @param options Options of the packet
     */
    public Packet(Type type, byte options) {
        this(type, options, null);
    }

    /**
     * Simplified constructor to create a packet from mobile to watch with Options = 0 and an empty
     * payload
     *
     * @param type Type of the packet
     */
    public Packet(Type type) {
        this(type, (byte) 0);
    }

    /**
     * Creates a packet out of the received packet buffer.
     *
     * @param bufferSrc  Raw buffer containng watch reply
     * @param calculCrc If true, the CRC is recalculated and written into the buffer
     */
    public Packet(byte[] bufferSrc, boolean calculCrc) throws IllegalArgumentException {
        // The caller's array is kept, not copied. A CRC recalculation below writes into it, and
        // later changes to it show through this packet.
        mBuffer = bufferSrc;
		/*
		 * Calculates the size of the payload
		 * There are two cases:
		 * 1. Packet without payload
		 * 2. All other packets that follow the standard packet structure
		 */
        if (bufferSrc.length == SIZE_OF_PACKET_FRAME + SIZE_OF_CRC) {
            mSizeOfPayload = 0;
            mBufferOffsetCrc = SIZE_OF_PACKET_FRAME + mSizeOfPayload;
        } else {
            mSizeOfPayload = bufferSrc.length - SIZE_OF_PACKET_FRAME - SIZE_OF_CRC;
            mBufferOffsetCrc = SIZE_OF_PACKET_FRAME + mSizeOfPayload;
        }


        // Runs before any CRC rewrite, so a rejected buffer is left untouched. A buffer shorter
        // than 6 bytes gives a negative payload size above, but the size check rejects it first.
        validate();

        if (calculCrc)
            calculateCrc();
    }

    /**
     * Keeps the received CRC bytes as they are.
     */
    public Packet(byte[] bufferSrc) {
        this(bufferSrc, false);
    }

    /**
     * Returns packet length from the packet header
     *
     * @return Packet length as a single byte (unsigned)
     */
    public byte getLength() {
        return mBuffer[BUFFER_OFFSET_LENGTH];
    }

    /**
     * Returns the packet type from the packet header
     *
     * @return Packet type as a single byte (unsigned)
     */
    public byte getType() {
        return mBuffer[BUFFER_OFFSET_TYPE];
    }

    public byte getOptions() {
        return mBuffer[BUFFER_OFFSET_OPTIONS];
    }

    /**
     * @return mSizeOfPayload>0 then a copy of the payload otherwise null.
     */
    public byte[] getPayload() {
        return (mSizeOfPayload == 0) ? null : Arrays.copyOfRange(mBuffer, BUFFER_OFFSET_PAYLOAD, BUFFER_OFFSET_PAYLOAD + mSizeOfPayload);
    }

    public byte[] getCrc() {
        return Arrays.copyOfRange(mBuffer, mBufferOffsetCrc, mBufferOffsetCrc + SIZE_OF_CRC);
    }

    /**
     * Returns the internal array, so writes to it change this packet without updating the CRC.
     */
    public byte[] getBuffer() {
        return mBuffer;
    }

    /**
     * @return a string of the payload bytes, or "null" if there is no payload.
     */
    private String payloadToString() {
        String payload;
        if (mSizeOfPayload > 0) {
            StringBuilder sb = new StringBuilder();
            for (byte b : getPayload()) {
                sb.append(String.format("0x%02x ", b));
            }
            payload = sb.toString();
        } else {
            payload = "null";
        }
        return payload;
    }

    /**
     * The CRC is printed in stored order, low byte first, so a CRC of 0x1234 shows as 0x3412.
     */
    public String dump() {
        return String.format("Header/Length/Type: 0x%02x/0x%02x/0x%02x%n" +
                        "Options: 0x%02x%n" +
                        "Payload: %s%n" +
                        "CRC: 0x%02x%02x",
                mBuffer[0], mBuffer[1], mBuffer[2],
                mBuffer[3],
                payloadToString(),
                mBuffer[mBufferOffsetCrc], mBuffer[mBufferOffsetCrc + 1]);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : mBuffer) {
            sb.append(String.format("0x%02x ", b));
        }
        return sb.toString();
    }

    public int size() {
        return mBuffer.length;
    }

    public static final Parcelable.Creator<Packet> CREATOR
            = new Parcelable.Creator<Packet>() {
        @Override
        public Packet createFromParcel(Parcel in) {
            byte[] data = in.createByteArray();
            // Goes through validation again, so a malformed parcel throws
            // IllegalArgumentException. The CRC is kept as written.
            return new Packet(data);
        }

        @Override
        public Packet[] newArray(int size) {
            return new Packet[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the raw frame is written; payload size and CRC offset are rebuilt from its length
        // on read.
        dest.writeByteArray(mBuffer);
    }


    public enum Type {

        /**
         * Used to get device type from the watch
         */
        GET_DEVICE_TYPE_REQUEST(0x1),
        /**
         * Device type reply
         */
        GET_DEVICE_TYPE_RESPONSE(0x2),
        /**
         * Get version information request
         */
        GET_VERSION_INFO_REQUEST(0x3),
        /**
         * Version information reply
         */
        GET_VERSION_INFO_RESPONSE(0x4),
        /**
         * Write string to the watch
         */
        DRAW_CHARACTERS_MESSAGE(0x19),
        CONTROL_FULL_SCREEN(0x42),
        SET_VIBRATE_MODE(0x23),
        SET_RTC(0x26),
        WATCH_PROPERTY_OPERATION_REQUEST(0x30),
        WATCH_PROPERTY_OPERATION_RESPONSE(0x31),
        STATUS_CHANGE_EVENT(0x33),
        BUTTON_ENABLE(0x46),
        BUTTON_DISABLE(0x47),
        BUTTON_EVENT_MESSAGE(0x34),
        /**
         * Write external end user driven display LCD buffer
         */
        WRITE_LCD_BUFFER(0x40),
        /**
         * Write display LCD
         */
        UPDATE_LCD_DISPLAY(0x43),
        /**
         * Same code as BUTTON_ENABLE, so both constants produce the same type byte.
         */
        ENABLE_BUTTON(0x46),
        GET_BATTERY_STATUS_REQUEST(0x56),
        GET_BATTERY_STATUS_RESPONSE(0x57),
        SET_WIDGET_LIST_MESSAGE(0xa1),
        MUSIC_PLAYING_STATE(0x18);

        private byte mCode;

        Type(int code) {
            // Codes above 0x7f, such as 0xa1, keep their bit pattern but read as negative Java
            // bytes.
            mCode = (byte) code;
        }

        public byte getCode() {
            return mCode;
        }
    }
}
