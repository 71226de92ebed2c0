package standin.watch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.dravolor.protocol.Packet;
import com.dravolor.protocol.PacketInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the watch, a device: a Bluetooth device bonded to the phone that takes an RFCOMM
 * connection on channel 1, keeps the frames the app writes (read with the app's own
 * PacketInputStream), answers the app's version, device type and battery requests, and sends the
 * events a watch sends. The Bluetooth stack's part (the ACL broadcasts on connect and close, the
 * bond) is played by the shadows below, which robolectric.properties names.
 */
public class StandInWatch {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "DravoLor Watch";

    private static StandInWatch sInstance;

    private final Context mContext;
    private final List<Packet> mReceived = Collections.synchronizedList(new ArrayList<Packet>());
    private volatile BluetoothSocket mSocket;
    private volatile boolean mBonded;

    /** The version the watch reports: a build of 6 characters, then major, minor, revision. */
    private static final String BUILD = "100001";
    private static final int[] VERSION = {1, 2, 3};
    /** The battery: 80%, not charging. */
    private static final int BATTERY_PERCENT = 80;

    private StandInWatch(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Switches the watch on: the adapter is on and reports it as a bonded device.
     */
    public static synchronized StandInWatch switchOn(Context context) {
        sInstance = new StandInWatch(context);
        sInstance.mBonded = true;
        final ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setState(BluetoothAdapter.STATE_ON);
        final Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        bonded.add(sInstance.getDevice());
        adapter.setBondedDevices(bonded);
        return sInstance;
    }

    public static StandInWatch get() {
        return sInstance;
    }

    public BluetoothDevice getDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    public boolean isBonded() {
        return mBonded;
    }

    public boolean isConnected() {
        return mSocket != null && mSocket.isConnected();
    }

    /** The frames the app wrote since the watch was switched on, in order. */
    public List<Packet> getReceived() {
        synchronized (mReceived) {
            return new ArrayList<Packet>(mReceived);
        }
    }

    public List<Packet> getReceived(Packet.Type type) {
        final List<Packet> packets = new ArrayList<Packet>();
        for (final Packet packet : getReceived()) {
            if (packet.getType() == type.getCode()) {
                packets.add(packet);
            }
        }
        return packets;
    }

    public void clearReceived() {
        mReceived.clear();
    }

    /** Sends a frame to the app, as the watch does. */
    public void send(Packet packet) throws IOException {
        final OutputStream out = shadowOf(mSocket).getInputStreamFeeder();
        out.write(packet.getBuffer());
        out.flush();
    }

    /** A button press that the app enabled, carrying its code. */
    public void sendButtonEvent(int code) throws IOException {
        send(new Packet(Packet.Type.BUTTON_EVENT_MESSAGE, (byte) 0, new byte[] {3, 0, 0, 0x34, (byte) code}));
    }

    /** A change of the watch's mode or page; options carry the page in bits 4-5. */
    public void sendStatusChangeEvent(int options, int event) throws IOException {
        send(new Packet(Packet.Type.STATUS_CHANGE_EVENT, (byte) options, new byte[] {(byte) event}));
    }

    private void answer(Packet request) throws IOException {
        final byte type = request.getType();
        if (type == Packet.Type.GET_VERSION_INFO_REQUEST.getCode()) {
            final byte[] payload = new byte[9];
            for (int i = 0; i < 6; i++) {
                payload[i] = (byte) BUILD.charAt(i);
            }
            for (int i = 0; i < 3; i++) {
                payload[6 + i] = (byte) VERSION[i];
            }
            send(new Packet(Packet.Type.GET_VERSION_INFO_RESPONSE, (byte) 0, payload));
        } else if (type == Packet.Type.GET_DEVICE_TYPE_REQUEST.getCode()) {
            send(new Packet(Packet.Type.GET_DEVICE_TYPE_RESPONSE, (byte) 0, new byte[] {2}));
        } else if (type == Packet.Type.GET_BATTERY_STATUS_REQUEST.getCode()) {
            send(new Packet(Packet.Type.GET_BATTERY_STATUS_RESPONSE, (byte) 0,
                    new byte[] {0, 0, (byte) BATTERY_PERCENT}));
        }
    }

    private void onConnected(final BluetoothSocket socket) {
        mSocket = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final PacketInputStream in =
                            new PacketInputStream(shadowOf(socket).getOutputStreamSink());
                    while (true) {
                        final Packet packet = in.readPacket();
                        mReceived.add(packet);
                        answer(packet);
                    }
                } catch (IOException e) {
                    // The link is gone.
                }
            }
        }, "StandInWatch").start();
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
    }

    private void onClosed(BluetoothSocket socket) {
        if (socket == mSocket) {
            broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        }
    }

    /** The watch goes out of range: the link drops without the app asking. */
    public void dropLink() throws IOException {
        final BluetoothSocket socket = mSocket;
        mSocket = null;
        shadowOf(socket).getInputStreamFeeder().close();
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }

    private void broadcast(String action) {
        mContext.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, getDevice()));
    }

    private void unbond() {
        mBonded = false;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
        mContext.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, getDevice())
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDED));
    }

    private static boolean isWatch(BluetoothDevice device) {
        return sInstance != null && ADDRESS.equals(device.getAddress());
    }

    /** The Bluetooth stack's side of the watch's device. */
    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        @org.robolectric.annotation.RealObject
        private BluetoothDevice mDevice;

        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
            if (channel != 1 || !isWatch(mDevice)) {
                throw new IOException("No RFCOMM service on channel " + channel);
            }
            return Shadow.newInstanceOf(BluetoothSocket.class);
        }

        @Override
        @Implementation
        protected String getName() {
            return isWatch(mDevice) ? NAME : super.getName();
        }

        @Override
        @Implementation
        protected int getBondState() {
            return isWatch(mDevice) && sInstance.mBonded
                    ? BluetoothDevice.BOND_BONDED : super.getBondState();
        }

        @Override
        @Implementation
        protected boolean removeBond() {
            if (isWatch(mDevice)) {
                sInstance.unbond();
                return true;
            }
            return super.removeBond();
        }
    }

    /** The Bluetooth stack's side of an RFCOMM socket to the watch. */
    @Implements(BluetoothSocket.class)
    public static class SocketShadow extends ShadowBluetoothSocket {
        @org.robolectric.annotation.RealObject
        private BluetoothSocket mSocket;

        @Override
        @Implementation
        protected void connect() throws IOException {
            super.connect();
            sInstance.onConnected(mSocket);
        }

        @Override
        @Implementation
        protected void close() throws IOException {
            super.close();
            sInstance.onClosed(mSocket);
        }
    }
}
