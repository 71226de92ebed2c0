package com.dravolor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A string table kept across runs, in the shared preferences file of the given name.
 */
public class AndroidPersistentHashTable {
    private final SharedPreferences mPreferences;

    public AndroidPersistentHashTable(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void put(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public void reset() {
        mPreferences.edit().clear().commit();
    }
}
