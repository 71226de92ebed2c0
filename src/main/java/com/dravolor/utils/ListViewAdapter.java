/*
 * Binds ListViewItems to rows inflated from alerts_listview_style, each row with a main label, a
 * sub label and a checkbox. Recycled rows are reused through a ViewItem holder stored as the view
 * tag. The from string picks the enabling rule. With "ALERTS", a row whose sub text is "Not
 * available" is disabled. With any other value the sub label is hidden, and the checkbox is shown
 * only when the sub text is "desc".
 */
package com.dravolor.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dravolor.mwm.R;

import java.util.ArrayList;

public class ListViewAdapter extends ArrayAdapter<ListViewItems> { 

	/**
	 * Caches the three child views of a row, so a recycled row skips the findViewById lookups.
	 */
	static class ViewItem { 
		TextView strMain; 
		TextView strSubMain; 
		CheckBox check; 
	} 

	Activity context; 
	ArrayList<ListViewItems> alerts; 
	/**
	 * Mode string compared with "ALERTS" in getView, so it must be non-null.
	 */
	String from;

	public ListViewAdapter(Activity context, ArrayList<ListViewItems> alerts, String from) { 
		super(context, R.layout.alerts_listview_style, alerts); 
		this.context = context; 
		this.alerts = alerts;
		this.from= from;
	} 

	@Override 
	public View getView(final int position, View convertView, ViewGroup parent) { 
		View rowView = null; 
		ViewItem items = null;
		rowView = convertView; 
		if(rowView == null) { 
			LayoutInflater inflater = context.getLayoutInflater(); 
			rowView = inflater.inflate(R.layout.alerts_listview_style, null); 
			items = new ViewItem(); 
			items.strMain     = (TextView)rowView.findViewById(R.id.lblMain); 
			items.strSubMain  = (TextView)rowView.findViewById(R.id.lblSubMain); 
			items.check       = (CheckBox)rowView.findViewById(R.id.check); 
			rowView.setTag(items); 
		} else { 
			// A recycled row still carries the holder that was set when it was inflated.
			items = (ViewItem)convertView.getTag(); 
		} 

		// Values are set on every call, because a recycled row still shows the previous item's
		// data.
		items.strMain.setText(alerts.get(position).mStrGetMain()); 
		items.strSubMain.setText(alerts.get(position).mStrGetSubMain()); 
		items.check.setChecked(alerts.get(position).mBoolGetBoolCheck()); 

		if(this.from.equals("ALERTS")){
			if((items.strSubMain.getText()).equals("Not available") )
			{
				items.check.setEnabled(false);
				items.strMain.setEnabled(false);
				items.strSubMain.setEnabled(false);
			} else {
				items.check.setEnabled(true);
				items.strMain.setEnabled(true);
				items.strSubMain.setEnabled(true);
			}
		} else{
			if((items.strSubMain.getText()).equals("desc") )
			{
				items.check.setEnabled(true);
				items.check.setVisibility(View.VISIBLE);
				items.strMain.setEnabled(true);
				items.strSubMain.setEnabled(false);
				items.strSubMain.setVisibility(View.INVISIBLE);
			} else {
				// The checkbox is hidden and disabled here; the sub label is hidden in both
				// branches.
				items.check.setEnabled(false);
				items.check.setVisibility(View.INVISIBLE);
				items.strMain.setEnabled(true);
				items.strSubMain.setEnabled(false);
				items.strSubMain.setVisibility(View.INVISIBLE);
			}
		}

		return rowView; 
	} 

}
