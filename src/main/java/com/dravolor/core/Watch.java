/*
 * Holds a snapshot of one Bluetooth watch: address, name, bond state and Bluetooth type copied
 * from a BluetoothDevice, plus a connection state, a mode and a device type supplied by the
 * caller. The package-private constructors that take a device all go through update(), which
 * refreshes every field at once. Another constructor fills only address and name from a database
 * Entity. Parcelling writes seven fields in a fixed order that CREATOR reads back in the same
 * order; the BluetoothDevice reference is not written, so an unparcelled Watch has a null device.
 */
package com.dravolor.core;

import android.bluetooth.BluetoothDevice;
import android.content.Entity;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public final class Watch implements Parcelable {

    public final static int CONNECTION_STATE_CONNECTED = 1;
    public final static int CONNECTION_STATE_CONNECTING = 2;
    public final static int CONNECTION_STATE_CONNECTION_FAILED = 3;
    public final static int CONNECTION_STATE_DISCONNECTING = 4;
    public final static int CONNECTION_STATE_DISCONNECTION_FAILED = 5;
    public final static int CONNECTION_STATE_DISCONNECTED = 6;

    /**
     * These values equal the WatchMode constants; 3 is unassigned, so modeName rejects it.
     */
    public final static int MODE_IDLE = 0;
    public final static int MODE_APP = 1;
    public final static int MODE_NOTIFICATION = 2;
    public final static int MODE_UNKNOWN = 4;


    /**
     * Throws for any code outside 1 to 6, so toString throws if mConnectionState holds such a
     * value.
     */
    protected static String connectionStateName(int connectionState) {
        switch (connectionState) {
            case CONNECTION_STATE_DISCONNECTED:
                return "DISCONNECTED";
            case CONNECTION_STATE_CONNECTED:
                return "CONNECTED";
            case CONNECTION_STATE_CONNECTING:
                return "CONNECTING";
            case CONNECTION_STATE_DISCONNECTING:
                return "DISCONNECTING";
            case CONNECTION_STATE_CONNECTION_FAILED:
                return "CONNECTION_FAILED";
            case CONNECTION_STATE_DISCONNECTION_FAILED:
                return "DISCONNECTION_FAILED";
            default:
                throw new IllegalArgumentException("Unknown connection state code: " + connectionState);
        }
    }

    /**
     * Throws for any code other than 0, 1, 2 or 4, so toString throws on an unlisted mode.
     */
    protected static String modeName(int mode) {
        switch (mode) {
            case MODE_IDLE:
                return "MODE_IDLE";
            case MODE_APP:
                return "MODE_APP";
            case MODE_NOTIFICATION:
                return "MODE_NOTIFICATION";
            case MODE_UNKNOWN:
                return "MODE_UNKNOWN";
            default:
                throw new IllegalArgumentException("Unknown mode code: " + mode);
        }
    }

    /**
     * Unlike the two helpers above, an unknown type maps to a fallback label instead of throwing.
     */
    protected static String bluetoothTypeName(int type) {
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                return "BT_UNKNOWN";
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return "BT_CLASSIC";
            case BluetoothDevice.DEVICE_TYPE_LE:
                return "BT_LE";
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return "BT_DUAL";
            default:
                return "BT_WTF?";
        }
    }

    /**
     * Unknown bond codes also map to a fallback label, so this helper never throws.
     */
    protected static String bondStateName(int bondState) {
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                return "NOT_BONDED";
            case BluetoothDevice.BOND_BONDING:
                return "BONDING";
            case BluetoothDevice.BOND_BONDED:
                return "BONDED";
            default:
                return "BOND_WTF?";
        }
    }

    @Override
    public String toString() {
        return mAddress + "/" +
                mName +
                "/" + connectionStateName(mConnectionState) +
                "/" + modeName(mMode) +
                "/" + bondStateName(mBondState) +
                "/" + bluetoothTypeName(mBluetoothType);
    }


    String mAddress; // MAC

    String mName;

    int mBluetoothType; // see BluetoothDevice.DEVICE_TYPE_*

    /**
     * These field initializers are the values left in place by the Entity constructor.
     */
    int mBondState = BluetoothDevice.BOND_NONE; // see BluetoothDevice.BOND_*

    int mConnectionState = CONNECTION_STATE_DISCONNECTED; // see Watch.CONNECTION_STATE_*

    int mMode = MODE_UNKNOWN; // see WatchMode

    /**
     * Set only by the four-argument update; the shorter update overloads and constructors store 0.
     */
    int mDeviceType;

    /**
     * Not parcelled, so it is null after createFromParcel and after the Entity constructor.
     */
    BluetoothDevice mBluetoothDevice;

    /**
     * Used only by CREATOR, which then assigns every parcelled field.
     */
    private Watch() {
    }

    /**
     * All device-based constructors end here, so field extraction lives in update() alone.
     */
    Watch(BluetoothDevice device, int connectionState, int mode) {
        update(device, connectionState, mode);
    }

    Watch(BluetoothDevice device, int connectionState) {
        this(device, connectionState, MODE_UNKNOWN);
    }

    Watch(BluetoothDevice device) {
        this(device, CONNECTION_STATE_DISCONNECTED, MODE_UNKNOWN);
    }

    private static int getBluetoothType(BluetoothDevice device) {
        // BluetoothDevice.getType() exists only from API 18, so older platforms report every
        // device as classic.
        if (Build.VERSION.SDK_INT >= 18) {
            return device.getType();
        } else {
            return BluetoothDevice.DEVICE_TYPE_CLASSIC;
        }
    }

    protected void update(BluetoothDevice device, int connectionState, int mode, int watchType) {
        mBluetoothDevice = device;

        mAddress = device.getAddress();
        // A missing device name is stored as an empty string, so toString and the parcel never
        // carry a null name from this path.
        mName = device.getName() != null ? device.getName() : "";
        mBondState = device.getBondState();
        mBluetoothType = getBluetoothType(device);

        mConnectionState = connectionState;
        mMode = mode;
        mDeviceType = watchType;
    }

    protected void update(BluetoothDevice device, int connectionState, int mode) {
        // Device type defaults to 0 when the caller does not give one.
        update(device, connectionState, mode, 0);
    }

    protected void update(BluetoothDevice device, int connectionState) {
        update(device, connectionState, MODE_UNKNOWN);
    }

    /**
     * Only address and name are set; bond state stays BOND_NONE, connection state DISCONNECTED,
     * mode UNKNOWN, Bluetooth type and device type 0, and the device null.
     */
    Watch(Entity watchInDb) {
        this.mAddress = watchInDb.getEntityValues().getAsString("address");
        this.mName = watchInDb.getEntityValues().getAsString("name");
    }

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    public int getBluetoothType() {
        return mBluetoothType;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public byte[] getVersionInfo() {
        return null;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public int getBondState() {
        return mBondState;
    }

    public int getMode() {
        return mMode;
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel exactly, or fields
        // land in the wrong members.
        out.writeString(mAddress);
        out.writeString(mName);
        out.writeInt(mBluetoothType);
        out.writeInt(mBondState);
        out.writeInt(mConnectionState);
        out.writeInt(mMode);
        out.writeInt(mDeviceType);
    }

    public static final Parcelable.Creator<Watch> CREATOR
            = new Parcelable.Creator<Watch>() {
        public Watch createFromParcel(Parcel in) {
            Watch watch = new Watch();
            watch.mAddress = in.readString();
            watch.mName = in.readString();
            watch.mBluetoothType = in.readInt();
            watch.mBondState = in.readInt();
            watch.mConnectionState = in.readInt();
            watch.mMode = in.readInt();
            watch.mDeviceType = in.readInt();
            return watch;
        }

        public Watch[] newArray(int size) {
            return new Watch[size];
        }
    };
}
