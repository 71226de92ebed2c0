package com.dravolor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dravolor.core.MetaContract.Notifications;
import com.dravolor.core.MetaContract.Watches;
import com.dravolor.protocol.Packet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.HostRunner;

import standin.android.Host;
import standin.watch.StandInWatch;

@RunWith(HostRunner.class)
public class MetaServiceTest {
    @After
    public void tearDown() {
        Host.endProcess();
    }


    @Test
    public void startFillsTheTables() {
        ConnectedService s = new ConnectedService();
        assertEquals(14, ConnectedService.count(MetaContract.Widgets.query(s.app.getContentResolver(), null, null, null)));
        assertEquals(6, ConnectedService.count(s.app.getContentResolver().query(Notifications.CONTENT_URI, null, null, null, null)));
        // No Twitter sign-in: its monitor stays off.
        assertFalse(com.dravolor.monitor.TwitterMonitor.getInstance(s.app).isStarted());
    }

    @Test
    public void pairConnectsAndTheWatchIsAskedAndTold() throws Exception {
        ConnectedService s = new ConnectedService();
        IMWService service = s.service;
        StandInWatch watch = s.watch;
        service.pair(watch.getDevice());
        Host.waitUntil("connected", () -> service.getConnectionState() == 2);
        // The stored watch keeps its bond state apart from its connection state.
        final android.database.Cursor stored = Watches.query(s.app.getContentResolver(), StandInWatch.ADDRESS);
        stored.moveToFirst();
        assertEquals(android.bluetooth.BluetoothDevice.BOND_BONDED,
                stored.getInt(stored.getColumnIndexOrThrow(Watches.BOND_STATE)));
        stored.close();
        Host.waitUntil("the version answer is stored", () ->
                "1.2.3".equals(Watches.getFirmwareVersion(s.app.getContentResolver(), StandInWatch.ADDRESS)));
        Host.waitUntil("the widget list", () -> !watch.getReceived(Packet.Type.SET_WIDGET_LIST_MESSAGE).isEmpty());
        for (Packet.Type type : new Packet.Type[] {Packet.Type.GET_DEVICE_TYPE_REQUEST,
                Packet.Type.GET_BATTERY_STATUS_REQUEST, Packet.Type.GET_VERSION_INFO_REQUEST,
                Packet.Type.SET_RTC, Packet.Type.UPDATE_LCD_DISPLAY,
                Packet.Type.WATCH_PROPERTY_OPERATION_REQUEST}) {
            assertFalse(type.toString(), watch.getReceived(type).isEmpty());
        }
        assertEquals(22, watch.getReceived(Packet.Type.SET_WIDGET_LIST_MESSAGE).get(0).getPayload().length);
        Host.waitUntil("the battery answer is stored", () ->
                MetaContract.BatteryStatus.getLatestChargePercentage(s.app.getContentResolver()) == 80);

        service.disconnect();
        Host.waitUntil("disconnected", () -> service.getConnectionState() == 6);

        service.unpair(service.getPairedWatch());
        Host.idle();
        assertFalse(service.hasPairedWatch());
        assertFalse(watch.isBonded());
    }

    @Test
    public void anEndedServiceLetsGoOfTheWatchAndOfWhatItListenedTo() throws Exception {
        ConnectedService s = new ConnectedService().connect();
        Host.endProcess();
        Host.waitUntil("disconnected", () -> !s.watch.isConnected());
        assertTrue(shadowOf(s.app.getContentResolver())
                .getContentObservers(MetaContract.InstantiatedWidgets.CONTENT_URI).isEmpty());
        for (org.robolectric.shadows.ShadowApplication.Wrapper receiver : shadowOf(s.app).getRegisteredReceivers()) {
            assertFalse(receiver.intentFilter.hasAction("com.meta.watch.action.SETTINGS_CHANGED"));
            assertFalse(receiver.intentFilter.hasAction("com.meta.watch.action.SEND_PACKETS"));
        }
    }
}
