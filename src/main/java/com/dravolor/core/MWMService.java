/*
 * Long-running Android service that owns the Bluetooth link to the paired watch and the traffic
 * over it. turnWatchConnection builds or reuses a DeviceConnection, whose state changes reach
 * mConnectionHandler. CONNECTED starts a writer thread draining the static sendQueue and queues
 * the setup packets; DISCONNECTED stops the writer, clears the queue and may start the
 * AutoReconnection timer. Incoming packets arrive through onReceived and are dispatched by message
 * type to firmware-version handling or media button actions. The paired address lives in shared
 * preferences and in static and instance fields, and bound clients get state changes through
 * registered listeners.
 */
package com.dravolor.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.UpdateWwzCountdownTimer;
import com.dravolor.mwm.AlertsActivity;
import com.dravolor.mwm.DummyActivity;
import com.dravolor.mwm.MainTabViewActivity;
import com.dravolor.mwm.R;
import com.dravolor.mwm.SettingsActivity;
import com.dravolor.mwm.adapters.WatchPageAdapter;
import com.dravolor.receivers.BatteryReceiver;
import com.dravolor.receivers.CalendarContentObserver;
import com.dravolor.receivers.MediaControl;
import com.dravolor.receivers.SysBroadcastReceiver;
import com.dravolor.receivers.TimeChangeReceiver;
import com.dravolor.utils.LogUtils;
import com.dravolor.utils.Utils;
import com.dravolor.utils.bluetooth.BluetoothUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MWMService extends Service implements DeviceConnection.IOListener {

	public static final String TAG = LogUtils.makeLogTag(MWMService.class);

	private static final int NOTIFICATION_ID = 2008;
	/**
	 * Read at construction from the static field MWMApplication.onCreate fills; Android creates
	 * the Application before any service, so it is set by then.
	 */
	private SharedPreferences mPreferences   = MWMApplication.sharedPreferences;
	/**
	 * onBind hands this same binder to every client.
	 */
	private final IBinder mBinder            = new MWMServiceBinder();
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Also resolved at construction through MWMApplication.getContext(), which needs the
	 * application singleton to be set already.
	 */
	private final NotificationManager mNotificationManager = (NotificationManager) MWMApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * A plain ArrayList with no locking; add does not check for duplicates, so registering one
	 * listener twice means it is notified twice.
	 */
	List<DeviceConnectionListener> mDeviceConnectionListeners = new ArrayList<DeviceConnectionListener>();

	private String mWatchMacAddress;

	/**
	 * Public and static, so code outside the service can queue packets; only the writer thread
	 * takes from it, and communicationStop clears what is left.
	 */
	public static volatile BlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<byte[]>();
	private Thread mWriterThread;

	private DeviceConnection mWatchConnection;

	/**
	 * Static copy of the paired address, refreshed by loadPreferences and setWatchMacAddress; the
	 * connection code uses the instance field instead.
	 */
	public static String watchMacAddress;

	private BroadcastReceiver batteryReceiver;
	private BroadcastReceiver timeChangeReceiver;
	/**
	 * Static and guarded by a null check in onCreate, so at most one observer is registered;
	 * onDestroy cancels its events, unregisters it and resets it to null.
	 */
	public static CalendarContentObserver mCalendarContentObserver;

	/**
	 * Set when a disconnect was requested (turnWatchConnection(false) or onDestroy), so the
	 * DISCONNECTED that follows does not start auto-reconnection; turnWatchConnection(true) clears
	 * it.
	 */
	private boolean mIsDisconnectionInitiated = false;
	private boolean mIsAutoReconnectionOn = true;
	AutoReconnection mAutoReconnection = new AutoReconnection();

	private ScheduledExecutorService mWwzExecutorService;
	/**
	 * Delay for scheduleWithFixedDelay: with 2, the update runs at once and then two hours after
	 * each run finishes.
	 */
	private int mWwzUpdatePeriodInHours = 2;
	private static final String mWwzScheduleAsset = "wwz.json";
	private static final String mWwzScheduleUrl = "http://watchvendor.example/lights/camera/action/releases.php?country=all";

	@Override
	public void onSent(byte[] buffer) {
		LogUtils.LOGV(TAG, "onSent()");

	}
	@Override
	public void onReceived(byte[] buffer) {

		LogUtils.LOGV(TAG, "onReceived()");
		// parsePacket reads buffer[2] before its try block, so a buffer shorter than three bytes
		// throws out of this method to the caller.
		parsePacket(buffer);

	}
	@Override
	public void onIOFailed(IOException exception) {
		LogUtils.LOGV(TAG, "onIOFailed");
	}

	/**
	 * Sends one packet per loop, then pauses 25 ms, so at most about 40 packets a second go out.
	 * An interrupt (from communicationStop or onDestroy) or a send failure ends the thread; only
	 * the next communicationStart creates a new one.
	 */
	private final Runnable mWriter = new Runnable() {
		public void run() {
			LogUtils.LOGD(TAG, "Writer started...");
			boolean nextCycle = true;

			while (nextCycle) {
				try {
					LogUtils.LOGD(TAG, "Number of packets in queue: " + sendQueue.size());
					LogUtils.LOGD(TAG, "Sending packet...");
					// Blocks while the queue is empty; an interrupt during this wait raises
					// InterruptedException and ends the loop.
					byte buffer[] = sendQueue.take();
					mWatchConnection.send(buffer);
					Thread.sleep(25);
				} catch (InterruptedException e) {
					LogUtils.LOGV(TAG, "Writer has been interrupted: "+e);
					e.printStackTrace();
					//Assume the interrupt was fatal.
					nextCycle = false;
				} catch (IOException e) {
					LogUtils.LOGV(TAG, "Writer failed: " + e);
					e.printStackTrace();
					nextCycle = false;
				}
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		LogUtils.LOGV(TAG, "onStartCommand()");
		// START_STICKY asks the system to re-create the service after it is killed; the intent
		// contents are not read.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		LogUtils.LOGV(TAG, "onCreate()");

		// Empty string when no watch has been paired; unpairDevice treats empty as nothing to do.
		mWatchMacAddress = mPreferences.getString("watchMacAddress", "");
		// Index 0 of the general settings decides whether auto-reconnection is enabled.
		turnAutoReconnection(SettingsActivity.boolGeneralSettings[0]);

		batteryReceiver = new BatteryReceiver();
		this.registerReceiver(this.batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		timeChangeReceiver = new TimeChangeReceiver();
		this.registerReceiver(this.timeChangeReceiver, new IntentFilter(
				Intent.ACTION_TIME_CHANGED));

		// notifyForDescendants is true, so changes under the event URI are reported as well.
		if(AlertsActivity.isCalendarEnabled()) {
			if(mCalendarContentObserver == null) {
				mCalendarContentObserver = new CalendarContentObserver(new Handler());
				getContentResolver().registerContentObserver (
						Uri.parse (CalendarContentObserver.CALENDAR_CONTENT_EVENT_URI),
						true,
						mCalendarContentObserver
						);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LogUtils.LOGV(TAG, "onDestroy()");

		// Both receivers were registered in onCreate; the calendar observer is removed only if one
		// exists.
		this.unregisterReceiver(this.batteryReceiver);
		this.unregisterReceiver(this.timeChangeReceiver);

		if(mCalendarContentObserver != null) {
			mCalendarContentObserver.cancelAllCalendarEvents(MWMApplication.getContext());
			getContentResolver().unregisterContentObserver(mCalendarContentObserver);
			mCalendarContentObserver = null;
		}

		if (null != mWriterThread) {
			mWriterThread.interrupt();
		}

		// Marked as requested, so the DISCONNECTED that follows does not start the timer again.
		mIsDisconnectionInitiated = true;
		// Cancels any pending retry timer so its task cannot call connect() after the service is
		// gone.
		mAutoReconnection.stop();

		if (null != mWatchConnection) {
			// The DISCONNECTED this causes, if it reaches the handler, finds the requested flag
			// set and calls stopForeground instead of reconnecting.
			mWatchConnection.disconnect();
			mWatchConnection.disconnectionMonitoring(false);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogUtils.LOGV(TAG, "onBind("+intent+")");
		return mBinder;
	}

	/**
	 * The address is copied first because setWatchMacAddress("") overwrites the field the bond
	 * loop must match against.
	 */
	public void unpairDevice() {
		LogUtils.LOGV(TAG, "unpairDevice()");
		if (mWatchMacAddress == null || mWatchMacAddress.length() == 0) return;
		// Sets the requested flag and stops the retry timer before the object is dropped, so the
		// coming DISCONNECTED does not reconnect.
		turnWatchConnection(false);
		if (null != mWatchConnection) {
			mWatchConnection.disconnectionMonitoring(false);
			// Nulling forces the next turnWatchConnection(true) to build a new connection for
			// whatever address is stored then.
			mWatchConnection = null;
		}
		String macAddress = mWatchMacAddress;
		setWatchMacAddress("");

		Set<BluetoothDevice> boundedDevices =  mBluetoothAdapter.getBondedDevices();
		for (BluetoothDevice device : boundedDevices) {
			if (device.getAddress().equals(macAddress)) {
				try {
					// removeBond is not part of the public SDK, so it is looked up by reflection;
					// each of the three failures is only logged and the loop continues.
					Method m = BluetoothDevice.class.getMethod("removeBond");
					m.invoke(device);
				} catch (NoSuchMethodException e) {
					LogUtils.LOGE(TAG, "Failed to unpair watch: "+e);
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					LogUtils.LOGE(TAG, "Failed to unpair watch: "+e);
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					LogUtils.LOGE(TAG, "Failed to unpair watch: "+e);
					e.printStackTrace();
				}
			}
		}
	}

	public static void loadPreferences(Context context) {

		// Refreshes only the static copy, not mWatchMacAddress; the result is empty when nothing
		// is stored.
		watchMacAddress = MWMApplication.sharedPreferences.getString("watchMacAddress", "");
		LogUtils.LOGV(TAG, "Watch mac address = " + watchMacAddress);
	}

	/**
	 * Enables the music control buttons on the watch (display mode, button index, press type, code ID).
	 */
	private static void enableMusicBtn() {
		// The last byte is the code ID doButtonEvent switches on: 1 volume up, 2 volume down, 4
		// mute, 3 next track, 5 play/pause. Button 2 has two bindings: press type 1 gives code 2
		// and press type 2 gives code 4.
		ProtocolHelper.enableButton((byte) 3, (byte) 1, (byte) 1, (byte) 1);
		ProtocolHelper.enableButton((byte) 3, (byte) 2, (byte) 1, (byte) 2);
		ProtocolHelper.enableButton((byte) 3, (byte) 2, (byte) 2, (byte) 4);
		ProtocolHelper.enableButton((byte) 3, (byte) 3, (byte) 1, (byte) 3);
		ProtocolHelper.enableButton((byte) 3, (byte) 5, (byte) 1, (byte) 5);
	}

	/**
	 * Parses received packets.
	 * @param buffer raw data received from watch.
	 */
	private void parsePacket(final byte[] buffer) {

		// Bytes 0 and 1 are only logged, and string concatenation prints the three values as one
		// run of decimal digits with no separator, e.g. 1, 2, 52 becomes "1252".
		final byte messageType = buffer[2];
		LogUtils.LOGV(TAG, "ParsePacket type: " + buffer[0] + buffer[1] + buffer[2]);
		TelephonyManager tm = (TelephonyManager) MWMApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

		try {

			// While the phone rings or a call is active, every packet except type 51 is ignored,
			// and type 51 dismisses the call; version and button packets are handled only when the
			// phone is idle.
			if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING || tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) { // watch progress during phone call
				if (messageType == 51){
					try {
						// A failure here is only logged, so the outer catch does not show an error
						// for it.
						SysBroadcastReceiver.mVoidDismisCall();
					} catch (Exception e) {
						LogUtils.LOGV(TAG, "Error D: " + e);
					}
				}

			} else {

				// Types other than 4 and 52 match no case and are dropped.
				switch(messageType)
				{
				case 4: // version response
					// %c turns each byte into one character, so bytes 4–6 and 7–9 become two
					// three-character strings, e.g. "123" and "001" joined as "123.001".
					String firmwareMajorVersion = String.format("%c%c%c", buffer[4], buffer[5], buffer[6]);
					String firmwareMinorVersion = String.format("%c%c%c", buffer[7], buffer[8], buffer[9]);
					String firmwareVersion = firmwareMajorVersion + "." + firmwareMinorVersion;
					LogUtils.LOGD(TAG, "Firmware version: " + firmwareVersion);
					// Only a minor version of exactly "001" starts the WWZ update schedule; any
					// other firmware skips it.
					if (firmwareMinorVersion.equals("001")){
						triggerWWZ();
					}
					break;
				case 52: // button event
					doButtonEvent(buffer);
					break;
				}
			}
		} catch (Exception e) {
			// Exceptions from the handlers, including indexing past a short buffer, are logged and
			// shown through Utils.showErrors rather than passed to the caller.
			LogUtils.LOGE(TAG, "Error: " + e.getMessage());
			Utils.showErrors("Error: " + e.getMessage());
		}
	}

	/**
	 * Performs action linked to incoming button event.
	 * @param buffer raw data received from watch containing an event button.
	 */
	private void doButtonEvent(byte[] buffer) {
		// Reads up to index 8, so a button packet must be at least nine bytes long; a shorter one
		// throws, and parsePacket's catch handles it.
		final String info = 
				"display mode:"		+ buffer[5] + "\t," +
						"button index:"		+ buffer[4] + "\t," +
						"button type:" 		+ buffer[6] + "\t," +  
						"button code ID:" 	+ buffer[8];
		LogUtils.LOGV(TAG, "doButtonEvent()"+info);

		final byte buttonCodeID = buffer[8];
		final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Codes match those set in enableMusicBtn, and any other code does nothing. Track changes
		// go through com.dravolor.core.MediaControl, while volume and mute use the
		// receivers-package MediaControl with the AudioManager.
		switch (buttonCodeID) {
		case 3:
			com.dravolor.core.MediaControl.getInstance(MWMApplication.getContext()).next();
			break;
		case 5:
			com.dravolor.core.MediaControl.getInstance(MWMApplication.getContext()).togglePause();
			break;
		case 4:
			MediaControl.setMute(am);
			break;
		case 2:
			MediaControl.volumeDown(am);
			break;
		case 1:
			MediaControl.volumeUp(am);
			break;
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		LogUtils.LOGV(TAG, "onTaskRemoved()");
		// When the user removes the app's task, DummyActivity is started; NEW_TASK is needed
		// because a Service is not an Activity context.
		Intent intent = new Intent( this, DummyActivity.class );
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * commit() saves synchronously before both the instance and static copies are updated, so all
	 * three agree when this returns.
	 */
	public void setWatchMacAddress(String macAddress) {
		LogUtils.LOGV(TAG, "setWatchMacAddress(" + macAddress + ")");

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MWMApplication.getContext());
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("watchMacAddress", macAddress);
		edit.commit();
		mWatchMacAddress = macAddress;
		watchMacAddress = mWatchMacAddress;
	}

	public String getWatchMacAddress() {

		// Re-reads preferences on every call and overwrites the cached field, so an address
		// written elsewhere is picked up.
		mWatchMacAddress = (PreferenceManager.getDefaultSharedPreferences(MWMApplication.getContext())).getString("watchMacAddress", "");
		return mWatchMacAddress;
	}
	
	/**
	 * Gets bond bluetooth device if any.
	 * @return active bluetooth device.
	 */
	private BluetoothDevice getBondWatch() {
		// Prefers the bonded device with the matching address; otherwise getRemoteDevice builds
		// one from the address, and it throws IllegalArgumentException for an empty or malformed
		// address.
		for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
			if (device.getAddress().equals(mWatchMacAddress)) {
				return device;
			}
		}
		//If the desired watch is not bonded.
		return mBluetoothAdapter.getRemoteDevice(mWatchMacAddress);
	}

	/**
	 * Starts watch communication when connected.
	 */
	private void communicationStart() throws IOException {
		// Called by the handler on CONNECTED. The IO listener is registered before
		// getVersionInfoRequest so the version reply reaches parsePacket, and the writer is
		// started before any setup packet is queued.
		LogUtils.LOGV(TAG, "communicationStart()");
		mWatchConnection.registerIOListener(MWMService.this);
		mWriterThread = new Thread(mWriter);
		mWriterThread.start();

		// Index 1 of the general settings enables a vibration on connect.
		if (SettingsActivity.boolGeneralSettings[1] == true){
			ProtocolHelper.vibrate(200, 200, 1);
		}
		ProtocolHelper.getVersionInfoRequest();
		ProtocolHelper.setWatchControlFullScreen();
		ProtocolHelper.sendRTC(MWMApplication.getContext());
		SettingsActivity.sendSettings();
		enableMusicBtn();
		// The widget list comes from WatchPageAdapter, whose preferences MWMApplication loaded at
		// startup.
		ProtocolHelper.sendWidgetList(WatchPageAdapter.getWidgetList());
	}

	/**
	 * Stops watch communication when disconnected.
	 */
	private void communicationStop() {
		// Undoes communicationStart and also shuts down the WWZ scheduler; nulling it lets the
		// next version reply start a new one in triggerWWZ.
		LogUtils.LOGV(TAG, "communicationStop()");
		//Stop listener.
		if (mWatchConnection != null) {
			mWatchConnection.unregisterIOListener(MWMService.this);
		}
		if (mWriterThread != null) {
			mWriterThread.interrupt();
		}
		if (mWwzExecutorService != null) {
		    mWwzExecutorService.shutdown();
		    mWwzExecutorService = null;
		}
		//Flush queue.
		LogUtils.LOGD(TAG, "Number of packet to be removed from queue: " + sendQueue.size());
		// Drops packets the stopped writer did not send, so they are not delivered after a later
		// reconnect.
		sendQueue.clear();
	}

	/**
	 * Builds a status bar notification.
	 * @param connectionState the last known connection state.
	 * @return the notification for the given state.
	 * @throws IllegalArgumentException if the state is neither connected nor disconnected.
	 */
	private Notification buildNotification(int connectionState) throws IllegalArgumentException {

		CharSequence connectionText;
		int icon;

		// The handler calls this only for CONNECTED and DISCONNECTED, so the default case is never
		// reached from there.
		switch (connectionState) {
		case DeviceConnection.STATE_CONNECTED:
			connectionText = "Connected";
			icon = R.drawable.connected;
			break;

		case DeviceConnection.STATE_DISCONNECTED:
			connectionText = "Disconnected";
			icon = R.drawable.disconnected;
			break;

		default:
			throw new IllegalArgumentException("Invalid connection state code " + connectionState);
		}

		Notification notification;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(MWMApplication.getContext())
		.setContentTitle("DravoLor")
		.setContentText(connectionText)
		.setSmallIcon(icon)
		.setAutoCancel(false)
		.setOngoing(true);
		// Tapping the ongoing notification opens MainTabViewActivity; with request code 0 and
		// flags 0, later calls reuse a matching PendingIntent.
		PendingIntent mainAppIntent = PendingIntent.getActivity(MWMApplication.getContext(),
				0,
				new Intent(MWMApplication.getContext(), MainTabViewActivity.class),
				0
				);
		builder.setContentIntent(mainAppIntent);

		notification = builder.getNotification();

		return notification;
	}

	/**
	 * Checks if device is "bonded", if not initialize connection: creates a command channel and handles to receive data.
	 * @param connect true to connect, false to disconnect
	 */
	public void turnWatchConnection(boolean connect) {
		// With an existing connection object, only connect() or disconnect() is called on it. A
		// new one is built only when none exists and connect is true, so a disconnect request
		// without an object does nothing.
		LogUtils.LOGV(TAG, "turnWatchConnection("+connect+")");

		if (null != mWatchConnection) {
			if (connect) {
				mIsDisconnectionInitiated = false;
				mWatchConnection.connect();
			} else {
				mIsDisconnectionInitiated = true;
				// Stopping the timer here keeps a pending AutoReconnectionTask from reconnecting a
				// link the user just asked to drop.
				mAutoReconnection.stop();
				mWatchConnection.disconnect();
			}

		} else if (connect) {
			BluetoothDevice watch = getBondWatch();
			if (watch != null) {
				if (BluetoothUtils.isHtcBleAvailable()) {
					LogUtils.LOGD(TAG, "Initializing Bluetooth HTC BLE connection...");
					mWatchConnection = new WatchSppConnection(this, watch, mConnectionHandler, true);
				} else {
					LogUtils.LOGD(TAG, "Initializing Bluetooth SPP connection...");
					mWatchConnection = new WatchSppConnection(this, watch, mConnectionHandler, true);
				}
				// mConnectionHandler was passed to the constructor; handleMessage reads state
				// codes from what.
				mWatchConnection.connect();
			}
		}
	}

	/**
	 * Disabling cancels a running timer at once; enabling never starts one, which happens only on
	 * the next DISCONNECTED that was not requested.
	 */
	public void turnAutoReconnection(boolean on)
	{
		LogUtils.LOGV(TAG, "turnAutoReconnection("+on+")");
		mIsAutoReconnectionOn = on;
		if (!mIsAutoReconnectionOn && mAutoReconnection.mIsTriggered) {
			mAutoReconnection.stop();
		}
	}

	/**
	 * Created with no looper argument while the service is constructed, which Android does on the
	 * main thread, so state handling and listener callbacks run there.
	 */
	private Handler mConnectionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int connectionState = msg.what;
			switch (connectionState) {
			case DeviceConnection.STATE_CONNECTED:
				mAutoReconnection.stop();
				// Foreground status is held while linked; on DISCONNECTED the notification is
				// updated in place under the same ID.
				MWMService.this.startForeground(NOTIFICATION_ID, buildNotification(connectionState));
				MediaControl.mLastMusic = null;
				try {
					communicationStart();
				} catch (IOException e) {
					LogUtils.LOGE(TAG, "Communication with watch failed");
					e.printStackTrace();
				}
				break;

			case DeviceConnection.STATE_DISCONNECTED:
				// The Disconnected notification stays only while auto-reconnection runs, because
				// stopForeground(true) in the else branch removes it.
				MWMService.this.mNotificationManager.notify(NOTIFICATION_ID, buildNotification(connectionState));
				communicationStop();
				// Example: with default flags, a watch going out of range (not requested) starts
				// the timer, which retries every 6 seconds.
				if (mIsAutoReconnectionOn && !mIsDisconnectionInitiated) {
					LogUtils.LOGW(TAG, "Disconnect has not been initiated by user, start auto-reconnection");
					mAutoReconnection.start();
				} else {
					stopForeground(true);
				}
				break;
			}

			// Send update to registered listeners.
			for (DeviceConnectionListener listener : MWMService.this.mDeviceConnectionListeners) {
				// Every state code is forwarded, including ones the switch ignores, such as
				// CONNECTING.
				listener.onConnectionStateChanged(connectionState);
			}
		}
	};

	/**
	 * Gets the current device connection status.
	 * @return the current device connection status.
	 */
	public int getWatchConnectionState() {
		// Reports DISCONNECTED when no connection object exists, e.g. before the first connect or
		// after unpairDevice.
		return (null != mWatchConnection ? mWatchConnection.getState() : DeviceConnection.STATE_DISCONNECTED);
	}

	public void registerDeviceConnectionListener(DeviceConnectionListener listener) {
		LogUtils.LOGV(TAG, "registerDeviceConnectionListener("+listener+")");
		if (listener != null) {
			mDeviceConnectionListeners.add(listener);
		}
	}

	public void unregisterDeviceConnectionListener(DeviceConnectionListener listener) {
		LogUtils.LOGV(TAG, "unregisterDeviceConnectionListener("+listener+")");
		if (listener != null) {
			mDeviceConnectionListeners.remove(listener);
		}
	}

	/**
	 * Returned from onBind so clients in the same process can call the service's methods directly.
	 */
	public class MWMServiceBinder extends Binder {
		public MWMService getService() {
			return MWMService.this;
		}
	}

	/**
	 * Retry loop used by the handler, turnWatchConnection, turnAutoReconnection and onDestroy;
	 * start and stop are synchronized on this object, and mIsTriggered keeps a second start from
	 * creating a second timer.
	 */
	class AutoReconnection {

		private Timer mTimer;
		private boolean mIsTriggered = false;
		private int mPeriodInSec = 6;
		synchronized void start() {
			if (!mIsTriggered) {
				LogUtils.LOGD(TAG, "Auto-reconnection triggered");
				mIsTriggered = true;
				mTimer = new Timer();
				// First attempt fires at once, then every mPeriodInSec * 1000 = 6000 ms at a fixed
				// rate.
				mTimer.scheduleAtFixedRate(new AutoReconnectionTask(), 0, mPeriodInSec * 1000);
			}
		}
		synchronized void stop() {
			if (mIsTriggered) {
				LogUtils.LOGV(TAG, "Auto-reconnection stopped");
				mIsTriggered = false;
				// A cancelled Timer cannot be reused, so each start builds a new one.
				mTimer.cancel();
			}
		}

		class AutoReconnectionTask extends TimerTask{
			@Override
			public void run() {
				LogUtils.LOGD(TAG, "AutoReconnection: trying to connect...");
				if (mWatchConnection != null) {
					// After CONNECTED, stop() runs and the attempt is skipped.
					// CONNECTING skips the attempt.
					switch (mWatchConnection.getState()) {
					case DeviceConnection.STATE_CONNECTED:
						LogUtils.LOGD(TAG, "Auto-reconnection: connected");
						stop();
						return;
					case DeviceConnection.STATE_CONNECTING:
						LogUtils.LOGD(TAG, "Auto-reconnection: connection in progress");
						return; //no break needed
					}
					LogUtils.LOGD(TAG, "Auto-reconnection: connect");
					// Any other state, such as DISCONNECTED or a failure code, gets a fresh
					// connect() on each tick.
					mWatchConnection.connect();
				} else {
					// Without a connection object the timer keeps firing and only logs; only
					// stop() ends it.
					LogUtils.LOGW(TAG, "Auto-reconnect failed: connection not initialized");
				}
			}
		}
	}

	/**
	 * Starts the periodic WWZ update at most once per connection: a single-thread scheduler runs
	 * UpdateWwzCountdownTimer with the bundled asset name and remote address. A non-null executor
	 * means it is already running; communicationStop shuts it down and clears the field.
	 */
	private void triggerWWZ()
	{
		LogUtils.LOGD(TAG, "Triggering WWZ countdown timer...");
		try {
			if (mWwzExecutorService == null) {
				mWwzExecutorService = Executors.newScheduledThreadPool(1);
				UpdateWwzCountdownTimer update = new UpdateWwzCountdownTimer(this, mWwzScheduleAsset, mWwzScheduleUrl);
	            mWwzExecutorService.scheduleWithFixedDelay(update, 0, mWwzUpdatePeriodInHours, TimeUnit.HOURS);
	            LogUtils.LOGD("WWZ", "Countdown triggered.");
			} else {
				LogUtils.LOGW("WWZ", "Countdown is already triggered.");
			}
		}
		catch(Exception e)
		{
			// Exceptions from creating or scheduling are logged without their message and not
			// rethrown.
			LogUtils.LOGE("WWZ", "Unrecoverable error");
		}
	}
}
