/*
 * Shows four pages of four widget cells each in a ViewFlipper, lets the user connect or disconnect
 * the watch through the bound MWMService, and mirrors page changes to the watch display through
 * ProtocolHelper. onCreate caches the views in static fields, restores the saved page and loads
 * the widget images. The service callbacks onMmwServiceConnected and onConnectionStateChanged then
 * refresh the connect button and switch between the disconnected face and the page flipper. A
 * horizontal drag of more than 20 pixels on the flipper or on a cell moves between pages, and a
 * shorter touch on a cell opens that cell's add, settings or account action. The page index and
 * its "Page n/4" label are kept in the shared preferences under two keys, written on swipe, pause
 * and stop and read back on create and on page refresh; static helpers such as mGetPage and
 * loadWidgetsForPage depend on onCreate having filled the static view and context fields first.
 */
package com.dravolor.mwm;

import static com.dravolor.utils.LogUtils.LOGD;
import static com.dravolor.utils.LogUtils.LOGV;
import static com.dravolor.utils.LogUtils.LOGW;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.common.AccountPicker;
import com.dravolor.core.MWMApplication;
import com.dravolor.core.MWMService;
import com.dravolor.core.ProtocolHelper;
import com.dravolor.mwm.adapters.WatchPageAdapter;
import com.dravolor.mwm.adapters.WidgetView;
import com.dravolor.utils.LogUtils;
import com.dravolor.utils.UpdateWidgetAlarm;
import com.dravolor.utils.Utils;
import com.dravolor.utils.bluetooth.BluetoothUtils;

import java.util.ArrayList;
import java.util.List;

public class WatchActivity extends BaseActivity {
	
    /**
     * Tag for the LogUtils calls; the plain string below is what mSelectAction passes to Log.i.
     */
    private static final String TAG = LogUtils.makeLogTag(WatchActivity.class);
    private static String tag = "WatchActivity";
    
    /**
     * Set to this activity in onCreate and cast to Activity by the static widget helpers; being
     * static, it refers to the most recently created instance.
     */
    public static Context context;
    /**
     * Kept so onBackPressed can dismiss the version toast before leaving the screen.
     */
    private Toast toast;
	/* Views and stuff */
	private static ImageButton connectButton;
	/**
	 * These static view references are filled in mVoidStartControls so that static methods such as
	 * mGetPage and setWidgetImage can reach them.
	 */
	private static TextView connectButtonText;
	private static ImageView faceDisconnected;
	private static ImageView faceReflection;
	static TextView tvPage;
	static ViewFlipper vf;
	/* End views and stuff */


	private int intCurrPage = 0;
	/**
	 * strCurrPage and strCurrVar are the preference keys for the page index and its label;
	 * strCurrName is only the fallback label used before anything is saved.
	 */
	private String strCurrPage = "CurrPage";
	private String strCurrName = "Page 1/4";
	private String strCurrVar = "strCurrVar";
	/**
	 * Last image URI assigned by setWidgetImage.
	 */
	static Uri imgUri_Type = null;
	/**
	 * Read when the activity object is constructed, so MWMApplication.sharedPreferences must
	 * already be set by then for setupConnection to use it.
	 */
	private SharedPreferences mApplicationPreference = MWMApplication.sharedPreferences;

	/**
	 * Null on a device without Bluetooth, which setupConnection checks before using it.
	 */
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Tracks whether the picker receiver is registered, so it is unregistered once, either after a
	 * selection or in onDestroy.
	 */
	private boolean mBtDevicePickerRegistered = false;

    /**
     * Registered by setupConnection just before the device picker opens; when the picker reports a
     * selection it hands the device's address to the service, asks for a connection and
     * unregisters itself.
     */
    private BroadcastReceiver mBtDevicePickerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            LOGV(TAG, "BtDevicePickerReceiver received: "+action);

            // Only the picker's selection action is acted on; bond-state broadcasts, which the
            // filter also admits, are just logged.
            if (action.equals("android.bluetooth.devicepicker.action.DEVICE_SELECTED")) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                LOGD(TAG, "Device to pair with: "+device.getName()+"/"+device.getAddress());
                // The address is set before the connection is turned on so the service connects to
                // the device just picked.
                mMWMService.setWatchMacAddress(device.getAddress());
                mMWMService.turnWatchConnection(true);

