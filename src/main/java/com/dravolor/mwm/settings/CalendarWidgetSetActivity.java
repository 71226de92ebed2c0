/*
 * Lets the user choose, for one calendar cell on a watch page, between showing today's events and
 * showing the next events, and writes that choice into the shared WatchPageAdapter settings table.
 * onCreate reads pageId and cellId from the launching intent, loads the stored flag from slot 0 of
 * that cell's settings and shows it on two mutually exclusive buttons. Clicking either button
 * updates the flag and the button states. The save button stores the flag, sends every type 2
 * widget from the adapter's widget list to the watch, persists the preferences and closes the
 * screen.
 */
package com.dravolor.mwm.settings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dravolor.core.ProtocolHelper;
import com.dravolor.mwm.R;
import com.dravolor.mwm.adapters.WatchPageAdapter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class CalendarWidgetSetActivity extends Activity implements View.OnClickListener {
	private static String tag = "CalendarWidgetActivity";
	private int widgetID;

	private Button leftButton;
	private Button rightButton;

	private int pageId;
	private int cellID;

	private boolean showTodayEvents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.calendar_widget_setting);

		findViewById(R.id.save_button).setOnClickListener(this);
		leftButton = (Button) findViewById(R.id.showTodayEvents);
		rightButton = (Button) findViewById(R.id.showNextEvents);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		// Both extras default to 0 and index WatchPageAdapter's static arrays directly, so they
		// must lie within those arrays' bounds.
		pageId = getIntent().getIntExtra("pageId", 0);
		cellID = getIntent().getIntExtra("cellId", 0);
		widgetID = WatchPageAdapter.widgetIds[pageId][cellID];

		loadSettingsForPage(WatchPageAdapter.widgetSettings[pageId][cellID]);
		
		setButtonStatus();

		super.onCreate(savedInstanceState);
	}

	public void loadSettingsForPage(String[] settingsPage) {
		String newShowTodayEvents = WatchPageAdapter.widgetSettings[pageId][cellID][0];

		// A null slot or the text "null" means no stored choice and falls back to next events; any
		// other text goes through Boolean.valueOf, so only "true" (in any case) selects today's
		// events.
		if (newShowTodayEvents == null || newShowTodayEvents.equals("null"))
			showTodayEvents = false;
		else
			showTodayEvents = Boolean.valueOf(newShowTodayEvents);
	}

	private void showTodayEvents(boolean shouldShow) {
		Log.i("CalendarWidgetSetActivity", "shouldShow" + shouldShow);
		showTodayEvents = shouldShow;
		setButtonStatus();
	}
	
	/**
	 * The selected option is disabled, so only the other button can be clicked, which keeps
	 * exactly one of the two selected.
	 */
	private void setButtonStatus(){
		if (showTodayEvents) {
			leftButton.setSelected(true);
			rightButton.setSelected(false);
			rightButton.setEnabled(true);
			leftButton.setEnabled(false);
		} else {
			rightButton.setSelected(true);
			leftButton.setSelected(false);
			leftButton.setEnabled(true);
			rightButton.setEnabled(false);
		}
	}

	private void save() {

		// Stored as "true" or "false", which loadSettingsForPage reads back through
		// Boolean.valueOf.
		WatchPageAdapter.widgetSettings[pageId][cellID][0] = Boolean.toString(showTodayEvents);

		String[][] widgets = WatchPageAdapter.getWidgetList();
		List<String[]> sendingWidgets = new ArrayList<String[]>();

		// widget type 2 is the calendar widget
		for (int i = 0; i < widgets.length; i++) {
			// Column 4 of each row holds the widget type as text, so the type number is compared
			// as a string.
			if (widgets[i][4].equals(String.valueOf(2))) {
				sendingWidgets.add(widgets[i]);
			}
		}

		// The target array is sized to the match count with 6 columns per row; because its length
		// equals the list size, toArray fills it with the matched row arrays themselves.
		String[][] widgetsToSend = sendingWidgets.toArray((String[][]) Array.newInstance(String.class, new int[] {
				sendingWidgets.size(), 6 }));
		Log.i(tag, "widgetToSendCount: " + widgetsToSend.length);

		// With no calendar widgets nothing is sent, but the preferences are still saved below.
		if (widgetsToSend.length > 0)
			ProtocolHelper.sendWidgetList(widgetsToSend);

		WatchPageAdapter.savePreferences();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showTodayEvents: {
			showTodayEvents(true);
			break;
		}
		case R.id.showNextEvents: {
			showTodayEvents(false);
			break;
		}
		case R.id.save_button:
			save();
			finish();
			break;
		}
	}
}
