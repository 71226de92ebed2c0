/*
 * Closes itself as soon as it is created, showing nothing.
 */
package com.dravolor.mwm;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
	 @Override
	 public void onCreate(Bundle icicle) {
	   super.onCreate(icicle);
	   finish();
	 }
}
