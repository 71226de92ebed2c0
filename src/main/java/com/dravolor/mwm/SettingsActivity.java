/*
 * Shows the app's preferences screen and acts on each change. Watch-display keys go to the watch
 * settings table and, through ProtocolHelper, to the watch. Phone-app keys go to their own table.
 * Either way, a broadcast names the category and key. Static helpers read the display flags and
 * the auto-connect and vibrate-on-connect flags from MWMApplication.sharedPreferences, so that
 * must be set before the class loads. onCreate binds a remote IMWService and the local MWMService,
 * wires click handlers for the music player, widget reset, watch removal and Twitter sign-in
 * entries, and registers a watches observer that onDestroy removes. The change listener is active
 * only between onResume and onPause.
 */
package com.dravolor.mwm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.dravolor.controller.ApplicationController;
import com.dravolor.controller.impl.ApplicationControllerImpl;
import com.dravolor.core.CoreUtils;
import com.dravolor.core.IMWService;
import com.dravolor.core.MWMApplication;
import com.dravolor.core.MWMService;
import com.dravolor.core.MetaContract;
import com.dravolor.core.ProtocolHelper;
import com.dravolor.monitor.TwitterMonitor;
import com.dravolor.preferences.SettingsPreference;
import com.dravolor.protocol.Packet;
import com.dravolor.protocol.PacketBuilder;
import com.dravolor.twitter.TwitterAuthActivity;
import com.dravolor.util.LogUtils;
import com.dravolor.util.TwitterUtils;
import com.dravolor.util.WatchUtils;

import java.util.ArrayList;

