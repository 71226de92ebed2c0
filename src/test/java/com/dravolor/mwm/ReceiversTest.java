package com.dravolor.mwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.provider.CalendarContract;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.dravolor.monitor.MonitorsTest;
import com.dravolor.mwm.adapters.InfoWidgetToAdd;
import com.dravolor.mwm.adapters.WatchPageAdapter;
import com.dravolor.mwm.settings.CalendarWidgetSetActivity;
import com.dravolor.protocol.Packet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.HostRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import standin.android.CalendarStandIn;
import standin.android.GmailStandIn;
import standin.android.Host;

/** What reaches the watch from the phone while the app runs, and the widgets' bitmaps. */
@RunWith(HostRunner.class)
public class ReceiversTest {
    private App s;

    @After
    public void tearDown() {
        Host.endProcess();
    }

    public static Intent sms(String number, String text) {
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {MonitorsTest.smsPdu(number, text)})
                .putExtra("format", "3gpp");
    }

    /** The watch showed its buffer: the rows it got for it, then the screen's mode. */
    private int screen(int buffer) {
        Host.waitUntil("the screen", () -> {
            for (Packet packet : s.watch.getReceived(Packet.Type.UPDATE_LCD_DISPLAY)) {
                if ((packet.getOptions() & 0xff) == buffer) {
                    return true;
                }
            }
            return false;
        });
        int rows = 0;
        for (Packet packet : s.watch.getReceived(Packet.Type.WRITE_LCD_BUFFER)) {
            if (packet.getOptions() == buffer) {
                rows += 2;
            }
        }
        return rows;
    }

    @Test
    public void smsShowsOnTheWatch() throws Exception {
        s = new App().connect();
        s.app.sendBroadcast(sms("5551234", "Hello"));
        assertEquals(96, screen(2));
        assertEquals(1, s.watch.getReceived(Packet.Type.SET_VIBRATE_MODE).size());
    }

    @Test
    public void aCallRingsOnTheWatchUntilItEnds() throws Exception {
        s = new App().connect();
        final TelephonyManager telephony =
                (TelephonyManager) s.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        s.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
        assertEquals(96, screen(2));
        // The number, white on the black band of rows 76 to 91.
        final byte[] call = new byte[96 * 12];
        for (Packet packet : s.watch.getReceived(Packet.Type.WRITE_LCD_BUFFER)) {
            final byte[] rows = packet.getPayload();
            if (packet.getOptions() != 2) {
                continue;
            }
            System.arraycopy(rows, 1, call, rows[0] * 12, 12);
            System.arraycopy(rows, 14, call, rows[13] * 12, 12);
        }
        assertTrue(App.showsLightText(call, 96, 0, 76, 96, 92));
        Host.waitUntil("the second vibration", () ->
                s.watch.getReceived(Packet.Type.SET_VIBRATE_MODE).size() >= 2, 5000);

        // The watch dismisses the call: the phone hangs up, the watch goes back to its pages.
        s.watch.sendStatusChangeEvent(0, 1);
        Host.waitUntil("the call ended", () ->
                telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE);
        screen(0xa0);
        s.settle();
        final int vibrations = s.watch.getReceived(Packet.Type.SET_VIBRATE_MODE).size();
        Thread.sleep(2500);
        assertEquals(vibrations, s.watch.getReceived(Packet.Type.SET_VIBRATE_MODE).size());
    }

    @Test
    public void anEventStartingNowAlertsTheWatch() throws Exception {
        CalendarStandIn.install();
        s = new App().connect();
        final ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, "Dentist");
        event.put(CalendarContract.Events.DTSTART, System.currentTimeMillis() + 1500);
        event.put(CalendarContract.Events.DTEND, System.currentTimeMillis() + 3600000);
        s.app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        Host.idle();
        Host.fireAlarm(intent -> "MWM_Calendar_Event".equals(intent.getAction()));
        assertEquals(96, screen(2));
    }

    @Test
    public void theMusicPlayersTrackAndTheWatchsButtons() throws Exception {
        s = new App().connect();
        s.app.sendBroadcast(new Intent("com.android.music.playstatechanged")
                .putExtra("track", "Song").putExtra("artist", "Band").putExtra("playing", true));
        assertEquals(48, screen(3));
        Host.waitUntil("the play state", () ->
                !s.watch.getReceived(Packet.Type.MUSIC_PLAYING_STATE).isEmpty());
        assertEquals(1, s.watch.getReceived(Packet.Type.MUSIC_PLAYING_STATE).get(0).getOptions());

        final AudioManager audio = (AudioManager) s.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        s.watch.sendButtonEvent(1);
        Host.waitUntil("volume up", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6);
        s.watch.sendButtonEvent(2);
        Host.waitUntil("volume down", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
        s.watch.sendButtonEvent(4);
        Host.waitUntil("mute", () -> audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void timeChangesSetTheWatchsClock() throws Exception {
        s = new App().connect();
        s.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Host.waitUntil("the clock", () -> s.watch.getReceived(Packet.Type.SET_RTC).size() == 1);
        s.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        Host.waitUntil("the clock again", () -> s.watch.getReceived(Packet.Type.SET_RTC).size() == 2);
    }

    /** Adds the widget of the type to the empty cell 0 of the third page; returns its id. */
    private int addWidget(int type, Intent result) {
        final Activity watchTab = s.tab(0);
        App.swipe(watchTab.findViewById(R.id.wp1_left_top), 100);
        App.swipe(watchTab.findViewById(R.id.wp2_left_top), 100);
        App.swipe(watchTab.findViewById(R.id.wp3_left_top), 0);
        final ActivityController<AddWidget_Activity> add = s.open(AddWidget_Activity.class);
        final ListView list = (ListView) add.get().findViewById(R.id.list_wp1);
        for (int i = 0; i < list.getCount(); i++) {
            final InfoWidgetToAdd widget = (InfoWidgetToAdd) list.getItemAtPosition(i);
            if (widget.widgetType == type && widget.formType == 1) {
                list.performItemClick(null, i, i);
            }
        }
        if (result != null) {
            final Intent picker = shadowOf(add.get()).getNextStartedActivityForResult().intent;
            shadowOf(add.get()).receiveResult(picker, Activity.RESULT_OK, result);
        }
        assertTrue(add.get().isFinishing());
        s.back(add);
        return 2 * 4 + 17;
    }

    @Test
    public void batteryWidgetFollowsThePhonesBattery() throws Exception {
        s = new App().connect();
        final int id = addWidget(5, null);
        battery(50);
        Host.waitUntil("the bitmap", () -> s.widgetBitmap(id).length == 48 * 6);
        final byte[] half = s.widgetBitmap(id);
        s.watch.clearReceived();
        battery(90);
        Host.waitUntil("the new bitmap", () -> s.widgetBitmap(id).length == 48 * 6);
        assertFalse(Arrays.equals(half, s.widgetBitmap(id)));
    }

    private void battery(int level) {
        s.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        Host.idle();
    }

    @Test
    public void gmailWidgetShowsTheAccountsUnreadMail() throws Exception {
        final GmailStandIn gmail = GmailStandIn.install();
        gmail.setUnread("me@example.com", 3);
        s = new App().connect();
        final Intent account = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com");
        final int id = addWidget(6, account);
        assertEquals("example.com", WatchPageAdapter.widgetSettings[2][0][2]);
        Host.waitUntil("the bitmap", () -> s.widgetBitmap(id).length == 48 * 6);
        final byte[] three = s.widgetBitmap(id);

        // The cell's Settings choose the account again: the new count is drawn.
        gmail.setUnread("me@example.com", 12);
        s.watch.clearReceived();
        final Activity watchTab = s.tab(0);
        App.swipe(watchTab.findViewById(R.id.wp3_left_top), 0);
        TabsTest.clickItem(2);
        final Intent picker = shadowOf(watchTab).getNextStartedActivityForResult().intent;
        shadowOf(watchTab).receiveResult(picker, Activity.RESULT_OK, account);
        Host.waitUntil("the new bitmap", () -> s.widgetBitmap(id).length == 48 * 6);
        assertFalse(Arrays.equals(three, s.widgetBitmap(id)));
    }

    /** The calendar widget's settings are saved: the widget is drawn again. */
    private byte[] saveCalendarSettings() {
        s.watch.clearReceived();
        App.swipe(s.tab(0).findViewById(R.id.wp1_left_bottom), 0);
        TabsTest.clickItem(2);
        final ActivityController<CalendarWidgetSetActivity> settings =
                s.open(CalendarWidgetSetActivity.class);
        settings.get().findViewById(R.id.showNextEvents).performClick();
        settings.get().findViewById(R.id.save_button).performClick();
        s.back(settings);
        // The calendar widget of the first page, cell 2.
        Host.waitUntil("the bitmap", () -> s.widgetBitmap(2 + 17).length == 48 * 6);
        return s.widgetBitmap(2 + 17);
    }

    @Test
    public void calendarWidgetShowsTheNextEvent() throws Exception {
        CalendarStandIn.install();
        s = new App().connect();
        final byte[] empty = saveCalendarSettings();
        assertEquals("false", WatchPageAdapter.widgetSettings[0][2][0]);
        final ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, "Dentist");
        event.put(CalendarContract.Events.DTSTART, System.currentTimeMillis() + 3600000);
        event.put(CalendarContract.Events.DTEND, System.currentTimeMillis() + 7200000);
        s.app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        final byte[] next = saveCalendarSettings();
        assertFalse(Arrays.equals(empty, next));
        // The event's day, white on the black header of rows 0 to 11.
        assertTrue(App.showsLightText(next, 48, 0, 0, 48, 12));
    }
}
