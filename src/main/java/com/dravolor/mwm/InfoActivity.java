/*
 * Shows an info screen with the app version, the watch battery level and firmware version, and
 * buttons to email support, open the support website or open AboutActivity. onCreate binds
 * IMWService; when the connection completes, a communication callback with empty handlers is
 * registered and the watch is asked for its battery status. A ContentObserver on
 * BatteryStatus.CONTENT_URI, registered between onResume and onPause, redraws the battery display
 * when that data changes. The app version, watch build and hashed device token are read once in
 * onCreate into static fields, which the email button later puts into the message body. The
 * binding lasts until onDestroy.
 */
package com.dravolor.mwm;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGE;
import static com.dravolor.util.LogUtils.LOGI;
import static com.dravolor.util.LogUtils.makeLogTag;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravolor.core.IMWService;
import com.dravolor.core.IMWServiceCommunicationCallback;
import com.dravolor.core.MetaContract.BatteryStatus;
import com.dravolor.core.MetaContract.Watches;
import com.dravolor.core.Watch;
import com.dravolor.protocol.Packet;
import com.dravolor.util.GCMUtils;
import com.dravolor.util.Utils;

import java.security.NoSuchAlgorithmException;

/**
 * Control the Info activity where we show the about us tab, battery and other information
 * 
 */
public class InfoActivity extends Activity implements ServiceConnection {

    private final static String TAG = makeLogTag(InfoActivity.class);
    /**
     * These static fields are filled in onCreate and shared by every instance of this activity, so
     * a failed lookup leaves the previous value in place.
     */
    private static String MWM_VERSION;
    private static String WATCH_BUILD_NUM;
    public static final String URL_SUPPORT = "http://watchmaker.example/support";
    private static String METACLOUD_DEVICE_TOKEN;
    /**
     * Lies one above the valid 0–100 range; updateWatchBatteryInfo shows it as 0.
     */
    private static final int INVALID_BATTERY_VALUE = 101;
    /**
     * Kept in a field so the reminder dialog's listener can send the intent built in the click
     * handler.
     */
    Intent emailIntent;
    AlertDialog reminder;

    // Bits for watch info
    protected IMWService mMWService;
    private TextView mWatchBatteryPercentageText;
    private ProgressBar mWatchBatteryPercentageBar;
    private ContentObserver mContentObserver;
    /**
     * Guards against registering the same observer twice and against unregistering one that is not
     * registered.
     */
    private boolean mBatteryObserverIsObserving = false;
    protected boolean mIsMWServiceBound = false;
    private TextView mWatchFirmwareVersion;
    /**
     * Registered with the service while bound; all three events are received and ignored.
     */
    private IMWServiceCommunicationCallback mCommunicationCallback = new IMWServiceCommunicationCallback.Stub() {

        @Override
        public void communicationStateChanged(final int BTState, Watch watch) throws RemoteException {
        }

        @Override
        public void communicationEventOccured(final int eventType, final Packet packet,
                BluetoothDevice device) throws RemoteException {
        }

        @Override
        public void communicationErrorOccured(final Bundle errorInfo, BluetoothDevice device)
                throws RemoteException {
        }

    };

    /**
     * Unlike unbindMWService's flag, mIsMWServiceBound is not set here but only once
     * onServiceConnected runs.
     */
    protected void bindMWService() {
        Intent service = new Intent(IMWService.class.getName());
        startService(service);
        bindService(service, this, Context.BIND_AUTO_CREATE);
    }

