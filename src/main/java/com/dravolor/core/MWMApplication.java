/*
 * Holds process-wide state: on creation it loads the default shared preferences into a static
 * field, has WatchPageAdapter load its preferences, then publishes itself as the singleton. Other
 * classes read sharedPreferences and getContext() statically, so both depend on onCreate having
 * run first.
 */
package com.dravolor.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.dravolor.mwm.adapters.WatchPageAdapter;

public class MWMApplication extends Application implements Preference.OnPreferenceChangeListener {
	public static SharedPreferences sharedPreferences;
	public static boolean firstRunFlag = false;

	private static MWMApplication instance;

	public static MWMApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		WatchPageAdapter.loadPreferences();

		// Assigned only after preference loading, so getInstance() returns null until this line
		// runs.
		instance = this;

	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		return true;
	}

}
