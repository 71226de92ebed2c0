package com.dravolor.widget.resident.ui;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Intent;

import com.dravolor.core.MetaContract;
import com.dravolor.util.LogUtils;

import java.io.Serializable;

/**
 * Base class for settings UI that
 * <ul>
 * <li>Handle the intent action <code>WIDGET_REQUEST_SETTINGS_ON_INSTANTIATION</code> and
 * <code>INSTANTIATED_WIDGET_REQUEST_SETTINGS_UPDATE</code></li>
 * <li>Load and save settings</li>
 * </ul>
 * 
 */
public abstract class BaseSettingsListActivity extends ListActivity {
	private static final String TAG = LogUtils.makeLogTag(BaseSettingsListActivity.class);

	protected long mWidgetId;

	protected long mInstantiatedWidgetId;

	protected Serializable mSettings;

	protected int mLayout;

	protected ContentResolver mResolver;
	
	/**
    * Handle the incoming intent.
    * 
    * Handled intent actions:
    * <ul>
    * <li><code>WIDGET_REQUEST_SETTINGS_ON_INSTANTIATION</code></li>
    * <li><code>INSTANTIATED_WIDGET_REQUEST_SETTINGS_UPDATE</code></li>
    * </ul>
    */
	protected void processIntent() {
		// Only the two actions below are acted on. Any other action leaves the ids at their
		// defaults and calls neither callback.
		Intent intent = getIntent();
		String action = intent.getAction();
		LogUtils.LOGI(TAG, "action: " + action);

		if ("com.meta.watch.action.WIDGET_REQUEST_SETTINGS_ON_INSTANTIATION".equals(action)) {
			// A missing extra yields -1. mWidgetId and mLayout are set only for this action, and
			// mInstantiatedWidgetId is not set here.
			mWidgetId = intent.getLongExtra(
					"com.meta.watch.extra.WIDGET_ID", -1);
		    mLayout = intent.getIntExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_LAYOUT", -1);
			onRequestSettingsOnInstantiation();
		}

		if ("com.meta.watch.action.INSTANTIATED_WIDGET_REQUEST_SETTINGS_UPDATE".equals(action)) {
			// loadSettings and saveSettings key on this id, so they depend on this action having
			// been processed first.
			mInstantiatedWidgetId = intent.getLongExtra(
					"com.meta.watch.extra.INSTANTIATED_WIDGET_ID", -1);
			onRequestInstantiatedWidgetSettingUpdate();
		}
	}
	
	/**
    * Load the settings for this instantiated widget from database.
    */
	protected void loadSettings() {
		mResolver = getContentResolver();
		// This replaces whatever mSettings held, so defaults set earlier by a subclass are
		// discarded. The callback then receives the loaded object.
		mSettings = MetaContract.InstantiatedWidgets.loadSettings(mResolver, mInstantiatedWidgetId);
		onSettingsLoaded(mSettings);
	}
	
   /**
    * Save the settings for this instantiated widget into database.
    */
	protected void saveSettings() {
		mResolver = getContentResolver();
		// The current mSettings object is written as is, so subclasses must copy their UI state
		// into it before calling.
		MetaContract.InstantiatedWidgets.updateSettings(mResolver, mInstantiatedWidgetId, mSettings);
	}
	
   /**
    * Callback when required to load settings for this instantiated widget due to
    * <code>INSTANTIATED_WIDGET_REQUEST_SETTINGS_UPDATE</code>
    */
	protected abstract void onRequestInstantiatedWidgetSettingUpdate();
	
   /**
    * Callback when required to give the most appropriate settings for the widget due to
    * <code>WIDGET_REQUEST_SETTINGS_ON_INSTANTIATION</code>
    */
	protected abstract void onRequestSettingsOnInstantiation();
	
   /**
    * Callback when settings loaded locally through <code>loadSettings</code>
    */
	protected abstract void onSettingsLoaded(Serializable settings);
}
