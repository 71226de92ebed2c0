/*
 * Holds one widget entry; the constructor derives enabled from a per-form-type flag array and
 * derives the title from the widget type.
 */
package com.dravolor.mwm.adapters;

public class InfoWidgetToAdd {
	public int widgetType = 0;
	public int formType = 0;
	public boolean enabled=false;
	
	/*Calendar etc*/
	public String title = "";
	
	/**
	 * enabledFormTypes is read at index formType minus one, so it needs at least formType entries.
	 * For example, formType 3 reads enabledFormTypes[2]. Form types outside 1 to 4 leave enabled
	 * false, and widget types outside 1 to 6 leave the title empty.
	 */
	public InfoWidgetToAdd(final boolean[] enabledFormTypes,int widgetType,int formType) {
		this.widgetType = widgetType;
		this.formType = formType;
		title = "";
		switch(this.formType){
		case 1:
			enabled = enabledFormTypes[0];
			break;
		case 2:
			enabled = enabledFormTypes[1];
			break;
		case 3:
			enabled = enabledFormTypes[2];
			break;
		case 4:
			enabled = enabledFormTypes[3];
			break;
		}
		switch(this.widgetType){
		case 1:
			title = "Clock";
			break;
		case 2:
			title = "Calendar";
			break;
		case 3:
			title = "Weather";
			break;
		case 4:
			title = "Stock";
			break;
		case 5:
			title = "Phone Battery";
			break;
		case 6:
			title = "Gmail";
			break;
		}
	}
}
