/*
 * Lets the user pick a widget for one cell of a watch page and sends that choice to the watch. The
 * page, cell and widget ids arrive as intent extras, and the list of choices is built from the
 * static enabledFormTypes, which enabledWidgetForms() fills before the activity is created.
 * Picking an enabled entry writes its form and type into WatchPageAdapter's static tables, saves
 * them and sends only the changed entries through ProtocolHelper. An entry with widget type 6
 * first goes through the Google account picker and is saved as form 1 once an account is chosen.
 */
package com.dravolor.mwm;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.dravolor.core.ProtocolHelper;
import com.dravolor.mwm.adapters.AddWidgetArrayAdapter;
import com.dravolor.mwm.adapters.InfoWidgetToAdd;
import com.dravolor.mwm.adapters.WatchPageAdapter;
import com.dravolor.utils.Utils;
import com.dravolor.widgets.WidgetDisplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
 * Displays list of widgets need to add to MetaPage_Activity
 * If Google acct is selected, startActivityForResult()
 */
public class AddWidget_Activity extends Activity{

	/**
	 * Enabled flags handed to every list entry; filled by enabledWidgetForms() for the target page
	 * and cell.
	 */
	static boolean enabledFormTypes[];
	static String Watch_Fragment = "Watch_Fragment";
	static String Widgets_Preferences_P1="Widgets_Preferences_P1";

	/* Vars holding info for the new Widget */
	int cellId=0; //position of widget on the page
	int pageId=0; //position of MetaPage on the MetaBook
	int widgetId=0; //unique ID of widget

	String strInverse="";

	private ArrayList<InfoWidgetToAdd> List_Widgets = new ArrayList<InfoWidgetToAdd>();
	private AddWidgetArrayAdapter infoAdapter;
	private ListView listView_widgets;

	public static WatchPageAdapter watchPageAdapter;
	public static WidgetDisplay widgetDisplay;

