/*
 * Starts the background MWMService and builds a four-tab host in which each tab runs its own
 * activity: watch, alerts, apps and settings. onCreate starts the service first, then create()
 * sets the layout, relaxes the StrictMode thread policy and builds the tabs. Any exception while
 * the tabs are being built is passed to Utils.showErrors, so creation does not fail. The TabHost
 * is kept in a static field that the static mVoidRefresh reads to make a tab reload. The other
 * lifecycle methods only log and call the superclass.
 */
package com.dravolor.mwm;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.widget.TabHost;

import com.dravolor.core.MWMService;
import com.dravolor.utils.Utils;

public class MainTabViewActivity extends TabActivity {

	/**
	 * Set by mVoidUpLoadTabs, and null until then; each new instance of this activity overwrites
	 * it, so mVoidRefresh acts on the most recently built host.
	 */
	static TabHost tabHost;
	public static final String tag = "MainTabViewActivity";
	public static Context context;
	// number tabs 0 watch, 1 alerts, 2 apps, 3 settings
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every creation of the activity; starting a service that is already running only
		// delivers another start request to it.
		startService(new Intent(this, MWMService.class));
		Log.i(tag, "onCreate()");
		create();

	}

	private void create() {
		
		
		setContentView(R.layout.main);
		// Allows all disk and network access on this thread, so StrictMode does not flag such
		// calls made from the UI thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// For Multimedia apps Control Audio Volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// If building the tabs throws, the message goes to Utils.showErrors. Tabs are added only
		// at the end of mVoidUpLoadTabs, so an early failure leaves none added.
		try {

			mVoidUpLoadTabs();
			
			
		} catch (Exception e) {
			Utils.showErrors("Error X > 0000, Value: > " + e.getMessage());
		}
	}

	protected void onStart() {
		Log.i(tag, "onStart()");
		super.onStart();
	}

	protected void onResume() {
		Log.i(tag, "onResume()");
		super.onResume();
	}

	/**
	 * Returning true is what makes the inflated menu show.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(tag, "onCreateOptionsMenu()");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Each TabSpec gets a label, a selector drawable and an Intent for its activity. The add order
	 * (watch, alerts, apps, settings) fixes the indices 0 to 3 that mVoidRefresh relies on.
	 */
	private void mVoidUpLoadTabs() {
		Log.i(tag, "mVoidUploadTabs()");
		TabHost.TabSpec tab_watch;
		TabHost.TabSpec tab_alerts;
		TabHost.TabSpec tab_apps;
		TabHost.TabSpec tab_settings;

		// Resources ob
		Resources res;

		Intent iWatch;
		Intent iAlerts;
		Intent iApps;
		Intent iSettings;

		// tabs creations

		// host
		tabHost = getTabHost();
		res = getResources();
		// tab 1 watch
		tab_watch = tabHost.newTabSpec("");

		iWatch = new Intent(this, WatchActivity.class);

		tab_watch.setContent(iWatch);

		tab_watch.setIndicator("Watch",
				res.getDrawable(R.drawable.selector_watch)).setContent(iWatch);

		// tab 2 Alerts
		tab_alerts = tabHost.newTabSpec("");
		iAlerts = new Intent(this, AlertsActivity.class);
		tab_alerts.setContent(iAlerts);
		tab_alerts.setIndicator("Alerts",
				res.getDrawable(R.drawable.selector_alerts))
				.setContent(iAlerts);

		// tab 3 Apps
		tab_apps = tabHost.newTabSpec("");
		iApps = new Intent(this, AppsActivity.class);
		tab_apps.setContent(iApps);
		tab_apps.setIndicator("Apps", res.getDrawable(R.drawable.selector_apps))
				.setContent(iApps);

		// tab 4 Settings
		tab_settings = tabHost.newTabSpec("");
		iSettings = new Intent(this, SettingsActivity.class);
		tab_settings.setContent(iSettings);
		tab_settings.setIndicator("Settings",
				res.getDrawable(R.drawable.selector_settings)).setContent(
				iSettings);

		// add all tabs
		tabHost.addTab(tab_watch);
		tabHost.addTab(tab_alerts);
		tabHost.addTab(tab_apps);
		tabHost.addTab(tab_settings);

	}

	/**
	 * Needs tabHost to be set by an earlier onCreate, or this throws NullPointerException. Indices
	 * outside 0 to 3 match no case and change nothing. For example, index 2 selects tab 3 and then
	 * tab 2, leaving the apps activity and showing it again.
	 */
	public static void mVoidRefresh(int indexTab) {
		// switch to another tab and back so the current tab gets its data updated
		
		Log.i(tag, "mVoidRefresh()");

		switch (indexTab) {
		case 0:
			tabHost.setCurrentTab(1);
			tabHost.setCurrentTab(0);
			break;
		case 1:
			tabHost.setCurrentTab(0);
			tabHost.setCurrentTab(1);
			break;
		case 2:
			tabHost.setCurrentTab(3);
			tabHost.setCurrentTab(2);
			break;
		case 3:
			tabHost.setCurrentTab(2);
			tabHost.setCurrentTab(3);
			break;
		}

	}
	
	protected void onStop() 
	{
		Log.i(tag, "onStop()");
		super.onStop();
	}

	protected void onDestroy() {
		Log.i(tag, "onDestroy()");
		super.onDestroy();
	}
	
	protected void onRestart() {
		Log.i(tag, "onRestart()");
		super.onRestart();
	}
}
