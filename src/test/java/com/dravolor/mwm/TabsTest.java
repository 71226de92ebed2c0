package com.dravolor.mwm;

import static com.dravolor.mwm.App.swipe;
import static com.dravolor.mwm.App.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;

import com.dravolor.core.MWMService;
import com.dravolor.core.MetaContract.WatchSettings;
import com.dravolor.mwm.adapters.InfoWidgetToAdd;
import com.dravolor.mwm.adapters.WatchPageAdapter;
import com.dravolor.mwm.settings.StockWidgetSetActivity;
import com.dravolor.mwm.settings.WeatherWidgetSetActivity;
import com.dravolor.protocol.Packet;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.HostRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.android.Host;
import standin.android.MusicPlayerStandIn;
import standin.net.Network;
import standin.net.WwzScheduleStandIn;
import standin.net.YahooStandIn;

@RunWith(HostRunner.class)
public class TabsTest {
    private App s;

    @After
    public void tearDown() {
        Host.endProcess();
    }

    @Before
    public void setUp() {
        s = new App();
    }

    private static List<Integer> types(List<Packet> packets) {
        final List<Integer> types = new ArrayList<Integer>();
        for (Packet packet : packets) {
            types.add(packet.getType() & 0xff);
        }
        return types;
    }

    @Test
    public void startShowsFourTabsAndRunsTheService() {
        assertEquals(4, ((MainTabViewActivity) s.main.get()).getTabWidget().getTabCount());
        assertTrue(Host.isRunning(MWMService.class));
        assertTrue(s.tab(0) instanceof WatchActivity);
        assertTrue(s.tab(1) instanceof AlertsActivity);
        assertTrue(s.tab(2) instanceof AppsActivity);
        assertTrue(s.tab(3) instanceof SettingsActivity);
    }

    @Test
    public void watchTabConnectsThePickedWatchAndKeepsItConnected() throws Exception {
        // 12 hour time set on the Settings tab reaches the watch when it connects.
        ((CheckBoxPreference) ((SettingsActivity) s.tab(3)).findPreference(WatchSettings.USE_12H))
                .setChecked(true);
        final Activity watchTab = s.tab(0);
        assertEquals("Connect", text(watchTab, R.id.connect_button_text));
        s.connect();
        assertEquals(MWMService.watchMacAddress, s.watch.getDevice().getAddress());
        assertEquals("Disconnect", text(watchTab, R.id.connect_button_text));
        assertEquals("Page 1/4", text(watchTab, R.id.page));

        // Disconnect, and connect again to the saved watch without the picker.
        watchTab.findViewById(R.id.connect_button).performClick();
        Host.waitUntil("disconnected", () -> "Connect".equals(text(watchTab, R.id.connect_button_text)));
        assertFalse(s.watch.isConnected());
        watchTab.findViewById(R.id.connect_button).performClick();
        Host.waitUntil("the widget list", () ->
                !s.watch.getReceived(Packet.Type.SET_WIDGET_LIST_MESSAGE).isEmpty());
        s.settle();
        // Settings first, vibration, version request, full screen, clock, five music buttons,
        // then the widget list.
        final List<Integer> sent = types(s.watch.getReceived());
        final List<Integer> start = new ArrayList<Integer>(sent.subList(0, sent.indexOf(0xa1) + 1));
        start.retainAll(List.of(0x30, 0x23, 0x03, 0x42, 0x26, 0x46, 0xa1));
        java.util.Collections.sort(start);
        assertEquals(List.of(0x03, 0x23, 0x26, 0x30, 0x42, 0x46, 0x46, 0x46, 0x46, 0x46, 0xa1), start);
        assertEquals(0x01, s.watch.getReceived(Packet.Type.WATCH_PROPERTY_OPERATION_REQUEST)
                .get(0).getOptions());
        assertEquals(null, shadowOf(s.app).getNextStartedActivity());

        // With "Reconnect automatically" unticked, a dropped link stays down.
        final CheckBoxPreference reconnect = (CheckBoxPreference) ((SettingsActivity) s.tab(3))
                .findPreference(com.dravolor.core.MetaContract.PhoneAppSettings.AUTO_CONNECT);
        reconnect.setChecked(false);
        s.watch.dropLink();
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; ) {
            Host.idle();
            assertFalse(s.watch.isConnected());
            Thread.sleep(50);
        }
        reconnect.setChecked(true);
        s.tab(0).findViewById(R.id.connect_button).performClick();
        Host.waitUntil("connected", () -> s.watch.isConnected());
        s.settle();

