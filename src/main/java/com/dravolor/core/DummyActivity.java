/*
 * An Activity that shows nothing: onCreate runs the superclass first, which Android requires, then
 * closes itself.
 */
package com.dravolor.core;

import android.app.Activity;
import android.os.Bundle;

// Finishes right after being created
public class DummyActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
