package com.dravolor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;

import com.dravolor.core.MetaContract.InstantiatedWidgets;
import com.dravolor.core.MetaContract.Notifications;
import com.dravolor.core.MetaContract.Watches;
import com.dravolor.protocol.Packet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.android.Host;
import standin.watch.StandInWatch;

@RunWith(RobolectricTestRunner.class)
public class MetaServiceTest {
    private Application mApp;
    private StandInWatch mWatch;
    private IMWService mService;

    static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mWatch = StandInWatch.switchOn(mApp);
        Host.startService(MetaService.class, "com.dravolor.core.IMWService");
        mApp.bindService(new Intent("com.dravolor.core.IMWService"), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IMWService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.waitUntil("the default layout", () -> mService != null
                && count(InstantiatedWidgets.query(mApp.getContentResolver())) == 11);
    }

    @Test
    public void startFillsTheTables() {
        assertEquals(14, count(MetaContract.Widgets.query(mApp.getContentResolver(), null, null, null)));
        assertEquals(6, count(mApp.getContentResolver().query(Notifications.CONTENT_URI, null, null, null, null)));
    }

    @Test
    public void pairConnectsAndTheWatchIsAskedAndTold() throws Exception {
        mService.pair(mWatch.getDevice());
        Host.waitUntil("connected", () -> mService.getConnectionState() == 2);
        Host.waitUntil("the version answer is stored", () ->
                "1.2.3".equals(Watches.getFirmwareVersion(mApp.getContentResolver(), StandInWatch.ADDRESS)));
        Host.waitUntil("the widget list", () -> !mWatch.getReceived(Packet.Type.SET_WIDGET_LIST_MESSAGE).isEmpty());
        for (Packet.Type type : new Packet.Type[] {Packet.Type.GET_DEVICE_TYPE_REQUEST,
                Packet.Type.GET_BATTERY_STATUS_REQUEST, Packet.Type.GET_VERSION_INFO_REQUEST,
                Packet.Type.SET_RTC, Packet.Type.UPDATE_LCD_DISPLAY,
                Packet.Type.WATCH_PROPERTY_OPERATION_REQUEST}) {
            assertFalse(type.toString(), mWatch.getReceived(type).isEmpty());
        }
        assertEquals(22, mWatch.getReceived(Packet.Type.SET_WIDGET_LIST_MESSAGE).get(0).getPayload().length);
        Host.waitUntil("the battery answer is stored", () ->
                MetaContract.BatteryStatus.getLatestChargePercentage(mApp.getContentResolver()) == 80);

        mService.disconnect();
        Host.waitUntil("disconnected", () -> mService.getConnectionState() == 6);

        mService.unpair(mService.getPairedWatch());
        Host.idle();
        assertFalse(mService.hasPairedWatch());
        assertFalse(mWatch.isBonded());
    }
}