public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, ServiceConnection {

	private static final String TAG = LogUtils.makeLogTag(SettingsActivity.class);

	/**
	 * Category names sent in the settings-changed broadcast, chosen by which table the changed key
	 * belongs to.
	 */
	private static final String KEY_CATEGORY_WATCH = "pref_watch";
	private static final String KEY_CATEGORY_PHONE_APP = "pref_key_phone_app";

	/**
	 * Keys of preferences declared in R.xml.preferences; onCreate looks each up with
	 * findPreference and casts it to the type that XML entry is expected to have.
	 */
	private static final String KEY_TWITTER_SIGN_IN = "pref_key_social_media_twitter";
	private static final String KEY_REMOVED_PAIRED_WATCH = "pref_key_phone_app_remove_paired";
	private static final String KEY_RESET_WIDGET = "pref_key_phone_app_reset_widget_layout";
	private static final String KEY_SET_MUSIC_PLAYER = "pref_key_phone_app_default_music_player";

	/**
	 * Request code that onActivityResult matches to recognise the return from TwitterAuthActivity.
	 */
	private static final int TWITTER_AUTH_REQUEST = 101;

	/**
	 * The general settings, in the order of SettingsPreference.GENERAL_SETTINGS_ELEMENTS: auto
	 * connect, vibrate on connect, remove paired watch.
	 */
	public static boolean[] boolGeneralSettings = loadGeneralSettings();

	/**
	 * Reads a boolean watch setting, falling back to the default at the given index of
	 * WATCH_SETTINGS_DEFAULT_VALUES. Callers pass 0 for separation lines, 1 for month first, 2 for
	 * 12-hour time and 3 for seconds, so each key must stay paired with its index.
	 */
	private static boolean getWatchSetting(String key, int index) {
		return MWMApplication.sharedPreferences.getBoolean(key,
				SettingsPreference.WATCH_SETTINGS_DEFAULT_VALUES[index]);
	}

	/**
	 * Starts from a copy of the defaults so the shared default array is never overwritten. Only
	 * slots 0 and 1 are read from preferences; any later slot keeps its default value.
	 */
	private static boolean[] loadGeneralSettings() {
		final boolean[] settings = SettingsPreference.GENERAL_SETTINGS_DEFAULT_VALUES.clone();
		settings[0] = MWMApplication.sharedPreferences.getBoolean(
				MetaContract.PhoneAppSettings.AUTO_CONNECT, settings[0]);
		settings[1] = MWMApplication.sharedPreferences.getBoolean(
				MetaContract.WatchSettings.VIBRATE_ON_CONNNECT, settings[1]);
		return settings;
	}

	/**
	 * Replaces the static array with a fresh read, and the context argument is not used. It is
	 * called after every preference change, so readers of boolGeneralSettings see current values.
	 */
	public static void initSettings(Context context) {
		boolGeneralSettings = loadGeneralSettings();
	}

	public static boolean isShowSeparationLines() {
		return getWatchSetting(MetaContract.WatchSettings.SEPARATION_LINES, 0);
	}

	public static boolean isShowMonthFirst() {
		return getWatchSetting(MetaContract.WatchSettings.MONTH_FIRST, 1);
	}

	/**
	 * Sends the watch settings the Settings screen edits to the watch.
	 */
	public static void sendSettings() {
		// The 12-hour and month-first values are negated before being passed, so USE_12H stored as
		// true gives false as the first argument. Seconds and separation lines pass through
		// unchanged.
		ProtocolHelper.updateWatchSettings(
				!getWatchSetting(MetaContract.WatchSettings.USE_12H, 2),
				!isShowMonthFirst(),
				getWatchSetting(MetaContract.WatchSettings.SECONDS, 3),
				isShowSeparationLines());
	}

	/**
	 * Remote interface obtained through the AIDL stub. It is set on connect and cleared on
	 * disconnect, so callers check mIsMWServiceBound before using it.
	 */
	protected IMWService mMWService;
	protected boolean mIsMWServiceBound = false;

	/** The tab host's service, MWMService, which connects the watch the Watch tab chose. */
	private MWMService mMWMService;
	/**
	 * A second connection for the local binder, so this activity can hold both bindings at once.
	 * The cast to MWMServiceBinder holds only when MWMService runs in this process.
	 */
	private final ServiceConnection mMWMServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMWMService = ((MWMService.MWMServiceBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mMWMService = null;
		}
	};

	/**
	 * Starts the service before binding, so it keeps running after this activity unbinds. The
	 * intent is addressed by the interface's class name used as its action.
	 */
	protected void bindMWService() {
		Intent intent = new Intent(IMWService.class.getName());
		startService(intent);
		bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The flag is set only in onServiceConnected and cleared here and on disconnect, which keeps
	 * unbindService from being called twice for one binding.
	 */
	protected void unbindMWService() {
		if (mIsMWServiceBound) {
			unbindService(this);
			mIsMWServiceBound = false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		mMWService = IMWService.Stub.asInterface(service);
		mIsMWServiceBound = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		mMWService = null;
		mIsMWServiceBound = false;
	}

	/**
	 * Builds "name [address]" from the watches table. When several rows exist, the last one read
	 * wins; with no rows the result is "UNKNOWN [unknown]".
	 */
	private String getWatchDescription() {
		String description;

		String name = "UNKNOWN";
		String address = "unknown";

		String[] projection = new String[] {
			"name", "address"
		};
		Cursor cursor = MetaContract.Watches.query(
			getContentResolver(),
			projection,
			null,
			null);
		while (cursor.moveToNext()) {
			name = cursor.getString(0);
			address = cursor.getString(1);
		}
		cursor.close();

		description = name + " [" + address + "]";

		return description;
	}

	private PreferenceScreen mSetMusicPlayerScreen;
	private PreferenceScreen mResetWidgetsScreen;
	private PreferenceScreen mRemovePairedWatchScreen;
	private ApplicationController mApplicationController;
	private ContentObserver mWatchesObserver;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both services are bound before the preferences are built. Their connections arrive
		// later, so the listeners below check the bound flag or a null service before using them.
		bindMWService();
		bindService(new Intent(this, MWMService.class), mMWMServiceConnection, Context.BIND_AUTO_CREATE);

		// TODO Make use of SharedPreferences more app-wide?
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);

		// The multi-process mode is set first so the preferences inflated here read and write the
		// file in that mode.
		addPreferencesFromResource(R.xml.preferences);

		mApplicationController = ApplicationControllerImpl.getInstance(getApplicationContext());

		//
		// Handle "get music player" screens
		//

		mSetMusicPlayerScreen = (PreferenceScreen) findPreference(KEY_SET_MUSIC_PLAYER);
		assert (mSetMusicPlayerScreen != null);

		// The summary names the chosen player's label, or says that none is selected. onResume
		// repeats this, so a choice made in MusicPlayerSettingsActivity shows on return.
		PackageInfo app = mApplicationController.getDefaultApplicationForType("MUSIC");
		if (app != null) {
			mSetMusicPlayerScreen.setSummary(getString(R.string.preference_music_preferences_subtext_selected,
					mApplicationController.getLabelForApplication(app)));
		}
		else {
			mSetMusicPlayerScreen.setSummary(getString(R.string.preference_music_preferences_subtext_notselected));
		}

		mSetMusicPlayerScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openMusicPlayerSettings();
				return true;
			}
		});


		//
		// Handle "reset widget list" screens
		//

		mResetWidgetsScreen = (PreferenceScreen) findPreference(KEY_RESET_WIDGET);
		assert (mResetWidgetsScreen != null);

		// Local widget rows are removed only while the remote service is bound. The reset request
		// through ProtocolHelper is sent in either case.
		mResetWidgetsScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (mIsMWServiceBound) {
					resetWidgetList(getApplicationContext());
				}
				ProtocolHelper.resetWidgets();
				return true;
			}
		});


		//
		// Handle "remove paired watch" screens
		//

		mRemovePairedWatchScreen = (PreferenceScreen)findPreference(KEY_REMOVED_PAIRED_WATCH);
		assert (mRemovePairedWatchScreen != null);

		// The entry is enabled when the watches table reports a paired watch, or else when a MAC
		// address is stored under watchMacAddress. With neither, it keeps the state the XML gives
		// it.
		if (WatchUtils.hasPairedWatch(this)) {
			mRemovePairedWatchScreen.setEnabled(true);
			mRemovePairedWatchScreen.setSummary(getWatchDescription());
		} else if (!MWMApplication.sharedPreferences.getString("watchMacAddress", "").isEmpty()) {
			mRemovePairedWatchScreen.setEnabled(true);
			mRemovePairedWatchScreen.setSummary(
					"[" + MWMApplication.sharedPreferences.getString("watchMacAddress", "") + "]");
		}

		// Unpairs through two paths: the remote service's paired Bluetooth device, and
		// MWMService's stored MAC address. The click counts as handled if either path ran. Only
		// the second path greys out the entry directly.
		mRemovePairedWatchScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean hasPairedWatchScreen = false;
				if (WatchUtils.hasPairedWatch(SettingsActivity.this)) {

					if (mIsMWServiceBound) {
						try {
							if (mMWService.hasPairedWatch()) {
								BluetoothDevice device = mMWService.getPairedWatch();
								if (device != null) {
									mMWService.unpair(device);
									LogUtils.LOGD(TAG, "Unpair device is: " + device.getAddress());
								}
							}
						} catch (RemoteException e) {
							LogUtils.LOGE(TAG, "Failed to remove paired watch: " + e);
						}
					}
					hasPairedWatchScreen = true;
				}
				if (mMWMService != null && !mMWMService.getWatchMacAddress().isEmpty()) {
					mMWMService.unpairDevice();
					mRemovePairedWatchScreen.setEnabled(false);
					mRemovePairedWatchScreen.setSummary(R.string.prefs_group_phone_app_remove_paired_summary);
					hasPairedWatchScreen = true;
				}
				return hasPairedWatchScreen;
			}
		});

		// Register to find out when a watch has been unpaired
		getContentResolver().registerContentObserver(
			MetaContract.Watches.CONTENT_URI,
			/*notifyForDescendent*/true,
			/*contentObserver*/mWatchesObserver = new ContentObserver(/*handler*/null) {
				// The observer has no handler, so onChange may run off the main thread, and the
				// preference update is therefore posted with runOnUiThread. It only disables the
				// entry and never re-enables it when a watch appears.
				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
					if (!WatchUtils.hasPairedWatch(SettingsActivity.this)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mRemovePairedWatchScreen.setEnabled(false);
								mRemovePairedWatchScreen.setSummary(
									R.string.prefs_group_phone_app_remove_paired_summary);
							}
						});
					}
				}
			}
		);

		CheckBoxPreference twitterSignIn = (CheckBoxPreference) findPreference(KEY_TWITTER_SIGN_IN);
		assert (twitterSignIn != null);

		// With stored credentials, a click signs out: it shuts down the Twitter managers, disables
		// and unconfigures the notification keyed "7", and returns true. Without credentials, it
		// shuts the managers down, opens TwitterAuthActivity and returns false; onActivityResult
		// then resyncs the checkbox.
		twitterSignIn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean handled = false;
				if (TwitterMonitor.getInstance(SettingsActivity.this).hasAuthCredentials()) {
					// Shutdown any running managers
					TwitterUtils.getInstance(SettingsActivity.this);
					TwitterUtils.shutdownAndCleanup();

					// Disable the twitter notification
					MetaContract.Notifications.setEnabled(
						getContentResolver(),
						String.valueOf(7),
						false
					);
					MetaContract.Notifications.setConfigured(
						getContentResolver(),
						String.valueOf(7),
						false
					);
					handled = true;
				} else {
					Intent requestAuthIntent = new Intent(SettingsActivity.this, TwitterAuthActivity.class);

					// Shutdown any running managers
					TwitterUtils.getInstance(SettingsActivity.this);
					TwitterUtils.shutdownAndCleanup();

					startActivityForResult(requestAuthIntent, TWITTER_AUTH_REQUEST);
				}
				return handled;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.LOGI(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		if (requestCode == TWITTER_AUTH_REQUEST) {
			LogUtils.LOGD(TAG, "Twitter authentication is: " + resultCode);
			// RESULT_OK enables and configures the notification keyed "7", and RESULT_CANCELED
			// disables and unconfigures it. Any other code leaves it unchanged. In every case the
			// checkbox is then resynced with the stored credentials.
			switch(resultCode) {
				case Activity.RESULT_OK:
					LogUtils.LOGD(TAG, "Twitter account authorization succeeded");
					MetaContract.Notifications.setEnabled(
							getContentResolver(),
							String.valueOf(7),
							true
					);
					MetaContract.Notifications.setConfigured(
							getContentResolver(),
							String.valueOf(7),
							true
					);
					break;
				case Activity.RESULT_CANCELED:
					LogUtils.LOGD(TAG, "Twitter account authorization cancelled");
					MetaContract.Notifications.setEnabled(
							getContentResolver(),
							String.valueOf(7),
							false
					);
					MetaContract.Notifications.setConfigured(
							getContentResolver(),
							String.valueOf(7),
							false
					);
					break;
			}
			updateTwitterSettings();
		}
	}

	@Override
	public void onDestroy() {
		// Undoes what onCreate set up: both service bindings and the watches observer. The local
		// connection is unbound unconditionally because onCreate always binds it.
		super.onDestroy();
		unbindMWService();
		unbindService(mMWMServiceConnection);
		getContentResolver().unregisterContentObserver(mWatchesObserver);
	}

	/**
	 * Drives the checkbox from the monitor's credentials rather than the stored preference value,
	 * so it reflects the real sign-in state after the auth activity returns.
	 */
	private void updateTwitterSettings() {
		CheckBoxPreference twitterSignIn = (CheckBoxPreference) findPreference(KEY_TWITTER_SIGN_IN);
		boolean hasCredentials = TwitterMonitor.getInstance(this).hasAuthCredentials();
		assert (twitterSignIn != null);
		twitterSignIn.setChecked(hasCredentials);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Registration in onResume and removal in onPause limit onSharedPreferenceChanged to the
		// time the screen is in the foreground. The Twitter checkbox and music summary are
		// refreshed on every return.
		updateTwitterSettings();

		PackageInfo app = mApplicationController.getDefaultApplicationForType("MUSIC");
		if (app != null) {
			mSetMusicPlayerScreen.setSummary(getString(R.string.preference_music_preferences_subtext_selected,
					mApplicationController.getLabelForApplication(app)));
		}
		else {
			mSetMusicPlayerScreen.setSummary(getString(R.string.preference_music_preferences_subtext_notselected));
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Broadcasts the changed key and its category under the settings-changed action, for receivers
	 * outside this activity.
	 */
	private void sendSettingsChangeBroadcast(String category, String key) {
		final Intent intent = new Intent("com.meta.watch.action.SETTINGS_CHANGED");
		intent.putExtra("com.meta.watch.extra.SETTINGS_CATEGORY", category);
		intent.putExtra("com.meta.watch.extra.SETTINGS_KEY", key);
		sendBroadcast(intent);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The file holds the Watch tab's keys too, which are not booleans.
		boolean value = Boolean.TRUE.equals(sharedPreferences.getAll().get(key));
		// Every change reloads the general settings and pushes the auto-connect flag to
		// MWMService, even when the key is unrelated. For a non-boolean key the value above is
		// false, so the string stored below is "false".
		initSettings(this);
		if (mMWMService != null) {
			mMWMService.turnAutoReconnection(boolGeneralSettings[0]);
		}

		final String value1 = String.valueOf(value);

		ContentResolver resolver = getContentResolver();

		// Watch keys are written to the watch settings table, sent to the watch and broadcast.
		// Phone-app keys are only stored and broadcast. Any other key is just logged.
		if (MetaContract.WatchSettings.isWatchSettings(key)) {
			MetaContract.WatchSettings.insertOrUpdate(resolver, key, value1);
			sendSettings();
			sendSettingsChangeBroadcast(KEY_CATEGORY_WATCH, key);
		}
		else if (MetaContract.PhoneAppSettings.isPhoneAppSettings(key)) {
			MetaContract.PhoneAppSettings.insertOrUpdate(resolver, key, value1);
			sendSettingsChangeBroadcast(KEY_CATEGORY_PHONE_APP, key);
		}
		else {
			// TODO Handle some error condition
			LogUtils.LOGW(TAG, "Unknown preferences key: " + key);
		}
	}

	/**
	 * Deletes each instantiated widget row by its instance_id. Then, only if at least one row
	 * existed, it broadcasts a reset-widget-list packet followed by an LCD update packet. With an
	 * empty table nothing is sent.
	 */
	private void resetWidgetList(final Context context) {
		LogUtils.LOGD(TAG, "Sending reset widget list...");
		// Delete all the instantiated widgets from the database
		String[] projection = new String[] {
			"instance_id"
		};
		Cursor cursor = MetaContract.InstantiatedWidgets.query(
			context.getContentResolver(),
			projection,
			null,
			null);
		if (cursor.getCount() > 0) {
			while(cursor.moveToNext()) {
				long instanceId = cursor.getLong(0);
				MetaContract.InstantiatedWidgets.delete(context.getContentResolver(), instanceId);
			}

			// If there were widgets, send a reset widget list to the watch
			ArrayList<Packet> packets = new ArrayList<Packet>();
			packets.add(PacketBuilder.buildResetWidgetList());
			packets.add(PacketBuilder.buildUpdateLcdDisplay(0,0,0));
			CoreUtils.broadcastPackets(context, packets);
		}
		cursor.close();
	}

	/**
	 * Opened from the music player entry; onResume refreshes that entry's summary when this
	 * activity returns.
	 */
	private void openMusicPlayerSettings() {
		Intent intent = new Intent(getApplicationContext(), MusicPlayerSettingsActivity.class);
		startActivity(intent);
	}

}