        // The watch goes out of range: the app connects again by itself.
        s.watch.clearReceived();
        s.watch.dropLink();
        Host.waitUntil("reconnected", () -> s.watch.isConnected()
                && !s.watch.getReceived(Packet.Type.SET_WIDGET_LIST_MESSAGE).isEmpty(), 20000);
    }

    @Test
    public void aPickerLeftAndOpenedAgainConnectsTheWatchOnce() {
        s.tab(0).findViewById(R.id.connect_button).performClick();
        assertEquals("android.bluetooth.devicepicker.action.LAUNCH",
                shadowOf(s.app).getNextStartedActivity().getAction());
        s.connecting();
        Host.waitUntil("the widget list", () ->
                !s.watch.getReceived(Packet.Type.SET_WIDGET_LIST_MESSAGE).isEmpty());
        s.settle();
        assertEquals(1, s.watch.getReceived(Packet.Type.SET_WIDGET_LIST_MESSAGE).size());
    }

    @Test
    public void aPickedDeviceThatIsNotTheWatchFailsWithAToast() {
        s.tab(0).findViewById(R.id.connect_button).performClick();
        shadowOf(s.app).getNextStartedActivity();
        s.app.sendBroadcast(new Intent("android.bluetooth.devicepicker.action.DEVICE_SELECTED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter()
                        .getRemoteDevice("00:11:22:33:44:66")));
        Host.waitUntil("the toast", () ->
                "Bluetooth failed to connect!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)
                instanceof ImageView);
    }

    @Test
    public void pagesTurnAndCellsTakeWidgets() throws Exception {
        s.connect();
        final Activity watchTab = s.tab(0);
        swipe(watchTab.findViewById(R.id.wp1_left_top), 100);
        swipe(watchTab.findViewById(R.id.wp2_left_top), 100);
        assertEquals("Page 3/4", text(watchTab, R.id.page));
        // Mode 0 (bit 7), a change (bit 5), page 2 (bits 2-3).
        Host.waitUntil("the third page", () -> {
            for (Packet packet : s.watch.getReceived(Packet.Type.UPDATE_LCD_DISPLAY)) {
                if (packet.getOptions() == (byte) 0xa8) {
                    return true;
                }
            }
            return false;
        });
        swipe(watchTab.findViewById(R.id.wp3_left_top), -100);
        swipe(watchTab.findViewById(R.id.wp2_left_top), 100);

        // An empty cell offers the widgets; a page with nothing on it takes every shape.
        swipe(watchTab.findViewById(R.id.wp3_right_top), 0);
        final ActivityController<AddWidget_Activity> add = s.open(AddWidget_Activity.class);
        final ListView list = (ListView) add.get().findViewById(R.id.list_wp1);
        int battery = -1;
        for (int i = 0; i < list.getCount(); i++) {
            final InfoWidgetToAdd widget = (InfoWidgetToAdd) list.getItemAtPosition(i);
            assertTrue(widget.enabled);
            if (widget.widgetType == 5) {
                battery = i;
            }
        }
        s.watch.clearReceived();
        list.performItemClick(null, battery, battery);
        assertTrue(add.get().isFinishing());
        s.back(add);
        assertEquals("Phone Battery", text(watchTab, R.id.wp3_textView1));
        // The cell is on page 2, position 1, one cell: 0x21 after the widget's id.
        Host.waitUntil("the new widget list", () -> {
            for (Packet list1 : s.watch.getReceived(Packet.Type.SET_WIDGET_LIST_MESSAGE)) {
                final byte[] payload = list1.getPayload();
                for (int i = 0; i < payload.length; i += 2) {
                    if (payload[i] == 2 * 4 + 17 + 1 && payload[i + 1] == 0x21) {
                        return true;
                    }
                }
            }
            return false;
        });
        Host.waitUntil("its bitmap", () -> s.widgetBitmap(2 * 4 + 17 + 1).length == 48 * 6);

        // The cell's dialog: Inverse, then Remove.
        swipe(watchTab.findViewById(R.id.wp3_right_top), 0);
        clickItem(1);
        assertTrue(WatchPageAdapter.widgetInverse[2][1]);
        swipe(watchTab.findViewById(R.id.wp3_right_top), 0);
        clickItem(0);
        assertEquals(0, WatchPageAdapter.widgetType[2][1]);
        assertEquals("", text(watchTab, R.id.wp3_textView1));
    }

    static void clickItem(int which) {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove", dialog.getListView().getItemAtPosition(0));
        dialog.getListView().performItemClick(null, which, which);
        Host.idle();
    }

    private Packet last(Packet.Type type) {
        final List<Packet> packets = s.watch.getReceived(type);
        return packets.get(packets.size() - 1);
    }

    @Test
    public void stockSettingsKeepEachSymbolInItsSlot() throws Exception {
        s.connect();
        final Activity watchTab = s.tab(0);
        // The stock widget of the first page, cell 3.
        swipe(watchTab.findViewById(R.id.wp1_right_bottom), 0);
        clickItem(2);
        final ActivityController<StockWidgetSetActivity> stock = s.open(StockWidgetSetActivity.class);
        ((EditText) stock.get().findViewById(R.id.stock_0)).setText("GOOG,MSFT");
        ((EditText) stock.get().findViewById(R.id.stock_1)).setText("AAPL");
        stock.get().findViewById(R.id.add_btn).performClick();
        stock.get().findViewById(R.id.save_button).performClick();
        s.back(stock);
        WatchPageAdapter.loadPreferences();
        final String[] slots = WatchPageAdapter.widgetSettings[0][3];
        assertEquals("GOOG|MSFT", slots[0]);
        assertEquals("AAPL", slots[1]);
        assertEquals(0.5f, Float.parseFloat(slots[3]) % 1, 0);
    }

    @Test
    public void alertsTogglesPersistAndRulesTheNextProcess() throws Exception {
        final ListView alerts = (ListView) s.tab(1).findViewById(R.id.alerts_list);
        assertEquals(7, alerts.getCount());
        alerts.performItemClick(null, 1, 1);
        assertFalse(AlertsActivity.isSMSEnabled());

        s = new App().connect();
        assertFalse(AlertsActivity.isSMSEnabled());
        assertTrue(AlertsActivity.isPhoneCallEnabled());
        s.app.sendBroadcast(ReceiversTest.sms("5551234567", "Hello"));
        s.settle();
        assertTrue(s.watch.getReceived(Packet.Type.WRITE_LCD_BUFFER).isEmpty());
    }

    @Test
    public void appsTabListsTheApps() {
        final ListView apps = (ListView) s.tab(2).findViewById(R.id.list_apps);
        assertEquals(6, apps.getCount());
        // The Calendar row's tap is kept: the list shown again has it on, Allow Application as it was.
        apps.performItemClick(null, 1, 1);
        final ListView again = (ListView) org.robolectric.Robolectric.buildActivity(AppsActivity.class)
                .setup().get().findViewById(R.id.list_apps);
        assertTrue(((com.dravolor.mwm.adapters.ListItem) again.getItemAtPosition(1)).mBoolGetBoolCheck());
        assertTrue(((com.dravolor.mwm.adapters.ListItem) again.getItemAtPosition(5)).mBoolGetBoolCheck());
    }

    private static void click(Activity settings, String key) {
        final Preference preference = ((SettingsActivity) settings).findPreference(key);
        assertTrue(preference.isEnabled());
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Host.idle();
    }

    @Test
    public void settingsTabDrivesTheWatch() throws Exception {
        MusicPlayerStandIn.install();
        // A second player that declares itself only by the music category is listed too.
        final org.robolectric.shadows.ShadowPackageManager pm = shadowOf(s.app.getPackageManager());
        final ComponentName tunes = new ComponentName("org.example.tunes", "org.example.tunes.Main");
        final ComponentName tunesButtons = new ComponentName("org.example.tunes", "org.example.tunes.Keys");
        final IntentFilter music = new IntentFilter(Intent.ACTION_MAIN);
        music.addCategory(Intent.CATEGORY_APP_MUSIC);
        pm.addActivityIfNotPresent(tunes);
        pm.addIntentFilterForActivity(tunes, music);
        pm.addReceiverIfNotPresent(tunesButtons);
        pm.addIntentFilterForReceiver(tunesButtons, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        s.connect();
        Activity settings = s.tab(3);
        click(settings, "pref_key_phone_app_default_music_player");
        final ActivityController<MusicPlayerSettingsActivity> players =
                s.open(MusicPlayerSettingsActivity.class);
        final ListView list = (ListView) players.get().findViewById(R.id.activity_list_list);
        assertEquals(2, list.getCount());
        list.performItemClick(null, 0, 0);
        s.back(players);
        s.watch.sendButtonEvent(3);
        Host.waitUntil("the next track key", () -> {
            for (Intent intent : shadowOf(s.app).getBroadcastIntents()) {
                if (MusicPlayerStandIn.BUTTONS.equals(intent.getComponent())
                        && ((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT))
                                .getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                    return true;
                }
            }
            return false;
        });

        // Seconds on: the watch hears of it at once.
        ((CheckBoxPreference) ((SettingsActivity) settings).findPreference(WatchSettings.SECONDS))
                .setChecked(true);
        Host.waitUntil("the settings", () -> !s.watch.getReceived(
                Packet.Type.WATCH_PROPERTY_OPERATION_REQUEST).isEmpty());
        assertEquals(0x04, last(Packet.Type.WATCH_PROPERTY_OPERATION_REQUEST).getOptions());

        click(settings, "pref_key_phone_app_reset_widget_layout");
        Host.waitUntil("the empty widget list", () -> !s.watch.getReceived(
                Packet.Type.SET_WIDGET_LIST_MESSAGE).isEmpty());
        assertEquals(0, WatchPageAdapter.widgetType[0][3]);
        assertArrayEquals(new byte[] {0}, last(Packet.Type.SET_WIDGET_LIST_MESSAGE).getPayload());

        click(settings, "pref_key_phone_app_remove_paired");
        Host.waitUntil("unpaired", () -> !s.watch.isConnected() && !s.watch.isBonded());
        assertFalse(((SettingsActivity) settings).findPreference("pref_key_phone_app_remove_paired")
                .isEnabled());
        assertEquals("", MWMService.watchMacAddress);
    }

    static YahooStandIn yahoo(Network network) {
        return new YahooStandIn().serveOn(network)
                .addPlace("Dallas", "2388929", "Dallas", "Texas", "United States")
                .addPlace("Paris", "615702", "Paris", "Ile-de-France", "France")
                .setWeather("2388929", 32, 95, "Sunny", 40, 10,
                        new YahooStandIn.Day("Mon", 32, 75, 98, "Sunny"),
                        new YahooStandIn.Day("Tue", 30, 73, 96, "Partly Cloudy"))
                .setWeather("615702", 12, 50, "Rain", 90, 5,
                        new YahooStandIn.Day("Mon", 12, 41, 52, "Rain"),
                        new YahooStandIn.Day("Tue", 26, 39, 48, "Cloudy"));
    }

    /** The weather cell of the first page (widget 18) is set to the location, in the unit. */
    private byte[] weatherFor(String location, boolean celsius) throws Exception {
        swipe(s.tab(0).findViewById(R.id.wp1_right_top), 0);
        clickItem(2);
        final ActivityController<WeatherWidgetSetActivity> weather = s.open(WeatherWidgetSetActivity.class);
        ((EditText) weather.get().findViewById(R.id.location_et)).setText(location);
        // The unit's button can be tapped while the other unit is chosen.
        final View unit = weather.get().findViewById(celsius ? R.id.centigrade_btn : R.id.fahrenheit_btn);
        if (unit.isEnabled()) {
            unit.performClick();
        }
        s.watch.clearReceived();
        weather.get().findViewById(R.id.save_button).performClick();
        s.back(weather);
        Host.waitUntil("the weather", () -> s.widgetBitmap(18).length == 48 * 6, 20000);
        s.settle();
        return s.widgetBitmap(18);
    }

    @Test
    public void weatherCellShowsTheWeatherOfItsLocation() throws Exception {
        final Network network = Network.get();
        yahoo(network);
        s.connect();
        // An unknown place, while the cell has never shown weather: it asks for its location.
        final byte[] unknown = weatherFor("Atlantis", true);
        // The phone offline: "No Internet", not the request for a location.
        final ConnectivityManager connectivity =
                (ConnectivityManager) s.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(Arrays.equals(unknown, weatherFor("Dallas", false)));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        final byte[] dallas = weatherFor("Dallas", false);
        final byte[] paris = weatherFor("Paris", true);
        assertFalse(Arrays.equals(dallas, paris));
        assertFalse(Arrays.equals(unknown, dallas));
        boolean celsius = false;
        for (Network.Request request : network.getRequests()) {
            celsius |= String.valueOf(request.query.get("q")).contains("woeid=615702 and u='c'");
        }
        assertTrue(celsius);
    }

    @Test
    public void stockCellShowsQuotesOrNoInternet() throws Exception {
        final Network network = Network.get();
        yahoo(network).setQuote("AAPL", "Apple Inc.", 190.5, 1.25).setQuote("MSFT", "Microsoft", 410, -2);
        s.connect();
        // The phone offline, or the server out of reach: "No Internet", while the cell has
        // never shown quotes.
        final ConnectivityManager connectivity =
                (ConnectivityManager) s.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final byte[] offline = stockFor("AAPL");
        shadowOf(connectivity).setActiveNetworkInfo(online);
        network.setOnline(false);
        assertArrayEquals(offline, stockFor("AAPL"));
        network.setOnline(true);
        final byte[] quotes = stockFor("AAPL");
        assertFalse(Arrays.equals(offline, quotes));
        // The change and the time, white on the black band.
        assertTrue(App.showsLightText(quotes, 48, 5, 32, 43, 45));
        assertFalse(Arrays.equals(quotes, stockFor("MSFT")));
    }

    /** The stock cell of the first page (widget 20) is set to the symbol. */
    private byte[] stockFor(String symbol) throws Exception {
        swipe(s.tab(0).findViewById(R.id.wp1_right_bottom), 0);
        clickItem(2);
        final ActivityController<StockWidgetSetActivity> stock = s.open(StockWidgetSetActivity.class);
        ((EditText) stock.get().findViewById(R.id.stock_0)).setText(symbol);
        ((EditText) stock.get().findViewById(R.id.stock_1)).setText("");
        ((EditText) stock.get().findViewById(R.id.stock_2)).setText("");
        s.watch.clearReceived();
        stock.get().findViewById(R.id.save_button).performClick();
        s.back(stock);
        Host.waitUntil("the quotes", () -> s.widgetBitmap(20).length == 48 * 6, 20000);
        s.settle();
        return s.widgetBitmap(20);
    }

    @Test
    public void aWatchOfTheWwzBuildCountsDownToTheRelease() throws Exception {
        new WwzScheduleStandIn().serveOn(Network.get()).addRelease("FR", "2027-02-01 08:00:00")
                .addRelease(java.util.Locale.getDefault().getCountry(), "2027-03-14 15:09:26");
        // The stand-in watch's build, "100001", has the minor version "001".
        s.connecting();
        Host.waitUntil("the countdown", () -> s.watch.getReceived().stream()
                .anyMatch(packet -> (packet.getType() & 0xff) == 0xce), 20000);
        final Packet countdown = s.watch.getReceived().stream()
                .filter(packet -> (packet.getType() & 0xff) == 0xce).findFirst().get();
        final java.util.Calendar release = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        release.set(2027, java.util.Calendar.MARCH, 14, 15, 9, 26);
        final java.util.Calendar local = java.util.Calendar.getInstance();
        local.setTimeInMillis(release.getTimeInMillis());
        final byte[] payload = countdown.getPayload();
        assertEquals(local.get(java.util.Calendar.YEAR), ((payload[0] & 0xff) << 8) | (payload[1] & 0xff));
        assertEquals(local.get(java.util.Calendar.MONTH) + 1, payload[2]);
        assertEquals(local.get(java.util.Calendar.DAY_OF_MONTH), payload[3]);
        assertEquals(local.get(java.util.Calendar.HOUR_OF_DAY), payload[5]);
        assertEquals(26, payload[7]);
    }
}
