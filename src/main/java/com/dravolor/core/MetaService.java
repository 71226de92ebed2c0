/*
 * Runs the phone-side service that keeps a Bluetooth link to a paired watch and bridges it to the
 * app's content provider and bound clients. Clients bind through the IMWService stub to pair,
 * connect, send packets and register three kinds of remote callbacks. SppConnection reports link
 * state and incoming packets as messages to two main-thread Handlers. On connect, the watch is
 * configured and battery polling starts; incoming packets update provider tables and are forwarded
 * to the callbacks. Broadcast receivers and a content observer turn widget, notification and
 * settings changes into outgoing packets, while static receivers handle clock changes, the
 * midnight alarm and network availability.
 */
package com.dravolor.core;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGE;
import static com.dravolor.util.LogUtils.LOGI;
import static com.dravolor.util.LogUtils.LOGV;
import static com.dravolor.util.LogUtils.LOGW;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.dravolor.core.MetaContract.ArrivedNotifications;
import com.dravolor.core.MetaContract.BatteryStatus;
import com.dravolor.core.MetaContract.InstantiatedWidgets;
import com.dravolor.core.MetaContract.Notifications;
import com.dravolor.core.MetaContract.PhoneAppSettings;
import com.dravolor.core.MetaContract.WatchSettings;
import com.dravolor.core.MetaContract.Watches;
import com.dravolor.core.MetaContract.Widgets;
import com.dravolor.monitor.BatteryMonitor;
import com.dravolor.monitor.CalendarMonitor;
import com.dravolor.monitor.GmailMonitor;
import com.dravolor.monitor.IncomingCallMonitor;
import com.dravolor.monitor.LocationMonitor;
import com.dravolor.monitor.Monitor;
import com.dravolor.monitor.SmsMonitor;
import com.dravolor.monitor.StatusBarMonitor;
import com.dravolor.monitor.StepsMonitor;
import com.dravolor.mwm.MainActivity;
import com.dravolor.mwm.R;
import com.dravolor.notification.resident.BaseNotification;
import com.dravolor.notification.resident.Registry;
import com.dravolor.protocol.Packet;
import com.dravolor.protocol.PacketBuilder;
import com.dravolor.util.LogUtils;
import com.dravolor.util.TwitterUtils;
import com.dravolor.widget.AbstractWidgetInstance;
import com.dravolor.widget.Widget;
import com.dravolor.widget.resident.BaseWidget;
import com.dravolor.widget.resident.ResidentWidgetsRegistry;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * onCreate registers the observer and receivers, starts the monitors and launches the data init
 * thread, and onDestroy undoes those steps. The watch link itself lives in mConnection, which
 * stays null until a pair or connect call creates it.
 */
public class MetaService extends Service {

