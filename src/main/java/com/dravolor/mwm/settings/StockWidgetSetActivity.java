/*
 * Edits a stock widget cell: three ticker text fields and an update interval in hours, kept in
 * slots 0–3 of the cell's WatchPageAdapter settings. onCreate reads pageId and cellId from the
 * intent, loads the stored values over the defaults, raises the shared UpdateWidgetAlarm interval
 * if this cell's interval is longer, and fills the layout. The plus and minus buttons step the
 * interval by half an hour between 0.5 and 24. save copies the text fields back with commas stored
 * as "|", sends every type 4 widget to the watch, persists the preferences and finishes. It runs
 * both from the save button and from onStop.
 */
package com.dravolor.mwm.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravolor.core.ProtocolHelper;
import com.dravolor.mwm.R;
import com.dravolor.mwm.adapters.WatchPageAdapter;
import com.dravolor.utils.UpdateWidgetAlarm;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class StockWidgetSetActivity extends Activity implements View.OnClickListener {
	private static String tag = "StockWidgetActivity";

	/**
	 * Defaults shown when the matching settings slot is null or holds "null".
	 */
	private String stockName0 = "AAPL";
	private String stockName1 = "GOOG";
	private String stockName2 = "YHOO";
	/**
	 * Hours, changed in 0.5 steps by addInterval and subtractInterval.
	 */
	private float updateInterval;
	private TextView mUpdateIntervalTV;
	private int pageId;
	private int cellId;
	private int widgetID;

	private ImageButton mSaveBtn;

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(tag, "onCreate()");

		pageId = getIntent().getIntExtra("pageId", 0);
		cellId = getIntent().getIntExtra("cellId", 0);

		widgetID = WatchPageAdapter.widgetIds[pageId][cellId];

		loadSettingsForPage(WatchPageAdapter.widgetSettings[pageId][cellId]);
		
		// A stored interval of 0.1 or lower, such as "0.0", is raised to 1 hour before display; an
		// unset slot has already become 6 in loadSettingsForPage.
		if(updateInterval <= 0.1)
			updateInterval = 1;

		setContentView(R.layout.stock_widget_setting);

		EditText stockText0 = (EditText) findViewById(R.id.stock_0);
		stockText0.setText(stockName0);

		EditText stockText1 = (EditText) findViewById(R.id.stock_1);
		stockText1.setText(stockName1);

		EditText stockText2 = (EditText) findViewById(R.id.stock_2);
		stockText2.setText(stockName2);

		mUpdateIntervalTV = (TextView)findViewById(R.id.update_interval_tv);
		mUpdateIntervalTV.setText(getString(R.string.update_interval_value, updateInterval));
		
		mSaveBtn = (ImageButton) findViewById(R.id.save_button);
		mSaveBtn.setOnClickListener(this);
		
		findViewById(R.id.add_btn).setOnClickListener(this);
		findViewById(R.id.subtract_btn).setOnClickListener(this);
	}

	public void loadSettingsForPage(String[] settingsPage) {
		// settingsPage must hold at least four slots, since index 3 is read below.
		String newStockName0 = settingsPage[0];
		String newStockName1 = settingsPage[1];
		String newStockName2 = settingsPage[2];
		String newUpdateInterval = settingsPage[3];

		if(newStockName0 != null && !newStockName0.equals("null"))
			stockName0 = newStockName0.replace("|", ",");

		if(newStockName1 != null && !newStockName1.equals("null"))
			stockName1 = newStockName1.replace("|", ",");

		if(newStockName2 != null && !newStockName2.equals("null"))
			stockName2 = newStockName2.replace("|", ",");
		
		// Any text other than null or "null" must be a number, otherwise Float.parseFloat throws
		// NumberFormatException and onCreate fails.
		if(newUpdateInterval == null || newUpdateInterval.equals("null"))
			updateInterval = 6;
		else
			updateInterval = Float.parseFloat(newUpdateInterval);
		
		// update alarm if necessary
		float alarmUpdateInterval = updateInterval * AlarmManager.INTERVAL_HOUR;
		// INTERVAL_HOUR is 3,600,000 ms, so 6 hours gives 21,600,000 ms; the shared alarm interval
		// only grows, so the longest interval loaded so far wins, and it is updated here on load,
		// not when the interval is saved.
		if (UpdateWidgetAlarm.updateInterval <= alarmUpdateInterval)
			UpdateWidgetAlarm.updateInterval = alarmUpdateInterval;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_button:
			save();
			break;
		case R.id.add_btn:
			addInterval();
			break;
		case R.id.subtract_btn:
			subtractInterval();
			break;
		}

	}

	@Override
	protected void onStop() {
		// Saving on stop means leaving the screen by any route keeps the edited values and sends
		// them to the watch.
		save();
		super.onStop();
	}
	
	/**
	 * Increments the update interval, up to a maximum of 24 hours.
	 */
	private void addInterval() {
		// From 23.5 one more click reaches 24; after that clicks are ignored.
		if (updateInterval >= 24) // max of 24 hours
			return;

		updateInterval += 0.5;
		mUpdateIntervalTV.setText(getString(R.string.update_interval_value, updateInterval));
	}

	/**
	 * Decrements the update interval, down to a lowest of 0.5 hour.
	 */
	private void subtractInterval() {
		// From 1 one click reaches 0.5; at 0.5 or below clicks are ignored.
		if (updateInterval <= 0.5)
			return;

		updateInterval -= 0.5;
		mUpdateIntervalTV.setText(getString(R.string.update_interval_value, updateInterval));
	}

	private void save() {
		EditText stockText0 = (EditText) findViewById(R.id.stock_0);
		this.stockName0 = stockText0.getText().toString();

		EditText stockText1 = (EditText) findViewById(R.id.stock_1);
		this.stockName1 = stockText1.getText().toString();

		EditText stockText2 = (EditText) findViewById(R.id.stock_2);
		this.stockName2 = stockText2.getText().toString();

		// Commas become "|" here and loadSettingsForPage turns them back, so "AAPL,MSFT" is stored
		// as "AAPL|MSFT".
		WatchPageAdapter.widgetSettings[pageId][cellId][0] = stockName0.replace(",", "|");
		WatchPageAdapter.widgetSettings[pageId][cellId][1] = stockName1.replace(",", "|");
		WatchPageAdapter.widgetSettings[pageId][cellId][2] = stockName2.replace(",", "|");
		// Float.toString gives text such as "1.5" that loadSettingsForPage parses back with
		// Float.parseFloat.
		WatchPageAdapter.widgetSettings[pageId][cellId][3] = Float.toString(updateInterval);

		int widgetShape = WatchPageAdapter.widgetShape[pageId][cellId];
		boolean inverse = WatchPageAdapter.widgetInverse[pageId][cellId];

		Log.i("StockWidgetSetActivity", "updateWidget - " + "pageId: " + pageId + " cellID: " + cellId + " widgetID: "
				+ widgetID + " widgetShape: " + widgetShape + " s0: " + stockName0 + " s1: " + stockName1 + " s2: "
				+ stockName2);

		String[][] widgets = WatchPageAdapter.getWidgetList();
		List<String[]> sendingWidgets = new ArrayList<String[]>();

		// widget type 4 is the stock widget
		for (int i = 0; i < widgets.length; i++) {
			// Column 4 holds the widget type as text; only type 4 rows are sent.
			if (widgets[i][4].equals(String.valueOf(4))) {
				sendingWidgets.add(widgets[i]);
			}
		}

		// Sized to the match count with 6 columns; toArray fills it with the matched row arrays.
		String[][] widgetsToSend = sendingWidgets.toArray((String[][]) Array.newInstance(String.class, new int[] {
				sendingWidgets.size(), 6 }));
		Log.i(tag, "widgetToSendCount: " + widgetsToSend.length);

		// With no stock widgets nothing is sent, but the preferences are still saved.
		if (widgetsToSend.length > 0)
			ProtocolHelper.sendWidgetList(widgetsToSend);

		WatchPageAdapter.savePreferences();

		finish();
	}

}
