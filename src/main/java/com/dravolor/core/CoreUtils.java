/*
 * Sends packets to receivers inside this app through LocalBroadcastManager: they travel as a
 * parcelable list extra on an intent with a fixed action, so a receiver must register for that
 * action and read that extra key.
 */
package com.dravolor.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravolor.protocol.Packet;

import java.util.ArrayList;

public class CoreUtils {
    /**
     * Broadcasts packets with Local Broadcast Manager
     */
    public static void broadcastPackets(Context context, ArrayList<Packet> packets) {
        Intent intent = new Intent("com.meta.watch.action.SEND_PACKETS");
        intent.putParcelableArrayListExtra("com.meta.watch.extra.PACKETS", packets);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }
}