    protected void unbindMWService() {
        // The binding is released only if the connection completed, because this flag is set only
        // by onServiceConnected.
        if (mIsMWServiceBound) {
            if (mMWService != null) {
                try {
                    mMWService.unregisterCommunicationCallback(mCommunicationCallback);
                } catch (RemoteException e) {
                    LOGE(TAG, "Failed to unregister communication callback: " + e);
                }
            }
            unbindService(this);
            mIsMWServiceBound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mMWService = IMWService.Stub.asInterface(service);
        try {
            // Registration and the battery request share one try, so if registration throws, no
            // request is sent, yet the activity still counts as bound below.
            mMWService.registerCommunicationCallback(mCommunicationCallback);
            sendInfoRequestsToWatch();
        } catch (RemoteException e) {
            LOGE(TAG, "Failed to register communication callback: " + e);
            e.printStackTrace();
        }
        mIsMWServiceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        mMWService = null;
        mIsMWServiceBound = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mBatteryObserverIsObserving) {
            getApplicationContext().getContentResolver().registerContentObserver(
                    BatteryStatus.CONTENT_URI, true, mContentObserver);
            mBatteryObserverIsObserving = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (true == mBatteryObserverIsObserving) {
            getApplicationContext().getContentResolver().unregisterContentObserver(
                    mContentObserver);
            mBatteryObserverIsObserving = false;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Handler is created on the main thread, so onChange runs there and may touch the
        // views.
        mContentObserver = new ContentObserver(new Handler()) {
          @Override
          public void onChange(boolean selfChange, Uri uri) {
              updateWatchBatteryInfo();
          }
        };
        // The connection result arrives later through onServiceConnected, after onCreate has set
        // up the views.
        bindMWService();

        setContentView(R.layout.info);

        try {
            PackageInfo info = this.getPackageManager().getPackageInfo("com.dravolor.mwm", 16384);
            MWM_VERSION = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOGE(TAG, "Failed to get MWM version: " + e);
        }
        TextView txt = (TextView) findViewById(R.id.info_MWM_version);
        txt.setText(MWM_VERSION);

        // Battery info
        mWatchBatteryPercentageText = (TextView) findViewById(R.id.info_battery_percentage);
        mWatchBatteryPercentageText.setVisibility(View.VISIBLE);

        mWatchBatteryPercentageBar = (ProgressBar) findViewById(R.id.progressbar);

        // Firmware version
        mWatchFirmwareVersion = (TextView) findViewById(R.id.info_watch_version);
        mWatchFirmwareVersion.setVisibility(View.VISIBLE);

        // Watch version
        WATCH_BUILD_NUM = getWatchBuildVersion();
        if (WATCH_BUILD_NUM == null) {
            WATCH_BUILD_NUM = this.getResources().getString(R.string.not_available);
        }

        // get the device token number
        GCMUtils.getInstance(this);
        METACLOUD_DEVICE_TOKEN = GCMUtils.fetchRegistrationID(); //the token will get hashed using MD5
        // Only the MD5 hash of the registration ID reaches the email; without an ID, the
        // not_available text is used instead.
        if (METACLOUD_DEVICE_TOKEN == null) {
            METACLOUD_DEVICE_TOKEN = this.getResources().getString(R.string.not_available);
        } else {

            try {
              METACLOUD_DEVICE_TOKEN = Utils.MD5_Hash(METACLOUD_DEVICE_TOKEN);
            } catch (NoSuchAlgorithmException e) {
                // TODO change it to string resource.
                e.printStackTrace();
                METACLOUD_DEVICE_TOKEN = "MD5 Hash Algorithm is not available.";
            }
        }


        // Button to trigger sending email
        ImageButton contactButton = (ImageButton) findViewById(R.id.contact_button);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When the service is unbound, the build number becomes not_available, which then
                // triggers the reminder dialog below.
                String WatchBuildNumber = null;

                // send email to developers
                if (mIsMWServiceBound) {
                    WatchBuildNumber = WATCH_BUILD_NUM;
                } else {
                    WatchBuildNumber = InfoActivity.this.getResources().getString(R.string.not_available);
                }

                String bodyText = "Please describe the issue. Also let us know where you purchased. Thanks!\n\n\nDebug Info:\nPhone Version: "
                        + android.os.Build.VERSION.RELEASE
                        + "\nPhone OS: Android" + "\nMWM Version: " + MWM_VERSION
                        + "\nWatch Build: " + WatchBuildNumber
                        + "\nDevice Token: " + METACLOUD_DEVICE_TOKEN;

                emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.email_to) });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                emailIntent.setType("message/rfc822");

