package com.dravolor.mwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravolor.core.MetaContract.InstantiatedWidgets;
import com.dravolor.core.MetaContract.Notifications;
import com.dravolor.mwm.view.WatchPageView;
import com.dravolor.mwm.view.WatchViewFlipper;
import com.dravolor.protocol.Packet;
import com.dravolor.widget.resident.BaseWidgetInstance;
import com.dravolor.widget.resident.ui.CalendarSettings;
import com.dravolor.widget.resident.ui.NflSettings;
import com.dravolor.widget.resident.ui.StockSettings;
import com.dravolor.widget.resident.ui.WatchFaceSelection;
import com.dravolor.widget.resident.ui.WeatherSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;

import standin.android.Host;

/** The newer screens, hosted by MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private App s;

    @After
    public void tearDown() {
        Host.endProcess();
    }

    private void start() {
        s = new App(MainActivity.class);
        // The default layout leaves no slot empty.
        Host.waitUntil("the default layout", () -> {
            if (pages().getChildCount() != 4) {
                return false;
            }
            for (int page = 0; page < 4; page++) {
                final ViewGroup view = (ViewGroup) pages().getChildAt(page);
                for (int i = 0; i < view.getChildCount(); i++) {
                    if (field(view.getChildAt(i), "mWidgetInstance") == null) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    private static int count(Cursor cursor) {
        final int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private WatchViewFlipper pages() {
        return find(s.main.get().getWindow().getDecorView(), WatchViewFlipper.class);
    }

    private static Object field(View view, String name) throws ReflectiveOperationException {
        final java.lang.reflect.Field field = view.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    /** The view of the page's widget, or of its empty slot, at the position. */
    private View slot(int page, int position) throws ReflectiveOperationException {
        final WatchPageView view = (WatchPageView) pages().getChildAt(page);
        for (int i = 0; i < view.getChildCount(); i++) {
            if ((Integer) field(view.getChildAt(i), "mPosition") == position) {
                return view.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the page's empty slot at the position, once the page shows it. */
    private void tapEmpty(int page, int position) throws ReflectiveOperationException {
        Host.waitUntil("the empty slot", () -> slot(page, position) != null
                && field(slot(page, position), "mWidgetInstance") == null);
        slot(page, position).performClick();
        Host.idle();
    }

    private String label() {
        return ((TextView) s.main.get().findViewById(R.id.connect_button_label)).getText().toString();
    }

    /** Taps the widget, and the tile menu's item. */
    private void tile(int page, int position, int item) throws ReflectiveOperationException {
        slot(page, position).performClick();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Inverse Widget Color", dialog.getListView().getItemAtPosition(1));
        dialog.getListView().performItemClick(null, item, item);
        Host.idle();
    }

    @Test
    public void showsTheWatchWithFourPages() {
        start();
        for (int page = 0; page < 4; page++) {
            assertTrue(((ViewGroup) pages().getChildAt(page)).getChildCount() > 0);
        }
        assertEquals("Connect", label());
    }

    @Test
    public void connectPairsTheWatchAndDisconnects() {
        start();
        s.connect();
        assertTrue(s.watch.isBonded() && s.watch.isConnected());
        Host.waitUntil("the label", () -> "Disconnect".equals(label()));
        s.main.get().findViewById(R.id.connect_button).performClick();
        Host.waitUntil("disconnected", () -> !s.watch.isConnected() && "Connect".equals(label()));
    }

    @Test
    public void swipeTurnsTheWatchsPage() {
        start();
        s.connect();
        final WatchViewFlipper flipper = pages();
        flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 50, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
        // Mode 0, a change, page 1.
        Host.waitUntil("the second page", () -> {
            for (Packet packet : s.watch.getReceived(Packet.Type.UPDATE_LCD_DISPLAY)) {
                if ((packet.getOptions() & 0xff) == 0xa4) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void anEmptySlotTakesTheSelectedWidget() throws Exception {
        start();
        s.connect();
        // The battery of the first page goes: its slot is empty.
        tile(0, 3, 0);
        tapEmpty(0, 3);
        ListView list = (ListView) s.main.get().findViewById(android.R.id.list);
        int battery = -1;
        for (int i = 0; i < list.getCount(); i++) {
            final BaseWidgetInstance widget = (BaseWidgetInstance) list.getItemAtPosition(i);
            if (widget.getWidgetId() == 2L) {
                battery = i;
            }
        }
        s.watch.clearReceived();
        list.performItemClick(null, battery, battery);
        Host.waitUntil("the widget list and the bitmap", () ->
                count(InstantiatedWidgets.query(s.app.getContentResolver(), null, null, null)) == 11
                && !s.watch.getReceived(Packet.Type.SET_WIDGET_LIST_MESSAGE).isEmpty()
                && !s.watch.getReceived(Packet.Type.WRITE_LCD_BUFFER).isEmpty());

        // A sports widget asks for its team first.
        tile(0, 2, 0);
        tapEmpty(0, 2);
        list = (ListView) s.main.get().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            final BaseWidgetInstance widget = (BaseWidgetInstance) list.getItemAtPosition(i);
            if (widget.getWidgetId() == 12L) {
                list.performItemClick(null, i, i);
                break;
            }
        }
        Host.idle();
        final Intent request = shadowOf(s.main.get()).getNextStartedActivityForResult().intent;
        assertEquals(NflSettings.class.getName(), request.getComponent().getClassName());
        final ActivityController<NflSettings> teams =
                org.robolectric.Robolectric.buildActivity(NflSettings.class, request).setup();
        final ListView teamList = teams.get().getListView();
        teamList.performItemClick(null, 3, 3);
        teams.get().findViewById(R.id.save_button).performClick();
        shadowOf(s.main.get()).receiveResult(request, shadowOf(teams.get()).getResultCode(),
                shadowOf(teams.get()).getResultIntent());
        Host.waitUntil("the team's widget", () -> {
            final Cursor c = s.app.getContentResolver().query(InstantiatedWidgets.CONTENT_URI,
                    new String[] {"instance_id"}, "widget_id=?", new String[] {"12"}, null);
            final boolean found = c.moveToFirst();
            c.close();
            return found;
        });
    }

    /** The settings the widget at the page and position keeps. */
    private Serializable settings(int page, int position) throws ReflectiveOperationException {
        final BaseWidgetInstance widget =
                (BaseWidgetInstance) field(slot(page, position), "mWidgetInstance");
        return InstantiatedWidgets.loadSettings(s.app.getContentResolver(), widget.getId());
    }

    /** The tile menu's Settings opens the screen, which saves what is set on it. */
    private <T extends Activity> T settingsScreen(int page, int position, Class<T> type)
            throws ReflectiveOperationException {
        tile(page, position, 2);
        return s.open(type).get();
    }

    @Test
    public void tileMenuInvertsAndItsSettingsScreensSave() throws Exception {
        start();
        s.connect();
        tile(0, 0, 1);
        Host.waitUntil("inverted", () -> InstantiatedWidgets.isColorInverted(
                s.app.getContentResolver(), String.valueOf(
                        ((BaseWidgetInstance) field(slot(0, 0), "mWidgetInstance")).getId()))
                && !s.watch.getReceived(Packet.Type.SET_WIDGET_LIST_MESSAGE).isEmpty());

        // The full-page clock's faces.
        Activity screen = settingsScreen(1, 0, WatchFaceSelection.class);
        screen.findViewById(R.id.clock_widget_fish).performClick();
        assertEquals(4, ((com.dravolor.widget.resident.ClockWidget.Settings) settings(1, 0)).clockFaceId);
        screen.findViewById(R.id.save_button).performClick();
        assertTrue(screen.isFinishing());

        screen = settingsScreen(0, 2, CalendarSettings.class);
        screen.findViewById(R.id.showTodayEvents).performClick();
        s.watch.clearReceived();
        screen.findViewById(R.id.save_button).performClick();
        assertTrue(((com.dravolor.widget.resident.CalendarWidget.Settings) settings(0, 2)).showTodayEvents);
        Host.waitUntil("the calendar's bitmap", () ->
                !s.watch.getReceived(Packet.Type.WRITE_LCD_BUFFER).isEmpty());

        screen = settingsScreen(0, 1, WeatherSettings.class);
        ((android.widget.EditText) screen.findViewById(R.id.location_et)).setText("Paris");
        screen.findViewById(R.id.save_button).performClick();
        assertEquals("Paris", ((com.dravolor.widget.resident.WeatherWidget.Settings) settings(0, 1)).location);

        screen = settingsScreen(2, 0, StockSettings.class);
        ((android.widget.EditText) screen.findViewById(R.id.stock_1)).setText("MSFT");
        screen.findViewById(R.id.save_button).performClick();
        assertEquals("MSFT", ((com.dravolor.widget.resident.StockWidget.Settings) settings(2, 0)).stockCodes[1]);
    }

    @Test
    public void notificationListTogglesAndLeadsToAccessSignInAndFilter() throws Exception {
        start();
        standin.android.GmailStandIn.install();
        s.main.get().findViewById(R.id.main_tab_notifications).performClick();
        Host.idle();
        final ListView list = (ListView) s.main.get().findViewById(android.R.id.list);
        Host.waitUntil("the notifications", () -> list.getCount() > 1);
        View sms = null, statusBar = null, twitter = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            final View toggle = row.findViewById(R.id.switchButton);
            if (toggle == null) {
                continue;
            }
            final long id = (Long) toggle.getTag(R.string.tag_notification_id);
            if (id == 2) {
                sms = toggle;
            } else if (id == 4) {
                statusBar = toggle;
            } else if (id == 7) {
                twitter = toggle;
            }
        }
        ((android.widget.CompoundButton) sms).setChecked(false);
        assertFalse(Notifications.isEnabled(s.app.getContentResolver(), "2"));

        // The status bar asks for notification access.
        ((android.widget.CompoundButton) statusBar).setChecked(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(s.app).getNextStartedActivity().getAction());

        // Twitter needs its sign-in first.
        ((android.widget.CompoundButton) twitter).setChecked(true);
        Host.idle();
        assertEquals(com.dravolor.twitter.TwitterAuthActivity.class.getName(),
                shadowOf(s.main.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The footer opens the filter, whose choice goes on the list the status bar monitor reads.
        list.getChildAt(list.getChildCount() - 1).performClick();
        final ActivityController<MetaFilterActivity> filter = s.open(MetaFilterActivity.class);
        final ListView apps = filter.get().getListView();
        final String app = ((android.content.pm.PackageInfo) apps.getItemAtPosition(0)).packageName;
        final boolean filtered = com.dravolor.util.Utils.loadBlackListOfNotificationAccess(s.app).contains(app);
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        assertEquals(!filtered, com.dravolor.util.Utils.loadBlackListOfNotificationAccess(s.app).contains(app));
    }

    @Test
    public void widgetListShowsTheWidgetsTable() {
        start();
        s.main.get().findViewById(R.id.main_tab_widgets).performClick();
        Host.idle();
        final ListView list = (ListView) s.main.get().findViewById(android.R.id.list);
        Host.waitUntil("the widgets", () -> list.getCount() == count(
                com.dravolor.core.MetaContract.Widgets.query(s.app.getContentResolver(), null, null, null)));
        assertEquals(14, list.getCount());
    }

    @Test
    public void infoShowsTheAppAndTheWatch() {
        start();
        s.connect();
        final Activity info = org.robolectric.Robolectric.buildActivity(InfoActivity.class).setup().get();
        Host.waitUntil("the watch's battery", () ->
                "80%".equals(((TextView) info.findViewById(R.id.info_battery_percentage)).getText().toString()));
        assertTrue(((TextView) info.findViewById(R.id.info_watch_version)).getText().toString()
                .startsWith("DravoLor: 1"));
        info.findViewById(R.id.about_button).performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(s.app).getNextStartedActivity().getComponent().getClassName());
    }
}
