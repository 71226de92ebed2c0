/*
 * Renders InfoWidgetToAdd entries in list_watch_design rows: the widget title, a fixed "MWM"
 * label, a checkbox that mirrors enabled, and an icon picked by formType. Rows are recycled
 * through a ViewItem holder stored as the view tag. The icon is set in two passes: the first
 * switch picks one URI per form type, and a second switch replaces it when the checkbox ends up
 * unchecked.
 */
package com.dravolor.mwm.adapters;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravolor.mwm.R;

import java.util.ArrayList;

public class AddWidgetArrayAdapter extends ArrayAdapter<InfoWidgetToAdd> {

	Activity context;
	/**
	 * Holds the form type of the row bound last; every getView call overwrites it, so it carries
	 * no per-row state.
	 */
	int from;
	ArrayList<InfoWidgetToAdd> info;

	public AddWidgetArrayAdapter(Activity context,
			ArrayList<InfoWidgetToAdd> info) {
		super(context, R.layout.list_watch_design, info);
		this.context = context;
		this.info = info;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View item = convertView;
		ViewItem viewItem = null;

		// Inflate and look up the child views only when no view is recycled; a recycled view
		// already carries its holder in the tag.
		if (item == null) {
			LayoutInflater layoutInflater = context.getLayoutInflater();
			item = layoutInflater.inflate(R.layout.list_watch_design, null);

			viewItem = new ViewItem();

			// referencias
			viewItem.strDescription = (TextView) item
					.findViewById(R.id.lblDescription);
			viewItem.strMWM = (TextView) item.findViewById(R.id.lblMWM);
			viewItem.isChecked = (CheckBox) item
					.findViewById(R.id.isChecked_Watch);
			viewItem.imgType = (ImageView) item.findViewById(R.id.img_Type);

			item.setTag(viewItem);

		} else {
			viewItem = (ViewItem) item.getTag();
		}

	     viewItem.strDescription.setText(info.get(position).title);
	     viewItem.strMWM.setText("MWM");
	     // Set before the icon logic, because the check below reads this state back to pick the
	     // icon.
	     viewItem.isChecked.setChecked(info.get(position).enabled);

		
		from = info.get(position).formType;
		try {
			Uri imgUri_Type = null;
			// Form types 1 to 4 each map to one URI; any other value leaves the URI null, and null
			// is what gets passed to setImageURI.
			switch (from) {
			case 1:
				imgUri_Type = Uri
						.parse("android.resource://com.dravolor.mwm/2130837562");
				break;
			case 2:
				imgUri_Type = Uri
						.parse("android.resource://com.dravolor.mwm/2130837564");
				break;
			case 3:
				imgUri_Type = Uri
						.parse("android.resource://com.dravolor.mwm/2130837566");
				break;
			case 4:
				imgUri_Type = Uri
						.parse("android.resource://com.dravolor.mwm/2130837568");
				break;
			}
			viewItem.imgType.setImageURI(imgUri_Type);
		} catch (Exception e) {
			Toast.makeText(context, "Error: " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
		
		// not checked: use the alternate icon
		if (viewItem.isChecked.isChecked() == false) {
		try {
			Uri imgUri_Type = null;
			switch (from) {
			case 1:
				imgUri_Type = Uri
						.parse("android.resource://com.dravolor.mwm/2130837563");
				break;
			case 2:
				imgUri_Type = Uri
						.parse("android.resource://com.dravolor.mwm/2130837565");
				break;
			case 3:
				imgUri_Type = Uri
						.parse("android.resource://com.dravolor.mwm/2130837567");
				break;
			case 4:
				imgUri_Type = Uri
						.parse("android.resource://com.dravolor.mwm/2130837569");
				break;
			}
			viewItem.imgType.setImageURI(imgUri_Type);
		} catch (Exception e) {
			Toast.makeText(context, "Error: " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
		}

		return (item);
	}

	/**
	 * Caches the row's child views so that reused rows skip findViewById.
	 */
	static class ViewItem {
		ImageView imgType;
		CheckBox isChecked;
		
		TextView strDescription;
		TextView strMWM;
	}

}
