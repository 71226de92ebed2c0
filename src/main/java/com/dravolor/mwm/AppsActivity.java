/*
 * Shows a fixed six-row list of app switches and keeps their on/off state in static arrays that
 * other code reads through getAppsList. On create, only the second row's state is loaded from the
 * application's shared preferences before the rows are built. A tap on that row flips its checkbox
 * and copies the new value into the static array; taps on other rows change nothing.
 */
package com.dravolor.mwm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravolor.core.MWMApplication;
import com.dravolor.mwm.adapters.AlertsArrayAdapter;
import com.dravolor.mwm.adapters.ListItem;

import java.util.ArrayList;

public class AppsActivity extends Activity {

	/**
	 * Names, status texts, states and preference keys are parallel arrays, matched by index.
	 */
	private static String[] strAppsInfo = { "Weather", "Calendar", "Clock", "Stock", "Phone Battery", "Allow Application" };
	private static String[] strAppsStatus = { "", "", "", "", "", "desc" };
	public static boolean[] boolApps = { false, false, false, false, false, true };
	public static String[] strApps = { "wcc", "wcc", "wcc", "wcc", "wcc", "allow_apps" };
	private ListView listView;
	private ArrayList<ListItem> mainList = new ArrayList<ListItem>();
	private AlertsArrayAdapter infoAdapter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apps);

		TextView titleText = (TextView) findViewById(R.id.topbar_title);
		titleText.setText(R.string.title_apps);

		mVoidFillChecks();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.apps, menu);

		return true;
	}

	@SuppressLint("UseValueOf")
	public static String[][] getAppsList(Context context) {
		// Each row pairs a name with its state as text; for example, Weather with false gives
		// {"Weather", "false"}.
		String[][] VecApps = new String[boolApps.length][2];
		for (int i = 0; i < boolApps.length; i++) {
			VecApps[i][0] = strAppsInfo[i];
			VecApps[i][1] = (new Boolean(boolApps[i]).toString());
		}
		return VecApps;
	}

	private void mVoidAddItems() {

		listView = (ListView) findViewById(R.id.list_apps);
		mainList.add(new ListItem(strAppsInfo[0], strAppsStatus[0], boolApps[0]));
		mainList.add(new ListItem(strAppsInfo[1], strAppsStatus[1], boolApps[1]));
		mainList.add(new ListItem(strAppsInfo[2], strAppsStatus[2], boolApps[2]));
		mainList.add(new ListItem(strAppsInfo[3], strAppsStatus[3], boolApps[3]));
		mainList.add(new ListItem(strAppsInfo[4], strAppsStatus[4], boolApps[4]));
		mainList.add(new ListItem(strAppsInfo[5], strAppsStatus[5], boolApps[5]));

		infoAdapter = new AlertsArrayAdapter(this, mainList, "Apps");
		listView.setAdapter(infoAdapter);
		listView.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
	}

	private void mVoidFillChecks() {
		SharedPreferences getPref = MWMApplication.sharedPreferences;

		// The fallback is the current in-memory value, so a missing key keeps whatever the static
		// array already holds.
		boolApps[1] = getPref.getBoolean(strApps[1], boolApps[1]);

		// The list view is looked up inside mVoidAddItems, so this call must come before the
		// listener is set.
		mVoidAddItems();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				// Only row 1, Calendar, responds to taps.
				if (position == 1) {
					if (mainList.get(position).mBoolGetBoolCheck())
						mainList.get(position).mVoidSetBoolCheck(false);
					else
						mainList.get(position).mVoidSetBoolCheck(true);

					infoAdapter.notifyDataSetChanged();

					boolApps[1] = mainList.get(position).mBoolGetBoolCheck();
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