                // A missing watch build shows a non-cancelable dialog, and the email chooser opens
                // only after the user presses OK.
                if (InfoActivity.this.getResources().getString(R.string.not_available).equals(WatchBuildNumber)) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    InfoActivity.this.startActivity(Intent.createChooser(emailIntent, getString(R.string.select_mail_app)));
                                    break;
                            }
                        }
                    };


                    AlertDialog.Builder builder = new AlertDialog.Builder(InfoActivity.this);
                    builder.setTitle(getString(R.string.require_watch_build));
                    builder.setMessage(getString(R.string.require_watch_build_text)).setCancelable(false).setPositiveButton("OK", dialogClickListener);
                    reminder = builder.create();
                    reminder.show();
                }
                else {
                    InfoActivity.this.startActivity(Intent.createChooser(emailIntent, getString(R.string.select_mail_app)));
                  }
            }
        });
        // Button to visit the support website
        ImageButton webviewButton = (ImageButton) findViewById(R.id.webview_button_0);
        webviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askToSkipToDravoLorWebsite();
            }
        });
        // About activity
        ImageButton aboutButton = (ImageButton) findViewById(R.id.about_button);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(InfoActivity.this, AboutActivity.class);
                startActivity(i);
            }
        });

        // Fills the views once from stored data, before any observer notification arrives.
        updateWatchBatteryInfo();
        updateWatchFirmwareVersion();

    }

    @Override
    protected void onDestroy() {
      super.onDestroy();
      unbindMWService();
    }

    private void updateWatchBatteryInfo()
    {
       // The stored percentage is shown as-is unless it equals 101, e.g. 57 shows "57%" and a full
       // bar at 57, while 101 shows "0%".
       int percent = BatteryStatus.getLatestChargePercentage(getContentResolver());
       percent = percent == INVALID_BATTERY_VALUE ? 0 : percent;
       mWatchBatteryPercentageText.setText(percent + "%");
       mWatchBatteryPercentageBar.setProgress(percent);
    }

    /**
     * Only the first row of Watches is used: its address is read and passed to getFirmwareVersion,
     * and with no row or a null version the not_available text is shown.
     */
    private void updateWatchFirmwareVersion() {
        String firmwareVersion = this.getResources().getString(R.string.not_available);
        String[] proj = {"address"};
        Cursor cursor = Watches.query(getContentResolver(), proj, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                String watch = cursor.getString(0);
                String version = Watches.getFirmwareVersion(getContentResolver(), watch);
                firmwareVersion = version != null ? version : firmwareVersion;
            }
            cursor.close();
        }
        mWatchFirmwareVersion.setText("DravoLor: " + firmwareVersion);
        LOGI(TAG, "updateWatchFirmwareVersion()" +firmwareVersion);

    }

    // Get Watch build version
    private String getWatchBuildVersion() {
        // Same lookup as the firmware version, using the first watch address and falling back to
        // not_available when the row or build is missing.
        String build_Num = this.getResources().getString(R.string.not_available);
        String[] proj = {"address"};
        Cursor cursor = Watches.query(getContentResolver(), proj, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                String watch = cursor.getString(0);
                String version = Watches.getBuildVersion(getContentResolver(), watch);
                build_Num = version != null ? version : this.getResources().getString(R.string.not_available);
            }
            cursor.close();
        }

        return build_Num;
    }

    /**
     * Sends only the battery status request, and does nothing when the service reference is null;
     * the reply reaches the screen through the battery content observer.
     */
    private void sendInfoRequestsToWatch() throws RemoteException {
        if (mMWService != null) {
            mMWService.sendGetBatteryStatusMessage();
        }
        LOGD(TAG, "SendInfoRequestsToWatch() in InfoActivity...");
    }


    /**
     * Asks for confirmation before opening URL_SUPPORT in another app; Cancel just closes the
     * dialog.
     */
    private void askToSkipToDravoLorWebsite() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("DravoLor Manager");
        builder.setMessage(R.string.dravolor_customer_support_website)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Uri uriUrl = Uri.parse(URL_SUPPORT);
                        startActivity(new Intent(Intent.ACTION_VIEW, uriUrl));
                    }
                })
                .setNegativeButton("Cancel", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

}