	/**
	 * Points at the live instance and is cleared in onDestroy().
	 */
	private static Context context;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addwidget_page1);	
		TextView titletext = (TextView)findViewById(R.id.topbar_title);
		titletext.setText(R.string.title_add_widget);

		Bundle sender = getIntent().getExtras();

		// The launching intent is expected to carry cellId, pageId, widgetId and strInverse; they
		// pick which cell of WatchPageAdapter's tables is written.
		cellId = sender.getInt("cellId");
		pageId = sender.getInt("pageId");
		widgetId = sender.getInt("widgetId");
		strInverse = sender.getString("strInverse");
		mVoidFillWidgetsList();
		context = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.widget, menu);
		return true;
	}

	private void mVoidFillWidgetsList() {
		mVoidAddItems();
		listView_widgets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
				String s = listView_widgets.getAdapter().getItem(position).toString();
				Log.i("OnItemClick: ","item: "+s);
				InfoWidgetToAdd infoClickedWidget = (InfoWidgetToAdd) listView_widgets.getAdapter().getItem(position);
				// Disabled entries stay in the list but ignore clicks.
				if(infoClickedWidget.enabled){
					if(infoClickedWidget.widgetType == 6){
						// Request code 6 is what onActivityResult() checks. If no picker activity
						// can be started, a toast is shown and the activity closes.
						Intent googleAccountPicker = AccountPicker.newChooseAccountIntent(
								null, null, new String[]{"com.google"}, false, null, null, null, null);
						try{startActivityForResult(googleAccountPicker, 6);}
						catch(Exception e){
							Utils.showToast("No Google accts exist on this Droid.");
							finish();
						}


					} else {
						Log.i("ADD-WIDGET","formType: "+infoClickedWidget.formType);
						Log.i("ADD-WIDGET","widgetType: "+infoClickedWidget.widgetType);
						mVoidSaveSelectedImg(infoClickedWidget.formType, infoClickedWidget.widgetType);
						finish();
					}
				}
			}
		});							
	}
	//activity used for choosing google accounts
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK, so a cancelled pick leaves the tables unchanged and the
		// activity open.
		if(requestCode==6 && resultCode==-1){
			String myAcct = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			// The account name is split at '@' into the part before it and the part after it,
			// stored with the full name in slots 0, 1 and 2 of this cell's settings.
			String myName = myAcct.split("@")[0];
			String myDomain = myAcct.split("@")[1];

			Log.i("acctName","acctName: "+myName);
			WatchPageAdapter.widgetSettings[pageId][cellId][0]=myAcct;
			WatchPageAdapter.widgetSettings[pageId][cellId][1]=myName;
			WatchPageAdapter.widgetSettings[pageId][cellId][2]=myDomain;
			mVoidSaveSelectedImg(1, 6);
			finish();
		}
	}
	private void mVoidSaveSelectedImg(int intSelected, int widgetType) {
		// Snapshot taken before the cell is changed so that the new list can be compared against
		// it.
		String[][] oldWidgets = WatchPageAdapter.getWidgetList();
		Bundle bundle = getIntent().getExtras();
		WatchPageAdapter.widgetShape[pageId][cellId]=intSelected;
		WatchPageAdapter.widgetType[pageId][cellId] = widgetType;
		Log.i("OBJECT", "Object can't be blank = int: "+intSelected+";");
		Log.i("OBJECT", "Object can't be blank = int: "+widgetType+";");

		String[][] newWidgets = WatchPageAdapter.getWidgetList();
		List<String[]> sendingWidgets = new ArrayList<String[]>();

		// Starts from the whole new list and drops each entry whose element 5 is the same String
		// object (== compares references) as element 5 of an old entry. Whatever remains is sent.
		Collections.addAll(sendingWidgets, newWidgets);
		for(int i=0; i<oldWidgets.length; ++i){
			String[] stringOld = oldWidgets[i];
			for(int j=0; j<sendingWidgets.size(); j++){
				if(stringOld[5] == sendingWidgets.get(j)[5]){
					sendingWidgets.remove(j);
				}
			}
		}

		WatchPageAdapter.savePreferences();

		String[][] widgetsToSend = sendingWidgets.toArray(new String[sendingWidgets.size()][6]);

		ProtocolHelper.sendWidgetList(widgetsToSend);

	}

	private void mVoidAddItems(){
		listView_widgets = (ListView) findViewById(R.id.list_wp1);

								List_Widgets.add(new InfoWidgetToAdd(enabledFormTypes, 1, 1));
		List_Widgets.add(new InfoWidgetToAdd(enabledFormTypes, 1, 2));
		List_Widgets.add(new InfoWidgetToAdd(enabledFormTypes, 1, 4));
		
				List_Widgets.add(new InfoWidgetToAdd(enabledFormTypes, 2, 1));
		List_Widgets.add(new InfoWidgetToAdd(enabledFormTypes, 2, 3));
		List_Widgets.add(new InfoWidgetToAdd(enabledFormTypes, 2, 2));
		
		List_Widgets.add(new InfoWidgetToAdd(enabledFormTypes, 3, 1));
		List_Widgets.add(new InfoWidgetToAdd(enabledFormTypes, 3, 2));
		
		List_Widgets.add(new InfoWidgetToAdd(enabledFormTypes, 4, 1));
		List_Widgets.add(new InfoWidgetToAdd(enabledFormTypes, 4, 3));
		
		List_Widgets.add(new InfoWidgetToAdd(enabledFormTypes, 5, 1));
		
		List_Widgets.add(new InfoWidgetToAdd(enabledFormTypes, 6, 1));
		

		// Puts enabled entries before disabled ones. Two entries with the same flag compare equal,
		// and Collections.sort is stable, so each group keeps the order in which it was added
		// above.
		Collections.sort(List_Widgets, new Comparator<InfoWidgetToAdd>() {
			@Override
			public int compare(InfoWidgetToAdd o1, InfoWidgetToAdd o2) {
				int compareState = 0;
				if (o1.enabled ^ o2.enabled) {
					if (!o1.enabled && o2.enabled) {
						compareState = 1;
					} else if (o1.enabled && !o2.enabled) {
						compareState = -1;
					}
				}
				return compareState;
			}
		});

		infoAdapter = new AddWidgetArrayAdapter(this, List_Widgets);

		listView_widgets.setAdapter(infoAdapter);
		listView_widgets.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		listView_widgets.setVisibility(View.VISIBLE);
	}
	@Override
	protected void onDestroy() {
		// Clears the static reference only if it still points to this instance, so a newer
		// instance keeps its own.
		if (context == this) {
			context = null;
		}
		super.onDestroy();
	}
	public void btnCancelW_Click(View view) {
		Log.i("AddWidget_Page1", "cancelButtonPressed...shouldFinish");
		finish();
		return;
	}
	/**
	 * Has to run before the activity starts, because onCreate() builds the list from
	 * enabledFormTypes.
	 */
	public static void enabledWidgetForms(int pageId, int cellId){
		enabledFormTypes = WatchPageAdapter.activeFormTypes(pageId, cellId);
	}

}
