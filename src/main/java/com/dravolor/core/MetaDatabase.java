/*
 * Creates and upgrades the app's SQLite file through SQLiteOpenHelper, which calls onCreate for a
 * new file and onUpgrade when the file's stored version is below 3. onCreate builds eight tables:
 * watches, widget definitions and placed instances, notification types and arrivals, two key-value
 * settings tables and battery readings. The Tables interface names those tables and two join
 * expressions for queries, and deleteDatabase removes the file by name.
 */
package com.dravolor.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravolor.util.LogUtils;

public class MetaDatabase extends SQLiteOpenHelper {

    private static final String TAG = LogUtils.makeLogTag(MetaDatabase.class);

    /* MetaDatabase */
    private static final String sDatabaseName = "mwm.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files with the old and
     * new numbers; onCreate runs only for new files, so its schema must match the latest version.
     */
    private static final int sDatabaseVersion = 3;

    public MetaDatabase(Context context) {
        super(context, sDatabaseName, null, sDatabaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtils.LOGD(TAG, "Creating database tables...");

        // ON CONFLICT REPLACE means an insert whose address already exists deletes the old row and
        // inserts the new one instead of failing, so the _id changes unless the insert supplies
        // one; the same holds for the unique pairs and keys below.
        db.execSQL("CREATE TABLE watches (_id INTEGER PRIMARY KEY AUTOINCREMENT,address TEXT NOT NULL,name TEXT, bluetooth_type INTEGER,device_type BLOB, version_info BLOB, connection_state INTEGER, bond_state INTEGER,mode INTEGER,updated_at INTEGER, created_at INTEGER, UNIQUE (address) ON CONFLICT REPLACE)");

        db.execSQL("CREATE TABLE widgets (_id INTEGER PRIMARY KEY AUTOINCREMENT,widget_id TEXT NOT NULL,owner_uid INTEGER NOT NULL,name TEXT NOT NULL,datasource_name TEXT NOT NULL,description TEXT,is_supported INTEGER NOT NULL,supported_layouts INTEGER NOT NULL,is_configurable INTEGER,configure_on_instantiation INTEGER,default_update_interval INTEGER,default_settings BLOB,icon BLOB,selection_icon_1q BLOB,selection_icon_2qh BLOB,selection_icon_2qv BLOB,selection_icon_4q BLOB,updated_at INTEGER,created_at INTEGER,UNIQUE (widget_id , owner_uid) ON CONFLICT REPLACE)");

        // Instances point to widgets through widget_id and owner_uid; SQLite does not enforce
        // REFERENCES clauses unless foreign keys are switched on.
        db.execSQL("CREATE TABLE instantiated_widgets (_id INTEGER PRIMARY KEY AUTOINCREMENT,instance_id TEXT NOT NULL,widget_id TEXT NOT NULL REFERENCES widgets(widget_id),owner_uid INTEGER NOT NULL REFERENCES widgets(owner_uid),page INTEGER NOT NULL,position INTEGER NOT NULL,layout INTEGER NOT NULL,is_color_inverted INTEGER,update_interval INTEGER,settings BLOB,bitmap BLOB,last_update INTEGER,next_update INTEGER,UNIQUE (instance_id) ON CONFLICT REPLACE)");

        db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT,notification_id TEXT NOT NULL,owner_uid INTEGER NOT NULL,name TEXT NOT NULL,description TEXT,is_supported INTEGER NOT NULL,is_enabled INTEGER NOT NULL,configure_to_enable INTEGER,is_configured INTEGER,settings BLOB,updated_at INTEGER,created_at INTEGER,UNIQUE (notification_id, owner_uid) ON CONFLICT REPLACE)");

        db.execSQL("CREATE TABLE arrived_notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT,arrived_notification_id TEXT NOT NULL,notification_id TEXT NOT NULL REFERENCES notifications(notification_id),owner_uid INTEGER NOT NULL REFERENCES notifications(owner_uid),bitmap BLOB,UNIQUE (arrived_notification_id) ON CONFLICT REPLACE)");

        db.execSQL("CREATE TABLE watch_settings(_id INTEGER PRIMARY KEY AUTOINCREMENT,key TEXT NOT NULL,value TEXT,UNIQUE (key) ON CONFLICT REPLACE)");

        db.execSQL("CREATE TABLE phone_app_settings(_id INTEGER PRIMARY KEY AUTOINCREMENT,key TEXT NOT NULL,value TEXT,UNIQUE (key) ON CONFLICT REPLACE)");

        // Readings are keyed only by the autoincrement _id, so each insert adds a row and a
        // watch's history builds up.
        db.execSQL("CREATE TABLE battery_status(_id INTEGER PRIMARY KEY AUTOINCREMENT,watch_address TEXT NOT NULL,timestamp INTEGER NOT NULL,is_charging INTEGER NOT NULL,charge_percentage INTEGER NOT NULL,voltage INTEGER,UNIQUE (_id) ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.LOGD(TAG, "Upgrading database from v." + oldVersion + " to v." + newVersion + " ...");

        // The switch is on newVersion: for 2 or 3, control falls through to the version-3 cleanup,
        // and any other target does nothing, whatever oldVersion is.
        switch (newVersion) {
            case 2:
            case 3:
                performUpdatesForVersion3(db);
            default:
        }

        LogUtils.LOGD(TAG, "Upgrade completed");
    }

    /**
     * Deletes one widget id from both widgets and its placed instances, and one notification id;
     * the ids are compared as quoted text, matching the TEXT columns.
     */
    private void performUpdatesForVersion3(SQLiteDatabase db) {
        LogUtils.LOGD(TAG, "Delete deprecated Facebook Widget data...");
        db.execSQL("DELETE FROM " + Tables.WIDGETS + " WHERE widget_id=" + "'9'");
        db.execSQL("DELETE FROM " + Tables.INSTANTIATED_WIDGETS + " WHERE widget_id=" + "'9'");
        db.execSQL("DELETE FROM " + Tables.NOTIFICATIONS + " WHERE notification_id=" + "'6'");
    }

    /**
     * Static, so it needs no helper instance.
     */
    public static void deleteDatabase(Context context) {
        LogUtils.LOGD(TAG, "Deleting database...");
        context.deleteDatabase(sDatabaseName);
    }

    interface Tables {

        String WATCHES = "watches";

        String WIDGETS = "widgets";

        String INSTANTIATED_WIDGETS = "instantiated_widgets";

        /**
         * USING matches on widget_id and owner_uid, so an instance joins only the widgets row of
         * its own owner. LEFT OUTER keeps instances that have no widget row, with its
         * columns as null.
         */
        String INSTANTIATED_WIDGETS_JOIN_WIDGETS = INSTANTIATED_WIDGETS
                + " LEFT OUTER JOIN " + WIDGETS + " USING ("
                + "widget_id, owner_uid"
                + ")";

        String NOTIFICATIONS = "notifications";

        String ARRIVED_NOTIFICATIONS = "arrived_notifications";

        /**
         * Pairs each arrival with the notifications row of the same id and owner, keeping arrivals
         * that have no such row.
         */
        String ARRIVED_NOTIFICATIONS_JOIN_NOTIFICATIONS = ARRIVED_NOTIFICATIONS
                + " LEFT OUTER JOIN " + NOTIFICATIONS + " USING ("
                + "notification_id, owner_uid"
                + ")";

        String WATCH_SETTING = "watch_settings";

        String PHONE_APP_SETTINGS = "phone_app_settings";

        String BATTERY_STATUS = "battery_status";
    }

    /**
     * Syntax builders for fields that references columns on other tables
     */
    private interface References {

        /* WIDGETS */
        String WIDGET_ID = "REFERENCES " + Tables.WIDGETS + "(widget_id)";

        String WIDGET_OWNER_UID = "REFERENCES " + Tables.WIDGETS + "(owner_uid)";

        /* NOTIFICATIONS */
        String NOTIFICATION_ID = "REFERENCES " + Tables.NOTIFICATIONS + "(notification_id)";

        String NOTIFICATION_OWNER_UID = "REFERENCES " + Tables.NOTIFICATIONS + "(owner_uid)";
    }
}
