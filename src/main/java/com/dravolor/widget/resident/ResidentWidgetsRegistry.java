/*
 * Holds the one fixed list of resident widget singletons and maps widget type ids to their
 * settings screens. The constructor builds every widget through its own getInstance once; after
 * that, lookups go through getWidgets or getWidgetById, which does a linear search.
 * getSettingActivity works only from the id constants and not from the list.
 */
package com.dravolor.widget.resident;

import android.content.Context;

import com.google.android.gms.common.AccountPicker;
import com.google.common.collect.ImmutableList;
import com.dravolor.util.LogUtils;
import com.dravolor.widget.resident.ui.CalendarSettings;
import com.dravolor.widget.resident.ui.MlbSettings;
import com.dravolor.widget.resident.ui.NbaSettings;
import com.dravolor.widget.resident.ui.NcaaBBSettings;
import com.dravolor.widget.resident.ui.NcaaFBSettings;
import com.dravolor.widget.resident.ui.NflSettings;
import com.dravolor.widget.resident.ui.NhlSettings;
import com.dravolor.widget.resident.ui.StockSettings;
import com.dravolor.widget.resident.ui.StockTwitsSettings;
import com.dravolor.widget.resident.ui.WatchFaceSelection;
import com.dravolor.widget.resident.ui.WeatherSettings;

import java.util.List;

public final class ResidentWidgetsRegistry {

	private static final String TAG = LogUtils.makeLogTag(ResidentWidgetsRegistry.class);

	/* Resident widget IDs */
	public static final int ID_CLOCK = 1;
	public static final int ID_BATTERY = 2;
	public static final int ID_STOCK = 3;
	public static final int ID_CALENDAR = 4;
	public static final int ID_MISSED = 5;
	public static final int ID_WEATHER = 6;
	public static final int ID_GMAIL = 7;
	public static final int ID_STOCK_TWITS = 8;
	public static final int ID_FACEBOOK = 9;
	public static final int ID_TWITTER = 10;
	public static final int ID_STEPS = 11;
	public static final int ID_NFL = 12;
	public static final int ID_NBA = 13;
	public static final int ID_NCAA_BB = 14;
	public static final int ID_MLB = 15;
	public static final int ID_NCAA_FB = 16;
	public static final int ID_NHL = 17;

	private static ResidentWidgetsRegistry sInstance;

	private Context mContext;
	private ImmutableList<BaseWidget> mWidgets;

	/**
	 * Created on first call and kept; later calls ignore their context argument.
	 */
	public static ResidentWidgetsRegistry getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ResidentWidgetsRegistry(context);
		}
		return sInstance;
	}

	private ResidentWidgetsRegistry(Context context) {
		mContext = context;
		// Casting the first element fixes the inferred element type of ImmutableList.of as
		// BaseWidget. The order here sets the order getWidgets returns, which is not id order.
		mWidgets = ImmutableList.of(
				(BaseWidget) ClockWidget.getInstance(mContext),
				BatteryWidget.getInstance(mContext),
				CalendarWidget.getInstance(mContext),
				StockTwitsWidget.getInstance(mContext),
				NflWidget.getInstance(mContext),
				StockWidget.getInstance(mContext),
				WeatherWidget.getInstance(mContext),
				GmailWidget.getInstances(mContext),
				StepsWidget.getInstance(mContext),
				NbaWidget.getInstance(mContext),
				NcaaBBWidget.getInstance(mContext),
				MlbWidget.getInstance(mContext),
				NcaaFBWidget.getInstance(mContext),
				NhlWidget.getInstance(mContext));
	}

	/**
	 * Returns the immutable list itself, so callers cannot add or remove widgets.
	 */
	public List<BaseWidget> getWidgets() {
		return mWidgets;
	}

	/**
	 * Despite the parameter name, this compares the widget type id; it returns the first match, or
	 * null when no widget has that id.
	 */
	public BaseWidget getWidgetById(long instanceID) {
		BaseWidget gWidget = null;
		for (BaseWidget widget : mWidgets) {
			if (widget.getId() == instanceID){
				gWidget = widget;
				break;
			}
		}
		return gWidget;
	}

	/**
	 * The long is cast to int before the switch. Battery, steps and any id without a case return
	 * null.
	 */
	public Class getSettingActivity(long instanceID) {
        switch ((int) instanceID) {
            case ID_CLOCK:
                return WatchFaceSelection.class;
            case ID_STOCK:
                return StockSettings.class;
            case ID_CALENDAR:
                return CalendarSettings.class;
            case ID_WEATHER:
                return WeatherSettings.class;
            case ID_GMAIL:
                return AccountPicker.class;
            case ID_STOCK_TWITS:
                return StockTwitsSettings.class;
            case ID_NFL:
                return NflSettings.class;
            case ID_NBA:
                return NbaSettings.class;
            case ID_NCAA_BB:
                return NcaaBBSettings.class;
            case ID_MLB:
                return MlbSettings.class;
            case ID_NCAA_FB:
                return NcaaFBSettings.class;
            case ID_NHL:
                return NhlSettings.class;
            default:
                return null;
        }
	}

}
