package com.dravolor.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Process;
import android.provider.CalendarContract;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.dravolor.controller.impl.ApplicationControllerImpl;
import com.dravolor.core.ConnectedService;
import com.dravolor.core.MetaContract.Notifications;
import com.dravolor.protocol.Packet;
import com.dravolor.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import standin.HostRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.android.CalendarStandIn;
import standin.android.Host;
import standin.android.MusicPlayerStandIn;

@RunWith(HostRunner.class)
public class MonitorsTest {
    @After
    public void tearDown() {
        Host.endProcess();
    }

    private ConnectedService s;

    @Before
    public void setUp() throws Exception {
        CalendarStandIn.install();
        s = new ConnectedService().connect();
    }

    /** An SMS-DELIVER PDU from the number, with the text in the GSM 7-bit alphabet. */
    public static byte[] smsPdu(String number, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(number.length());
        pdu.write(0x81);
        String digits = number.length() % 2 == 0 ? number : number + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0); // PID
        pdu.write(0); // 7-bit
        pdu.write(new byte[] {0x32, 0x10, 0x60, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        pdu.write(text.length());
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(acc & 0xff);
        }
        return pdu.toByteArray();
    }

    private void receiveSms() {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[] {smsPdu("5551234", "Hello "), smsPdu("5551234", "there")});
        sms.putExtra("format", "3gpp");
        s.app.sendBroadcast(sms);
    }

    @Test
    public void anSmsReachesTheWatchUnlessItsNotificationIsOff() {
        receiveSms();
        assertEquals(48, s.waitForNotification().size());
        assertFalse(s.watch.getReceived(Packet.Type.SET_VIBRATE_MODE).isEmpty());

        s.watch.clearReceived();
        Notifications.setEnabled(s.app.getContentResolver(), "2", false);
        receiveSms();
        Host.waitUntil("the SMS picture", () -> true);
        for (int i = 0; i < 20; i++) {
            Host.idle();
        }
        assertTrue(s.watch.getReceived(Packet.Type.WRITE_LCD_BUFFER).isEmpty());
    }

    @Test
    public void aRingingCallReachesTheWatchWhichCanEndIt() throws Exception {
        TelephonyManager telephony = (TelephonyManager) s.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        s.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
        assertEquals(48, s.waitForNotification().size());

        s.watch.sendStatusChangeEvent(0, 1);
        Host.waitUntil("the call ended", () -> telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE);

        // A withheld number rings the watch too.
        s.watch.clearReceived();
        s.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertEquals(48, s.waitForNotification().size());
    }

    @Test
    public void anEventStartingNowReachesTheWatch() throws Exception {
        long begin = System.currentTimeMillis() + 2000;
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, "Dentist");
        event.put(CalendarContract.Events.EVENT_LOCATION, "Main street");
        event.put(CalendarContract.Events.DTSTART, begin);
        event.put(CalendarContract.Events.DTEND, begin + 3600000);
        s.app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        Host.idle();

        android.app.AlarmManager alarms = (android.app.AlarmManager) s.app.getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (a.getTriggerAtMs() == begin) {
                alarm = a;
            }
        }
        alarm.operation.send();
        assertEquals(48, s.waitForNotification().size());
    }

    private static StatusBarNotification posted(String packageName) {
        Notification notification = new Notification.Builder(
                org.robolectric.RuntimeEnvironment.getApplication(), "c")
                .setContentTitle("Lunch").setContentText("At noon?").build();
        return new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test
    public void postedNotificationsReachTheWatchUnlessFilteredOut() {
        Notifications.setEnabled(s.app.getContentResolver(), "4", true);
        android.content.pm.PackageInfo whatsapp = new android.content.pm.PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.applicationInfo = new android.content.pm.ApplicationInfo();
        whatsapp.applicationInfo.packageName = "com.whatsapp";
        whatsapp.applicationInfo.nonLocalizedLabel = "WhatsApp";
        shadowOf(s.app.getPackageManager()).installPackage(whatsapp);
        StatusBarMonitor.ListenerService listener =
                Robolectric.buildService(StatusBarMonitor.ListenerService.class).create().get();
        listener.onNotificationPosted(posted("com.whatsapp"));
        assertEquals(48, s.waitForNotification().size());

        // A mail that Gmail posts in a group of its own reaches the watch too.
        Notifications.setEnabled(s.app.getContentResolver(), "5", true);
        s.watch.clearReceived();
        Notification mail = new Notification.Builder(s.app, "c").setGroup("inbox")
                .setContentTitle("Ann").setContentText("Lunch at noon?").build();
        listener.onNotificationPosted(new StatusBarNotification("com.google.android.gm",
                "com.google.android.gm", 2, null, Process.myUid(), 0, mail, Process.myUserHandle(),
                null, System.currentTimeMillis()));
        assertEquals(48, s.waitForNotification().size());

        s.watch.clearReceived();
        Utils.storeBlackListOfNotificationAccess(s.app, new ArrayList<String>(Arrays.asList("com.whatsapp")));
        listener.onNotificationPosted(posted("com.whatsapp"));
        for (int i = 0; i < 20; i++) {
            Host.idle();
        }
        assertTrue(s.watch.getReceived().isEmpty());
    }

    @Test
    public void aBatteryChangeRedrawsTheBatteryWidget() {
        s.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Host.waitUntil("the battery widget's bitmap", () -> {
            int rows = 0;
            for (Packet packet : s.watch.getReceived(Packet.Type.WRITE_LCD_BUFFER)) {
                if (packet.getOptions() == (byte) 0x80 && packet.getPayload()[0] == 103) {
                    rows++;
                }
            }
            return rows == 24;
        });
        assertEquals(42, BatteryMonitor.getInstance(s.app).getPhoneBatteryLevel());
    }

    @Test
    public void watchButtonsDriveTheChosenMusicPlayer() throws Exception {
        ApplicationControllerImpl.getInstance(s.app)
                .setApplicationAsDefaultForType("MUSIC", MusicPlayerStandIn.install());
        AudioManager audio = (AudioManager) s.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        s.watch.sendButtonEvent(1);
        Host.waitUntil("volume up", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6);
        s.watch.sendButtonEvent(2);
        Host.waitUntil("volume down", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
        s.watch.sendButtonEvent(4);
        Host.waitUntil("mute", () -> audio.isStreamMute(AudioManager.STREAM_MUSIC));
        s.watch.sendButtonEvent(3);
        s.watch.sendButtonEvent(5);
        Host.waitUntil("two keys for the player", () -> {
            List<Integer> keys = new ArrayList<>();
            for (Intent intent : shadowOf(s.app).getBroadcastIntents()) {
                if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())
                        && MusicPlayerStandIn.BUTTONS.equals(intent.getComponent())) {
                    KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (key.getAction() == KeyEvent.ACTION_DOWN) {
                        keys.add(key.getKeyCode());
                    }
                }
            }
            return keys.equals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        });

        // The watch turned to page 3 (options 0x20): the screens that asked hear of it.
        final int[] page = {-1};
        s.service.registerWatchModeCallback(new com.dravolor.core.IMWServiceWatchModeCallback.Stub() {
            @Override
            public void onWatchPageChanged(int newPage) {
                page[0] = newPage;
            }
        });
        s.watch.sendStatusChangeEvent(0x20, 0);
        Host.waitUntil("the page", () -> page[0] == 2 && s.service.getCurrentPage() == 2);
    }
}