                // Clearing the flag after unregistering keeps onDestroy from unregistering a
                // second time, which Android rejects with an IllegalArgumentException.
                unregisterReceiver(this);
                mBtDevicePickerRegistered = false;
            }
        }
    };
    
    /**
     * The base class calls this once the service is bound, so mMWMService is now usable and the
     * button label and page visibility can be brought in line with the current connection state.
     */
    @Override
    protected void onMmwServiceConnected() {
        LOGV(TAG, "onMmwServiceConnected()");
        updateConnectButton();
        updateWatchPage();
    }

    @Override
    protected void onMwmServiceDisconnected() {
        LOGV(TAG, "onMwmServiceDisconnected()");
    }

	/**
	 * Starts one UpdateWidgetAlarm when turned on and cancels and drops it when turned off; the
	 * null checks make repeated calls harmless, so two updateWatchPage calls in state 1 still
	 * leave a single alarm, and since the field is static it outlives this activity instance.
	 */
	private void turnWidgetsUpdate(boolean on) {		
		LOGV(TAG, "turnWidgetAlarm("+on+")");
		
	    if (on) {
	        if (alarm == null) {
	            alarm = new UpdateWidgetAlarm();
	            alarm.start();
	        }
        } else {
            if (alarm != null) {
                alarm.cancel();
                alarm = null;
            }
        }
	}

	/**
	 * In connection state 1 this hides the disconnected face, shows the flipper and the saved page
	 * label, reloads all widgets, sends the page to the watch LCD and starts widget updates; in
	 * state 6 it restores the disconnected look and stops updates; any other state leaves the UI
	 * as it is.
	 */
	private void updateWatchPage() {
	    LOGV(TAG, "updateWatchPage()");
	    if (mIsMWMServiceBound) {
            if (mMWMService.getWatchConnectionState() == 1) {
    			faceDisconnected.setVisibility(View.GONE);
    			faceReflection.setVisibility(View.GONE);
    
    			vf.setVisibility(View.VISIBLE);
    			
    			SharedPreferences getPref = MWMApplication.sharedPreferences;
    			// Re-read from preferences because a swipe saves the new page there without
    			// updating intCurrPage; the field's current value is only the fallback.
    			intCurrPage = getPref.getInt(strCurrPage, intCurrPage);
    			strCurrName = getPref.getString(strCurrVar, strCurrName);
    			tvPage.setText(strCurrName);
    			tvPage.setVisibility(View.VISIBLE);
    
    			vf.setDisplayedChild(intCurrPage);
    
    			loadWidgets();
    			
    			// Pushes the restored page index and the separation-line setting to the watch so
    			// its display matches the page shown on the phone.
    			ProtocolHelper.updateLcdDisplay(0, SettingsActivity.isShowSeparationLines(), intCurrPage, true);
    
    			turnWidgetsUpdate(true);
    		} else if (mMWMService.getWatchConnectionState() == 6) {
    			faceDisconnected.setVisibility(View.VISIBLE);
    			faceReflection.setVisibility(View.VISIBLE);
    			
    			vf.setVisibility(View.GONE);
    			tvPage.setVisibility(View.GONE);
    			
    			turnWidgetsUpdate(false);
    		}
	    } else {
	        LOGW(TAG, "Can't update UI while MWMService is not bound");
	    }
	}

    /**
     * Looks the label up again on every call, into a local that hides the static field, and sets
     * its text from the state: 1 gives the disconnect label, 2 connecting, 4 disconnecting, 3 and
     * 6 connect; any other value, such as 5, leaves the text unchanged.
     */
    private void updateConnectButton() {
        LOGV(TAG, "updateConnectButton()");
        if (mIsMWMServiceBound) {
            TextView connectButtonText = (TextView) findViewById(R.id.connect_button_text);            
            switch (mMWMService.getWatchConnectionState()) {
                case 1:
                    connectButtonText
                            .setText(R.string.connect_button_disconnect);
                    break;
                case 2:
                    connectButtonText.setText(R.string.connection_connecting);
                    break;
                case 4:
                    connectButtonText.setText(R.string.connection_disconnecting);
                    break;
                case 3:
                case 6:
                    connectButtonText.setText(R.string.connect_button_connect);
                    break;
            }
        } else {
            LOGW(TAG, "Can not update connect button - MWMService is not bound");
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order below matters: widget preferences are loaded before the layout, context is
		// assigned before anything that uses it, and mVoidStartControls must run before
		// mVoidRestoreState, which uses tvPage, connectButton and vf.
		super.onCreate(savedInstanceState);
		LOGV(TAG, "onCreate()");
		
        // Load the settings so that we have layout information available for WidgetView etc.
        WatchPageAdapter.loadPreferences();

		setContentView(R.layout.watch);
		// Static helpers and Utils read this context, and setWidgetImage casts it to Activity.
		context = this;
		Utils.context = context;
		
        ((TextView) findViewById(R.id.topbar_title))
		.setText(R.string.title_watch);
		
        ImageButton leftBtn = (ImageButton) findViewById(R.id.topbar_button_2);
        leftBtn.setImageResource(R.drawable.nav_bar_left_btn);
        leftBtn.setVisibility(View.VISIBLE);
        // The left top-bar button shows the installed version name in a toast; a failed package
        // lookup is only logged.
        leftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    PackageInfo packageInfo = context.getPackageManager()
                                    .getPackageInfo("com.dravolor.mwm",
                                            PackageManager.GET_CONFIGURATIONS);
                    // Stored in the field so the next back press cancels the toast instead of
                    // leaving.
                    toast = Toast.makeText(Utils.context,
                            "Version: " + packageInfo.versionName,
                            Toast.LENGTH_SHORT);
                    toast.show();
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("MWM", "can not get configurations");
                    e.printStackTrace();
                }
            }
        });
		
		// While MWMApplication.firstRunFlag is false, page 0 and the label "Page 1/4" are saved
		// before mVoidRestoreState reads them, so that start opens on the first page; the flag is
		// then set so later creations keep the saved page.
		if (!MWMApplication.firstRunFlag) {
			saveCurrentPage(0);
			MWMApplication.firstRunFlag = true;
		}

        // Service and settings preferences are loaded here with this activity as the context.
        MWMService.loadPreferences(context);
        SettingsActivity.initSettings(context);

		mVoidStartControls();
		mVoidRestoreState();
		// Draws widget images for all four pages once the views exist and the saved page is shown.
		loadWidgets();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        LOGV(TAG, "onDestroy()");
        // The receiver is still registered here only if the picker was opened and no device was
        // selected.
        if (mBtDevicePickerRegistered) {
            unregisterReceiver(mBtDevicePickerReceiver);
            mBtDevicePickerRegistered = false;
        }
    }

	public static Context getContext() {
		// Null until some instance has run onCreate.
		return context;
	}

	private void mVoidStartControls() {
		// Caches the views into static fields and starts in the disconnected look; updateWatchPage
		// swaps the visibility once the service reports state 1.
		connectButton = (ImageButton) findViewById(R.id.connect_button);
		connectButtonText = (TextView) findViewById(R.id.connect_button_text);

		faceDisconnected = (ImageView) findViewById(R.id.watch_disconnected);
		faceReflection = (ImageView) findViewById(R.id.watch_face_reflection);
		tvPage = (TextView) findViewById(R.id.page);
		vf = (ViewFlipper) findViewById(R.id.ViewFlipper);

		vf.setVisibility(View.GONE);
		tvPage.setVisibility(View.GONE);

		faceDisconnected.setVisibility(View.VISIBLE);
		faceReflection.setVisibility(View.VISIBLE);
	}

	private void mVoidRestoreState() {
		// Restores the saved page index and label, then wires the connect button, the flipper
		// swipe listener and the cell buttons, and finally shows the saved page.
		SharedPreferences getPref = MWMApplication.sharedPreferences;
		intCurrPage = getPref.getInt(strCurrPage, intCurrPage);
		strCurrName = getPref.getString(strCurrVar, strCurrName);
		tvPage.setText(strCurrName);
        
		// Restore whether the user wants to be connected, as saved in onPause
        shouldUserBeConnected = getPref.getBoolean(string_shouldUserBeConnected, false);
        
		// The connect button acts on the current state: 1, 2 and 5 close the connection, 3, 4 and
		// 6 set one up; other states and clicks before the service is available do nothing.
		connectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    if (mMWMService != null) {
                    switch (mMWMService.getWatchConnectionState()) {
                    case 1:
                    case 2:
                    case 5:
                        closeConnection();
                        break;
                    case 3:
                    case 4:
                    case 6:
                        setupConnection();
                        break;
                    }
			    }
			}
		});
		
        Log.i("WATCH_MAC_ADDRESS", "address: " + MWMService.watchMacAddress);

		/* SWIPE PAGE CHANGE */
		vf.setOnTouchListener(new cViewFlipperTouch());

		// Fills WatchPageAdapter.widgetButtons, which setWidgetImage and loadWidgets read, so it
		// has to come before loadWidgets in onCreate.
		mVoidChangePage();

		// Shows the saved page without a slide animation.
		vf.setDisplayedChild(intCurrPage);

	}

	private void closeConnection() {
		LOGV(TAG, "closeConnection()");
		// Without a bound service the request is dropped and nothing changes.
		if (mIsMWMServiceBound) {
            mMWMService.turnWatchConnection(false);
        }
	}

	/**
	 * With no adapter this only logs; with Bluetooth off it starts the enable request but carries
	 * on at once without waiting for the answer. A stored address leads straight to a connection
	 * request, while an empty one opens the device picker and leaves the connection to the picker
	 * receiver.
	 */
	private void setupConnection() {
        LOGV(TAG, "setupConnection()");
        
        if (mBluetoothAdapter == null) {
            LOGD(TAG, "Bluetooth is not supported no this device");
        }
        else {
          if (!mBluetoothAdapter.isEnabled()) {
              LOGD(TAG, "Bluetooth is not enabled, prompt user to enable...");
              Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
              startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
          }
          
          // An empty default means no watch has been stored yet, which selects the picker branch.
          String macAddress = mApplicationPreference.getString(
                  "watchMacAddress", "");
          
          if (macAddress!=null && macAddress.length()!=0) {
              LOGD(TAG, "Connecting to the device \""+macAddress+"\"...");
              
              mMWMService.setWatchMacAddress(macAddress);
              mMWMService.turnWatchConnection(true);
          }
          else {
              LOGD(TAG, "No paired device yet, prompt to pair...");
              IntentFilter filter = new IntentFilter();
              filter.addAction("android.bluetooth.devicepicker.action.DEVICE_SELECTED");
              filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
              // Registered before the picker starts so its selection broadcast cannot arrive
              // unheard.
              registerReceiver(mBtDevicePickerReceiver, filter);
              mBtDevicePickerRegistered = true;
              BluetoothUtils.startBluetoothPicker(this);
          }
        }
	}

	/* onResume_pages */
	@Override
	protected void onResume() {
		// Reloaded on every resume, not only on create, so the WatchPageAdapter arrays reflect the
		// latest saved settings.
		super.onResume();
		
		// Load the settings
		WatchPageAdapter.loadPreferences();
	}

	/**
	 * Reloads one page's widgets: a negative argument selects the page currently shown, so -1
	 * while page 2 is displayed reloads page 2; any other value is used as the page index itself.
	 */
	public static void mVoidOnResume(int mPageSend) {
		Log.i("WatchActivity", "PageSend: " + mPageSend + " real: " + mGetPage());
		if (mPageSend < 0) {
			loadWidgetsForPage(mGetPage());
		} else {
			loadWidgetsForPage(mPageSend);
		}
	}

	/**
	 * Writes the index and its one-based label, so 2 is stored with "Page 3/4"; commit writes
	 * synchronously, so the values are stored before the method returns.
	 */
	private void saveCurrentPage(int curPage) {
		SharedPreferences getPref = MWMApplication.sharedPreferences;
		SharedPreferences.Editor setPref = getPref.edit();

		setPref.putInt(strCurrPage, curPage);
		setPref.putString(strCurrVar, "Page " + (curPage + 1) + "/4");
		setPref.commit();
	}

	private void mVoidCurrentPage() {
		// Loads the saved page and label into the fields, using the displayed page as the fallback
		// index.
		SharedPreferences getPref = MWMApplication.sharedPreferences;
		intCurrPage = getPref.getInt(strCurrPage, mGetPage());
		strCurrName = getPref.getString(strCurrVar, strCurrName);
	}

	/* onPause_pages */
	@Override
	protected void onPause() {
        // Saves the connection wish together with the displayed page and the label text so
        // mVoidRestoreState can put them back on the next creation.
        super.onPause();
		SharedPreferences getPref = MWMApplication.sharedPreferences;
		SharedPreferences.Editor setPref = getPref.edit();
		
		// Save the connection state so that it can be restored on creation.
		setPref.putBoolean(string_shouldUserBeConnected, shouldUserBeConnected);

		
		// Taken from the flipper rather than intCurrPage, because swipes change the flipper
		// without updating that field.
		intCurrPage = vf.getDisplayedChild();
		strCurrName = tvPage.getText().toString();
		setPref.putInt(strCurrPage, intCurrPage);
		setPref.putString(strCurrVar, strCurrName);
		setPref.commit();
	}

	/* Watch widget, page, and control builder */
	private void mVoidChangePage() {

		// Fills the shared 4x4 button table indexed by page and then by cell, with cells 0 to 3
		// being left-top, right-top, left-bottom and right-bottom.
		WatchPageAdapter.widgetButtons[0][0] = (ImageButton)findViewById(R.id.wp1_left_top);
		WatchPageAdapter.widgetButtons[0][1] = (ImageButton)findViewById(R.id.wp1_right_top);
		WatchPageAdapter.widgetButtons[0][2] = (ImageButton)findViewById(R.id.wp1_left_bottom);
		WatchPageAdapter.widgetButtons[0][3] = (ImageButton)findViewById(R.id.wp1_right_bottom);
		WatchPageAdapter.widgetButtons[1][0] = (ImageButton)findViewById(R.id.wp2_left_top);
		WatchPageAdapter.widgetButtons[1][1] = (ImageButton)findViewById(R.id.wp2_right_top);
		WatchPageAdapter.widgetButtons[1][2] = (ImageButton)findViewById(R.id.wp2_left_bottom);
		WatchPageAdapter.widgetButtons[1][3] = (ImageButton)findViewById(R.id.wp2_right_bottom);
		WatchPageAdapter.widgetButtons[2][0] = (ImageButton)findViewById(R.id.wp3_left_top);
		WatchPageAdapter.widgetButtons[2][1] = (ImageButton)findViewById(R.id.wp3_right_top);
		WatchPageAdapter.widgetButtons[2][2] = (ImageButton)findViewById(R.id.wp3_left_bottom);
		WatchPageAdapter.widgetButtons[2][3] = (ImageButton)findViewById(R.id.wp3_right_bottom);
		WatchPageAdapter.widgetButtons[3][0] = (ImageButton)findViewById(R.id.wp4_left_top);
		WatchPageAdapter.widgetButtons[3][1] = (ImageButton)findViewById(R.id.wp4_right_top);
		WatchPageAdapter.widgetButtons[3][2] = (ImageButton)findViewById(R.id.wp4_left_bottom);
		WatchPageAdapter.widgetButtons[3][3] = (ImageButton)findViewById(R.id.wp4_right_bottom);

		// Each cell gets its own listener that remembers its page and cell and uses
		// AddWidget_Activity as the add screen.
		for (int page_i = 0; page_i < 4; page_i++) {
			for (int cell_i = 0; cell_i < 4; cell_i++) {
				WatchPageAdapter.widgetButtons[page_i][cell_i]
						.setOnTouchListener(onTouchWidget(
								AddWidget_Activity.class, page_i, cell_i));
			}
		}

	}
	
	/**
	 * Each listener keeps its own start position; returning true on ACTION_DOWN is what makes the
	 * ACTION_UP reach it. On release the drag length goes to swipeOccurredWithLength: a press at x
	 * 100 released at 90 gives 10, no swipe, so the cell action opens; released at 40 it gives 60
	 * and turns the page, or on the last page counts as a swipe and opens nothing.
	 */
	private View.OnTouchListener onTouchWidget(final Class<?> AddWidgetPage,
			final int pageId, final int cellId) {

		View.OnTouchListener touchy = new View.OnTouchListener() {

			// X position where the current touch went down.
			private float int_X = -1;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				boolean return_bool = false;

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					return_bool = true;
					int_X = event.getX();

					break;
				case MotionEvent.ACTION_UP:

					float offset = int_X - event.getX();
					// A tap that is not a page swipe opens the cell's action
					if (!swipeOccurredWithLength(int_X - event.getX())) {
						int widgetIdAtCell = WatchPageAdapter.widgetIds[pageId][cellId];
						int widgetType = WatchPageAdapter.widgetType[pageId][cellId];
						Log.i("widget", "widgetType: " + widgetType);
						mSelectAction(AddWidgetPage, pageId, cellId);
					}

					break;
				}

				// True only for ACTION_DOWN, the event that has to be consumed for the rest of the
				// gesture to follow.
				return return_bool;
			}

		};

		return touchy;
	}

	/**
	 * Picks the image and the layout from the cell's shape: shape 0 sets one image with a
	 * single-cell layout, and only while the button is on screen; shapes 1 to 4 set the other
	 * image with a single, row, column or full layout from WidgetView and then let WidgetView show
	 * or hide the views around the cell. Any other shape leaves the button untouched.
	 */
	private static void setWidgetImage(int pageId, int cellId) {
		ImageButton currImage = WatchPageAdapter.widgetButtons[pageId][cellId];
		int widgetShape = WatchPageAdapter.widgetShape[pageId][cellId];
		int widgetType = WatchPageAdapter.widgetType[pageId][cellId];

		switch (widgetShape) {
		case 0:
			// isShown is false while any ancestor is hidden, so with the flipper gone in the
			// disconnected look these cells keep whatever image they had before.
			if (currImage.isShown()) {
				imgUri_Type = Uri.parse("android.resource://com.dravolor.mwm/2130837538");
				currImage.setImageURI(imgUri_Type);
				currImage.setLayoutParams(WidgetView.mSingle(cellId));
			}
			break;
		case 1:
			imgUri_Type = Uri
					.parse("android.resource://com.dravolor.mwm/2130837570");
			currImage.setImageURI(imgUri_Type);
			currImage.setLayoutParams(WidgetView.mSingle(cellId));
			WidgetView
					.showAndHideWidgetViews((Activity) context, pageId, cellId);
			break;
		case 2:
			imgUri_Type = Uri
					.parse("android.resource://com.dravolor.mwm/2130837570");
			currImage.setImageURI(imgUri_Type);
			currImage.setLayoutParams(WidgetView.mRowX(cellId));
			WidgetView
					.showAndHideWidgetViews((Activity) context, pageId, cellId);
			break;
		case 3:
			imgUri_Type = Uri
					.parse("android.resource://com.dravolor.mwm/2130837570");
			currImage.setImageURI(imgUri_Type);
			currImage.setLayoutParams(WidgetView.mColumnY(cellId));
			WidgetView
					.showAndHideWidgetViews((Activity) context, pageId, cellId);
			break;
		case 4:
			imgUri_Type = Uri
					.parse("android.resource://com.dravolor.mwm/2130837570");
			currImage.setImageURI(imgUri_Type);
			currImage.setLayoutParams(WidgetView.mFullXY());
			WidgetView
					.showAndHideWidgetViews((Activity) context, pageId, cellId);
			break;
		}
	}

	/**
	 * The flipper's displayed child, 0 to 3, is the current page for swipes, onPause and onStop;
	 * this needs vf to be set.
	 */
	public static int mGetPage() {
		return vf.getDisplayedChild();
	}

	private void mCurrPage(int pageNumber) {
		// Builds the same one-based label format that saveCurrentPage stores, so 0 shows "Page
		// 1/4".
		String string_Array_Page_Items;
		string_Array_Page_Items = "Page " + (pageNumber + 1) + "/4";
		tvPage.setText(string_Array_Page_Items);

	}

	/**
	 * Remember the cell that opened the account picker, because onActivityResult receives only the
	 * request code and the returned data.
	 */
	private int tempWidgetId = 0;
	private int temppageId = 0;
	private int tempCellId = 0;

	/* mSelectAction */
	private void mSelectAction(final Class<?> AddWidgetPage,
			final int pageId, final int cellId) {

		// Dispatches on the cell's widget type: -1 and 0 open the add screen for the cell, 6 shows
		// a list with remove, invert and choose-account entries, and every other type shows
		// WidgetView's settings dialog.
		Log.i(tag, "mSelectAction()");
		int widgetType = WatchPageAdapter.widgetType[pageId][cellId];
		int widgetId = WatchPageAdapter.widgetIds[pageId][cellId];
		switch (widgetType) {
		case -1:
		case 0:

			// The page and cell travel as extras, and AddWidget_Activity is told which forms to
			// enable for that cell.
			Intent intent = new Intent(context, AddWidgetPage);
			intent.putExtra("cellId", cellId);
			intent.putExtra("pageId", pageId);
			startActivity(intent);
			AddWidget_Activity.enabledWidgetForms(pageId, cellId);
			break;
		
        case 6:
			final int finalpageId = pageId;
			final int finalCellId = cellId;
			// Saved for onActivityResult, which handles the account choice after this method has
			// returned.
			tempWidgetId = widgetId;
			temppageId = pageId;
			tempCellId = cellId;
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(""); // Set the alert dialog title
			builder.setItems(WidgetView.settings,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								WidgetView.mVoidRemoveWidget(finalpageId,
										finalCellId);
								break;
							case 1:
								// Flips the cell's inverse flag, saves it and calls sendWidgetList
								// with null, unlike the account path, which sends a filtered list.
								WatchPageAdapter.widgetInverse[finalpageId][finalCellId] = !WatchPageAdapter.widgetInverse[finalpageId][finalCellId];
								WatchPageAdapter.savePreferences();
								ProtocolHelper.sendWidgetList(null);
								break;

							case 2:
								// Lets the user choose one Google-type account; the choice comes
								// back with request code 6, which onActivityResult matches.
								Intent i = AccountPicker.newChooseAccountIntent(
										null,
										null,
										new String[] { "com.google" },
										false, null, null, null, null);

								startActivityForResult(i, 6);
								break;
							}
							// The list dialog is closed after any choice.
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

			break;
		default:
			Dialog dialog = WidgetView.mDialogSettings(context, pageId,
					cellId);
			dialog.show();

			break;
		}

	}

	/* For allowing access to the account. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Handles two requests: the Bluetooth enable answer is only logged, and request 6 with
		// RESULT_OK stores the chosen account in the cell that mSelectAction remembered and sends
		// that widget to the watch.
		int wid = tempWidgetId;
		int pageId = temppageId;
		int cellId = tempCellId;

        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode==RESULT_OK) {
                LOGD(TAG, "Bluetooth has been turned on");
            }
            if (resultCode==RESULT_CANCELED) {
                LOGD(TAG, "Bluetooth has not been turned on");
            }
        }         

        if (requestCode == 6 && resultCode == RESULT_OK) {
            
            Log.i("stuff", "wid: " + wid + "pageId:" + pageId);
            
            // The chosen account string is split at "@": "a@b" gives the name "a" and the type
            // "b".
            String accountEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            String accountName = accountEmail.split("@")[0];
            String accountType = accountEmail.split("@")[1];
            Log.i("acctName", "acctName: " + accountName);

            // Slots 0, 1 and 2 of the cell's settings receive the full account string, the part
            // before the "@" and the part after it.
            WatchPageAdapter.widgetSettings[pageId][cellId][0] = accountEmail;
            WatchPageAdapter.widgetSettings[pageId][cellId][1] = accountName;
            WatchPageAdapter.widgetSettings[pageId][cellId][2] = accountType;
            WatchPageAdapter.savePreferences();

            // Keeps only the rows whose widget id equals wid, so with wid 12 just the rows holding
            // "12" are sent rather than the whole list.
            String[][] widgets = WatchPageAdapter.getWidgetList();
            List<String[]> sendingWidgets = new ArrayList<String[]>();
            
            for (int i = 0; i < widgets.length; i++) {
                // Column 5 holds the widget ID
             
                String[] widget = widgets[i];
                if (widgets[i][5].equals(Integer.toString(wid))) {
                    sendingWidgets.add(widgets[i]);
                }
            }
            // The array length is the number of matches; with no match a zero-length array is
            // sent.
            String[][] widgetsToSend = sendingWidgets.toArray(new String[sendingWidgets.size()][6]);
            ProtocolHelper.sendWidgetList(widgetsToSend);
        }
	}

	/* onLoadWidgets */
	private static void loadWidgets() {
		// Redraws all four pages in order.
		for (int page_i = 0; page_i < 4; page_i++) {
			loadWidgetsForPage(page_i);
		}
	}

	private static void loadWidgetsForPage(int pageId) {
		// Clears the page's widget text, sets the image for each of its four cells, then lays out
		// the page's separator lines; it is static so the swipe path can reach it through
		// mVoidOnResume.
		WidgetView.clearWidgetViewText((Activity) context, pageId);

		for (int cell_i = 0; cell_i < 4; cell_i++) {
			setWidgetImage(pageId, cell_i);
		}

		WidgetView.layoutSeparatorLinesForPage(pageId);
	}
	
	@Override
	public void onConnectionStateChanged(int state) {
        // The button label is refreshed for every state; states 1 and 6 also redraw the page, 3
        // shows a failure toast, and the others change nothing else.
        LOGV(TAG, "onConnectionStateChanged("+state+")");
        updateConnectButton();
        switch (state) {
            case 1:
                updateWatchPage();
                break;
            case 3:
                Utils.showToast("Bluetooth failed to connect!");
                break;
            case 6:
                updateWatchPage();
                break;
        }
	}

	/* PagesSwipeGestures */
	private class cViewFlipperTouch implements View.OnTouchListener {

		/**
		 * Start X for drags on the flipper itself; on release the drag is handed to
		 * swipeOccurredWithLength and its result is ignored, since there is no cell action to
		 * suppress.
		 */
		private float int_X = -1;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			boolean return_bool = false;

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				return_bool = true;
				int_X = event.getX();

				break;
			case MotionEvent.ACTION_UP:

				swipeOccurredWithLength(int_X - event.getX());
			}

			return return_bool;
		}

	}

	/**
	 * The offset is start X minus end X, positive when the finger moved left: above 20 on pages 0
	 * to 2 it shows the next page, below -20 on pages 1 to 3 the previous one. A change updates
	 * the label, saves the page, sends it to the watch and reloads its widgets. The result is also
	 * true for a long drag against the first or last page, so 30 on page 3 returns true without
	 * moving, while 15 anywhere returns false.
	 */
	private boolean swipeOccurredWithLength(float offset) {

		if (offset > 20 && mGetPage() != 3) {

			vf.setInAnimation(inFromRightAnimation());
			vf.setOutAnimation(OutToLeftAnimation());
			vf.showNext();
			// The label is looked up again into the static field before mCurrPage writes to it.
			tvPage = (TextView) findViewById(R.id.page);

			mCurrPage(mGetPage());
			saveCurrentPage(mGetPage());
			// Keeps the watch display on the page the phone now shows.
			ProtocolHelper.updateLcdDisplay(0, SettingsActivity.isShowSeparationLines(), mGetPage(), true);
			mVoidOnResume(mGetPage());
			return true;

		} else if (offset < -20 && mGetPage() != 0) {

			vf.setInAnimation(inFromLeftAnimation());
			vf.setOutAnimation(outToRightAnimation());
			vf.showPrevious();
			tvPage = (TextView) findViewById(R.id.page);
			mCurrPage(mGetPage());
			saveCurrentPage(mGetPage());
			ProtocolHelper.updateLcdDisplay(0, SettingsActivity.isShowSeparationLines(), mGetPage(), true);
			mVoidOnResume(mGetPage());
			return true;
		}

		return ((offset > 20 && mGetPage() == 3) || (offset < -20 && mGetPage() == 0));
	}
	
    @Override
    protected void onStop() {
        // Saves the page and label like onPause, but reports any exception through
        // Utils.showErrors and commits whatever was put before the failure in the finally block.
        super.onStop();
        LOGV(TAG, "onStop()");
        SharedPreferences getPref = MWMApplication.sharedPreferences;
        SharedPreferences.Editor setPref = getPref.edit();
        try {
            intCurrPage = mGetPage();
            strCurrName = tvPage.getText().toString();
            setPref.putInt(strCurrPage, intCurrPage);
            setPref.putString(strCurrVar, strCurrName);
        } catch (Exception e) {
            Utils.showErrors("Error onStop(): " + e.getMessage());
        } finally {
            setPref.commit();
        }
    }
    
    @Override
    public void onBackPressed() {
        // The first back press after the version toast only cancels it; the next one closes the
        // screen as usual.
        if (this.toast != null) {
            this.toast.cancel();
            this.toast = null;
        } else {
            super.onBackPressed();
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	private Animation inFromRightAnimation() {

		// Slides in from one parent width to the right over 500 ms with acceleration; it is used
		// with the out-to-left slide when moving to the next page.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, +0.0f,
				Animation.RELATIVE_TO_PARENT, +0.0f,
				Animation.RELATIVE_TO_PARENT, +0.0f);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	private Animation OutToLeftAnimation() {
		// Slides the old page one parent width to the left, paired with the in-from-right slide.
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, +0.0f,
				Animation.RELATIVE_TO_PARENT, +0.0f);
		outtoLeft.setDuration(500);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	private Animation inFromLeftAnimation() {
		// Slides in from one parent width to the left, used with the out-to-right slide when
		// moving to the previous page.
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, +0.0f,
				Animation.RELATIVE_TO_PARENT, +0.0f,
				Animation.RELATIVE_TO_PARENT, +0.0f);
		inFromLeft.setDuration(500);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	private Animation outToRightAnimation() {
		// Slides the old page one parent width to the right, paired with the in-from-left slide.
		Animation outToRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, +0.0f,
				Animation.RELATIVE_TO_PARENT, +0.0f);
		outToRight.setDuration(500);
		outToRight.setInterpolator(new AccelerateInterpolator());
		return outToRight;
	}
	
	/**
	 * Request code for the Bluetooth enable prompt, distinct from the 6 used for the account
	 * picker.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	
	/**
	 * The user's connection wish, saved in onPause and read back in mVoidRestoreState under the
	 * key string_shouldUserBeConnected.
	 */
	public static boolean shouldUserBeConnected = false;
	
	static String string_shouldUserBeConnected = "shouldUserBeConnected";
	
    /**
     * The one widget update alarm, started and cancelled only through turnWidgetsUpdate in this
     * class.
     */
    public static UpdateWidgetAlarm alarm = null;
}
