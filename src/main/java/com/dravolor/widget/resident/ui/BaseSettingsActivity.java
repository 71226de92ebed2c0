package com.dravolor.widget.resident.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dravolor.core.MetaContract;
import com.dravolor.mwm.R;
import com.dravolor.util.LogUtils;

import java.io.Serializable;

/**
 * Base class for settings screens that are no list. Like {@link BaseSettingsListActivity}, it
 * handles the intent actions <code>WIDGET_REQUEST_SETTINGS_ON_INSTANTIATION</code> and
 * <code>INSTANTIATED_WIDGET_REQUEST_SETTINGS_UPDATE</code> and loads and saves settings; it also
 * edits the update interval of the instance, in steps of half an hour.
 */
public abstract class BaseSettingsActivity extends Activity {
	private static final String TAG = LogUtils.makeLogTag(BaseSettingsActivity.class);

	private static final long HALF_AN_HOUR = 30 * 60 * 1000L;
	private static final long MAX_UPDATE_INTERVAL = 24 * 60 * 60 * 1000L;

	protected long mWidgetId;

	protected long mInstantiatedWidgetId;

	protected Serializable mSettings;

	protected long mUpdateInterval;

	protected int mLayout;

	protected ContentResolver mResolver;

	private int mLayoutId;

	private int mApi10LayoutId;

	private TextView mUpdateIntervalText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mResolver = getContentResolver();
		mInstantiatedWidgetId = getIntent().getLongExtra(
				"com.meta.watch.extra.INSTANTIATED_WIDGET_ID", -1);
	}

	/**
	 * Handle the incoming intent, as {@link BaseSettingsListActivity#processIntent()} does.
	 */
	protected void processIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		LogUtils.LOGI(TAG, "action: " + action);

		if ("com.meta.watch.action.WIDGET_REQUEST_SETTINGS_ON_INSTANTIATION".equals(action)) {
			mWidgetId = intent.getLongExtra("com.meta.watch.extra.WIDGET_ID", -1);
			mLayout = intent.getIntExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_LAYOUT", -1);
			onRequestSettingsOnInstantiation();
		}

		if ("com.meta.watch.action.INSTANTIATED_WIDGET_REQUEST_SETTINGS_UPDATE".equals(action)) {
			mInstantiatedWidgetId = intent.getLongExtra(
					"com.meta.watch.extra.INSTANTIATED_WIDGET_ID", -1);
			onRequestInstantiatedWidgetSettingUpdate();
		}
	}

	protected void loadSettings() {
		mSettings = MetaContract.InstantiatedWidgets.loadSettings(mResolver, mInstantiatedWidgetId);
		onSettingsLoaded(mSettings);
	}

	protected void saveSettings() {
		MetaContract.InstantiatedWidgets.updateSettings(mResolver, mInstantiatedWidgetId, mSettings);
	}

	protected void loadUpdateInterval() {
		mUpdateInterval = MetaContract.InstantiatedWidgets.loadUpdateInterval(mResolver,
				mInstantiatedWidgetId);
		onUpdateIntervalLoaded(mUpdateInterval);
	}

	protected void saveUpdateInterval() {
		MetaContract.InstantiatedWidgets.updateUpdateInterval(mResolver, mInstantiatedWidgetId,
				mUpdateInterval);
	}

	protected void loadSettingsAndUpdateInterval() {
		mSettings = MetaContract.InstantiatedWidgets.loadSettings(mResolver, mInstantiatedWidgetId);
		mUpdateInterval = MetaContract.InstantiatedWidgets.loadUpdateInterval(mResolver,
				mInstantiatedWidgetId);
		onSettingAndUpdateIntervalLoaded(mSettings, mUpdateInterval);
	}

	protected void saveSettingsAndUpdateInterval() {
		MetaContract.InstantiatedWidgets.updateSettingsAndUpdateInterval(mResolver,
				mInstantiatedWidgetId, mSettings, mUpdateInterval);
	}

	/**
	 * The layout for systems before Honeycomb, and the one for later systems.
	 */
	protected void setLayouts(int api10LayoutId, int layoutId) {
		mApi10LayoutId = api10LayoutId;
		mLayoutId = layoutId;
	}

	protected int getLayout() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? mLayoutId : mApi10LayoutId;
	}

	/**
	 * Binds the update interval's text and its + and - buttons; call after setContentView.
	 */
	protected void initializeUpdateIntervalPicker() {
		mUpdateIntervalText = (TextView) findViewById(R.id.update_interval_tv);
		findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUpdateInterval = Math.min(mUpdateInterval + HALF_AN_HOUR, MAX_UPDATE_INTERVAL);
				setPickerDisplayedValue();
			}
		});
		findViewById(R.id.subtract_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUpdateInterval = Math.max(mUpdateInterval - HALF_AN_HOUR, HALF_AN_HOUR);
				setPickerDisplayedValue();
			}
		});
		setPickerDisplayedValue();
	}

	/**
	 * Shows the update interval, in hours.
	 */
	protected void setPickerDisplayedValue() {
		if (mUpdateIntervalText != null) {
			mUpdateIntervalText.setText(getString(R.string.update_interval_value,
					mUpdateInterval / (float) (2 * HALF_AN_HOUR)));
		}
	}

	protected void onRequestInstantiatedWidgetSettingUpdate() {
	}

	protected void onRequestSettingsOnInstantiation() {
	}

	protected void onSettingsLoaded(Serializable settings) {
	}

	protected void onUpdateIntervalLoaded(long updateInterval) {
	}

	protected void onSettingAndUpdateIntervalLoaded(Serializable settings, long updateInterval) {
	}
}
