/*
 * Binds ListItemDravoLor entries to list_watch_design rows: the description, the item's MWM label,
 * a checkbox that mirrors the enabled flag, and an icon picked from the item's type. Row views are
 * recycled through a ViewItem holder stored in the view tag, so findViewById runs only when a new
 * row is inflated.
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

/**
 * Rows for ListItemDravoLor. It shares the layout and icon URIs of AddWidgetArrayAdapter but sets
 * only one icon per type, whatever the check state.
 */
public class WatchArrayAdapter extends ArrayAdapter<ListItemDravoLor> {

	Activity context;
	/**
	 * Holds the type of the row being bound; every getView call overwrites it.
	 */
	int from;
	ArrayList<ListItemDravoLor> info;

	public WatchArrayAdapter(Activity context,
			ArrayList<ListItemDravoLor> info) {
		super(context, R.layout.list_watch_design, info);
		this.context = context;
		this.info = info;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View item = convertView;
		ViewItem viewItem = null;

		// No view to reuse, so inflate a fresh row and cache its children in a new holder.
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

	     viewItem.strDescription.setText(info.get(position).mStrGetDescription());
	     viewItem.strMWM.setText(info.get(position).mStrGetMWM());
	     viewItem.isChecked.setChecked(info.get(position).mBoolGetBoolEnabled());

		// icon by type
		from = info.get(position).mIntGetIntFrom();
		try {
			Uri imgUri_Type = null;
			// Types 1 to 4 map to fixed resource URIs; any other type leaves the URI null, and
			// null is passed to setImageURI.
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

		return (item);
	}

	/**
	 * Caches the row's child views so that recycled rows skip the lookups.
	 */
	static class ViewItem {
		ImageView imgType;
		CheckBox isChecked;
		
		TextView strDescription;
		TextView strMWM;
	}

}
