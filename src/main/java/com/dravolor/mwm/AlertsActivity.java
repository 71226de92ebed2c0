package com.dravolor.mwm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dravolor.core.MWMApplication;
import com.dravolor.core.MWMService;
import com.dravolor.preferences.AlertsPreference;
import com.dravolor.receivers.CalendarContentObserver;
import com.dravolor.utils.ListViewAdapter;
import com.dravolor.utils.ListViewItems;

import java.util.ArrayList;

/**
 * Screen with seven alert toggles. The state lives in two places: the static boolAlerts array and
 * the "ALERTS_PREFERENCE" preferences file, with indexes 0 to 6 matching ALERTS_ELEMENTS.
 */
public class AlertsActivity extends Activity {

	private static final String tag = "AlertsActivity";
	/**
	 * Set in onCreate. The static setAlert* methods read their preferences through it, so calling
	 * them before any instance is created throws NullPointerException.
	 */
	public static Context context = null;
	private ArrayList<ListViewItems> alertInfo = new ArrayList<ListViewItems>();
	private ListViewAdapter alertsViewAdapter;
	private ListView listView;
	/**
	 * These are shared by every static getter and setter and reassigned on each call, so neither
	 * is meant to hold a value between calls.
	 */
	private static SharedPreferences preference = null;
	private static SharedPreferences.Editor editor = null;

