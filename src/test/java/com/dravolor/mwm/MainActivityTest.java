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
import standin.HostRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.List;

import standin.android.Host;
import standin.net.Network;
import standin.net.YahooStandIn;

/** The newer screens, hosted by MainActivity as Android starts it. */
@RunWith(HostRunner.class)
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
        final String team = com.dravolor.widget.resident.NflWidget.getInstance(
                org.robolectric.RuntimeEnvironment.getApplication()).loadTeamInfoFromAssets().Results.get(3).TeamAbbr;
        new standin.net.SportsStandIn().serveOn(Network.get()).addGame("HomeTeamAbbr", team,
                "HomeTeamName", "Home", "AwayTeamAbbr", "NYG", "AwayTeamName", "Giants", "Status", "",
                "StartTime", "2027-01-10 18:00:00", "Quarter", "", "HomeTeamScore", "0",
                "AwayTeamScore", "0", "Next_update", "3600");
        start();
        s.connect();
        // The battery of the first page goes: its slot is empty.
        tile(0, 3, 0);
        tapEmpty(0, 3);
        s.watch.clearReceived();
        select(2L);
        Host.waitUntil("the widget list and the bitmap", () ->
                count(InstantiatedWidgets.query(s.app.getContentResolver(), null, null, null)) == 11
                && !s.watch.getReceived(Packet.Type.SET_WIDGET_LIST_MESSAGE).isEmpty()
                && !s.watch.getReceived(Packet.Type.WRITE_LCD_BUFFER).isEmpty());

        // A sports widget asks for its team first.
        tile(0, 2, 0);
        tapEmpty(0, 2);
        select(12L);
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
        Host.waitUntil("the team's widget", () -> field(slot(0, 2), "mWidgetInstance") != null);
        // The game of the chosen team, from the feed.
        assertEquals(team, ((com.dravolor.widget.resident.NflWidget.Settings) settings(0, 2)).teamAbbreviation);
        bitmap(0, 2, null);
    }

    /** The settings the widget at the page and position keeps. */
    private Serializable settings(int page, int position) throws ReflectiveOperationException {
        final BaseWidgetInstance widget =
                (BaseWidgetInstance) field(slot(page, position), "mWidgetInstance");
        return InstantiatedWidgets.loadSettings(s.app.getContentResolver(), widget.getId());
    }

    /** The id that the watch's last widget list gives the 4Q clock of page 1: its face. */
    private int face() {
        final List<Packet> lists = s.watch.getReceived(Packet.Type.SET_WIDGET_LIST_MESSAGE);
        final byte[] entries = lists.get(lists.size() - 1).getPayload();
        for (int i = 0; i < entries.length; i += 2) {
            if ((entries[i + 1] & 0x3f) == (1 << 4 | 3 << 2)) {
                return entries[i];
            }
        }
        return -1;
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

        // A 1Q clock has no settings: a toast with the app's icon says so.
        tile(0, 0, 2);
        assertEquals("This widget doesn't have any settings", ShadowToast.getTextOfLatestToast());
        assertTrue(((android.view.ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)
                instanceof android.widget.ImageView);

        // The full-page clock's faces: the watch's widget list carries the chosen one, and the
        // big clock before any is chosen.
        assertEquals(3, face());
        Activity screen = settingsScreen(1, 0, WatchFaceSelection.class);
        screen.findViewById(R.id.clock_widget_fish).performClick();
        assertEquals(4, ((com.dravolor.widget.resident.ClockWidget.Settings) settings(1, 0)).clockFaceId);
        Host.waitUntil("the fish", () -> face() == 4);
        screen.findViewById(R.id.clock_widget_hanzi).performClick();
        Host.waitUntil("the hanzi", () -> face() == 5);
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

    /** The switch of the notification's row. */
    private static View toggle(ListView list, long id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            final View toggle = list.getChildAt(i).findViewById(R.id.switchButton);
            if (toggle != null && (Long) toggle.getTag(R.string.tag_notification_id) == id) {
                return toggle;
            }
        }
        return null;
    }

    @Test
    public void notificationListTogglesAndLeadsToAccessSignInAndFilter() throws Exception {
        start();
        standin.android.GmailStandIn.install();
        s.main.get().findViewById(R.id.main_tab_notifications).performClick();
        Host.idle();
        final ListView list = (ListView) s.main.get().findViewById(android.R.id.list);
        Host.waitUntil("the notifications", () -> list.getCount() > 1);
        final View statusBar = toggle(list, 4);
        ((android.widget.CompoundButton) toggle(list, 2)).setChecked(false);
        assertFalse(Notifications.isEnabled(s.app.getContentResolver(), "2"));

        // The status bar asks for notification access.
        ((android.widget.CompoundButton) statusBar).setChecked(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(s.app).getNextStartedActivity().getAction());

        // Twitter needs its sign-in first: the switch shows what it gave.
        com.dravolor.twitter.TwitterTest.twitter(s.app);
        for (boolean approve : new boolean[] {false, true}) {
            ((android.widget.CompoundButton) toggle(list, 7)).setChecked(true);
            Host.idle();
            s.main.pause();
            com.dravolor.twitter.TwitterTest.signIn(s.main.get(), approve);
            s.main.resume();
            // The list queries again when it resumes, and its new rows show what is stored.
            Host.waitUntil("the stored state", () -> toggle(list, 7) != null
                    && ((android.widget.CompoundButton) toggle(list, 7)).isChecked() == approve);
        }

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

    /** The bitmap of the page's widget at the position, once it differs from the one given. */
    private android.graphics.Bitmap bitmap(int page, int position, android.graphics.Bitmap before)
            throws ReflectiveOperationException {
        final long id = ((BaseWidgetInstance) field(slot(page, position), "mWidgetInstance")).getId();
        final android.graphics.Bitmap[] bitmap = new android.graphics.Bitmap[1];
        Host.waitUntil("the widget's bitmap", () -> {
            bitmap[0] = InstantiatedWidgets.loadBitmap(s.app.getContentResolver(), id);
            return bitmap[0] != null && (before == null || !bitmap[0].sameAs(before));
        }, 20000);
        return bitmap[0];
    }

    @Test
    public void weatherWidgetShowsTheWeatherOfItsLocation() throws Exception {
        final Network network = Network.get();
        TabsTest.yahoo(network);
        start();
        s.connect();
        // No location yet: the widget asks for one.
        final android.graphics.Bitmap none = bitmap(0, 1, null);
        android.graphics.Bitmap before = none;
        for (String location : new String[] {"Dallas", "Paris"}) {
            final Activity screen = settingsScreen(0, 1, WeatherSettings.class);
            ((android.widget.EditText) screen.findViewById(R.id.location_et)).setText(location);
            if (location.equals("Paris")) {
                screen.findViewById(R.id.centigrade_btn).performClick();
            }
            s.watch.clearReceived();
            screen.findViewById(R.id.save_button).performClick();
            before = bitmap(0, 1, before);
            Host.waitUntil("the bitmap on the watch", () ->
                    !s.watch.getReceived(Packet.Type.WRITE_LCD_BUFFER).isEmpty());
        }
        assertTrue(network.getRequests().stream().anyMatch(request ->
                String.valueOf(request.query.get("q")).contains("woeid=615702 and u='c'")));
    }

    @Test
    public void stockWidgetShowsTheQuotesOfItsSymbols() throws Exception {
        final Network network = Network.get();
        TabsTest.yahoo(network).setQuote("GOOG", "Alphabet", 170.1, 0.5).setQuote("AAPL", "Apple", 190.5, 1.25)
                .setQuote("FOSL", "Fossil", 1.2, -0.1).setQuote("MSFT", "Microsoft", 410, -2);
        start();
        s.connect();
        final android.graphics.Bitmap defaults = bitmap(2, 0, null);
        final Activity screen = settingsScreen(2, 0, StockSettings.class);
        ((android.widget.EditText) screen.findViewById(R.id.stock_1)).setText("MSFT");
        s.watch.clearReceived();
        screen.findViewById(R.id.save_button).performClick();
        bitmap(2, 0, defaults);
        assertTrue(network.getRequests().stream().anyMatch(request ->
                "GOOG MSFT FOSL ".equals(request.query.get("s"))));
        // On the watch, each change and the time show white on their black bars.
        final int id = ((BaseWidgetInstance) field(slot(2, 0), "mWidgetInstance")).getId().intValue();
        Host.waitUntil("the watch's bitmap", () -> s.widgetBitmap(id).length == 96 * 6);
        final byte[] column = s.widgetBitmap(id);
        assertTrue(App.showsLightText(column, 48, 5, 21, 43, 28));
        assertTrue(App.showsLightText(column, 48, 5, 50, 43, 57));
        assertTrue(App.showsLightText(column, 48, 5, 79, 43, 93));
    }

    @Test
    public void weatherAndStockRefreshAtTheirTimesOnceConnected() throws Exception {
        final Network network = Network.get();
        final YahooStandIn yahoo = TabsTest.yahoo(network)
                .setQuote("AAPL", "Apple", 190.5, 1.25).setQuote("MSFT", "Microsoft", 410, -2);
        start();
        final java.util.function.Predicate<android.content.Intent> refresh = intent ->
                intent.getComponent() != null && intent.getComponent().getClassName()
                        .equals(com.dravolor.core.WidgetUpdater.AlarmReceiver.class.getName());
        final java.util.concurrent.Callable<Boolean> alarmSet = () -> {
            final org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm =
                    Host.scheduledAlarm(refresh);
            return alarm != null && alarm.triggerAtTime > System.currentTimeMillis();
        };

        // Connected, with the 30-minute interval: the refresh's alarm is set.
        s.connect();
        Host.waitUntil("the refresh's alarm", alarmSet);
        s.main.get().findViewById(R.id.connect_button).performClick();
        Host.waitUntil("disconnected", () -> !s.watch.isConnected() && "Connect".equals(label()));

        // A city and two symbols of the user's own, refreshed each minute so that the time
        // comes within the test; then the watch connects again.
        final long weather = ((BaseWidgetInstance) field(slot(0, 1), "mWidgetInstance")).getId();
        final long stock = ((BaseWidgetInstance) field(slot(2, 0), "mWidgetInstance")).getId();
        InstantiatedWidgets.updateUpdateInterval(s.app.getContentResolver(), weather, 60000L);
        InstantiatedWidgets.updateUpdateInterval(s.app.getContentResolver(), stock, 60000L);
        Activity screen = settingsScreen(0, 1, WeatherSettings.class);
        ((android.widget.EditText) screen.findViewById(R.id.location_et)).setText("Dallas");
        screen.findViewById(R.id.save_button).performClick();
        screen = settingsScreen(2, 0, StockSettings.class);
        ((android.widget.EditText) screen.findViewById(R.id.stock_0)).setText("AAPL");
        ((android.widget.EditText) screen.findViewById(R.id.stock_1)).setText("MSFT");
        ((android.widget.EditText) screen.findViewById(R.id.stock_2)).setText("");
        screen.findViewById(R.id.save_button).performClick();
        final long connected = System.currentTimeMillis();
        s.connect();
        Host.waitUntil("the redraw on connecting", () ->
                lastUpdate(weather) >= connected && lastUpdate(stock) >= connected);
        s.settle();
        final android.graphics.Bitmap weatherBefore = bitmap(0, 1, null);
        final android.graphics.Bitmap stockBefore = bitmap(2, 0, null);

        // New values on the servers: the alarm goes off at each of its times until both widgets
        // are drawn with them; they reach the watch, and the next alarm is set.
        yahoo.setWeather("2388929", 26, 71, "Cloudy", 60, 5,
                new YahooStandIn.Day("Mon", 26, 65, 75, "Cloudy"));
        yahoo.setQuote("AAPL", "Apple", 201.75, 11.25);
        s.watch.clearReceived();
        final long changed = System.currentTimeMillis();
        final java.util.concurrent.Callable<Boolean> redrawn = () ->
                lastUpdate(weather) >= changed && lastUpdate(stock) >= changed;
        while (!redrawn.call()) {
            Host.fireAlarmAtItsTime(refresh, 90000);
            // A redraw that the alarm started fetches from the servers first.
            for (long end = System.currentTimeMillis() + 5000;
                    System.currentTimeMillis() < end && !redrawn.call(); Thread.sleep(50)) {
                Host.idle();
            }
        }
        bitmap(0, 1, weatherBefore);
        bitmap(2, 0, stockBefore);
        Host.waitUntil("the new bitmaps on the watch", () -> s.widgetBitmap((int) weather).length > 0
                && s.widgetBitmap((int) stock).length > 0);
        Host.waitUntil("the next refresh's alarm", alarmSet);
    }

    /** When the instance was last drawn. */
    private long lastUpdate(long id) {
        final android.database.Cursor row = s.app.getContentResolver().query(
                InstantiatedWidgets.buildInstantiatedWidgetUri(id), new String[] {"last_update"},
                null, null, null);
        row.moveToFirst();
        final long at = row.getLong(0);
        row.close();
        return at;
    }

    /** Removes the widget at the page's position and puts the selected one there. */
    private void replace(int page, int position, long widgetId) throws ReflectiveOperationException {
        tile(page, position, 0);
        tapEmpty(page, position);
        select(widgetId);
    }

    /** Taps the widget in the selector, once the selector lists it. */
    private void select(long widgetId) {
        final int[] row = {-1};
        Host.waitUntil("widget " + widgetId + " in the selector", () -> {
            final ListView list = (ListView) s.main.get().findViewById(android.R.id.list);
            for (int i = 0; list != null && i < list.getCount() && row[0] < 0; i++) {
                if (((BaseWidgetInstance) list.getItemAtPosition(i)).getWidgetId() == widgetId) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        ((ListView) s.main.get().findViewById(android.R.id.list)).performItemClick(null, row[0], row[0]);
        Host.idle();
    }

    @Test
    public void stockTwitsWidgetShowsTheTrendingSymbols() throws Exception {
        final standin.net.StockTwitsStandIn stockTwits =
                new standin.net.StockTwitsStandIn().serveOn(Network.get()).setTrending("AAPL", "Apple",
                        "TSLA", "Tesla", "NVDA", "Nvidia", "AMD", "AMD", "MSFT", "Microsoft", "META", "Meta");
        start();
        replace(0, 3, 8);
        Host.waitUntil("the StockTwits widget", () -> field(slot(0, 3), "mWidgetInstance") != null);
        final android.graphics.Bitmap trending = bitmap(0, 3, null);
        stockTwits.setTrending("GME", "GameStop", "AMC", "AMC", "PLTR", "Palantir", "SOFI", "SoFi",
                "RIVN", "Rivian", "F", "Ford");
        tile(0, 3, 2);
        s.open(com.dravolor.widget.resident.ui.StockTwitsSettings.class).get()
                .findViewById(R.id.save_button).performClick();
        bitmap(0, 3, trending);
    }

    @Test
    public void sportsSettingsListTheFeedsTeams() throws Exception {
        final Network network = Network.get();
        final standin.net.SportsStandIn sports = new standin.net.SportsStandIn().serveOn(network);
        start();
        // The page's top row takes each league's widget in turn. The feed lists a team that is
        // not supported first; the screen lists the supported teams first.
        tile(0, 1, 0);
        final Object[][] leagues = {
                {14L, com.dravolor.widget.resident.ui.NcaaBBSettings.class, R.id.ncaa_bb_ok, "2305", "150",
                        new String[][] {{"NCAABB", "N", "Kentucky", "A", "UK", "I", "96", "L", "SEC", "S", "0"},
                                {"NCAABB", "N", "Duke", "A", "DUKE", "I", "150", "L", "ACC", "S", "1"},
                                {"NCAABB", "N", "Kansas", "A", "KU", "I", "2305", "L", "Big 12", "S", "1"}}},
                {16L, com.dravolor.widget.resident.ui.NcaaFBSettings.class, R.id.ncaa_fb_ok, "194", "333",
                        new String[][] {{"NCAAFB", "N", "Army", "A", "ARMY", "I", "349", "L", "Ind", "S", "0"},
                                {"NCAAFB", "N", "Alabama", "A", "ALA", "I", "333", "L", "SEC", "S", "1"},
                                {"NCAAFB", "N", "Ohio State", "A", "OSU", "I", "194", "L", "Big Ten", "S", "1"}}},
                {17L, com.dravolor.widget.resident.ui.NhlSettings.class, R.id.nhl_ok, "DAL", "BOS",
                        new String[][] {{"NHL", "Name", "Boston Bruins", "TeamAbbr", "BOS", "TeamID", "6"},
                                {"NHL", "Name", "Dallas Stars", "TeamAbbr", "DAL", "TeamID", "25"}}}};
        for (Object[] league : leagues) {
            replace(0, 0, (Long) league[0]);
            final Intent request = shadowOf(s.main.get()).getNextStartedActivityForResult().intent;
            final Class<? extends Activity> screen = ((Class<?>) league[1]).asSubclass(Activity.class);
            // Before the feed has teams it answers with an error: OK waits, and leaving the
            // screen stops its requests.
            final int before = teamListRequests(network);
            final Activity early = org.robolectric.Robolectric.buildActivity(screen, request).setup().get();
            Host.waitUntil("the screen's team list request", () -> teamListRequests(network) > before);
            early.findViewById((Integer) league[2]).performClick();
            assertFalse(early.isFinishing());
            early.finish();
            pause(2500);
            final int requests = teamListRequests(network);
            pause(2500);
            assertEquals(requests, teamListRequests(network));

            for (String[] team : (String[][]) league[5]) {
                sports.addTeam(team[0], java.util.Arrays.copyOfRange(team, 1, team.length));
            }
            final ActivityController<? extends Activity> teams =
                    org.robolectric.Robolectric.buildActivity(screen, request).setup();
            final ListView list = (ListView) teams.get().findViewById(android.R.id.list);
            Host.waitUntil("the teams", () -> list.getCount() == ((String[][]) league[5]).length);
            final Serializable chosen = org.robolectric.util.ReflectionHelpers.getField(teams.get(), "mSettings");
            assertEquals(league[4], chosen.getClass().getField("teamID").get(chosen));
            list.performItemClick(list.getChildAt(1), 1, 1);
            teams.get().findViewById((Integer) league[2]).performClick();
            shadowOf(s.main.get()).receiveResult(request, shadowOf(teams.get()).getResultCode(),
                    shadowOf(teams.get()).getResultIntent());
            Host.waitUntil("the team's widget", () -> field(slot(0, 0), "mWidgetInstance") != null);
            final Serializable settings = settings(0, 0);
            assertEquals(league[3], settings.getClass().getField("teamID").get(settings));
        }
    }

    private static int teamListRequests(Network network) {
        int count = 0;
        for (Network.Request request : network.getRequests()) {
            count += request.path.endsWith("_teaminfo") ? 1 : 0;
        }
        return count;
    }

    /** Runs the main thread for a while, as the app's threads work. */
    private static void pause(long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Host.idle();
            Thread.sleep(20);
        }
    }

    /** Connects once to pair, and again: the connection asks for the user's registration. */
    private void connectTwice() {
        s.connect();
        s.main.get().findViewById(R.id.connect_button).performClick();
        Host.waitUntil("disconnected", () -> !s.watch.isConnected() && "Connect".equals(label()));
        s.connect();
    }

    @Test
    public void connectRegistersTheDeviceWithTheCloudUntilItAccepts() throws Exception {
        final standin.net.CloudStandIn cloud = new standin.net.CloudStandIn().serveOn(Network.get()).refuse(1);
        start();
        connectTwice();
        Host.waitUntil("the registration", () -> cloud.getRegistrations().size() == 1);
        final java.util.Map<String, String> facts = cloud.getRegistrations().get(0);
        assertEquals("1", facts.get("device_platform"));
        assertEquals(standin.watch.StandInWatch.ADDRESS, facts.get("watch_mac"));
        assertEquals("39", facts.get("mwm_buildno"));
        assertEquals(null, com.dravolor.util.GCMUtils.fetchRegistrationID());
        // Refused: the alarm tries again, in a new process of the app.
        Host.newProcess();
        Host.fireAlarm(intent -> intent.getComponent() != null && intent.getComponent().getClassName()
                .endsWith("RegistrationAlarmReceiver"));
        Host.waitUntil("sent again", () -> cloud.getRegistrations().size() == 2);
        com.dravolor.util.GCMUtils.getInstance(s.app);
        Host.waitUntil("accepted", () -> facts.get("d").equals(com.dravolor.util.GCMUtils.fetchRegistrationID()));
        assertEquals(2, cloud.getRegistrations().size());

        // The contact mail carries the hash of the registration id.
        final Activity info = org.robolectric.Robolectric.buildActivity(InfoActivity.class).setup().get();
        Host.idle();
        info.findViewById(R.id.contact_button).performClick();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idle();
        }
        final Intent mail = shadowOf(s.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(
                com.dravolor.util.Utils.MD5_Hash(facts.get("d"))));
    }

    /** Picks the team of the row on the team screen that the selected widget opened. */
    private void pickTeam(int row, int okId) {
        final Intent request = shadowOf(s.main.get()).getNextStartedActivityForResult().intent;
        final ActivityController<? extends Activity> teams = org.robolectric.Robolectric.buildActivity(
                ResidentWidgetsRegistryClass(request), request).setup();
        final ListView list = (ListView) teams.get().findViewById(android.R.id.list);
        Host.waitUntil("the teams", () -> list.getCount() > row);
        list.performItemClick(list.getChildAt(row), row, row);
        teams.get().findViewById(okId).performClick();
        shadowOf(s.main.get()).receiveResult(request, shadowOf(teams.get()).getResultCode(),
                shadowOf(teams.get()).getResultIntent());
        Host.waitUntil("the watch again", () -> pages() != null);
    }

    private static Class<? extends Activity> ResidentWidgetsRegistryClass(Intent request) {
        try {
            return Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sportsWidgetsRegisterForPushesAndAreRedrawnByThem() throws Exception {
        final Network network = Network.get();
        final standin.net.SportsStandIn sports = new standin.net.SportsStandIn().serveOn(network)
                .setGame("m_10000107", "BOS", "s,BOS,ATL,0,1800000000,0,0")
                .setGame("m_10000115", "ATL", "s,ATL,BOS,0,1800000000,0,0,1,0");
        new standin.net.CloudStandIn().serveOn(network).withPushes(sports);
        start();
        connectTwice();
        Host.waitUntil("registered", () -> com.dravolor.util.GCMUtils.fetchRegistrationID() != null);
        final String device = com.dravolor.util.GCMUtils.fetchRegistrationID();

        // NBA in the top row, Boston; MLB in the bottom row, Atlanta.
        tile(0, 1, 0);
        replace(0, 0, 13);
        pickTeam(1, R.id.save_button);
        tile(0, 3, 0);
        replace(0, 2, 15);
        pickTeam(0, R.id.save_button);
        Host.waitUntil("the widgets", () -> field(slot(0, 0), "mWidgetInstance") != null
                && field(slot(0, 2), "mWidgetInstance") != null);
        final String nba = String.valueOf(((BaseWidgetInstance) field(slot(0, 0), "mWidgetInstance")).getId());
        final String mlb = String.valueOf(((BaseWidgetInstance) field(slot(0, 2), "mWidgetInstance")).getId());
        Host.waitUntil("the push registrations", () -> sports.getRegistration(nba) != null
                && sports.getRegistration(mlb) != null);
        assertEquals(device, sports.getRegistration(nba).getString("d"));
        assertEquals("BOS", sports.getRegistration(nba).getJSONObject("p").getString("t"));
        assertEquals("m_10000115", sports.getRegistration(mlb).getString("t"));
        // The feed has no game for that team: the widget shows the cloud's answer and is
        // updated again when the cloud says.
        Host.waitUntil("the next update", () -> {
            final Cursor c = s.app.getContentResolver().query(InstantiatedWidgets.CONTENT_URI,
                    new String[] {"next_update"}, "instance_id=?", new String[] {mlb}, null);
            final boolean set = c.moveToFirst() && !c.isNull(0) && c.getLong(0) > System.currentTimeMillis();
            c.close();
            return set;
        });
        final android.graphics.Bitmap scheduled = bitmap(0, 0, null);

        // The game starts: a push redraws the widget, and the watch gets it.
        s.watch.clearReceived();
        sports.changeGame(s.app, "m_10000107", "BOS", "i,BOS,ATL,2,1800000000,54,50");
        bitmap(0, 0, scheduled);
        Host.waitUntil("the bitmap on the watch", () ->
                !s.watch.getReceived(Packet.Type.WRITE_LCD_BUFFER).isEmpty());

        // A push for an instance the phone no longer has: the registration is removed.
        standin.net.SportsStandIn.push(s.app, "199", "m_10000107", "i,BOS,ATL,3,1800000000,80,70");
        Host.waitUntil("unregistered", () -> sports.getUnregistered().contains("199"));
    }
}
