package com.dravolor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.dravolor.core.ProtocolHelper;
import com.dravolor.mwm.adapters.WatchPageAdapter;
import com.dravolor.utils.LogUtils;
import com.dravolor.widgets.PhoneBatteryWidget;

public class BatteryReceiver extends BroadcastReceiver {

	private static final String TAG = LogUtils.makeLogTag (BatteryReceiver.class);


	@Override
	public void onReceive(Context context, Intent intent) {

		LogUtils.LOGV(TAG, "onReceive(" + intent.getAction() +")");


		int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

		LogUtils.LOGD(TAG, "Battery plugged/level: " + plugged + "/" + batteryLevel);

        // Skips a level of 0, which is also the default when EXTRA_LEVEL is missing. Also skips
        // broadcasts where neither level nor plug state changed, so repeats send nothing to the
        // watch.
        if (batteryLevel > 0 && (PhoneBatteryWidget.batteryLevel != batteryLevel || PhoneBatteryWidget.plugged != plugged) ) {

            LogUtils.LOGD(TAG, "Update battery widget(s)...");
    		
    		PhoneBatteryWidget.batteryLevel = batteryLevel;
    		PhoneBatteryWidget.plugged = plugged;

    		// update phone battery widget(s)
			String[][] widgetList = WatchPageAdapter.getWidgetList();
			for (String[] widget : widgetList) {
				if (widget != null) {
					// Index 4 holds the widget type as a decimal string, and only type 5 is
					// refreshed. A non-numeric value throws NumberFormatException.
					Integer type = Integer.parseInt( widget[4]);
					if ( type==5) {
						ProtocolHelper.updateWidget(widget);
					}
				}
			}
        }
	}

}
