package com.dravolor.core;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dravolor.core.MetaContract.InstantiatedWidgets;
import com.dravolor.protocol.Packet;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.android.Host;
import standin.watch.StandInWatch;

/**
 * MetaService started as Android starts it, bound through its action, and, on demand, connected
 * to the stand-in watch.
 */
public class ConnectedService {
    public final Application app;
    public final StandInWatch watch;
    public IMWService service;

    public ConnectedService() {
        Host.newProcess();
        app = RuntimeEnvironment.getApplication();
        watch = StandInWatch.switchOn(app);
        Host.startService(MetaService.class, "com.dravolor.core.IMWService");
        app.bindService(new Intent("com.dravolor.core.IMWService"), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IMWService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.waitUntil("the default layout", () -> service != null
                && count(InstantiatedWidgets.query(app.getContentResolver())) == 11);
    }

    public static int count(android.database.Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Pairs the watch, waits until it got the widget list, then forgets what it got. */
    public ConnectedService connect() throws Exception {
        service.pair(watch.getDevice());
        Host.waitUntil("the widget list", () ->
                !watch.getReceived(Packet.Type.SET_WIDGET_LIST_MESSAGE).isEmpty());
        Host.waitUntil("the version answer", () -> !watch.getReceived(Packet.Type.UPDATE_LCD_DISPLAY).isEmpty());
        Thread.sleep(300);
        Host.idle();
        watch.clearReceived();
        return this;
    }

    /** Waits until the watch got a notification: its 48 buffer rows, a vibration, the screen. */
    public List<Packet> waitForNotification() {
        Host.waitUntil("a notification", () -> {
            for (Packet packet : watch.getReceived(Packet.Type.UPDATE_LCD_DISPLAY)) {
                if (packet.getOptions() == 2) {
                    return true;
                }
            }
            return false;
        });
        final List<Packet> rows = new java.util.ArrayList<Packet>();
        for (Packet packet : watch.getReceived(Packet.Type.WRITE_LCD_BUFFER)) {
            if (packet.getOptions() == 2) {
                rows.add(packet);
            }
        }
        return rows;
    }
}
