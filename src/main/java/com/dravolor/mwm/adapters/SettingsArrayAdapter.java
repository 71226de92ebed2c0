/*
 * Shows ListItem entries in list_design rows for one settings section, chosen by the from string:
 * "general", "watch" or "phone". Rows are recycled through a ViewItem tag holder. Each of the
 * three branches sets the checkbox's enabled state and visibility, the main text's enabled state
 * and the sub text's visibility, so a reused view drops its previous row's look. In "general" and
 * "phone", the sub text "desc" marks a row with a visible checkbox; "watch" always shows one. In
 * "general", the row titled "Remove Paired Watch" is adjusted again from
 * MWMService.watchMacAddress.
 */
package com.dravolor.mwm.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dravolor.core.MWMService;
import com.dravolor.mwm.R;

import java.util.ArrayList;

public class SettingsArrayAdapter extends ArrayAdapter<ListItem> {

	Activity context;
	ArrayList<ListItem> alerts;
	String from;

	public SettingsArrayAdapter(Activity context, ArrayList<ListItem> alerts,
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
		// A from value other than the three names matches no branch, so the row keeps whatever
		// state its recycled view had.
		if (from.equals("general") == true) {
			if (viewItem.strSubMain.getText().equals("desc")) {// normal visible
				viewItem.check.setEnabled(true);
				viewItem.check.setVisibility(View.VISIBLE);
				viewItem.strMain.setEnabled(true);
				viewItem.strSubMain.setVisibility(View.INVISIBLE);
				// The block further down sets this row's final state anyway, so this inner
				// adjustment is overridden.
				if (viewItem.strMain.getText().equals("Remove Paired Watch")) {
					viewItem.check.setEnabled(true);
					viewItem.check.setVisibility(View.INVISIBLE);
				}
			} else {// hidden
				// In "general", a hidden row also has its main text disabled, unlike the "phone"
				// branch.
				viewItem.check.setEnabled(false);
				viewItem.check.setVisibility(View.INVISIBLE);
				viewItem.strMain.setEnabled(false);
				viewItem.strSubMain.setVisibility(View.INVISIBLE);

			}
			// Runs after the "desc" check and overrides it. A non-empty watchMacAddress enables
			// the row, hides the checkbox and shows the sub text; an empty one disables the row.
			// watchMacAddress must not be null, or length() throws.
			if (viewItem.strMain.getText().equals("Remove Paired Watch")) {
				if (MWMService.watchMacAddress.length() > 0) {
					viewItem.check.setEnabled(true);
					viewItem.check.setVisibility(View.INVISIBLE);
					viewItem.strMain.setEnabled(true);
					viewItem.strSubMain.setVisibility(View.VISIBLE);

				} else {
					viewItem.check.setEnabled(false);
					viewItem.check.setVisibility(View.INVISIBLE);
					viewItem.strMain.setEnabled(false);
					viewItem.strSubMain.setVisibility(View.INVISIBLE);
				}

			}

		} else if (from.equals("watch") == true) {
			// Watch rows ignore the sub text marker, and the checkbox is always visible and
			// enabled.
			viewItem.check.setEnabled(true);
			viewItem.check.setVisibility(View.VISIBLE);
			viewItem.strMain.setEnabled(true);
			viewItem.strSubMain.setVisibility(View.INVISIBLE);

		} else if (from.equals("phone") == true) {
			if (viewItem.strSubMain.getText().equals("desc")) {// normal visible
				viewItem.check.setEnabled(true);
				viewItem.check.setVisibility(View.VISIBLE);
				viewItem.strMain.setEnabled(true);
				viewItem.strSubMain.setVisibility(View.INVISIBLE);
			} else {// hidden
				viewItem.check.setEnabled(false);
				viewItem.check.setVisibility(View.INVISIBLE);
				// The main text stays enabled here, even though the checkbox is hidden.
				viewItem.strMain.setEnabled(true);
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
