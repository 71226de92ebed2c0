/*
 * Resolves the watch recorded by the app's MetaContract.Watches provider into a BluetoothDevice.
 * The address from the first row is passed to the default Bluetooth adapter. Static methods take a
 * Context per call, while the singleton keeps the Context from its first getInstance call. The
 * instance version also remembers the last device it found. WatchQuery supplies the projection and
 * the matching column indexes.
 */
package com.dravolor.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.dravolor.core.MetaContract;

public class WatchUtils {

    private static String TAG = LogUtils.makeLogTag(WatchUtils.class);

    private static WatchUtils sInstance;

    private Context mContext;
    private BluetoothDevice mWatch;

    private WatchUtils(Context context) {
        this.mContext = context;
    }

    /**
     * Only the context from the first call is kept; later contexts are ignored.
     */
    public static WatchUtils getInstance(Context cotext) {
        if (sInstance == null) {
            sInstance = new WatchUtils(cotext);
        }
        return sInstance;
    }

    public static BluetoothDevice getPairedWatch(Context context) {
        ContentResolver resolver = context.getContentResolver();
        final Cursor c = MetaContract.Watches.query(resolver, WatchQuery.ADDRESS_PROJECTION, null, null);
        BluetoothDevice watch = null;
        // Only the first row is used, and null is returned when the provider has no watch rows.
        if (c.moveToNext()) {
            String address = c.getString(WatchQuery.ADDRESS);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            watch = adapter.getRemoteDevice(address);
        }
        c.close();
        return watch;
    }

    /**
     * When the query finds no row, this returns the device stored by an earlier call, which is
     * still null if no watch has been found yet.
     */
    public BluetoothDevice getPairedWatch() {
        ContentResolver resolver = mContext.getContentResolver();
        final Cursor c = MetaContract.Watches.query(resolver, WatchQuery.ADDRESS_PROJECTION, null, null);
        if (c.moveToNext()) {
            String address = c.getString(WatchQuery.ADDRESS);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            mWatch = adapter.getRemoteDevice(address);
        }
        c.close();
        return mWatch;
    }

    /**
     * True when the provider holds at least one watch row. The address itself is not checked.
     */
    public static boolean hasPairedWatch(Context context) {
        ContentResolver resolver = context.getContentResolver();
        final Cursor c = MetaContract.Watches.query(resolver, WatchQuery.ADDRESS_PROJECTION, null, null);
        boolean hasWatch = c.getCount() > 0;
        c.close();
        return hasWatch;
    }

    private interface WatchQuery {
        String[] ADDRESS_PROJECTION = {
                "_id",
                "address"
        };

        /**
         * These indexes must follow the order of ADDRESS_PROJECTION.
         */
        int _ID = 0;
        int ADDRESS = 1;
    }

}
