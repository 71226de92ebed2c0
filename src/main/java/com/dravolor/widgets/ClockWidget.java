/*
 * Holds a widget's shape code and a default "Clock" title; asking for its settings only shows a
 * toast.
 */
package com.dravolor.widgets;

import com.dravolor.utils.Utils;

public class ClockWidget {
	protected int widgetShape;	
	protected String title = "Clock";
	
	public ClockWidget(int widgetShape) {
        this.widgetShape = widgetShape;
	}

	public void startSettingActivity() {
		Utils.showToast("this widget\ndoes not have setting");
	}
}
