/*
 * Moves protocol packets between the app and a watch over the Bluetooth socket of an
 * SppConnection, using two threads started by initialize(). The read thread blocks on
 * PacketInputStream and hands each packet to the handler as a Message. The write thread drains a
 * queue that sendPacket fills from any thread, so only it touches the output stream. shutdown()
 * interrupts both threads. The state, event and name accessors hold no data and return fixed
 * values.
 */
package com.dravolor.core;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGE;
import static com.dravolor.util.LogUtils.makeLogTag;

import android.os.Handler;
import android.os.Message;

import com.dravolor.protocol.Packet;
import com.dravolor.protocol.PacketBuilder;
import com.dravolor.protocol.PacketInputStream;
import com.dravolor.protocol.PacketOutputStream;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 *
 * Implementation of watch protocol over SPP profile.
 *
 * TODO Communication parameters: packet frequency,
 * maximum number of bytes in a packet, delay before sending a packet, etc.
 *
 */
public class SppCommunication implements WatchCommunication {

    private final static String TAG = makeLogTag(SppCommunication.class);

    /**
     * Filled by sendPacket on any thread and emptied in FIFO order by the write thread alone. Its
     * capacity is Integer.MAX_VALUE, so adding does not block.
     */
    private BlockingQueue<Packet> mWriteQueue = new LinkedBlockingDeque<Packet>();

    // Bluetooth connection
    private SppConnection mConnection;

    // Packet input stream
    private PacketInputStream mPacketInput;

    // Packet output stream
    private PacketOutputStream mPacketOutput;

    // Read thread
    private Thread mReadThread;

    // Write thread
    private Thread mWriteThread;

    // Handler instance
    private Handler mHandler;

    /**
     * initialize() takes the socket from this connection, so it has to run after the connection
     * has set its socket.
     */
    SppCommunication(SppConnection connection, Handler handler) {
        mConnection = connection;
        mHandler = handler;
    }

    @Override
    public void initialize() throws IOException {
        LOGD(TAG, "Initializing communication...");

        setState(2);

        mPacketInput = new PacketInputStream(mConnection.getBluetoothSocket());
        mPacketOutput = new PacketOutputStream(mConnection.getBluetoothSocket());

        // New threads are made on each initialize(). The queue is cleared after they start, so a
        // packet queued before this call is dropped unless the write thread has already taken it.
        mReadThread = new Thread(mReadRunnable);
        mWriteThread = new Thread(mWriteRunnable);

        mReadThread.start();
        mWriteThread.start();

        // Clear queue
        mWriteQueue.clear();

        // XXX send some commands right after connection
        sendPacket(PacketBuilder.buildGetDeviceTypeRequest());
        // These startup packets go through the same queue and are written in the order they are
        // added.
        sendPacket(PacketBuilder.buildGetBatteryStatusMessage());
        sendPacket(PacketBuilder.buildGetVersionInfoRequest());
        sendPacket(PacketBuilder.buildSetRtc(new Date()));
        sendPacket(PacketBuilder.buildUpdateLcdDisplay(0, 0, 0));
    }

    @Override
    public void shutdown() {
        LOGD(TAG, "Shutdown communication...");

        // Interrupting the write thread ends it at its sleep or take(). Each field is nulled, so a
        // second shutdown() skips both blocks.
        if (mWriteThread != null) {
            mWriteThread.interrupt();
            mWriteThread = null;
        }

        if (mReadThread != null) {
            mReadThread.interrupt();
            mReadThread = null;
        }
    }

    @Override
    public void sendPacket(Packet packet) {
        // Returns at once; the packet is written later by the write thread after the packets
        // queued before it.
        mWriteQueue.add(packet);
    }

    private Runnable mReadRunnable = new Runnable() {
        @Override
        public void run() {
            LOGD(TAG, "Starting read thread...");

            // The loop ends only when readPacket throws IOException. Each packet read before that
            // is forwarded through processEvent.
            boolean isRunning = true;
            while (isRunning) {
                try {
                    Packet packet = mPacketInput.readPacket();

                    LOGD(TAG, "Packet received: " + packet);

                    // Packet received
                    processEvent(144, packet);
                } catch (IOException e) {
                    LOGD(TAG, "Failed to read: " + e);
                    isRunning = false;
                }
            }
        }
    };

    private Runnable mWriteRunnable = new Runnable() {
        @Override
        public void run() {
            LOGD(TAG, "Starting write thread...");
            boolean isRunning = true;
            while (isRunning) {
                try {
                    // The pause before every take() spaces writes at least 25 ms apart. For
                    // example, the five startup packets need at least 125 ms to leave the queue.
                    Thread.sleep(25);

                    Packet cyPacket = mWriteQueue.take();
                    try {
                        // Code 145 is reported before flush(). processEvent forwards only code
                        // 144, so the sent and failed reports reach no handler.
                        mPacketOutput.writePacket(cyPacket);

                        // Packet sent
                        processEvent(145, cyPacket);

                        mPacketOutput.flush();

                        LOGD(TAG, "Packet sent: " + cyPacket);
                    } catch (IOException e) {
                        LOGE(TAG, "Failed to send packet: " + e);

                        // Packet send failed
                        processEvent(146, cyPacket);
                        // After a failed write this thread stops. Packets already queued or added
                        // later stay in the queue unwritten.
                        isRunning = false;
                    }
                } catch (InterruptedException e) {
                    // Reached when shutdown() interrupts the sleep or the blocking take(). The
                    // packet being written at that moment, if any, has already finished.
                    isRunning = false;
                }
            }
        }
    };

    /* State and event accessors are no-ops */

    @Override
    public void setState(int newState) {
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public void setEvent(int newEvent) {
    }

    @Override
    public int getEvent() {
        return 0;
    }

    @Override
    public void processEvent(int event, Packet data) {
        // Only received packets are passed to the handler
        if (event == 144) {
            // The handler receives what = 144 with the packet in obj and handles it on its own
            // looper thread, not the read thread.
            Message msg = Message.obtain();
            assert (msg != null);
            msg.obj = data;
            msg.what = 144;

            mHandler.sendMessage(msg);
        }
    }

    @Override
    public String getStateName(int state) {
        return null;
    }

    @Override
    public String getEventName(int event) {
        return null;
    }

}
