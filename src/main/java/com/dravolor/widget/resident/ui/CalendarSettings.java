/*
 * Presents a calendar-widget settings screen with two mutually exclusive buttons, today's events
 * or next events, plus a check box for hiding all-day events. The choices live in two boolean
 * fields. Each click updates a field and setButtonStatus redraws every control from those fields.
 * Loaded settings come in through onSettingsLoaded. The save button writes both fields into
 * mSettings, persists them with saveSettings and closes the screen.
 */
package com.dravolor.widget.resident.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.dravolor.mwm.R;
import com.dravolor.util.LogUtils;
import com.dravolor.widget.resident.CalendarWidget;

import java.io.Serializable;

public class CalendarSettings extends BaseSettingsActivity implements View.OnClickListener {

	public static final String TAG = LogUtils.makeLogTag(CalendarSettings.class);
	private boolean mShowTodayEvents = false;
	private boolean mHideAllDayEvents = false;
	private Button mShowTodayEventsButton;
	private Button mShowNextEventsButton;
	private CheckBox mCheckBox;
	
	/**
	 * The views must be looked up before setButtonStatus runs, because it dereferences both
	 * buttons and the check box. processIntent comes last, so whatever it triggers finds the
	 * controls already wired up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_widget_setting);
		LogUtils.LOGI(TAG, "action: " + getIntent().getAction());
		
		findViewById(R.id.save_button).setOnClickListener(this);
		mShowTodayEventsButton = (Button) findViewById(R.id.showTodayEvents);
		mShowNextEventsButton = (Button) findViewById(R.id.showNextEvents);
		mCheckBox = (CheckBox) findViewById(R.id.hideAllDayEvents);
		mCheckBox.setOnClickListener(this);
		mCheckBox.setSelected(true);
		mShowTodayEventsButton.setOnClickListener(this);
		mShowNextEventsButton.setOnClickListener(this);
		
		setButtonStatus();
		
		mResolver = getContentResolver();
		
		processIntent();
	}
	private void showTodayEvents(boolean b) {
		LogUtils.LOGD(TAG, "showTodayEvents(" + b + ")");
		mShowTodayEvents = b;
		setButtonStatus();
	}
	private void hideAllDayEvents(boolean b) {
		LogUtils.LOGD(TAG, "showAllDayEvents(" + b + ")");
		mHideAllDayEvents = b;
		setButtonStatus();
	}
	
	/**
	 * The active mode is shown selected and disabled, so only the other button can be pressed. For
	 * example, with mShowTodayEvents false, showNextEvents is selected and disabled while
	 * showTodayEvents stays enabled.
	 */
	private void setButtonStatus(){
		LogUtils.LOGD(TAG, "setButtonStatus()");
		LogUtils.LOGI(TAG,mShowNextEventsButton.toString()+mShowTodayEventsButton.toString());
		if (mShowTodayEvents) {
			mShowTodayEventsButton.setSelected(true);
			mShowNextEventsButton.setSelected(false);
			mShowNextEventsButton.setEnabled(true);
			mShowTodayEventsButton.setEnabled(false);
		} else {
			mShowNextEventsButton.setSelected(true);
			mShowTodayEventsButton.setSelected(false);
			mShowTodayEventsButton.setEnabled(true);
			mShowNextEventsButton.setEnabled(false);
		}
		mCheckBox.setChecked(mHideAllDayEvents);
	}
	/**
	 * mSettings must already hold a CalendarWidget.Settings. Both flags are copied into it before
	 * saveSettings stores it.
	 */
	public void save() {
		((CalendarWidget.Settings) mSettings).showTodayEvents = mShowTodayEvents;
		((CalendarWidget.Settings) mSettings).hideBirthdaysAndAllDayEvents = mHideAllDayEvents;
		saveSettings();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.showTodayEvents:		
			showTodayEvents(true);
			break;
		case R.id.showNextEvents:			
			showTodayEvents(false);
			break;
		case R.id.hideAllDayEvents:
			// The check box has already toggled itself when onClick fires, so isChecked gives the
			// new state to record.
			if(mCheckBox.isChecked()){
				hideAllDayEvents(true);
			}else{
				hideAllDayEvents(false);
			}
			break;
		case R.id.save_button:
			save();
			finish();
		}
	}
	@Override
	protected void onRequestInstantiatedWidgetSettingUpdate() {
		loadSettings();
	}
	@Override
	protected void onSettingsLoaded(Serializable settings) {
		CalendarWidget.Settings calendarSetting = ((CalendarWidget.Settings) settings);
		mShowTodayEvents = calendarSetting.showTodayEvents;
		mHideAllDayEvents = calendarSetting.hideBirthdaysAndAllDayEvents;
		setButtonStatus();
	}
}
