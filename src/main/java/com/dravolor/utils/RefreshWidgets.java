/*
 * Shows a progress dialog with the "Title" and "Message" extras, waits briefly, then closes. An
 * AsyncTask sleeps 1500 ms when "Aux" is "Yes" and 500 ms otherwise, then dismisses the dialog. In
 * the "Yes" case it also starts a new instance with "Aux" set to "No", so there are two passes. A
 * thread started alongside sleeps 2500 or 500 ms and dismisses the same dialog. The launching
 * intent must carry all three extras.
 */
package com.dravolor.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.dravolor.mwm.R;

public class RefreshWidgets extends Activity {

	Context context;
	ProgressDialog progressDialog; 
	/**
	 * Extras of the launching intent; both the task and the thread read "Aux" from them.
	 */
	Bundle bndSearcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refresh_widgets);
		
		context = this;
		bndSearcher = this.getIntent().getExtras();

		Bundle bndLinkIncomming = getIntent().getExtras();
		mVoidAsync(this, bndLinkIncomming.getString("Title"), bndLinkIncomming.getString("Message"));
	}

	private void mVoidAsync(final Context context, final String strTitle, final String strAction) { 
		// The 2000 passed to execute is only checked for null; the sleep lengths come from "Aux".
		new AsyncTask<Integer, Integer, Boolean>() {

			@Override
			protected void onPreExecute() {	
				progressDialog = ProgressDialog.show(context, strTitle, strAction);
			}

			@Override
			protected Boolean doInBackground(Integer... params) {
				if(params == null)
					return false;

				try {

					if (bndSearcher.getString("Aux").equals("Yes"))
						Thread.sleep(1500);
					else
						Thread.sleep(500);

				} catch (Exception e) {
					Utils.showErrors( "Error X > 0002, Value: >" + e.getMessage());
					Log.e( "tag" , e.getMessage() );
					return false;
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {								
				progressDialog.dismiss();

				// In the "Yes" branch this instance finishes after opening the "No" pass; the
				// "No" pass finishes on its own.
				if (bndSearcher.getString("Aux").equals("Yes") ){
					Intent intentTmp = new Intent(context, RefreshWidgets.class);
					intentTmp.putExtra("Title", "Restart Widgets");
					intentTmp.putExtra("Aux", "No");
					intentTmp.putExtra("Message", "Please, Wait a few moment...");
					context.startActivity(intentTmp);
					RefreshWidgets.this.finish();

				} else {
					RefreshWidgets.this.finish();
				}  
			}
		}.execute(2000); 

		if (refreshThread == null) {
			refreshThread = new Thread() { 
				@Override 
				public void run() {
					try {
						if (bndSearcher.getString("Aux").equals("Yes"))
							Thread.sleep(2500);
						else
							Thread.sleep(500);
					} catch (Exception e) { }

					// A second dismissal path: in the "Yes" case it runs after 2500 ms, later than
					// the task's 1500 ms dismissal.
					progressDialog.dismiss(); 
				} 
			}; 
		} 

		refreshThread.setPriority(Thread.MAX_PRIORITY); 
		refreshThread.start(); 
	} 
	private Thread refreshThread; 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.refresh_widgets, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}
}