    /**
     * Registered twice in onCreate, once with LocalBroadcastManager and once with the context
     * under sBroadcastPermission, so the same packet list can arrive by either route; onDestroy
     * unregisters both.
     */
    private class SendPacketsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LOGD(TAG, "onReceive: " + action);
            // The action check filters out any other intent; packets are logged in a first pass
            // and sent in a second, so the log lists the whole batch before any transmission.
            if ("com.meta.watch.action.SEND_PACKETS".equals(action)) {
                final List<Packet> packets =
                        intent.getParcelableArrayListExtra("com.meta.watch.extra.PACKETS");
                LOGD(TAG, "Number of packets: " + packets.size());
                for (final Packet packet : packets) {
                    LOGD(TAG, "Packet to send: " + packet);
                }
                // Sent in list order through sendPacket, so the whole batch is dropped without an
                // error when no connection exists.
                for (final Packet packet : packets) {
                    sendPacket(packet);
                }
            }
        }
    }

    /**
     * Runs once per service creation on mDataInitThread. Settings are copied into the provider
     * first, so readers such as sendWatchSettings and hasAutoReconnect see current values.
     * Resident widget rows are upserted on every run, while notifications and the default layout
     * are gated by flags in sServerPreferencesName that default to true and are cleared after
     * their first pass.
     */
    private final Runnable mDataInitRunnable = new Runnable() {

        @Override
        public void run() {
            loadSettings();
            refreshResidentWidgets();
            // The refreshNotification flag reads true until it is first written, so resident
            // notifications are refreshed on the first run after install and skipped afterwards.
            if (isRefreshNotificationDone()) {
                refreshResidentNotifications();
            }
            if (isRefreshNotificationDone()) {
                setRefreshNotificationDone(false);
            }
            // createDefaultLayout deletes every existing widget instance before inserting the
            // defaults, so firstStart must be cleared afterwards or each service start would wipe
            // the user's layout.
            if (isFirstStart()) {
                createDefaultLayout();
            }
            if (isFirstStart()) {
                setFirstStart(false);
            }
        }
    };

    /**
     * Polls the watch for battery state while a link is up: the connection handler starts it on
     * state 2 and stops it on a full disconnect, and onDestroy also stops it. Replies return as
     * GET_BATTERY_STATUS_RESPONSE packets handled in processIncomingPacket.
     */
    private final class BatteryStatusObserver {
        private ScheduledExecutorService mExecutorService;

        public BatteryStatusObserver() {
        }

        private final Runnable mBatteryStatusRequest = new Runnable() {
            @Override
            public void run() {
                final Packet packet = PacketBuilder.buildGetBatteryStatusMessage();
                sendPacket(packet);
            }
        };

        /**
         * A second start while running is ignored. With an initial delay of 0, the first request
         * goes out at once; each later one follows 10 minutes after the previous run finishes. The
         * request runs on the executor's thread, not on the main thread.
         */
        public void start() {
            if (mExecutorService == null) {
                mExecutorService = Executors.newScheduledThreadPool(1);
                mExecutorService.scheduleWithFixedDelay(mBatteryStatusRequest, 0, 10, TimeUnit.MINUTES);
            }
        }

        /**
         * shutdown stops further runs. Nulling the field lets the next start build a fresh
         * executor, because a shut-down executor cannot accept new schedules.
         */
        public void stop() {
            if (mExecutorService != null) {
                mExecutorService.shutdown();
                mExecutorService = null;
            }
        }
    }

    /**
     * Called from onCreate before the data init thread starts. Each monitor is a singleton fetched
     * with getInstance and kept in a field so onDestroy can stop it. The two updaters are only
     * fetched here; they start later, when the watch answers a version-info request.
     */
    private void startMonitorsAndUpdaters() {
        mResidentWidgetsRegistry = ResidentWidgetsRegistry.getInstance(this);
        mWidgetUpdater = WidgetUpdater.getInstance(this);
        // Monitor + Updaters
        mMonitorUpdater = MonitorUpdater.getInstance(this);
        mBatteryMonitor = BatteryMonitor.getInstance(this);
        mBatteryMonitor.start();
        mCalendarMonitor = CalendarMonitor.getInstance(this);
        mCalendarMonitor.start();
        mLocationMonitor = LocationMonitor.getInstance(this);
        mLocationMonitor.start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                mGmailMonitor = GmailMonitor.getInstance(MetaService.this);
                mGmailMonitor.start();
            }
        }).run();

        mIncomingCallMonitor = IncomingCallMonitor.getInstance(this);
        mIncomingCallMonitor.start();
        mSmsMonitor = SmsMonitor.getInstance(this);
        mSmsMonitor.start();
        mStatusBarMonitor = StatusBarMonitor.getInstance(this);
        mStatusBarMonitor.start();
        mStepsMonitor = StepsMonitor.getInstance(this);
        mStepsMonitor.start();

        // Twitter updater
        TwitterUtils.getInstance(this);
        TwitterUtils.initializeAndStart();

        // Add update on next day change alarm
        setDailyCalendarUpdateTask(this);
    }

    static final String TAG = LogUtils.makeLogTag(MetaService.class);

    /**
     * loadSettings reads every entry of this preferences file and copies the watch and phone-app
     * keys into the provider.
     */
    private static final String sPreferencesName = "com.dravolor.mwm_preferences";

    /**
     * startForeground uses this id for the connected notification and NotificationManager.notify
     * uses it for the disconnected one. The second notification therefore replaces the first in
     * the status bar instead of adding a new entry.
     */
    static final int CONNECT_STATE_NOTIFICATION_ID = 2008;

    /**
     * A service-private flags file holding firstStart and refreshNotification, kept apart from the
     * user settings file.
     */
    private static final String sServerPreferencesName = "MetaServicePreference";

    /** Held by this app alone: only its own broadcasts reach the service's receivers. */
    private static final String sBroadcastPermission = "com.dravolor.mwm.permission.WATCH_BROADCASTS";

    /**
     * Registered in onCreate on InstantiatedWidgets.CONTENT_URI, including descendant URIs, and
     * unregistered in onDestroy.
     */
    private WidgetsInstancesObserver mObserver;

    /**
     * Fetched in startMonitorsAndUpdaters; started only when a version-info response arrives, and
     * stopped on a full disconnect.
     */
    WidgetUpdater mWidgetUpdater;

    private MonitorUpdater mMonitorUpdater;

    private Monitor mBatteryMonitor;

    private Monitor mCalendarMonitor;

    private Monitor mLocationMonitor;

    private Monitor mGmailMonitor;

    private Monitor mIncomingCallMonitor;

    private Monitor mSmsMonitor;

    private Monitor mStatusBarMonitor;

    private Monitor mStepsMonitor;

    /**
     * The default adapter, which is null on devices without Bluetooth; in that case getPairedWatch
     * returns null.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Created only by connect(BluetoothDevice), always as an SppConnection, and set back to null
     * only by unpair. The disconnect path keeps the object, so a later connect reuses it.
     */
    private WatchConnection mConnection;

    /**
     * The remote device of the current link, set on connection state 2. It is passed with every
     * incoming packet to processIncomingPacket and to the communication callbacks.
     */
    private BluetoothDevice mWatch;

    /**
     * The page index 0 to 3 from the last status-change event, or whatever value a client last set
     * through the binder.
     */
    private int currentPage = 0;

    /**
     * Each list is iterated between beginBroadcast and finishBroadcast, which must be paired.
     * RemoteCallbackList also drops a client's callback when that client's process dies.
     */
    final RemoteCallbackList<IMWServiceConnectivityCallback> mConnectivityCallbacks =
            new RemoteCallbackList<IMWServiceConnectivityCallback>();

    final RemoteCallbackList<IMWServiceCommunicationCallback> mCommunicationCallbacks =
            new RemoteCallbackList<IMWServiceCommunicationCallback>();

    final RemoteCallbackList<IMWServiceWatchModeCallback> mWatchModeCallbacks =
            new RemoteCallbackList<IMWServiceWatchModeCallback>();

    private BatteryStatusObserver mBatteryStatusObserver = new BatteryStatusObserver();

    /**
     * Written by unpair on a binder thread and read by the connection handler on the main thread;
     * volatile makes the write visible there. While it is true, a bonded link's watch row is not
     * rewritten, so unpair's table wipe is not undone.
     */
    private volatile boolean mUnpairInProgress = false;

    // state 2: connected, state 6: disconnected
    private Notification buildConnectionNotification(int state)
            throws IllegalArgumentException {
        // Only the state codes 2 and 6 are accepted; any other code throws before a builder is
        // created, so callers pass these literal codes.
        String text = "";
        int iconId = 0;
        switch (state) {
            case 2:
                text = getString(R.string.connection_state_connected);
                iconId = R.drawable.connected;
                break;
            case 6:
                text = getString(R.string.connection_state_disconnected);
                iconId = R.drawable.disconnected;
                break;
            default:
                throw new IllegalArgumentException("Invalid connection state code " + state);
        }
        // The notification is ongoing and not auto-cancelled, so the user cannot swipe it away.
        // Tapping it opens MainActivity through a PendingIntent with request code 0.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle("DravoLor").setContentText(text)
                .setSmallIcon(iconId).setAutoCancel(false).setOngoing(true);
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        builder.setContentIntent(pendingIntent);
        return builder.getNotification();
    }

    /**
     * Maps the fifth payload byte to a MediaControl action: 1 volume up, 2 volume down, 3 next, 4
     * mute, 5 toggle pause. Payloads shorter than 5 bytes and other codes are ignored. Example:
     * payload {x,x,x,x,3} calls next().
     */
    private void processButtonEvent(Packet packet) {
        LOGI(TAG, "Process button event: " + packet);
        if (packet.getPayload().length >= 5) {
            final MediaControl mc = MediaControl.getInstance(this);
            switch (packet.getPayload()[4]) {
                case 1: {
                    mc.volumeUp();
                    break;
                }
                case 2: {
                    mc.volumeDown();
                    break;
                }
                case 3: {
                    mc.next();
                    break;
                }
                case 4: {
                    mc.mute();
                    break;
                }
                case 5: {
                    mc.togglePause();
                    break;
                }
            }
        }
    }

    /**
     * Serves two roles: ending a call while one is ringing or active, and tracking pages
     * otherwise. Example: options 0x20 sets both page and currentPage to 2 and notifies every
     * watch-mode callback with 2. Options 0x25 matches no case and returns without notifying
     * anyone.
     */
    private void processWatchStatusEvent(Packet packet) {
        LOGI(TAG, "Process Watch Status Event: " + packet);

        final Context applicationContext = getApplicationContext();
        final TelephonyManager tm =
                (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        final int packetOptions = packet.getOptions();

        // The call is ended only when the low nibble of the options is 0 and the first payload
        // byte is 1 during a ringing or off-hook call. The early return skips the page update for
        // that event.
        if ((tm.getCallState() == TelephonyManager.CALL_STATE_RINGING
                || tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
                && (packet.getOptions() & 0x0f) == 0 && packet.getPayload()[0] == 1) {
            LOGI(TAG, "Phone is ringing. Trying to end call");
            final IncomingCallMonitor callMonitor =
                    IncomingCallMonitor.getInstance(applicationContext);
            callMonitor.endIncomingCall();
            return;
        }

        int page = 0;
        // The switch uses the whole options byte, not only its high nibble, so any set low bit
        // falls to default and the event is dropped.
        switch (packetOptions) {
            case 0x00:
                LOGV(TAG, "PAGE 1/4");
                page = 0;
                currentPage = 0;
                break;
            case 0x10:
                LOGV(TAG, "PAGE 2/4");
                page = 1;
                currentPage = 1;
                break;
            case 0x20:
                LOGV(TAG, "PAGE 3/4");
                page = 2;
                currentPage = 2;
                break;
            case 0x30:
                LOGV(TAG, "PAGE 4/4");
                page = 3;
                currentPage = 3;
                break;
            default:
                LOGV(TAG, "Unknown Page");
                return;
        }

        // beginBroadcast takes a snapshot of the registered callbacks. A RemoteException from one
        // client is logged and the loop continues with the rest; finishBroadcast must always
        // follow.
        final int callbacksNum = mWatchModeCallbacks.beginBroadcast();
        LOGD(TAG, "Callbacks number: " + callbacksNum);
        for (int i = 0 ; i < callbacksNum; ++i) {
            try {
                final IMWServiceWatchModeCallback cb = mWatchModeCallbacks.getBroadcastItem(i);
                if (cb == null) {
                    LogUtils.LOGW(TAG, "Watch Mode callback is null");
                } else {
                    cb.onWatchPageChanged(page);
                }
            } catch (RemoteException e) {
                LOGE(TAG, "Watch Mode callback failed: " + e);
                e.printStackTrace();
            }
        }
        mWatchModeCallbacks.finishBroadcast();
    }

    /**
     * Dispatches on the packet type with separate ifs, each comparing against one Packet.Type
     * code. device is the watch recorded when the link connected.
     */
    private void processIncomingPacket(final Packet packet, BluetoothDevice device) {
        final byte type = packet.getType();

        if (type == Packet.Type.GET_BATTERY_STATUS_RESPONSE.getCode()) {
            // In a battery reply, payload[1] nonzero means charging and payload[2] is the charge
            // value; both are stored with the current time and the watch address. Example: payload
            // {x,1,80} inserts charging=true, charge=80.
            final byte[] payload = packet.getPayload();
            final boolean charging = payload[1] == 0 ? false : true;
            final int charge = payload[2];
            BatteryStatus.insert(getContentResolver(),
                    device.getAddress(),
                    System.currentTimeMillis(),
                    charging,
                    charge);
        }

        if (type == Packet.Type.GET_DEVICE_TYPE_RESPONSE.getCode()) {
            Watches.updateDeviceType(getContentResolver(), device.getAddress(), packet);
        }

        // The version-info reply starts the updaters. When mWidgetUpdater.start() returns false,
        // every instance bitmap is pushed at once through updateWidgetsOnConnection. The monitor
        // updater starts in both cases.
        if (type == Packet.Type.GET_VERSION_INFO_RESPONSE.getCode()) {
            Watches.updateVersionInfo(getContentResolver(), device.getAddress(), packet);
            if (!mWidgetUpdater.start()) {
                updateWidgetsOnConnection();
            }
            mMonitorUpdater.start();
        }

        if (type == Packet.Type.BUTTON_EVENT_MESSAGE.getCode()) {
            processButtonEvent(packet);
        }

        if (type == Packet.Type.STATUS_CHANGE_EVENT.getCode()) {
            processWatchStatusEvent(packet);
        }
    }

    /**
     * Created with the no-argument Handler constructor while the service object is constructed, so
     * it binds to the main looper and SppConnection's messages are handled on the main thread.
     * msg.what holds the state code, 2 for connected or 6 for disconnected, and msg.obj holds the
     * Watch.
     */
    private final Handler mConnectionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final int state = msg.what;
            final Watch watch = (Watch) msg.obj;
            assert watch != null;
            LOGD(TAG, "Connection state changed: " + watch);
            switch (state) {
                // On connect, the service goes foreground and the communication layer is
                // initialized. The setup packets follow: vibrate, settings, music buttons, widget
                // list, then battery polling. An IOException from initialize is only logged, and
                // the setup packets are still sent.
                case 2: {
                    startForeground(CONNECT_STATE_NOTIFICATION_ID,
                            buildConnectionNotification(2));
                    try {
                        if (mConnection != null) {
                            mConnection.getCommunication().initialize();
                        }
                    } catch (IOException e) {
                        LOGE(TAG, "Failed to initialize communication: " + e);
                    }
                    // mWatch is set here and used for every later incoming packet.
                    mWatch = mBluetoothAdapter.getRemoteDevice(watch.getAddress());
                    vibrateOnConnect();
                    sendWatchSettings();
                    enableMusicControlButtons();
                    sendWidgetList();
                    mBatteryStatusObserver.start();
                    break;
                }
                // For event code 226, only the notification switches to the disconnected text;
                // foreground mode, the updaters and battery polling stay active. For any other
                // event, the link is shut down and all of them stop. Battery rows are deleted in
                // both cases, so clients see no charge level after a disconnect.
                case 6:
                    if (mConnection != null
                            && mConnection.getEvent() == 226) {
                        final NotificationManager nm =
                                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        nm.notify(
                                CONNECT_STATE_NOTIFICATION_ID,
                                buildConnectionNotification(6));
                    } else {
                        if (mConnection != null) {
                            mConnection.getCommunication().shutdown();
                        }
                        stopForeground(true);
                        mWidgetUpdater.stop();
                        mMonitorUpdater.stop();
                        mBatteryStatusObserver.stop();
                    }
                    getContentResolver().delete(BatteryStatus.CONTENT_URI, null, null);
                    break;
                default:
                    break;
            }

            // Every state change, including unknown codes, is forwarded to the connectivity
            // callbacks after the local handling above.
            final int callbacksNum = mConnectivityCallbacks.beginBroadcast();
            LOGD(TAG, "Callbacks number: " + callbacksNum);
            for (int i = 0 ; i < callbacksNum; ++i) {
                try {
                    final IMWServiceConnectivityCallback cb = mConnectivityCallbacks.getBroadcastItem(i);
                    if (cb == null) {
                        LogUtils.LOGW(TAG, "Connectivity callback is null");
                    } else {
                        cb.onConnectionStateChanged(watch);
                    }
                } catch (RemoteException e) {
                    LOGE(TAG, "Connectivity callback failed: " + e);
                    e.printStackTrace();
                }
            }
            mConnectivityCallbacks.finishBroadcast();

            // The cast holds because connect(BluetoothDevice) only ever creates an SppConnection.
            // A bonded link writes or refreshes the watch row that hasPairedWatch and
            // getPairedWatch read. The unpair flag skips this step so a wipe in progress is not
            // reversed.
            if (mConnection != null && ((SppConnection) mConnection).isBonded()) {
                if (!mUnpairInProgress) {
                    updateOrInsert(watch);
                }
            }
        }
    };

    /**
     * Also runs on the main looper, and each message carries one incoming Packet. The service
     * handles the packet first, then hands the same packet to every communication callback with
     * event code 144 and the current mWatch.
     */
    private final Handler mCommunicationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LOGD(TAG, "Communication message: " + msg.obj);
            processIncomingPacket((Packet) msg.obj, mWatch);

            final int callbacksNum = mCommunicationCallbacks.beginBroadcast();
            LOGD(TAG, "Callbacks number: " + callbacksNum);
            for (int i = 0 ; i < callbacksNum; ++i) {
                try {
                    final IMWServiceCommunicationCallback cb = mCommunicationCallbacks.getBroadcastItem(i);
                    if (cb == null) {
                        LogUtils.LOGW(TAG, "Connectivity callback is null");
                    } else {
                        cb.communicationEventOccured(144, (Packet) msg.obj, mWatch);
                    }
                } catch (RemoteException e) {
                    LOGE(TAG, "Communication callback failed: " + e);
                    e.printStackTrace();
                }
            }
            mCommunicationCallbacks.finishBroadcast();
        }
    };

    /**
     * Binder entry points for bound clients. The calls run on binder threads and mostly delegate
     * to the service's private methods of the same name.
     */
    private final IMWService.Stub mBinder = new IMWService.Stub() {

        @Override
        public boolean hasPairedWatch() {
            return MetaService.this.hasPairedWatch();
        }

        @Override
        public BluetoothDevice getPairedWatch() {
            return MetaService.this.getPairedWatch();
        }

        @Override
        public void pair(BluetoothDevice device) {
            MetaService.this.pair(device);
        }

        @Override
        public void unpair(BluetoothDevice device) {
            MetaService.this.unpair(device);
        }

        @Override
        public int getConnectionState() throws RemoteException {
            return MetaService.this.getConnectionState();
        }

        @Override
        public synchronized void connect() throws RemoteException {
            MetaService.this.connect();
        }

        @Override
        public synchronized void disconnect() throws RemoteException {
            MetaService.this.disconnect();
        }

        @Override
        public void setAutoReconnect(boolean on) throws RemoteException {
        }

        @Override
        public boolean getAutoReconnect() throws RemoteException {
            return false;
        }

        @Override
        public void setCurrentPage(int page) throws RemoteException {
            MetaService.this.setCurrentPage(page);
        }

        @Override
        public int getCurrentPage() throws RemoteException {
            return MetaService.this.getCurrentPage();
        }

        // Every register and unregister method below ignores null callbacks. RemoteCallbackList
        // also refuses a second registration of the same binder.
        @Override
        public void registerConnectivityCallback(IMWServiceConnectivityCallback cb)
                throws RemoteException {
            LOGD(TAG, "Register connectivity callback");
            if (cb != null) {
                mConnectivityCallbacks.register(cb);
            }
        }

        @Override
        public void unregisterConnectivityCallback(IMWServiceConnectivityCallback cb)
                throws RemoteException {
            LOGD(TAG, "Unregister connectivity callback");
            if (cb != null) {
                mConnectivityCallbacks.unregister(cb);
            }
        }

        @Override
        public void registerCommunicationCallback(IMWServiceCommunicationCallback cb)
                throws RemoteException {
            if (cb != null) {
                mCommunicationCallbacks.register(cb);
            }
        }

        @Override
        public void unregisterCommunicationCallback(IMWServiceCommunicationCallback cb)
                throws RemoteException {
            if (cb != null) {
                mCommunicationCallbacks.unregister(cb);
            }
        }

        @Override
        public void registerWatchModeCallback(IMWServiceWatchModeCallback cb) throws RemoteException {
            if (cb != null) {
                mWatchModeCallbacks.register(cb);
            }
        }

        @Override
        public void unregisterWatchModeCallback(IMWServiceWatchModeCallback cb)
                throws RemoteException {
            if (cb != null) {
                mWatchModeCallbacks.unregister(cb);
            }
        }

        @Override
        public void sendPacket(Packet packet) throws RemoteException {
            MetaService.this.sendPacket(packet);
        }

        // These request helpers build a packet and route it through this stub's sendPacket, which
        // drops it when no connection exists.
        @Override
        public void sendGetDeviceTypeRequest() throws RemoteException {
            sendPacket(PacketBuilder.buildGetDeviceTypeRequest());
        }

        @Override
        public void sendGetVersionInfoRequest() throws RemoteException {
            sendPacket(PacketBuilder.buildGetVersionInfoRequest());
        }

        @Override
        public void sendGetBatteryStatusMessage() throws RemoteException {
            sendPacket(PacketBuilder.buildGetBatteryStatusMessage());
        }

        // time is in epoch milliseconds and is wrapped in a Date for the RTC packet.
        @Override
        public void sendSetRtc(long time) throws RemoteException {
            sendPacket(PacketBuilder.buildSetRtc(new Date(time)));
        }

        @Override
        public void sendSetVibrateMode(int onDuration, int offDuration, int cyclesNumber)
                throws RemoteException {
        }
    };

    /**
     * Updates widgets on user action.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            LOGD(TAG, "onReceive: " + action);

            // After a new instance is created, the full widget list is resent and that instance is
            // updated; a missing id extra becomes -1.
            if ("com.meta.watch.action.WIDGET_INSTANTIATED".equals(action)) {
                LOGI(TAG, "Widget instantiated");
                sendWidgetList();
                long id = intent.getLongExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_ID", -1L);
                mWidgetUpdater.update(id);
            }

            if ("com.meta.watch.action.INSTANTIATED_WIDGET_REMOVED".equals(action)) {
                LOGI(TAG, "Instantiated widget removed");
                sendWidgetList();
            }

            // A changed bitmap is pushed for that single instance, then the updater runs a general
            // update.
            if ("com.meta.watch.action.INSTANTIATED_WIDGET_BITMAP_UPDATED".equals(action)) {
                LOGI(TAG, "Instantiated widget bitmap was updated");
                long id = intent.getLongExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_ID", -1L);
                sendWidgetBitmap(InstantiatedWidgets.buildInstantiatedWidgetUri(Long.toString(id)));
                mWidgetUpdater.update();
            }

            if ("com.meta.watch.action.INSTANTIATED_WIDGET_COLOR_INVERTED".equals(action)) {
               LOGI(TAG, "Instantiated widget color is inverted");
               sendWidgetList();
           }

            // The widget list is resent only for widget id 1 owned by this process's uid; any
            // other settings change only updates the instance.
            if ("com.meta.watch.action.INSTANTIATED_WIDGET_SETTINGS_UPDATED".equals(action)) {
                LOGI(TAG, "Instantiated widget settings updated");
                long id = intent.getLongExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_ID", -1L);
                long widgetId = intent.getLongExtra("com.meta.watch.extra.WIDGET_ID", -1L);
                int ownerUid = intent.getIntExtra("com.meta.watch.extra.EXTRA_OWNER_UID", -1);
                if (widgetId == 1L && ownerUid == Process.myUid()) {
                    sendWidgetList();
                }
                mWidgetUpdater.update(id);
            }

            if ("com.meta.watch.action.INSTANTIATED_WIDGET_UPDATE_INTERVAL_UPDATED".equals(action)) {
                LOGI(TAG, "Instantiated widget update interval changed");
                long id = intent.getLongExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_ID", -1L);
                mWidgetUpdater.update(id);
            }

            // The string id selects an ArrivedNotifications row. sendNotificationBitmap returns
            // without sending when that row has no bitmap or the notification is disabled.
            if ("com.meta.watch.action.NOTIFICATION_ARRIVED".equals(action)) {
                LOGI(TAG, "Notification arrived");
                String id = intent.getStringExtra("com.meta.watch.extra.ARRIVED_NOTIFICATION_ID");
                sendNotificationBitmap(ArrivedNotifications.buildUri(id));
            }
            // Watch settings are resent for any key in category pref_watch except the
            // vibrate-on-connect key, which is only read at connect time. The 12h key also redraws
            // every instance of widget 4. The auto-connect key changes the live connection,
            // reading the value back from PhoneAppSettings rather than from the intent. Example:
            // key pref_key_watch_seconds in pref_watch only resends settings.
            if ("com.meta.watch.action.SETTINGS_CHANGED".equals(action)) {
                if (!intent.getStringExtra("com.meta.watch.extra.SETTINGS_KEY").equals(
                        "pref_key_watch_vibrate_on_connect")
                        && intent.getStringExtra("com.meta.watch.extra.SETTINGS_CATEGORY").equals("pref_watch")) {
                    sendWatchSettings();
                }
                if (intent.getStringExtra("com.meta.watch.extra.SETTINGS_KEY").equals("pref_key_watch_use_12h")) {
                    ResidentWidgetsRegistry.getInstance(context).getWidgetById(4L)
                            .updateAllInstances(false);
                } else if (mConnection != null
                        && intent.getStringExtra("com.meta.watch.extra.SETTINGS_KEY").equals(
                        "pref_key_phone_app_auto_connect")
                        && intent.getStringExtra("com.meta.watch.extra.SETTINGS_CATEGORY").equals(
                        "pref_key_phone_app")) {
                    if (hasAutoReconnect()) {
                        mConnection.enableAutoReconnect();
                    } else {
                        mConnection.disableAutoReconnect();
                    }
                }

            }
        }
    };

    private SendPacketsReceiver mSendPacketsReceiver = new SendPacketsReceiver();

    /**
     * onDestroy unregisters exactly what is registered here. The monitors start before the data
     * init thread, so they run while provider settings may still be loading.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LOGV(TAG, "onCreate()");

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        /* Listen to changes of the WidgetsInstances table */
        mObserver = new WidgetsInstancesObserver(null);
        // A null handler makes onChange run on the thread that delivers the change rather than on
        // a looper. Descendant notification is needed for per-instance paths such as next_update
        // URIs.
        getContentResolver().registerContentObserver(InstantiatedWidgets.CONTENT_URI,
                true,
                mObserver);

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.meta.watch.action.WIDGET_INSTANTIATED");
        filter.addAction("com.meta.watch.action.INSTANTIATED_WIDGET_REMOVED");
        filter.addAction("com.meta.watch.action.INSTANTIATED_WIDGET_BITMAP_UPDATED");
        filter.addAction("com.meta.watch.action.INSTANTIATED_WIDGET_COLOR_INVERTED");
        filter.addAction("com.meta.watch.action.INSTANTIATED_WIDGET_SETTINGS_UPDATED");
        filter.addAction("com.meta.watch.action.INSTANTIATED_WIDGET_UPDATE_INTERVAL_UPDATED");
        filter.addAction("com.meta.watch.action.NOTIFICATION_ARRIVED");
        filter.addAction("com.meta.watch.action.SETTINGS_CHANGED");
        // Widget and settings actions are accepted only from senders that hold
        // sBroadcastPermission.
        registerReceiver(mBroadcastReceiver, filter, sBroadcastPermission, null);

        // Registered with both LocalBroadcastManager and the context, so in-process senders and
        // permission-holding senders reach the same receiver.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                mSendPacketsReceiver, new IntentFilter("com.meta.watch.action.SEND_PACKETS"));
        this.registerReceiver(mSendPacketsReceiver, new IntentFilter("com.meta.watch.action.SEND_PACKETS"),
                sBroadcastPermission, null);

        startMonitorsAndUpdaters();

        // Provider and preference I/O runs here off the main thread; the thread is not joined.
        mDataInitThread = new Thread(mDataInitRunnable);
        mDataInitThread.start();
    }

    private Thread mDataInitThread;

    ResidentWidgetsRegistry mResidentWidgetsRegistry;

    /**
     * Mirrors onCreate: the observer and all three receiver registrations are removed, each
     * started monitor is stopped, and an existing link is disconnected.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LOGV(TAG, "onDestroy()");

        getContentResolver().unregisterContentObserver(mObserver);
        unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSendPacketsReceiver);
        unregisterReceiver(mSendPacketsReceiver);
        mBatteryMonitor.stop();
        mCalendarMonitor.stop();
        mLocationMonitor.stop();
        mGmailMonitor.stop();
        mIncomingCallMonitor.stop();
        mSmsMonitor.stop();
        mStatusBarMonitor.stop();
        mStepsMonitor.stop();
        mBatteryStatusObserver.stop();
        if (mConnection != null) {
            mConnection.disconnect();
        }

        // Clears firstStart even if the data init thread never reached that step, so a later start
        // does not rebuild the default layout.
        if (isFirstStart()) {
            setFirstStart(false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LOGD(TAG, "onBind(" + intent + ") from " + Binder.getCallingUid());
        return mBinder;
    }

    /**
     * Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK. This runs when
     * the user removes the app's task from the recent tasks list.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        LOGV(TAG, "onTaskRemoved()");
        Intent i = new Intent(this, DummyActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * A missing key reads as true, so the first run after install, or after app data is cleared,
     * counts as a first start.
     */
    private boolean isFirstStart() {
        SharedPreferences prefs = getSharedPreferences(sServerPreferencesName, 0);
        boolean firstStart = prefs.getBoolean("firstStart", true);
        return firstStart;
    }

    /**
     * commit writes synchronously on the calling thread before returning.
     */
    private void setFirstStart(boolean isTrue) {
        SharedPreferences prefs = getSharedPreferences(sServerPreferencesName, 0);
        prefs.edit().putBoolean("firstStart", isTrue).commit();
    }

    /**
     * Follows the same default-true rule as firstStart.
     */
    private boolean isRefreshNotificationDone() {
        SharedPreferences prefs = getSharedPreferences(sServerPreferencesName, 0);
        boolean refreshNotificationDone = prefs.getBoolean("refreshNotification", true);
        return refreshNotificationDone;
    }

    private void setRefreshNotificationDone(boolean isTrue) {
        SharedPreferences prefs = getSharedPreferences(sServerPreferencesName, 0);
        prefs.edit().putBoolean("refreshNotification", isTrue).commit();

    }

    /**
     * A paired watch here means at least one row in the Watches table, not a system bond; a null
     * cursor counts as no watch.
     */
    private boolean hasPairedWatch() {
        LOGV(TAG, "hasPairedWatch()");
        boolean res = false;
        final Cursor cursor = Watches.query(getContentResolver(),
                null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                res = true;
            }
            cursor.close();
        }
        LOGD(TAG, "Paired watch " + (res ? "found" : "not found"));
        return res;
    }

    /**
     * Returns the device for the first Watches row's address, or null when there is no adapter or
     * no row.
     */
    private BluetoothDevice getPairedWatch() {
        LOGV(TAG, "getPairedWatch()");
        BluetoothDevice device = null;
        if (mBluetoothAdapter == null) {
            LOGE(TAG, "Bluetooth is not supported on this device");
        } else {
            final String[] projection = {
                    "address"
            };
            final Cursor cursor = Watches.query(getContentResolver(),
                    projection, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    device = mBluetoothAdapter.getRemoteDevice(cursor.getString(0));
                }
                cursor.close();
            }
            LOGD(TAG, "Paired watch: " + device);
        }
        return device;
    }

    /**
     * Delegates to connect(device). The Watches row is written later by the connection handler,
     * once the link reports that it is bonded.
     */
    private void pair(BluetoothDevice device) {
        LOGD(TAG, "Pairing with watch \"" + device + "\"...");

        connect(device);
    }

    /**
     * Steps run in this order: set the flag, disconnect the link, remove the system bond, discard
     * the connection, clear the flag, then wipe the Watches and BatteryStatus tables. removeBond
     * is a hidden BluetoothDevice method, so it is looked up by reflection. Any reflection failure
     * is logged and the local state is cleared anyway.
     */
    private void unpair(BluetoothDevice device) {
        mUnpairInProgress = true;
        if (mConnection != null) {
            mConnection.disconnect();
        }
        try {
            final Method method = BluetoothDevice.class.getMethod("removeBond");
            method.invoke(device);
        } catch (NoSuchMethodException e) {
            LOGE(TAG, "Failed to unpair watch: " + e);
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            LOGE(TAG, "Failed to unpair watch: " + e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            LOGE(TAG, "Failed to unpair watch: " + e);
            e.printStackTrace();
        }
        // Nulling mConnection makes the next connect build a new SppConnection instead of reusing
        // this one.
        if (mConnection != null) {
            mConnection.getCommunication().shutdown();
            mConnection = null;
        }
        mUnpairInProgress = false;
        getContentResolver().delete(Watches.CONTENT_URI, null, null);
        getContentResolver().delete(BatteryStatus.CONTENT_URI, null, null);
    }

    /**
     * Returning 6 when there is no connection matches the disconnected code used by the connection
     * handler.
     */
    private int getConnectionState() {
        LOGV(TAG, "getConnectionState()");
        int state;
        if (mConnection != null) {
            state = mConnection.getState();
        } else {
            // disconnected
            state = 6;
        }
        LOGD(TAG, "Connection state code: " + state);
        return state;
    }

    /**
     * An existing connection is reused as is, so device only matters when none exists yet. The
     * auto-reconnect setting is read from PhoneAppSettings when the connection is created. Being
     * synchronized on the service keeps two callers from both creating a connection.
     */
    private synchronized void connect(BluetoothDevice device) {
        LOGV(TAG, "connect(" + device + ")");
        if (mConnection == null) {
            LOGD(TAG, "Initiate connection for device " + device);
            mConnection = new SppConnection(this, mConnectionHandler, mCommunicationHandler,
                    device, hasAutoReconnect());
        }

        LOGD(TAG, "Connecting to device \"" + device + "\"...");
        mConnection.connect();
    }

    /**
     * Requires a Watches row; without one, it only logs a warning.
     */
    private synchronized void connect() {
        LOGV(TAG, "connect()");
        if (!hasPairedWatch()) {
            LOGW(TAG, "Can not connect: no paired watch found");
        } else {
            final BluetoothDevice device = getPairedWatch();
            connect(device);
        }
    }

    /**
     * A missing watch row is logged but does not stop the disconnect; device is used only in the
     * log message.
     */
    private synchronized void disconnect() {
        LOGV(TAG, "disconnect()");
        if (!hasPairedWatch()) {
            LOGW(TAG, "Disconnect called while no paired watch found");
        }
        final BluetoothDevice device = getPairedWatch();
        if (mConnection == null) {
            LOGW(TAG, "Connection has not bee initiated for device " + device);
        } else {
            mConnection.disconnect();
        }
    }

    /**
     * Packets are dropped without notice when no connection exists.
     */
    protected void sendPacket(Packet packet) {
        if (mConnection != null) {
            mConnection.getCommunication().sendPacket(packet);
        }
    }

    /**
     * Each resident widget is inserted only when Widgets.update reports 0 changed rows.
     */
    private void refreshResidentWidgets() {
        LOGD(TAG, "Refreshing resident widgets entries...");
        final ResidentWidgetsRegistry registry = ResidentWidgetsRegistry.getInstance(this);
        final ContentResolver resolver = getContentResolver();
        final List<BaseWidget> widgets = registry.getWidgets();
        for (Widget widget : widgets) {
            if (Widgets.update(resolver, widget) == 0) {
                Widgets.insert(resolver, widget);
            }
        }
    }

    /**
     * Uses the same update-then-insert rule as refreshResidentWidgets, applied to resident
     * notifications.
     */
    private void refreshResidentNotifications() {
        LOGD(TAG, "Refresh resident notifications entries...");
        final Registry registry = Registry.getInstance(this);
        final ContentResolver resolver = getContentResolver();
        final List<BaseNotification> notifications =
                registry.getNotifications();
        for (com.dravolor.notification.Notification notification : notifications) {
            if (Notifications.update(getContentResolver(), notification) == 0) {
                Notifications.insert(resolver, notification);
            }
        }
    }

    /**
     * Replaces all instances with eleven default rows owned by this process's uid, using widget
     * ids 1, 2, 3, 4 and 6. It runs only on first start, through mDataInitRunnable.
     */
    private void createDefaultLayout() {
        LOGD(TAG, "Creating default layout...");
        final ContentResolver resolver = getContentResolver();

        cleanUpInstantiatedWidgets(resolver);

        final int uid = Process.myUid();
        InstantiatedWidgets.insert(resolver, 1L, uid, 0, 0,
                0);
        InstantiatedWidgets.insert(resolver, 6L, uid, 0, 1,
                0);
        InstantiatedWidgets.insert(resolver, 4L, uid, 0,
                2, 0);
        InstantiatedWidgets.insert(resolver, 2L, uid,
                0, 3, 0);
        InstantiatedWidgets.insert(resolver, 1L, uid, 1, 0,
                3);
        InstantiatedWidgets.insert(resolver, 3L, uid, 2, 0, 2);
        InstantiatedWidgets.insert(resolver, 1L, uid, 2, 1,
                0);
        InstantiatedWidgets.insert(resolver, 6L, uid, 2, 3,
                0);
        InstantiatedWidgets.insert(resolver, 1L, uid, 3, 0,
                1);
        InstantiatedWidgets.insert(resolver, 4L, uid, 3, 2,
                0);
        InstantiatedWidgets
                .insert(resolver, 2L, uid, 3, 3, 0);
    }

    /**
     * The row is inserted only when Watches.update changes 0 rows, so reconnecting a known watch
     * goes through the update path.
     */
    private void updateOrInsert(Watch watch) {
        final ContentResolver resolver = getContentResolver();
        if (Watches.update(resolver, watch) == 0) {
            Watches.insert(resolver, watch);
        }
    }

    /**
     * Sends five enable-button packets, all with mode 3 and message type 52. The last argument of
     * each call equals one of the codes processButtonEvent dispatches on.
     */
    private void enableMusicControlButtons() {
        LOGV(TAG, "Enabling music control buttons...");
        final byte mode = 3;
        final byte msgType = 52;
        final List<Packet> packets = new ArrayList<Packet>();
        Packet packet;
        packet = PacketBuilder.buildEnableButton(1, mode, 1, msgType, 1);
        packets.add(packet);
        packet = PacketBuilder.buildEnableButton(2, mode, 1, msgType, 2);
        packets.add(packet);
        packet = PacketBuilder.buildEnableButton(2, mode, 2, msgType, 4);
        packets.add(packet);
        packet = PacketBuilder.buildEnableButton(3, mode, 1, msgType, 3);
        packets.add(packet);
        packet = PacketBuilder.buildEnableButton(5, mode, 1, msgType, 5);
        packets.add(packet);

        for (final Packet p : packets) {
            sendPacket(p);
        }
    }

    /**
     * Rows are read in descending page order and wrapped as WidgetInstance entities. The whole
     * list goes out in one set-widget-list packet, followed by an LCD update packet with arguments
     * 0, 0, 0.
     */
    private void sendWidgetList() {
        LOGD(TAG, "Sending widget list...");
        final Cursor cursor = InstantiatedWidgets.query(getContentResolver(),
                null, null, null, "page"
                        + " DESC");
        final EntityIterator it = InstantiatedWidgets
                .newEntityIterator(cursor);
        final List<Widget.Instance> instances = new ArrayList<Widget.Instance>(
                cursor.getCount());
        while (it.hasNext()) {
            instances.add(new WidgetInstance(it.next()));
        }
        final Packet packet = PacketBuilder.buildSetWidgetListMessage(instances);
        sendPacket(packet);
        cursor.close();
        sendPacket(PacketBuilder.buildUpdateLcdDisplay(0, 0, 0));
    }

    /**
     * The instance id is parsed from the URI. A missing bitmap sends nothing, not even the LCD
     * update; otherwise PacketBuilder splits the bitmap into a packet list that is sent in order,
     * followed by one LCD update.
     */
    private void sendWidgetBitmap(Uri uri) {
        final Long id = Long.valueOf(InstantiatedWidgets.getInstantiatedWidgetId(uri));
        final Bitmap bitmap = InstantiatedWidgets.loadBitmap(getContentResolver(), id);
        if (bitmap == null) {
            LOGD(TAG, "Can't send picture for widget #" + id + ": no bitmap found");
            return;
        }
        LOGI(TAG, "Sending picture for widget #" + id);
        final List<Packet> packets = PacketBuilder.sendWidgetBitmap(id, bitmap);
        for (final Packet packet : packets) {
            sendPacket(packet);
        }
        sendPacket(PacketBuilder.buildUpdateLcdDisplay(0, 0, 0));
    }

    /**
     * Lets updateWidgetsOnConnection pass the raw instance ids it reads from its cursor.
     */
    private void sendWidgetBitmap(long id) {
        sendWidgetBitmap(InstantiatedWidgets.buildInstantiatedWidgetUri(Long.valueOf(id)));
    }

    /**
     * Reads is_enabled from the given URI. No row or a null cursor counts as disabled, and any
     * nonzero integer counts as enabled.
     */
    private boolean isNotificationEnabled(Uri arrived) {
        boolean res = false;
        final String[] projection = {
                "is_enabled"
        };
        final Cursor cursor = getContentResolver()
                .query(arrived, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0) != 0;
            }
            cursor.close();
        }

        return res;
    }

    /**
     * The bitmap is checked before the enabled flag, so a missing bitmap logs an error even for a
     * disabled notification. When both checks pass, the service sends the bitmap packets, a
     * vibrate packet built with 500, 500, 2, and an LCD update whose first argument is 2.
     */
    private void sendNotificationBitmap(Uri uri) {
        LOGD(TAG, "sendNotificationBitmap(Uri uri) starts... uri:" + uri);
        final String id = ArrivedNotifications.getId(uri);
        final Bitmap bitmap = ArrivedNotifications.loadBitmap(getContentResolver(), id);
        if (bitmap == null) {
            LOGE(TAG, "Can't send picture of notification #" + id + ": no bitmap found");
            return;
        }
        if (!isNotificationEnabled(uri)) {
            LOGD(TAG, "sendNotificationBitmap Notification is disabled:" + uri);
            return;
        }
        LOGD(TAG, "Sending picture of notification #" + id);
        final List<Packet> packets = PacketBuilder.buildSendNotification(bitmap);
        for (final Packet packet : packets) {
            sendPacket(packet);
        }
        sendPacket(PacketBuilder.buildSetVibrateMode(500, 500, 2));
        sendPacket(PacketBuilder.buildUpdateLcdDisplay(2, 0, 0));
    }

    /**
     * Pushes each instance's bitmap. Each sendWidgetBitmap call ends with its own LCD update, so n
     * instances with bitmaps produce n updates.
     */
    private void updateWidgetsOnConnection() {
        LOGI(TAG, "updateWidgetsOnConnection()...");

        final ContentResolver resolver = getContentResolver();
        final String[] projection = {
            "instance_id"
        };
        final Cursor cursor =
                InstantiatedWidgets.query(resolver,
                        projection, null, null, null);
        while (cursor.moveToNext()) {
            sendWidgetBitmap(cursor.getLong(0));
        }
        cursor.close();
    }

    /**
     * Scans every watch-setting row for the vibrate-on-connect key. Boolean.parseBoolean accepts
     * only "true" in any letter case, and a missing key means no vibration.
     */
    private void vibrateOnConnect() {
        boolean val = false;

        final Cursor cursor = WatchSettings.query(getContentResolver());
        while (cursor.moveToNext()) {
            final String key = cursor.getString(1);
            final boolean selected = Boolean.parseBoolean(cursor.getString(2));
            if ("pref_key_watch_vibrate_on_connect".equals(key)) {
                val = selected;
            }
        }
        cursor.close();

        LOGD(TAG, "Sending watch vibrate on connect: =" + val);

        if (val) {
            sendPacket(PacketBuilder.buildSetVibrateMode(1000, 0, 1));
        }
    }

    /**
     * Scans PhoneAppSettings the same way, but a missing key defaults to enabled. The values
     * arrive through loadSettings as String.valueOf of the stored preference.
     */
    private boolean hasAutoReconnect() {
        boolean autoReconnect = true;
        final Cursor cursor = PhoneAppSettings.query(getContentResolver());
        while (cursor.moveToNext()) {
            final String key = cursor.getString(1);
            final boolean selected = Boolean.parseBoolean(cursor.getString(2));
            if ("pref_key_phone_app_auto_connect".equals(key)) {
                autoReconnect = selected;
            }
        }
        cursor.close();

        LOGD(TAG, "hasAutoReconnect is: " + ((autoReconnect) ? "enabled" : "disabled"));
        return autoReconnect;
    }

    /**
     * Defaults apply when a key has no row: 24h off, month-first off, seconds off, separation
     * lines on, auto backlight on. Two keys are inverted: use_12h true gives is24H false, and
     * month_first true gives monthFirst false. Example: rows use_12h=false and seconds=true send
     * is24H=true and seconds=true.
     */
    private void sendWatchSettings() {
        boolean is24H = false, monthFirst = false, seconds = false, separationLines = true, autoBacklightMode =
                true;

        final Cursor cursor = WatchSettings.query(getContentResolver());

        while (cursor.moveToNext()) {
            final String key = cursor.getString(1);
            final boolean selected = Boolean.parseBoolean(cursor.getString(2));
            if ("pref_key_watch_use_12h".equals(key)) {
                is24H = !selected;
            }
            if ("pref_key_watch_month_first".equals(key)) {
                monthFirst = !selected;
            }
            if ("pref_key_watch_seconds".equals(key)) {
                seconds = selected;
            }
            if ("pref_key_watch_separation_lines".equals(key)) {
                separationLines = selected;
            }
            if ("pref_key_watch_auto_backlight".equals(key)) {
                autoBacklightMode = selected;
            }
        }
        cursor.close();

        LOGD(TAG, "Sending watch settings" + " [24h/DDMM/sec/line/abl]=" + is24H + "/" + monthFirst
                + "/" + seconds + "/" + separationLines + "/" + autoBacklightMode);
        final Packet wpo = PacketBuilder.buildWatchPropertyOperationRequest(is24H, monthFirst,
                seconds, separationLines, autoBacklightMode);
        sendPacket(wpo);
    }

    /**
     * Copies every key in the preferences file into the provider, routed by
     * WatchSettings.isWatchSettings and PhoneAppSettings.isPhoneAppSettings; a key that matches
     * both goes to both tables. Values are stored as strings, so a Boolean becomes "true" or
     * "false" for the readers above.
     */
    private void loadSettings() {
        final SharedPreferences prefs = getSharedPreferences(sPreferencesName, Context.MODE_PRIVATE);
        final ContentResolver resolver = getContentResolver();

        final Map<String, ?> allPrefs = prefs.getAll();
        if (allPrefs == null) {
            LOGW(TAG, "Failed to get preferences");
        } else {
            for (final String key : allPrefs.keySet()) {
                // Watch settings
                if (WatchSettings.isWatchSettings(key)) {
                    WatchSettings.insertOrUpdate(resolver,
                            key, String.valueOf(allPrefs.get(key)));
                }
                // Phone app settings
                if (PhoneAppSettings.isPhoneAppSettings(key)) {
                    PhoneAppSettings.insertOrUpdate(resolver,
                            key, String.valueOf(allPrefs.get(key)));
                }
            }
        }
    }

    /**
     * Schedules a daily RTC_WAKEUP broadcast to NewDayChangedAlarmUpdateCalendarReceiver, starting
     * at the next local midnight. FLAG_CANCEL_CURRENT cancels the previous PendingIntent, so
     * calling this again from TimeChangedListener replaces the schedule.
     */
    public static void setDailyCalendarUpdateTask(Context context)
    {
        Intent intent = new Intent(context, NewDayChangedAlarmUpdateCalendarReceiver.class);
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Schedule at 0:00 daily
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // HOUR 0 with AM_PM 0 gives midnight on today's date, and adding a day moves it to the
        // next date. Example: at 15:42:10 on the 3rd, the alarm starts at 00:00:00 on the 4th,
        // with the milliseconds kept from the current time.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.AM_PM, 0);
        calendar.add(Calendar.DATE, 1);
        AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, mPendingIntent);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * There is no range check; values outside 0 to 3 are stored as given.
     */
    public void setCurrentPage(int page) {
        this.currentPage = page;
    }

    /**
     * Only URIs whose path has a next_update segment and no last_update segment trigger a general
     * widget update. Example: a URI ending in next_update triggers one, while a path holding both
     * segments does not.
     */
    private class WidgetsInstancesObserver extends ContentObserver {

        public WidgetsInstancesObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            LOGV(TAG, "onChange(" + selfChange + ", " + uri + ")");
            if (!uri.getPathSegments().contains("last_update")
                    && uri.getPathSegments().contains(
                            "next_update")) {
                mWidgetUpdater.update();
            }
        }

    }

    /**
     * Binds a provider Entity to AbstractWidgetInstance so sendWidgetList can pass the rows to
     * PacketBuilder.
     */
    private class WidgetInstance extends AbstractWidgetInstance {
        public WidgetInstance(Entity entity) {
            super(entity);
        }

    }

    /**
     * Deletes the instances one id at a time through InstantiatedWidgets.delete rather than with a
     * single bulk delete.
     */
    private void cleanUpInstantiatedWidgets(ContentResolver resolver) {
        final String[] projection = new String[] {
                "instance_id"
        };
        final Cursor cursor = InstantiatedWidgets.query(resolver, projection, null, null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                final long instanceId = cursor.getLong(0);
                InstantiatedWidgets.delete(resolver, instanceId);
            }
        }
        cursor.close();
    }

    /**
     * Static, so it runs without a service instance. On a clock change it sets the watch clock by
     * handing a one-packet list to CoreUtils.broadcastPackets, then redraws widget 4's instances.
     * It also reschedules the midnight alarm against the new clock.
     */
    public static class TimeChangedListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOGI(TAG, "onReceive() " + intent.getAction());
            final ArrayList<Packet> packets = new ArrayList<Packet>();
            packets.add(PacketBuilder.buildSetRtc(new Date()));
            CoreUtils.broadcastPackets(context, packets);

            //Update calendar event label for new date if needed
            ResidentWidgetsRegistry.getInstance(context).getWidgetById(4L)
                    .updateAllInstances(true);

            setDailyCalendarUpdateTask(context);

            //Update step monitor step number
            if(StepsMonitor.getInstance(context).isStarted())
            {
                // The steps monitor is stopped and started again only when already started, so a
                // stopped monitor stays stopped.
                StepsMonitor.getInstance(context).stop();
                StepsMonitor.getInstance(context).start();
            }
        }
    }

    /**
     * The target of the daily alarm; it redraws every instance of widget 4 with the argument true.
     */
    public static class NewDayChangedAlarmUpdateCalendarReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LOGI(TAG, "Update Calendar event label...");
            ResidentWidgetsRegistry.getInstance(context).getWidgetById(4L)
                    .updateAllInstances(true);
        }
    }

    /**
     * Acts only when an active network is connected; cloud widgets are updated and passively
     * updated widgets are asked to update.
     */
    public static class NetworkConnectivityListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final ConnectivityManager cm = 
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo net = cm.getActiveNetworkInfo();
            if (net != null && net.isConnected()) {
                WidgetUpdater.getInstance(context).updateCloudWidgets();
                WidgetUpdater.getInstance(context).askPassivelyUpdatedWidgetsToUpdate();
            }
        }
    }
}
