/*
 * Shows ListItem entries in list_design rows (main text, sub text and a checkbox) and recycles row
 * views through a ViewItem tag holder. The from string given at construction picks one of two
 * display rules. For "Alerts", the whole row is disabled when the sub text reads "Not available".
 * For any other source, the sub text is hidden and the checkbox is shown only when the sub text is
 * the marker "desc".
 */
package com.dravolor.mwm.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dravolor.mwm.R;

import java.util.ArrayList;

public class AlertsArrayAdapter extends ArrayAdapter<ListItem> {

	Activity context;
	ArrayList<ListItem> alerts;
	/**
	 * getView calls equals on this, so a null value throws NullPointerException on the first row
	 * bound.
	 */
	String from;

	public AlertsArrayAdapter(Activity context, ArrayList<ListItem> alerts,
			String strFrom) {
		super(context, R.layout.list_design, alerts);
		this.context = context;
		this.alerts = alerts;
		from = strFrom;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View item = convertView;
		ViewItem viewItem = null;

		if (item == null) {
			LayoutInflater layoutInflater = context.getLayoutInflater();
			item = layoutInflater.inflate(R.layout.list_design, null);

			viewItem = new ViewItem();

			viewItem.strMain = (TextView) item.findViewById(R.id.lblMain);

			viewItem.strSubMain = (TextView) item.findViewById(R.id.lblSubMain);
			viewItem.check = (CheckBox) item.findViewById(R.id.check);
			item.setTag(viewItem);

		} else {
			viewItem = (ViewItem) item.getTag();
		}

		viewItem.strMain.setText(alerts.get(position).mStrGetMain());
		viewItem.strSubMain.setText(alerts.get(position).mStrGetSubMain());
		viewItem.check.setChecked(alerts.get(position).mBoolGetBoolCheck());
		// Both branches set the enabled state explicitly, because a recycled view keeps the state
		// of the row it last showed.
		if (from.equals("Alerts") == true) {
			if (viewItem.strSubMain.getText().equals("Not available")) {
				viewItem.check.setEnabled(false);
				viewItem.strMain.setEnabled(false);
				viewItem.strSubMain.setEnabled(false);
			} else {
				viewItem.check.setEnabled(true);
				viewItem.strMain.setEnabled(true);
				viewItem.strSubMain.setEnabled(true);
			}

		} else {
			// The sub text is made invisible in both branches, so "desc" only works as a flag for
			// showing the checkbox and is never displayed.
			if (viewItem.strSubMain.getText().equals("desc")) {// visible
				viewItem.check.setEnabled(true);
				viewItem.check.setVisibility(View.VISIBLE);
				viewItem.strMain.setEnabled(true);
				viewItem.strSubMain.setEnabled(false);
				viewItem.strSubMain.setVisibility(View.INVISIBLE);
			} else {// hidden
				viewItem.check.setEnabled(false);
				viewItem.check.setVisibility(View.INVISIBLE);
				viewItem.strMain.setEnabled(true);
				viewItem.strSubMain.setEnabled(false);
				viewItem.strSubMain.setVisibility(View.INVISIBLE);
			}
		}

		
		return (item);
	}

	static class ViewItem {
		TextView strMain;
		TextView strSubMain;
		CheckBox check;
	}
}
