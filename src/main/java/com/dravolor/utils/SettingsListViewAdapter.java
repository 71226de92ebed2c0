/*
 * Binds a list of ListViewItems to rows of the list_design layout, each showing a main label, a
 * sub label and a checkbox. getView reuses recycled rows through a cached ViewItem holder and
 * fills the three widgets from the item at that position. The from string then picks a rule set
 * (general, watch or app) deciding which widgets are shown and enabled.
 */
package com.dravolor.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dravolor.core.MWMService;
import com.dravolor.mwm.R;

import java.util.ArrayList;

public class SettingsListViewAdapter extends ArrayAdapter<ListViewItems> {
	Activity context;
	ArrayList<ListViewItems> settings;
	/**
	 * Selects the rule set in getView and must be non-null. Values other than general, watch and
	 * app leave each widget's state as inflated, or as it was set for the row's earlier position.
	 */
	String from ;

	public SettingsListViewAdapter(Activity context, ArrayList<ListViewItems> values,String from) {

		super(context, R.layout.list_design, values);
		this.context = context;
		this.settings = values;
		this.from=from;
	}

	/**
	 * Kept in each row's tag so a recycled row reaches its widgets without another findViewById.
	 */
	static class ViewItem {
		TextView strMain;
		TextView strSubMain;
		CheckBox check;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View item = convertView;
		

		ViewItem viewItem = null;

		// A null convertView means no row is free to recycle, so one is inflated and its holder
		// stored as the tag. Otherwise the holder saved at inflation is read back.
		if (item == null) {
			item = context.getLayoutInflater().inflate(R.layout.list_design,null);
			viewItem = new ViewItem();
			viewItem.strMain = (TextView) item.findViewById(R.id.lblMain);
			viewItem.strSubMain = (TextView) item.findViewById(R.id.lblSubMain);
			viewItem.check = (CheckBox) item.findViewById(R.id.check);
			item.setTag(viewItem);
		} else {
			viewItem = (ViewItem) item.getTag();
		}

		viewItem.strMain.setText(settings.get(position).mStrGetMain());
		viewItem.strSubMain.setText(settings.get(position).mStrGetSubMain());
		viewItem.check.setChecked(settings.get(position).mBoolGetBoolCheck());

		// A sub text of exactly checkbox marks a row whose checkbox is shown; other rows hide the
		// checkbox and grey out the main label. Each branch sets visibility and enabled state
		// every time, because a recycled row keeps whatever its last position set.
		if(from.equals("general")){
			if (viewItem.strSubMain.getText().equals("checkbox")) {
				viewItem.check.setEnabled(true);
				viewItem.check.setVisibility(View.VISIBLE);
				viewItem.strMain.setEnabled(true);
				viewItem.strSubMain.setVisibility(View.INVISIBLE);

				if(viewItem.strMain.getText().equals("Remove Paired Watch")){
					viewItem.check.setEnabled(true);
					viewItem.check.setVisibility(View.INVISIBLE);
				}
				
			} else {
				viewItem.check.setEnabled(false);
				viewItem.check.setVisibility(View.INVISIBLE);
				viewItem.strMain.setEnabled(false);
				viewItem.strSubMain.setVisibility(View.INVISIBLE);
			}
			
			// Runs after the checkbox test and overrides it for the Remove Paired Watch row. That
			// row is enabled with its sub text visible only while MWMService.watchMacAddress is
			// non-empty, and its checkbox stays hidden either way.
			if(viewItem.strMain.getText().equals("Remove Paired Watch")){
				if(MWMService.watchMacAddress.length() > 0){
					viewItem.check.setEnabled(true);
					viewItem.check.setVisibility(View.INVISIBLE);
					viewItem.strMain.setEnabled(true);
					viewItem.strSubMain.setVisibility(View.VISIBLE);
				}else{
					viewItem.check.setEnabled(false);
					viewItem.check.setVisibility(View.INVISIBLE);
					viewItem.strMain.setEnabled(false);
					viewItem.strSubMain.setVisibility(View.INVISIBLE);
				}
			}
		}
		else if(from.equals("watch")){
			viewItem.check.setEnabled(true);
			viewItem.check.setVisibility(View.VISIBLE);
			viewItem.strMain.setEnabled(true);
			viewItem.strSubMain.setVisibility(View.INVISIBLE);
		}
		else if(from.equals("app")){
			// Same checkbox marker as general, but rows without it keep their main label enabled.
			if (viewItem.strSubMain.getText().equals("checkbox")) {
				viewItem.check.setEnabled(true);
				viewItem.check.setVisibility(View.VISIBLE);
				viewItem.strMain.setEnabled(true);
				viewItem.strSubMain.setVisibility(View.INVISIBLE);
			} else {
				viewItem.check.setEnabled(false);
				viewItem.check.setVisibility(View.INVISIBLE);
				viewItem.strMain.setEnabled(true);
				viewItem.strSubMain.setVisibility(View.INVISIBLE);
			}
		}
		return item;
	}
}
