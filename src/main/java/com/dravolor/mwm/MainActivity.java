package com.dravolor.mwm;

import android.accounts.AccountManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.dravolor.core.IMWService;
import com.dravolor.core.MetaContract;
import com.dravolor.gcm.DeviceRegistration;
import com.dravolor.mwm.fragment.NotificationListFragment;
import com.dravolor.mwm.fragment.WatchFragment;
import com.dravolor.mwm.fragment.WidgetListFragment;
import com.dravolor.mwm.fragment.WidgetSelectionFragment;
import com.dravolor.twitter.TwitterAuthActivity;
import com.dravolor.util.GCMUtils;
import com.dravolor.util.LogUtils;
import com.dravolor.utils.bluetooth.BluetoothUtils;
import com.dravolor.widget.resident.BaseWidgetInstance;
import com.dravolor.widget.resident.ResidentWidgetsRegistry;
import com.google.android.gms.common.AccountPicker;

import java.io.Serializable;

/**
 * Hosts the watch, the notification list and the widget list, and answers what they ask: pairing
 * a watch, the widget selector, the settings of widgets and the sign-in a notification needs.
 */
public class MainActivity extends FragmentActivity implements
        WatchFragment.WatchPairingRequestHandler,
        WatchFragment.UpdateUserRegistrationWithMetaCloudHandler,
        WidgetSelectionFragment.WidgetSelectionListener,
        ServiceConnection {
    private static final String TAG = LogUtils.makeLogTag(MainActivity.class);

    private static final String ACTION_DEVICE_SELECTED =
            "android.bluetooth.devicepicker.action.DEVICE_SELECTED";

    private static final int REQUEST_SETTINGS_ON_INSTANTIATION = 1;
    private static final int REQUEST_ACCOUNT_SETTINGS_UPDATE = 2;
    private static final int REQUEST_TWITTER_AUTH = 3;

    private static final String STATE_SETTINGS_REQUEST = "settings_request";

    private IMWService mMWService;

    /** The request a settings screen answers, kept until its result comes. */
    private Intent mSettingsRequest;

    private boolean mDevicePickerRegistered;

    private final BroadcastReceiver mDevicePickerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            unregisterReceiver(this);
            mDevicePickerRegistered = false;
            if (device != null && mMWService != null) {
                try {
                    mMWService.pair(device);
                } catch (RemoteException e) {
                    LogUtils.LOGE(TAG, "Failed to pair: " + e);
                }
            }
        }
    };

    private final BroadcastReceiver mRequestsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LogUtils.LOGD(TAG, "onReceive: " + action);
            if ("com.meta.watch.action.SHOW_WIDGET_SELECTOR".equals(action)) {
                show(WidgetSelectionFragment.newInstance(
                        intent.getIntExtra("com.meta.watch.extra.PAGE", 0),
                        intent.getIntExtra("com.meta.watch.extra.POSITION", 0)), true);
            } else if ("com.meta.watch.action.WIDGET_REQUEST_SETTINGS_ON_INSTANTIATION".equals(action)) {
                requestSettings(intent, REQUEST_SETTINGS_ON_INSTANTIATION);
            } else if ("com.meta.watch.action.INSTANTIATED_WIDGET_REQUEST_SETTINGS_UPDATE".equals(action)) {
                requestSettings(intent, REQUEST_ACCOUNT_SETTINGS_UPDATE);
            } else if ("com.meta.watch.action.CONFIGURE_TO_ENABLE".equals(action)
                    && intent.getLongExtra("com.meta.watch.extra.NOTIFICATION_ID", -1) == 7) {
                startActivityForResult(new Intent(MainActivity.this, TwitterAuthActivity.class),
                        REQUEST_TWITTER_AUTH);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState != null) {
            mSettingsRequest = savedInstanceState.getParcelable(STATE_SETTINGS_REQUEST);
        }

        bindService(new Intent(IMWService.class.getName()), this, Context.BIND_AUTO_CREATE);

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.meta.watch.action.SHOW_WIDGET_SELECTOR");
        filter.addAction("com.meta.watch.action.WIDGET_REQUEST_SETTINGS_ON_INSTANTIATION");
        filter.addAction("com.meta.watch.action.INSTANTIATED_WIDGET_REQUEST_SETTINGS_UPDATE");
        filter.addAction("com.meta.watch.action.CONFIGURE_TO_ENABLE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mRequestsReceiver, filter);

        findViewById(R.id.main_tab_watch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new WatchFragment(), false);
            }
        });
        findViewById(R.id.main_tab_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new NotificationListFragment(), false);
            }
        });
        findViewById(R.id.main_tab_widgets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new WidgetListFragment(), false);
            }
        });
        if (savedInstanceState == null) {
            show(new WatchFragment(), false);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRequestsReceiver);
        if (mDevicePickerRegistered) {
            unregisterReceiver(mDevicePickerReceiver);
            mDevicePickerRegistered = false;
        }
        unbindService(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_SETTINGS_REQUEST, mSettingsRequest);
    }

    private void show(Fragment fragment, boolean onTop) {
        if (!onTop) {
            getSupportFragmentManager().popBackStack();
        }
        final android.support.v4.app.FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_container, fragment);
        if (onTop) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Opens the settings screen of the widget a request names; a Gmail widget's settings are a
     * Google account.
     */
    private void requestSettings(Intent request, int requestCode) {
        final long widgetId = request.getLongExtra("com.meta.watch.extra.WIDGET_ID", -1);
        mSettingsRequest = request;
        if (widgetId == ResidentWidgetsRegistry.ID_GMAIL) {
            startActivityForResult(AccountPicker.newChooseAccountIntent(null, null,
                    new String[] {"com.google"}, false, null, null, null, null), requestCode);
        } else if (requestCode == REQUEST_SETTINGS_ON_INSTANTIATION) {
            startActivityForResult(new Intent(request).setClass(this,
                    ResidentWidgetsRegistry.getInstance(this).getSettingActivity(widgetId)),
                    requestCode);
        } else {
            startActivity(new Intent(request).setClass(this,
                    ResidentWidgetsRegistry.getInstance(this).getSettingActivity(widgetId)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_SETTINGS_ON_INSTANTIATION: {
                final Intent request = mSettingsRequest;
                final Serializable settings = data.hasExtra(AccountManager.KEY_ACCOUNT_NAME)
                        ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                        : data.getSerializableExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_SETTINGS");
                MetaContract.InstantiatedWidgets.insert(getContentResolver(),
                        request.getLongExtra("com.meta.watch.extra.WIDGET_ID", -1),
                        request.getIntExtra("com.meta.watch.extra.EXTRA_OWNER_UID", -1),
                        request.getIntExtra("com.meta.watch.extra.PAGE", 0),
                        request.getIntExtra("com.meta.watch.extra.POSITION", 0),
                        request.getIntExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_LAYOUT", 0),
                        settings);
                getSupportFragmentManager().popBackStack();
                break;
            }
            case REQUEST_ACCOUNT_SETTINGS_UPDATE:
                MetaContract.InstantiatedWidgets.updateSettings(getContentResolver(),
                        mSettingsRequest.getLongExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_ID", -1),
                        data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                break;
            case REQUEST_TWITTER_AUTH:
                MetaContract.Notifications.setConfigured(getContentResolver(), "7", true);
                MetaContract.Notifications.setEnabled(getContentResolver(), "7", true);
                break;
        }
    }

    @Override
    public void onWatchPairingRequest() {
        registerReceiver(mDevicePickerReceiver, new IntentFilter(ACTION_DEVICE_SELECTED));
        mDevicePickerRegistered = true;
        BluetoothUtils.startBluetoothPicker(this);
    }

    @Override
    public void onUpdateUserRegistrationRequest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String registrationId = GCMUtils.getInstance(MainActivity.this)
                        .getRegistrationId();
                if (registrationId != null) {
                    DeviceRegistration.getInstance(MainActivity.this, registrationId)
                            .runRegistration();
                }
            }
        }).start();
    }

    @Override
    public void onWidgetSelected(BaseWidgetInstance widget) {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mMWService = IMWService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mMWService = null;
    }
}