	// ---------------------------------------------
	// Objects for boolAlerts
	// ---------------------------------------------
	public static boolean[] boolAlerts = AlertsPreference.ALERTS_DEFAULT_VALUES;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.alerts);
		Log.i(tag, "AlertsActivity ---> onCreate() start" + boolAlerts[2]);

		context = getApplicationContext();

		// Title, name of the activity
		TextView titleText = (TextView) findViewById(R.id.topbar_title);
		titleText.setText(R.string.title_alerts);

		// Edit button on the top bar, kept hidden
		Button topbarButton = (Button) findViewById(R.id.topbar_button);
		topbarButton.setText(R.string.topbar_button_edit);
		topbarButton.setVisibility(View.INVISIBLE);

	}

	/**
	 * The list is rebuilt from the stored preferences on every resume, so values changed while the
	 * screen was paused show up.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Calling the ListView functions
		createListView(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.alerts, menu);

		return true;
	}

	// ---------------------------------------------
	// ListViewMenus functions
	// ---------------------------------------------

	/**
	 * Create the ListView to diplay info
	 * 
	 * @param context
	 *            - The activity context
	 */
	private void createListView(final Context context) {

		// Get alerts state
		boolAlerts = AlertsActivity.getAlertsList(context);

		// Call to insert items to the ListView elements
		insertAlertsToListView(context);

		// ---------------------------------------------
		// Setting the On Click action
		// ---------------------------------------------
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 * This method is called when the user click on one of the List View
			 * items
			 */
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				// -----------------------------------------------------
				// Update the UI checkbox state
				// -----------------------------------------------------
				if (position == 0 || position == 1 || position == 2) {
					// Only rows 0 to 2 react to taps. Rows 3 to 6 change neither their check mark
					// nor their stored value.
					if (alertInfo.get(position).mBoolGetBoolCheck())
						alertInfo.get(position).mVoidSetBoolCheck(false);
					else
						alertInfo.get(position).mVoidSetBoolCheck(true);

					// The checkbox is redrawn first, then the new state is stored below.
					alertsViewAdapter.notifyDataSetChanged();
					// -----------------------------------------------------
					// Sending pressed item information
					// -----------------------------------------------------
					switch (position) {
						case 0: {
							// The in-memory copy is updated along with the preference, which
							// setAlert* writes and the is*Enabled methods read.
							boolAlerts[0] = alertInfo.get(position).mBoolGetBoolCheck();
							AlertsActivity.setAlertPhoneCall(boolAlerts[0]);
							break;
						}
						case 1: {
							boolAlerts[1] = alertInfo.get(position).mBoolGetBoolCheck();
							AlertsActivity.setAlertSMS(boolAlerts[1]);
							break;
						}
						case 2: {
							boolAlerts[2] = alertInfo.get(position).mBoolGetBoolCheck();
							AlertsActivity.setAlertCalendar(boolAlerts[2]);

							// Keeps the calendar observer in step with the toggle. The null checks
							// mean repeated taps never register a second observer or unregister
							// one twice.
							if (!isCalendarEnabled() && MWMService.mCalendarContentObserver != null) {
			            	   
								// This runs on the observer instance, so it must come before the
								// reference is cleared.
								MWMService.mCalendarContentObserver.cancelAllCalendarEvents(MWMApplication.getContext());
								// Unregister the content observer in the content
								// resolver
								getContentResolver().unregisterContentObserver(MWMService.mCalendarContentObserver);
								// Destroy the content observer
								MWMService.mCalendarContentObserver = null;
			               
							} else if (isCalendarEnabled() && MWMService.mCalendarContentObserver == null) {
			            	   
								// Handler() binds to the looper of the calling thread. Item clicks
								// arrive on the main thread, so the observer's callbacks run
								// there.
								MWMService.mCalendarContentObserver = new CalendarContentObserver(new Handler());
								// With notifyForDescendants set to true, changes under child URIs
								// of the events URI are reported too.
								getContentResolver().registerContentObserver(
		                                 Uri.parse( CalendarContentObserver.CALENDAR_CONTENT_EVENT_URI ),
		                                 true, MWMService.mCalendarContentObserver
		        	             );
			            	   
							}
							break;
						}
						default:
							break;
					}
				}
			}
		});

	}

	/**
	 * Inserts items to the ListView
	 * 
	 * @param context
	 *            - Activity context
	 */
	private void insertAlertsToListView(final Context context) {

		// Called on every resume. The list is cleared first so rows do not pile up. Row order must
		// match the boolAlerts indexes, because the click handler uses the row position as the
		// index.
		listView = (ListView) findViewById(R.id.alerts_list);

		// ---------------------------------------------
		// Fill up the list with alerts
		// ---------------------------------------------
		alertInfo.clear();
		alertInfo.add(new ListViewItems(AlertsPreference.ALERTS_ELEMENTS[0], AlertsPreference.ALERTS_STATUS[0],
				boolAlerts[0]));
		alertInfo.add(new ListViewItems(AlertsPreference.ALERTS_ELEMENTS[1], AlertsPreference.ALERTS_STATUS[1],
				boolAlerts[1]));
		alertInfo.add(new ListViewItems(AlertsPreference.ALERTS_ELEMENTS[2], AlertsPreference.ALERTS_STATUS[2],
				boolAlerts[2]));
		alertInfo.add(new ListViewItems(AlertsPreference.ALERTS_ELEMENTS[3], AlertsPreference.ALERTS_STATUS[3],
				boolAlerts[3]));
		alertInfo.add(new ListViewItems(AlertsPreference.ALERTS_ELEMENTS[4], AlertsPreference.ALERTS_STATUS[4],
				boolAlerts[4]));
		alertInfo.add(new ListViewItems(AlertsPreference.ALERTS_ELEMENTS[5], AlertsPreference.ALERTS_STATUS[5],
				boolAlerts[5]));
		alertInfo.add(new ListViewItems(AlertsPreference.ALERTS_ELEMENTS[6], AlertsPreference.ALERTS_STATUS[6],
				boolAlerts[6]));

		// The context must be an Activity, or this cast throws ClassCastException.
		alertsViewAdapter = new ListViewAdapter((Activity) context, alertInfo, "ALERTS");
		listView.setAdapter(alertsViewAdapter);
		listView.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);

	}

	// ---------------------------------------------
	// Functions to save and set the list of alerts
	// ---------------------------------------------

	public static boolean[] getAlertsList(Context context) {
		// Returns a fresh array. A key missing from the file takes the current in-memory value,
		// not ALERTS_DEFAULT_VALUES. Both ALERTS_ELEMENTS and boolAlerts need at least seven
		// entries.
		boolean[] tmp = { false, false, false, false, false, false, false };
		preference = context.getSharedPreferences("ALERTS_PREFERENCE", MODE_PRIVATE);

		tmp[0] = preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[0], boolAlerts[0]);
		tmp[1] = preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[1], boolAlerts[1]);
		tmp[2] = preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[2], boolAlerts[2]);
		tmp[3] = preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[3], boolAlerts[3]);
		tmp[4] = preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[4], boolAlerts[4]);
		tmp[5] = preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[5], boolAlerts[5]);
		tmp[6] = preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[6], boolAlerts[6]);

		return tmp;
	}

	/**
	 * Refreshes boolAlerts in place from "ALERTS_PREFERENCE", where absent keys take
	 * ALERTS_DEFAULT_VALUES. It then copies all seven flags into the file named by fileName.
	 */
	private static void resetAlertsList(Context context, String fileName) {
		preference = context.getSharedPreferences("ALERTS_PREFERENCE", MODE_PRIVATE);

		// Reading and saving the current list
		boolAlerts[0] = preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[0],
				AlertsPreference.ALERTS_DEFAULT_VALUES[0]);
		boolAlerts[1] = preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[1],
				AlertsPreference.ALERTS_DEFAULT_VALUES[1]);
		boolAlerts[2] = preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[2],
				AlertsPreference.ALERTS_DEFAULT_VALUES[2]);
		boolAlerts[3] = preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[3],
				AlertsPreference.ALERTS_DEFAULT_VALUES[3]);
		boolAlerts[4] = preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[4],
				AlertsPreference.ALERTS_DEFAULT_VALUES[4]);
		boolAlerts[5] = preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[5],
				AlertsPreference.ALERTS_DEFAULT_VALUES[5]);
		boolAlerts[6] = preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[6],
				AlertsPreference.ALERTS_DEFAULT_VALUES[6]);

		// Saving to the given preferences file
		preference = context.getSharedPreferences(fileName, MODE_PRIVATE);
		editor = preference.edit();

		editor.putBoolean(AlertsPreference.ALERTS_ELEMENTS[0], boolAlerts[0]);
		editor.putBoolean(AlertsPreference.ALERTS_ELEMENTS[1], boolAlerts[1]);
		editor.putBoolean(AlertsPreference.ALERTS_ELEMENTS[2], boolAlerts[2]);
		editor.putBoolean(AlertsPreference.ALERTS_ELEMENTS[3], boolAlerts[3]);
		editor.putBoolean(AlertsPreference.ALERTS_ELEMENTS[4], boolAlerts[4]);
		editor.putBoolean(AlertsPreference.ALERTS_ELEMENTS[5], boolAlerts[5]);
		editor.putBoolean(AlertsPreference.ALERTS_ELEMENTS[6], boolAlerts[6]);

		// commit() writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * Returns if PhoneCall is enabled/disabled
	 * 
	 */
	public static boolean isPhoneCallEnabled() {
		// The call, SMS and calendar choices are read from the stored list, so the receivers of a
		// process that has not shown this screen honour them too.
		return getAlertsList(MWMApplication.getContext())[0];
	}

	/**
	 * Returns if SMS is enabled/disabled
	 * 
	 */
	public static boolean isSMSEnabled() {
		return getAlertsList(MWMApplication.getContext())[1];
	}

	/**
	 * Returns if Calendar is enabled/disabled
	 * 
	 */
	public static boolean isCalendarEnabled() {
		return getAlertsList(MWMApplication.getContext())[2];
	}

	/**
	 * Returns if Mail is enabled/disabled
	 * 
	 */
	public static boolean isMailEnabled() {
		return boolAlerts[3];
	}

	/**
	 * Returns if Facebook is enabled/disabled
	 * 
	 */
	public static boolean isFacebookEnabled() {
		return boolAlerts[4];
	}

	/**
	 * Returns if Twitter is enabled/disabled
	 * 
	 */
	public static boolean isTwitterEnabled() {
		return boolAlerts[5];
	}

	/**
	 * Returns if Push Notifications is enabled/disabled
	 * 
	 */
	public static boolean isPushNotificationsEnabled() {
		return boolAlerts[6];
	}

	// ----------------------------
	// Get Alerts Methods
	// ----------------------------

	/**
	 * Get PhoneCall alert from the SharedPreferences
	 * 
	 * @param context
	 * @return true or false
	 */
	public static boolean getAlertPhoneCall(Context context) {
		preference = context.getSharedPreferences("ALERTS_PREFERENCE", MODE_PRIVATE);
		// The getAlert* methods read the file, falling back to the in-memory flag when the key is
		// absent.
		return preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[0], AlertsActivity.boolAlerts[0]);
	}

	/**
	 * Set PhoneCall alert
	 * 
	 * @param value
	 */
	public static void setAlertPhoneCall(boolean value) {
		// The setAlert* methods use the static context, not a parameter, and leave boolAlerts
		// unchanged. Callers must update the array themselves.
		preference = context.getSharedPreferences("ALERTS_PREFERENCE", MODE_PRIVATE);
		editor = preference.edit();
		editor.putBoolean(AlertsPreference.ALERTS_ELEMENTS[0], value);
		editor.commit();
	}

	/**
	 * Get SMS alert from the SharedPreferences
	 * 
	 * @param context
	 * @return true or false
	 */
	public static boolean getAlertSMS(Context context) {
		preference = context.getSharedPreferences("ALERTS_PREFERENCE", MODE_PRIVATE);
		return preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[1], AlertsActivity.boolAlerts[1]);
	}

	/**
	 * Set SMS alert
	 * 
	 * @param value
	 */
	public static void setAlertSMS(boolean value) {
		preference = context.getSharedPreferences("ALERTS_PREFERENCE", MODE_PRIVATE);
		editor = preference.edit();
		editor.putBoolean(AlertsPreference.ALERTS_ELEMENTS[1], value);
		editor.commit();
	}

	/**
	 * Get Calendar alert from the SharedPreferences
	 * 
	 * @param context
	 * @return true or false
	 */
	public static boolean getAlertCalendar(Context context) {
		preference = context.getSharedPreferences("ALERTS_PREFERENCE", MODE_PRIVATE);
		return preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[2], AlertsActivity.boolAlerts[2]);
	}

	/**
	 * Set Calendar alert
	 * 
	 * @param value
	 */
	public static void setAlertCalendar(boolean value) {
		preference = context.getSharedPreferences("ALERTS_PREFERENCE", MODE_PRIVATE);
		editor = preference.edit();
		editor.putBoolean(AlertsPreference.ALERTS_ELEMENTS[2], value);
		editor.commit();
	}

	/**
	 * Get Email alert from the SharedPreferences
	 * 
	 * @param context
	 * @return true or false
	 */
	public static boolean getAlertEmail(Context context) {
		preference = context.getSharedPreferences("ALERTS_PREFERENCE", MODE_PRIVATE);
		return preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[3], AlertsActivity.boolAlerts[3]);
	}

	/**
	 * Set Email alert
	 * 
	 * @param value
	 */
	public static void setAlertEmail(boolean value) {
		preference = context.getSharedPreferences("ALERTS_PREFERENCE", MODE_PRIVATE);
		editor = preference.edit();
		editor.putBoolean(AlertsPreference.ALERTS_ELEMENTS[3], value);
		editor.commit();
	}

	/**
	 * Get Facebook alert from the SharedPreferences
	 * 
	 * @param context
	 * @return true or false
	 */
	public static boolean getAlertFacebook(Context context) {
		preference = context.getSharedPreferences("ALERTS_PREFERENCE", MODE_PRIVATE);
		return preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[4], AlertsActivity.boolAlerts[4]);
	}

	/**
	 * Set Facebook alert
	 * 
	 * @param value
	 */
	public static void setAlertFacebook(boolean value) {
		preference = context.getSharedPreferences("ALERTS_PREFERENCE", MODE_PRIVATE);
		editor = preference.edit();
		editor.putBoolean(AlertsPreference.ALERTS_ELEMENTS[4], value);
		editor.commit();
	}

	/**
	 * Get Twitter alert from the SharedPreferences
	 * 
	 * @param context
	 * @return true or false
	 */
	public static boolean getAlertTwitter(Context context) {
		preference = context.getSharedPreferences("ALERTS_PREFERENCE", MODE_PRIVATE);
		return preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[5], AlertsActivity.boolAlerts[5]);
	}

	/**
	 * Set Twitter alert
	 * 
	 * @param value
	 */
	public static void setAlertTwitter(boolean value) {
		preference = context.getSharedPreferences("ALERTS_PREFERENCE", MODE_PRIVATE);
		editor = preference.edit();
		editor.putBoolean(AlertsPreference.ALERTS_ELEMENTS[5], value);
		editor.commit();
	}

	/**
	 * Get Push alert from the SharedPreferences
	 * 
	 * @param context
	 * @return true or false
	 */
	public static boolean getAlertPush(Context context) {
		preference = context.getSharedPreferences("ALERTS_PREFERENCE", MODE_PRIVATE);
		return preference.getBoolean(AlertsPreference.ALERTS_ELEMENTS[6], AlertsActivity.boolAlerts[6]);
	}

	/**
	 * Set Push alert
	 * 
	 * @param value
	 */
	public static void setAlertPush(boolean value) {
		preference = context.getSharedPreferences("ALERTS_PREFERENCE", MODE_PRIVATE);
		editor = preference.edit();
		editor.putBoolean(AlertsPreference.ALERTS_ELEMENTS[6], value);
		editor.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
