/*
 * Defines the content URIs, MIME types and column names for the provider at "com.dravolor.mwm",
 * plus static helpers that turn domain values into provider calls. Each nested class covers one
 * table: watch and phone-app preferences, battery readings, notifications and arrived
 * notifications, widgets, widget instances, and watches. Helpers build a ContentValues map or a
 * child URI, then call the ContentResolver's insert, query, update or delete. Helpers that read a
 * single value close the cursor themselves before returning. Bitmaps are stored as PNG BLOBs and
 * Serializable objects go through Serializer, while the entity iterators copy the present columns
 * of each cursor row into an Entity.
 */
package com.dravolor.core;

import static com.dravolor.util.LogUtils.LOGE;
import static com.dravolor.util.LogUtils.LOGI;
import static com.dravolor.util.Serializer.deserialize;
import static com.dravolor.util.Serializer.serialize;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.RemoteException;
import android.provider.BaseColumns;

import com.dravolor.notification.Notification;
import com.dravolor.protocol.Packet;
import com.dravolor.util.CursorEntityIterator;
import com.dravolor.util.DataBaseUtils.TimestampsColumns;
import com.dravolor.util.LogUtils;
import com.dravolor.widget.Widget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Contract for the provider at authority "com.dravolor.mwm": content URIs, MIME types and column
 * names shared by callers and the provider. It has only static members and is never instantiated.
 */
public final class MetaContract {
    /**
     * Log tag built by LogUtils from this class; the LOGI and LOGE calls in updateBitmap use it.
     */
    private static final String TAG = LogUtils.makeLogTag(MetaContract.class);
    
    /**
     * Every CONTENT_URI below derives from this string, so it must match the authority the
     * provider is registered under for any of these URIs to resolve.
     */
    public static final String CONTENT_AUTHORITY = "com.dravolor.mwm";
    
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * MIME subtype suffixes, joined with sCursorDir or sCursorItem below, e.g.
     * "vnd.android.cursor.dir/vnd.meta.widget" for the widget collection.
     */
    private static final String sMimeTypeWidget = "vnd.meta.widget";
    private static final String sMimeTypeInstantiatedWidget = "vnd.meta.instantiated_widget";
    private static final String sMimeTypeWatch = "vnd.meta.watch";
    
    /**
     * Path segments of each table under BASE_CONTENT_URI; the item URIs put the row key right
     * after them.
     */
    private static final String sPathBatteryStatus = "battery_status";
    /**
     * The settings paths hold a slash and are added with appendEncodedPath, so they become two
     * segments ("settings", "phone_app"), which is why the settings getId methods read segment
     * index 2.
     */
    private static final String sPathPhoneAppSettings = "settings/phone_app";
    private static final String sPathWatchSettings = "settings/watch";
    private static final String sPathWidgets = "widgets";
    private static final String sPathInstantiatedWidgets = "instantiated_widgets";
    private static final String sPathWatches = "watches";
    private static final String sPathNotifications = "notifications";
    private static final String sPathArrivedNotifications = "arrived_notifications";
    
    /**
     * Android's standard MIME type prefixes: the dir form marks a cursor of many rows, the item
     * form a single row.
     */
    private static final String sCursorDir = "vnd.android.cursor.dir";
    private static final String sCursorItem = "vnd.android.cursor.item";
    
    private MetaContract() {
    }
    
    /**
     * Battery table columns, mixed into BatteryStatus so its insert and query can use the names
     * unqualified.
     */
    protected interface BatteryStatusColumns {
        /** MAC Address of the watch */
        String WATCH_ADDRESS = "watch_address";
        /** Battery voltage */
        String VOLTAGE = "voltage";
        /** Estimated battery charge percentage */
        String CHARGE_PERCENTAGE = "charge_percentage";
        /** State of charging */
        String IS_CHARGING = "is_charging";
        /** Timestamp of the battery status */
        String TIMESTAMP = "timestamp";
    }
    
    /**
     * Key/value column pair shared by both settings tables; their insert and update helpers always
     * write both columns together.
     */
    protected interface Preference {
        /** Preference key */
        String KEY = "key";
        /** Preference value */
        String VALUE = "value";
    }
    
    /**
     * Extends NotificationColumns but hides its ID with "arrived_notification_id"; NOTIFICATION_ID
     * holds "notification_id", the same string as the parent's ID, so it names the notification an
     * arrived row belongs to.
     */
    protected interface ArrivedNotificationColumns extends NotificationColumns {
        /** Row id */
        String ID = "arrived_notification_id";
        /** Id of the notification */
        String NOTIFICATION_ID = "notification_id";
        /** User id of the owner of the arrived notification */
        String OWNER_UID = "owner_uid";
        /** Bitmap (BLOB) */
        String BITMAP = "bitmap";
    }
    
    /**
     * Columns of the notifications table, keyed by the notification's own id and scoped by the
     * owner's uid.
     */
    protected interface NotificationColumns {
        /** Notification id */
        String ID = "notification_id";
        /** User id of the owner of the notification */
        String OWNER_UID = "owner_uid";
        /** Notification name */
        String NAME = "name";
        /** Notification description */
        String DESCRIPTION = "description";
        /** Is the notification supported ? */
        String IS_SUPPORTED = "is_supported";
        /**
         * Stored as an integer flag: setEnabled writes 1 or 0, and isEnabled treats any non-zero
         * value as true.
         */
        String IS_ENABLED = "is_enabled";
        /** Settings (BLOB) */
        String SETTINGS = "settings";
        /**
         * Written only by setConfigured, as 1 or 0; insert and update in Notifications leave it
         * unchanged.
         */
        String IS_CONFIGURED = "is_configured";
        /**
         * Written by both Notifications.insert and Notifications.update from the notification's
         * configureToEnable().
         */
        String CONFIGURE_TO_ENABLE = "configure_to_enable";
    }
    
    /**
     * Extends WidgetColumns and hides its ID with "instance_id"; WIDGET_ID holds "widget_id", the
     * parent's key, which ties each instance row to its widget type.
     */
    protected interface InstantiatedWidgetColumns extends WidgetColumns {
        /** 
         * Row id
         */
        String ID = "instance_id";
        /**
         * widget_id from widgets
         */
        String WIDGET_ID = "widget_id";
        /**
         * Same string as WidgetColumns.OWNER_UID, so both names refer to one column; the entity
         * iterator reads it through WidgetColumns.
         */
        String OWNER_UID = "owner_uid";
        /**
         * PAGE and POSITION locate an instance on the watch; the query overloads filter on them,
         * passing the ints as string selection arguments.
         */
        String PAGE = "page";
        String POSITION = "position";
        String LAYOUT = "layout";
        /**
         * Written as a ContentValues boolean and read back with getInt, where non-zero means
         * inverted.
         */
        String IS_COLOR_INVERTED = "is_color_inverted";
        /**
         * Interval value read by loadUpdateInterval, which returns 0 when no row is found.
         */
        String UPDATE_INTERVAL = "update_interval";
        String LAST_UPDATE = "last_update";
        /**
         * Also used as the last path segment of buildNextUpdateUri, so the column name and the
         * sub-URI stay in step.
         */
        String NEXT_UPDATE = "next_update";
        /**
         * BLOB holding the Serializer form of the instance's settings; the string also serves as
         * the path segment in updateSettings.
         */
        String SETTINGS = "settings";
        /**
         * BLOB holding PNG bytes; the same string is the path segment that buildBitmapUri appends.
         */
        String BITMAP = "bitmap";
    }
    
    /**
     * Columns of the widget-type table, keyed by widget_id and scoped by the registering process's
     * uid.
     */
    protected interface WidgetColumns {
        String ID = "widget_id";
        String OWNER_UID = "owner_uid";
        String NAME = "name";
        String DATASOURCE_NAME = "datasource_name";
        String DESCRIPTION = "description";
        /**
         * Read and copied as an int by both entity iterators.
         */
        String SUPPORTED_LAYOUTS = "supported_layouts";
        String IS_SUPPORTED = "is_supported";
        /**
         * Long value, copied by the iterators with cursorLongToContentValuesIfPresent.
         */
        String DEFAULT_UPDATE_INTERVAL = "default_update_interval";
        /**
         * BLOB holding the Serializer form of the widget's default settings; Widgets.insert writes
         * it only when the settings are non-null.
         */
        String DEFAULT_SETTINGS = "default_settings";
        /**
         * BLOB holding the widget icon as PNG; insert and update write it only when the widget has
         * an icon.
         */
        String ICON = "icon";
        String SELECTION_ICON_1Q = "selection_icon_1q";
        String SELECTION_ICON_2QV = "selection_icon_2qv";
        String SELECTION_ICON_2QH = "selection_icon_2qh";
        String SELECTION_ICON_4Q = "selection_icon_4q";
        /**
         * Together with CONFIGURE_ON_INSTANTIATION, written from the Widget's matching accessors
         * on both insert and update.
         */
        String IS_CONFIGURABLE = "is_configurable";
        String CONFIGURE_ON_INSTANTIATION = "configure_on_instantiation";
    }
    
    /**
     * Columns of the watches table; ADDRESS is the row key that buildWatchUri puts in the item
     * URI.
     */
    protected interface WatchColumns {
        /** MAC Address */
        String ADDRESS = "address";
        String NAME = "name";
        /**
         * Int column, copied by the Watches entity iterator.
         */
        String BLUETOOTH_TYPE = "bluetooth_type";
        /**
         * DEVICE_TYPE and VERSION_INFO are BLOBs: updateDeviceType and updateVersionInfo store
         * serialized Packet objects in them, and the iterator copies them as raw bytes.
         */
        String DEVICE_TYPE = "device_type";
        String VERSION_INFO = "version_info";
        /**
         * CONNECTION_STATE, BOND_STATE and MODE are copied as ints by the Watches entity iterator.
         */
        String CONNECTION_STATE = "connection_state";
        String BOND_STATE = "bond_state";
        String MODE = "mode";
    }
    
    public static final class WatchSettings implements BaseColumns, Preference {
        /**
         * appendEncodedPath keeps the slash in "settings/watch" as a separator rather than
         * escaping it to %2F, giving the two-segment prefix that getId depends on.
         */
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendEncodedPath(sPathWatchSettings).build();
        
        /**
         * Preference keys; isWatchSettings accepts exactly these six strings.
         */
        public static final String VIBRATE_ON_CONNNECT = "pref_key_watch_vibrate_on_connect";
        public static final String SEPARATION_LINES = "pref_key_watch_separation_lines";
        public static final String SECONDS = "pref_key_watch_seconds";
        public static final String MONTH_FIRST = "pref_key_watch_month_first";
        public static final String USE_12H = "pref_key_watch_use_12h";
        public static final String NOTIFICATION_AUTO_BACKLIGHT = "pref_key_watch_auto_backlight";
        
        private WatchSettings() {}
        
        /**
         * Compares by calling equals on each constant, so a null key returns false instead of
         * throwing; e.g. "pref_key_watch_seconds" matches SECONDS and returns true, while any
         * phone-app key returns false.
         */
        public static boolean isWatchSettings(String key) {
            if (VIBRATE_ON_CONNNECT.equals(key))
                return true;
            
            if (SEPARATION_LINES.equals(key))
                return true;
            
            if (SECONDS.equals(key))
                return true;
            
            if (MONTH_FIRST.equals(key))
                return true;
            
            if (USE_12H.equals(key))
                return true;
            
            if (NOTIFICATION_AUTO_BACKLIGHT.equals(key))
                return true;
            
            return false;
        }
        
        /** Get the preference key from a watch settings URI. */
        public static String getId(Uri uri) {
            return uri.getPathSegments().get(2);
        }
        
        public static Uri buildUri(String key) {
            // appendPath percent-encodes the key, so even a key containing "/" stays one segment
            // and getId decodes it back.
            return CONTENT_URI.buildUpon().appendPath(key).build();
        }
        
        /**
         * Posts to the collection URI with both columns; the return value is whatever URI the
         * provider gives for the new row.
         */
        public static final Uri insert(ContentResolver resolver, String key, String value) {
            final ContentValues values = new ContentValues();
            values.put(Preference.KEY, key);
            values.put(Preference.VALUE, value);
            
            return resolver.insert(CONTENT_URI, values);
        }
        
        /**
         * Returns every preference row with all columns, in the provider's default order.
         */
        public static Cursor query(ContentResolver resolver) {
            return resolver.query(CONTENT_URI, null, null, null, null);
        }
        
        /**
         * Targets the single key's item URI; with a null projection all columns are returned.
         */
        public static Cursor query(ContentResolver resolver, String key, String[] projection) {
            return resolver.query(buildUri(key), projection, null, null, null);
        }
        
        /**
         * Addresses the row by its item URI with no selection, and returns the count of rows
         * changed, which insertOrUpdate depends on.
         */
        public static final int update(ContentResolver resolver, String key, String value) {
            final ContentValues values = new ContentValues();
            values.put(Preference.KEY, key);
            values.put(Preference.VALUE, value);
            
            return resolver.update(buildUri(key), values, null, null);
        }
        
        /**
         * Upsert: tries update first and inserts only when no row changed, e.g. a first save of a
         * key updates 0 rows and then inserts. The two steps are separate resolver calls, not one
         * transaction.
         */
        public static final void insertOrUpdate(ContentResolver resolver, String key, String value) {
            if (update(resolver, key, value) == 0) {
                insert(resolver, key, value);
            }
        }
    }
    
    /**
     * Preferences for the companion application.
     * 
     * @see WatchSettings
     */
    public static final class PhoneAppSettings implements BaseColumns, Preference {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendEncodedPath(sPathPhoneAppSettings).build();
        
        /**
         * Only key recognized by isPhoneAppSettings.
         */
        public static final String AUTO_CONNECT = "pref_key_phone_app_auto_connect";
        
        private PhoneAppSettings() {}
        
        /**
         * True only for AUTO_CONNECT; a null key returns false because equals is called on the
         * constant.
         */
        public static boolean isPhoneAppSettings(String key) {
            if (AUTO_CONNECT.equals(key))
                return true;
            
            return false;
        }
        
        /** Get the preference key from a PHONE_APP_SETTINGS_URI. */
        public static String getId(Uri uri) {
            // Segments are [settings, phone_app, <key>], so index 2 is the key, as in
            // WatchSettings.getId.
            return uri.getPathSegments().get(2);
        }
        
        /**
         * Builds the item URI for one preference key, with the key percent-encoded as a single
         * segment.
         */
        public static Uri buildUri(String key) {
            return CONTENT_URI.buildUpon().appendPath(key).build();
        }
        
        /**
         * Inserts a new key/value row through the collection URI.
         */
        public static final Uri insert(ContentResolver resolver, String key, String value) {
            final ContentValues values = new ContentValues();
            values.put(Preference.KEY, key);
            values.put(Preference.VALUE, value);
            
            return resolver.insert(CONTENT_URI, values);
        }
        
        /**
         * Returns all phone-app preference rows with all columns.
         */
        public static Cursor query(ContentResolver resolver) {
            return resolver.query(CONTENT_URI, null, null, null, null);
        }
        
        /**
         * Queries the single key's row with the given projection.
         */
        public static Cursor query(ContentResolver resolver, String key, String[] projection) {
            return resolver.query(buildUri(key), projection, null, null, null);
        }
        
        /**
         * Updates by item URI with no selection; returns rows changed, 0 when the key has no row
         * yet.
         */
        public static final int update(ContentResolver resolver, String key, String value) {
            final ContentValues values = new ContentValues();
            values.put(Preference.KEY, key);
            values.put(Preference.VALUE, value);
            
            return resolver.update(buildUri(key), values, null, null);
        }
        
        /**
         * Inserts only when the update changed no row, so repeated saves of one key keep a single
         * row as long as the provider matches by key.
         */
        public static final void insertOrUpdate(ContentResolver resolver, String key, String value) {
            if (update(resolver, key, value) == 0) {
                insert(resolver, key, value);
            }
        }
    }
    
    /**
     * Battery readings: insert adds one row per reading rather than replacing, so the table keeps
     * a history.
     */
    public static final class BatteryStatus implements BatteryStatusColumns, BaseColumns, Preference {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(sPathBatteryStatus).build();
        
        private BatteryStatus() {}
        
        /**
         * Booleans go in as a ContentValues Boolean and the timestamp as a long; watch is the
         * address string placed in WATCH_ADDRESS.
         */
        public static Uri insert(ContentResolver resolver, String watch,
                long timestamp, boolean isCharging, int chargePercentage) {
            final ContentValues values = new ContentValues();
            values.put(WATCH_ADDRESS, watch);
            values.put(TIMESTAMP, timestamp);
            values.put(IS_CHARGING, isCharging);
            values.put(CHARGE_PERCENTAGE, chargePercentage);
            
            return resolver.insert(CONTENT_URI, values);
        }
        
        /**
         * Reads only CHARGE_PERCENTAGE across all rows with no sort order, then takes the last
         * row, so which reading counts as latest follows the provider's default order. Returns 0
         * when the cursor is null or empty, which a caller cannot tell apart from a real 0%
         * reading.
         */
        public static int getLatestChargePercentage(ContentResolver resolver) {
            final String[] projection = {CHARGE_PERCENTAGE};
            int chargePercentage = 0;
            Cursor c = resolver.query(CONTENT_URI, projection, null, null, null);
            // moveToLast returns false on an empty cursor, which leads to the fallback path.
            if (c != null && c.moveToLast()) {
                chargePercentage = c.getInt(0);
                c.close();
                return chargePercentage;
            }
            
            // Closes the empty cursor too; the null check is needed because the resolver can
            // return null.
            if (c != null)
                c.close();
            return chargePercentage;
        }
    }
    
    public static final class ArrivedNotifications implements BaseColumns,
            ArrivedNotificationColumns, TimestampsColumns {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(sPathArrivedNotifications).build();
        
        private ArrivedNotifications() {}
        
        public static String getId(Uri uri) {
            // Segments are [arrived_notifications, <id>], so the id is at index 1.
            return uri.getPathSegments().get(1);
        }
        
        /**
         * The id is appended as one encoded segment.
         */
        public static Uri buildUri(String notificationId) {
            return CONTENT_URI.buildUpon().appendPath(notificationId).build();
        }
        
        /**
         * Queries the whole collection with the caller's selection and no sort order.
         */
        public static final Cursor query(ContentResolver resolver, String[] projection,
                String selection, String[] selectionArgs) {
            return resolver.query(CONTENT_URI, projection, selection, selectionArgs, null);
        }
        
        public static Uri buildBitmapUri(String notificationId) {
            return buildUri(notificationId).buildUpon().appendPath(BITMAP).build();
        }
        
        /**
         * Reads only the BITMAP column of the first matching row. Returns null when the cursor is
         * null or has no row, when the column is NULL, or when BitmapFactory cannot decode the
         * bytes.
         */
        public static Bitmap loadBitmap(ContentResolver resolver, String notificationId) {
            final String[] projection = {BITMAP, };
            final Uri uri = buildUri(notificationId);
            Cursor c = resolver.query(uri, projection, null, null, null);
            if (c != null && c.moveToNext()) {
                final byte[] data = c.getBlob(0);
                Bitmap bitmap = null;
                // getBlob yields null for an SQL NULL, and decodeByteArray must not be given a
                // null array.
                if (data != null) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                c.close();
                return bitmap;
            }
            
            if (c != null)
                c.close();
            return null;
        }
    }
    
    /**
     * Notification definitions registered by client processes, keyed by notification id and tagged
     * with the caller's uid.
     */
    public static final class Notifications implements BaseColumns, NotificationColumns, TimestampsColumns {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(sPathNotifications).build();
        
        private Notifications() {}
        
        public static String getId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
        
        public static Uri buildUri(String notificationId) {
            return CONTENT_URI.buildUpon().appendPath(notificationId).build();
        }
        
        /**
         * Builds one row from the Notification; created_at and updated_at get the same millisecond
         * timestamp, and the insert goes to the collection URI.
         */
        public static final Uri insert(ContentResolver resolver, Notification notification) {
            final ContentValues values = new ContentValues();
            values.put(ID, notification.getId());
            values.put(NAME, notification.getName());
            values.put(DESCRIPTION, notification.getDescription());
            // Inside a Binder call this is the uid of the calling process; called outside one, it
            // is this process's own uid.
            values.put(OWNER_UID, Binder.getCallingUid());
            long now = System.currentTimeMillis();
            values.put("created_at", now);
            values.put("updated_at", now);
            values.put(IS_SUPPORTED, notification.isSupported());
            values.put(IS_ENABLED, notification.isEnabled());
            // SETTINGS is left out when the notification has no settings, so no serialized null is
            // stored.
            if (notification.getSettings() != null) {
                values.put(SETTINGS, serialize(notification.getSettings()));
            }
            values.put(CONFIGURE_TO_ENABLE, notification.configureToEnable());
            
            return resolver.insert(CONTENT_URI, values);
        }
        
        /**
         * Overwrites the definition only where both the id and OWNER_UID match the caller's uid;
         * e.g. id 7 from uid 10123 sends selection "notification_id=? AND owner_uid=?" with args
         * ["7","10123"], so another uid's row updates 0 rows. SETTINGS and created_at are not
         * touched.
         */
        public static final int update(ContentResolver resolver, Notification notification) {
            final ContentValues values = new ContentValues();
            values.put(ID, notification.getId());
            values.put(NAME, notification.getName());
            values.put(DESCRIPTION, notification.getDescription());
            // The uid is read once so the stored value and the selection argument are the same
            // number.
            int uid = Binder.getCallingUid();
            values.put(OWNER_UID, uid);
            long now = System.currentTimeMillis();
            values.put(IS_SUPPORTED, notification.isSupported());
            values.put(IS_ENABLED, notification.isEnabled());
            values.put(CONFIGURE_TO_ENABLE, notification.configureToEnable());
            values.put("updated_at", now);
            
            return resolver.update(buildUri(Long.toString(notification.getId())),
                    values,
                    ID + "=? AND " + OWNER_UID + "=?",
                    new String[] {
                        Long.toString(notification.getId()),
                        String.valueOf(uid),
                    });
        }
        
        /**
         * Compresses the bitmap to PNG (lossless, so the quality value has no effect) and inserts
         * it at notifications/<id>/arrived/bitmap; the provider decides where that row is stored.
         */
        public static final Uri insertBitmap(ContentResolver resolver, String notificationId, Bitmap bitmap) {
            final ContentValues values = new ContentValues();
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(CompressFormat.PNG, 100, os);
            // The literal "bitmap" is the same string as ArrivedNotificationColumns.BITMAP.
            values.put("bitmap", os.toByteArray());
            
            final Uri uri = buildUri(notificationId).buildUpon().appendPath("arrived").appendPath("bitmap").build();
            return resolver.insert(uri, values);
        }
        
        /**
         * Reads IS_ENABLED of the first row of the item URI; any non-zero value is true. A null
         * cursor or a missing row gives false.
         */
        public static boolean isEnabled(ContentResolver resolver, String notificationId) {
            final String[] projection = {IS_ENABLED};
            final Uri uri = buildUri(notificationId);
            Cursor c = resolver.query(uri, projection, null, null, null);
            if (c != null && c.moveToNext()) {
                int isEnabled = c.getInt(0);
                c.close();
                return (isEnabled != 0);
            }
            if (c != null)
                c.close();
            
            return false;
        }
        
        /**
         * Writes 1 or 0 by item URI with no selection and returns rows changed, 0 when no such
         * notification exists.
         */
        public static int setEnabled(ContentResolver resolver, String notificationId, boolean isEnabled) {
            final ContentValues values = new ContentValues();
            values.put(IS_ENABLED, isEnabled ? 1 : 0);
            
            return resolver.update(buildUri(notificationId), values, null, null);
        }
        /**
         * Same pattern as setEnabled for IS_CONFIGURED.
         */
        public static int setConfigured(ContentResolver resolver, String notificationId, boolean isConfigured) {
            final ContentValues values = new ContentValues();
            values.put(IS_CONFIGURED, isConfigured ? 1 : 0);

            return resolver.update(buildUri(notificationId), values, null, null);
        }
        
    }
    
    /**
     * Widget instances placed on the watch: each row ties a widget type (WIDGET_ID) to a page,
     * position and layout, plus cached bitmap, settings and update timing.
     */
    public static final class InstantiatedWidgets implements BaseColumns, InstantiatedWidgetColumns, TimestampsColumns {
        /**
         * Resolves to "vnd.android.cursor.dir/vnd.meta.instantiated_widget"; CONTENT_ITEM_TYPE
         * uses the item prefix.
         */
        public static final String CONTENT_TYPE =
                sCursorDir + "/" + sMimeTypeInstantiatedWidget;
        
        public static final String CONTENT_ITEM_TYPE =
                sCursorItem + "/" + sMimeTypeInstantiatedWidget;
        
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(sPathInstantiatedWidgets).build();
        
        public static Uri buildInstantiatedWidgetUri(String instantiatedWidgetId) {
            return CONTENT_URI.buildUpon().appendPath(instantiatedWidgetId).build();
        }
        
        public static Uri buildInstantiatedWidgetUri(Long instantiatedWidgetId) {
            return CONTENT_URI.buildUpon().appendPath(instantiatedWidgetId.toString()).build();
        }
        
        /**
         * Sub-URI instantiated_widgets/<id>/bitmap, the target of updateBitmap.
         */
        public static Uri buildBitmapUri(String instantiatedWidgetId) {
            return buildInstantiatedWidgetUri(instantiatedWidgetId).buildUpon().appendPath(BITMAP).build();
        }
        
        /**
         * Sub-URI instantiated_widgets/<id>/next_update, the target of updateNextUpdate.
         */
        public static Uri buildNextUpdateUri(String instantiatedWidgetId) {
            return buildInstantiatedWidgetUri(instantiatedWidgetId).buildUpon().appendPath(NEXT_UPDATE).build();
        }
        
        /**
         * Segments are [instantiated_widgets, <id>, ...], so the instance id is at index 1,
         * including for the bitmap and settings sub-URIs.
         */
        public static String getInstantiatedWidgetId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
        
        /**
         * The given id becomes the item URI's instance-id segment, so this returns at most the one
         * instance whose id matches it.
         */
        public static Cursor query(ContentResolver resolver, Long widgetId, String[] projection) {
            Uri uri = buildInstantiatedWidgetUri(widgetId.toString());
            return resolver.query(uri, projection, null, null, null);
        }
        
        /**
         * General query over all instances; the shorter overloads below all funnel into this one
         * or the unsorted variant.
         */
        public static final Cursor query(ContentResolver resolver, String[] projection,
                String selection, String[] selectionArgs, String sortOrder) {
            return resolver.query(CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        }
        
        public static final Cursor query(ContentResolver resolver, String[] projection,
                String selection, String[] selectionArgs) {
            return resolver.query(CONTENT_URI, projection, selection, selectionArgs, null);
        }
        
        /**
         * No projection and no selection: every instance with all columns.
         */
        public static final Cursor query(ContentResolver resolver) {
            return query(resolver, null, null, null);
        }
        
        public static final Cursor query(ContentResolver resolver, String[] projection) {
            return query(resolver, projection, null, null);
        }
        
        /**
         * Filters on one page, e.g. page 2 gives selection "page=?" with args ["2"].
         */
        public static final Cursor query(ContentResolver resolver, String[] projection, int page) {
            return query(resolver, projection, PAGE+"=?", new String[] {Integer.toString(page)});
        }
        
        /**
         * Page filter plus a caller-chosen sort order.
         */
        public static final Cursor query(ContentResolver resolver, String[] projection, int page, String sortOrder) {
            return query(resolver, projection, PAGE+"=?", new String[] {Integer.toString(page)}, sortOrder);
        }
        
        /**
         * Page filter with all columns.
         */
        public static final Cursor query(ContentResolver resolver, int page) {
            return query(resolver, null, PAGE+"=?", new String[] {Integer.toString(page)});
        }
        
        /**
         * Selects the instance in one slot, e.g. page 1 position 3 gives args ["1","3"].
         */
        public static final Cursor query(ContentResolver resolver, int page, int position) {
            return query(resolver, null, PAGE+"=? AND "+POSITION+"=?",
                    new String[] {Integer.toString(page), Integer.toString(position)});
        }
        
        /**
         * Inserts a new instance; settings are serialized only when non-null. Timing and bitmap
         * columns are not put here, so their values are left to the provider.
         */
        public static Uri insert(ContentResolver resolver, long widgetId, int ownerUid,
                int page, int position, int layout, boolean isColorInverted, Serializable settings) {
            final ContentValues values = new ContentValues();
            values.put(WIDGET_ID, widgetId);
            values.put(OWNER_UID, ownerUid);
            values.put(PAGE, page);
            values.put(POSITION, position);
            values.put(LAYOUT, layout);
            values.put(IS_COLOR_INVERTED, isColorInverted);
            if (settings != null) {
                values.put(SETTINGS, serialize(settings));
            }
            
            return resolver.insert(CONTENT_URI, values);
        }
        
        /**
         * Same insert with colour inversion off.
         */
        public static Uri insert(ContentResolver resolver, long widgetId, int ownerUid,
                int page, int position, int layout, Serializable settings) {
            return insert(resolver, widgetId, ownerUid, page, position, layout, false, settings);
        }
        
        /**
         * Same insert with colour inversion off and no settings.
         */
        public static Uri insert(ContentResolver resolver, long widgetId, int ownerUid,
                int page, int position,  int layout) {
            return insert(resolver, widgetId, ownerUid, page, position, layout, false, null);
        }
        
        /**
         * Forwards to the resolver unchanged; the caller supplies the URI, values and selection.
         */
        public static int update(ContentResolver resolver, Uri uri, ContentValues values,
                String where, String[] selectionArgs) {
            return resolver.update(uri, values, where, selectionArgs);
        }
        
        /**
         * Deletes across the collection by selection and returns the number of rows removed.
         */
        public static final int delete(ContentResolver resolver, String where, String[] selectionArgs) {
            return resolver.delete(CONTENT_URI, where, selectionArgs);
        }
        
        /**
         * Deletes one instance through its item URI with no selection.
         */
        public static final int delete(ContentResolver resolver, Long instantiatedWidgetId) {
            final Uri uri = buildInstantiatedWidgetUri(instantiatedWidgetId);
            return resolver.delete(uri, null, null);
        }
        
        /**
         * Load the current bitmap from the given instantiated widget
         */
        public static Bitmap loadBitmap(ContentResolver resolver, Long instantiatedWidgetId) {
            // Reads only BITMAP of the first row; returns null for a null cursor, no row, an SQL
            // NULL column, or bytes that do not decode.
            final String[] projection = {BITMAP, };
            final Uri uri = buildInstantiatedWidgetUri(instantiatedWidgetId);
            Cursor c = resolver.query(uri, projection, null, null, null);
            if (c != null && c.moveToNext()) {
                final byte[] data = c.getBlob(0);
                Bitmap bitmap = null;
                if (data != null) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                c.close();
                return bitmap;
            }
            if (c != null)
                c.close();
            
            return null;
        }

        /**
         * Returns the stored PNG bytes without decoding, so updateBitmap can compare bytes
         * directly; null when there is no row or the column is NULL.
         */
        public static byte[] loadBitmapInByteArrayFormat(ContentResolver resolver, Long instantiatedWidgetId) {
            final String[] projection = {BITMAP, };
            final Uri uri = buildInstantiatedWidgetUri(instantiatedWidgetId);
            Cursor c = resolver.query(uri, projection, null, null, null);
            if (c != null && c.moveToNext()) {
                final byte[] data = c.getBlob(0);
                c.close();
                return data;
            }
            if (c != null)
                c.close();
            return null;
        }
        
        /**
         * With withCheck, the new bitmap is compressed to PNG and compared byte for byte with the
         * stored bytes, and the method returns 0 without writing when they match. Otherwise, with
         * no stored bitmap, or when the check throws, it writes the new PNG. A return of 0 can
         * therefore mean either skipped or no row matched.
         */
        public static final int updateBitmap(ContentResolver resolver, String instantiatedWidgetId, Bitmap bitmap, boolean withCheck) {
            LogUtils.LOGI("MW_MetaContract", "updateBitmap(): check is " + withCheck);
            if (withCheck) {
                // Long.valueOf sits outside the try, so a non-numeric id throws
                // NumberFormatException from this method instead of being logged.
                final byte[] previousBitmapInByteArrayFormat = loadBitmapInByteArrayFormat(resolver, Long.valueOf(instantiatedWidgetId)); 
                if (previousBitmapInByteArrayFormat != null) {
                    try {
                        final ByteArrayOutputStream os = new ByteArrayOutputStream();
                        bitmap.compress(CompressFormat.PNG, 100, os);
                        final byte[] currentBitmapInByteArrayFormat = os.toByteArray();
                        os.flush();
                        os.close();
                        // Skip the update when the compressed bitmap is unchanged.
                        if (Arrays.equals(currentBitmapInByteArrayFormat, previousBitmapInByteArrayFormat)) {
                            LOGI(TAG, "Bitmap is same.");
                            return 0;
                        }
                    } catch(Exception e) {
                        LOGE(TAG, "updateBitmap() comparing bitmaps occurred error.");
                    }
                }
            }

            LOGI(TAG, "Bitmap is different.");
            final ContentValues values = new ContentValues();
            // The bitmap is compressed again here, so with withCheck a changed bitmap is encoded
            // twice.
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(CompressFormat.PNG, 100, os);
            values.put("bitmap", os.toByteArray());
            // A failure while closing the stream is logged and does not stop the update that
            // follows.
            try {
                os.flush();
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
                LOGE(TAG, "updateBitmap() close steam occurred error.");
            }
            
            // Writes to instantiated_widgets/<id>/bitmap with no selection and returns rows
            // changed.
            return resolver.update(buildBitmapUri(instantiatedWidgetId), values, null, null);
        }
        
        public static final int updateBitmap(ContentResolver resolver, Long instantiatedWidgetId, Bitmap bitmap, boolean withCheck) {
            // Converts the Long with String.valueOf, so the String overload handles the rest.
            return updateBitmap(resolver, String.valueOf(instantiatedWidgetId), bitmap, withCheck);
        }
        
        /**
         * Reads SETTINGS of the first row and deserializes it; returns null when the cursor is
         * null or has no row. The cursor is closed on every path before returning.
         */
        public static Serializable loadSettings(ContentResolver resolver, Long widgetInstanceId) {
            final Serializable settings;
            Cursor c = resolver.query(buildInstantiatedWidgetUri(widgetInstanceId), new String[] {SETTINGS}, null, null, null);
            if (c != null && c.moveToNext()) {
                settings = deserialize( c.getBlob(0) );
            } else {
                settings = null;
            }
            if (c != null)
                c.close();
            
            return settings;
        }
        
        /**
         * Serializes the settings and updates through instantiated_widgets/<id>/settings with no
         * selection.
         */
        public static int updateSettings(ContentResolver resolver, Long instantiatedWidgetId, Serializable settings) {
            final ContentValues values = new ContentValues();
            values.put(SETTINGS, serialize(settings));
            final Uri uri = buildInstantiatedWidgetUri(instantiatedWidgetId).buildUpon().appendEncodedPath(SETTINGS).build();
            return resolver.update(uri, values, null, null);
        }
        
        /**
         * Reads UPDATE_INTERVAL of the first row; returns 0 when the cursor is null or the row is
         * missing.
         */
        public static Long loadUpdateInterval(ContentResolver resolver, Long instantiatedWidgetId) {
            final String[] projection = {UPDATE_INTERVAL, };
            final Uri uri = buildInstantiatedWidgetUri(instantiatedWidgetId);
            Cursor c = resolver.query(uri, projection, null, null, null);
            Long updateInterval = 0L;
            if (c != null && c.moveToNext()) {
                updateInterval = c.getLong(0);
                c.close();
                return updateInterval;
            }
            if (c != null)
                c.close();
            
            return updateInterval;
        }
        
        /**
         * Updates through the sub-URI instantiated_widgets/<id>/update_interval.
         */
        public static int updateUpdateInterval(ContentResolver resolver, Long instantiatedWidgetId, Long updateInterval) {
            final ContentValues values = new ContentValues();
            values.put(UPDATE_INTERVAL, updateInterval);
            final Uri uri = buildInstantiatedWidgetUri(instantiatedWidgetId).buildUpon().appendEncodedPath(UPDATE_INTERVAL).build();
            return resolver.update(uri, values, null, null);
        }
        
        /**
         * Both columns go in one ContentValues and one update call, sent to the settings sub-URI,
         * so they change in a single provider operation.
         */
        public static int updateSettingsAndUpdateInterval(ContentResolver resolver,
                Long instantiatedWidgetId, Serializable settings, Long updateInterval) {
            final ContentValues values = new ContentValues();
            values.put(SETTINGS, serialize(settings));
            values.put(UPDATE_INTERVAL, updateInterval);
            final Uri uri = buildInstantiatedWidgetUri(instantiatedWidgetId).buildUpon().appendEncodedPath(SETTINGS).build();
            return resolver.update(uri, values, null, null);
        }
        
        /**
         * Writes NEXT_UPDATE through the next_update sub-URI; the id is the string form.
         */
        public static int updateNextUpdate(ContentResolver resolver, String instantiatedWidgetId, Long nextUpdate) {
            final ContentValues values = new ContentValues();
            values.put(NEXT_UPDATE, nextUpdate);
            return resolver.update(buildNextUpdateUri(instantiatedWidgetId), values, null, null);
        }
        
        /**
         * Queries the is_color_inverted sub-URI; non-zero means inverted, and a null cursor or
         * missing row gives false.
         */
        public static boolean isColorInverted(ContentResolver resolver, String instantiatedWidgetId) {
            final Uri uri = buildInstantiatedWidgetUri(instantiatedWidgetId).buildUpon().appendPath(IS_COLOR_INVERTED).build();
            boolean isColorInverted = false; 
            Cursor c = resolver.query(uri, new String[]{IS_COLOR_INVERTED}, null, null, null);
            if (c != null && c.moveToNext()) {
                isColorInverted = c.getInt(0) != 0;
            }
            if (c != null)
                c.close();
            return isColorInverted;
        }
        
        /**
         * Writes the flag as a Boolean through the same is_color_inverted sub-URI used for
         * reading.
         */
        public static int setColorInverted(ContentResolver resolver, String instantiatedWidgetId, boolean inverted) {
            final Uri uri = buildInstantiatedWidgetUri(instantiatedWidgetId).buildUpon().appendPath(IS_COLOR_INVERTED).build();
            final ContentValues values = new ContentValues();
            values.put(IS_COLOR_INVERTED, inverted);
            return resolver.update(uri, values, null, null);
        }
        
        /**
         * Wraps a cursor over instance rows; the iterator builds one Entity per row.
         */
        public static EntityIterator newEntityIterator(Cursor cursor) {
            return new EntityIteratorImpl(cursor);
        }
        
        /**
         * Copies whichever widget-type and instance columns the cursor holds, so it also works on
         * a cursor joining instances with their widget rows.
         */
        private static class EntityIteratorImpl extends CursorEntityIterator {
            public EntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }
            
            @Override
            public android.content.Entity getEntityAndIncrementCursor(Cursor cursor)
                    throws RemoteException {
                // Each IfPresent helper skips columns absent from the cursor or NULL in this row,
                // so any projection yields an Entity with just the columns present.
                final ContentValues values = new ContentValues();
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, WidgetColumns.OWNER_UID);
                DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, Widgets.NAME);
                DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, Widgets.DATASOURCE_NAME);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, Widgets.SUPPORTED_LAYOUTS);
                DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, Widgets.DEFAULT_UPDATE_INTERVAL);
                cursorBlobToContentValuesIfPresent(cursor, values, Widgets.DEFAULT_SETTINGS);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, Widgets.IS_CONFIGURABLE);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, Widgets.CONFIGURE_ON_INSTANTIATION);
                
                // ID here is InstantiatedWidgetColumns.ID ("instance_id"), read as a string like
                // WIDGET_ID.
                DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, ID);
                DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, WIDGET_ID);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, WidgetColumns.OWNER_UID);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, InstantiatedWidgets.PAGE);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, InstantiatedWidgets.POSITION);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, InstantiatedWidgets.LAYOUT);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, InstantiatedWidgets.IS_COLOR_INVERTED);
                DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, InstantiatedWidgets.UPDATE_INTERVAL);
                DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, InstantiatedWidgets.LAST_UPDATE);
                DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, InstantiatedWidgets.NEXT_UPDATE);
                // SETTINGS and BITMAP are copied as raw bytes; nothing is deserialized or decoded
                // here.
                int i = cursor.getColumnIndex(InstantiatedWidgets.SETTINGS);
                if (i != -1 && !cursor.isNull(i)) {
                    values.put(InstantiatedWidgets.SETTINGS, cursor.getBlob(i));
                }
                i = cursor.getColumnIndex(InstantiatedWidgets.BITMAP);
                if (i != -1 && !cursor.isNull(i)) {
                    values.put(InstantiatedWidgets.BITMAP, cursor.getBlob(i));
                }
                
                // ICON is copied only when the cursor carries the widget-type column, as it does
                // when joined with widgets.
                i = cursor.getColumnIndex(Widgets.ICON);
                if (i != -1 && !cursor.isNull(i)) {
                    values.put(Widgets.ICON, cursor.getBlob(i));
                }
                
                // Moves to the next row before returning, so each call yields the following row.
                cursor.moveToNext();
                
                return new Entity(values);
            }
        }
        
        /**
         * Add if the value is not null in the cursor to the contentValues given on param.
         */
        public static void cursorBlobToContentValuesIfPresent(final Cursor cursor, final ContentValues values,
                final String column) {
            // getColumnIndex returns -1 for a column not in the cursor; that case and an SQL NULL
            // both leave the key out of values.
            final int index = cursor.getColumnIndex(column);
            if (index != -1 && !cursor.isNull(index)) {
                values.put(column, cursor.getBlob(index));
            }
        }
    }
    
    /**
     * Widget types registered by client processes, keyed by widget_id and owned by the registering
     * uid.
     */
    public static final class Widgets implements BaseColumns, WidgetColumns, TimestampsColumns {
        /**
         * Resolves to "vnd.android.cursor.dir/vnd.meta.widget"; CONTENT_ITEM_TYPE uses the item
         * prefix.
         */
        public static final String CONTENT_TYPE =
                sCursorDir + "/" + sMimeTypeWidget;
        
        public static final String CONTENT_ITEM_TYPE =
                sCursorItem + "/" + sMimeTypeWidget;
        
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(sPathWidgets).build();
        
        private Widgets() {}
        
        public static Uri buildWidgetUri(String widgetId) {
            return CONTENT_URI.buildUpon().appendPath(widgetId).build();
        }
        
        /**
         * Segments are [widgets, <id>, ...], so the widget id is at index 1.
         */
        public static String getWidgetId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
        
        /**
         * Queries all widget types with the caller's selection and no sort order.
         */
        public static final Cursor query(ContentResolver resolver, String[] projection,
                String selection, String[] selectionArgs) {
            return resolver.query(CONTENT_URI, projection, selection, selectionArgs, null);
        }
        
        /**
         * Returns a cursor to the instantiated widget table containing instantiated widgets of the given widget id.
         * 
         * @param resolver a content resolver. Must not be null.
         * @param widgetId may not be null. 
         */
        public static Cursor queryInstantiated(ContentResolver resolver, Long widgetId) {
            return queryInstantiated(resolver, widgetId, null);
        }
        
        public static Cursor queryInstantiated(ContentResolver resolver, Long widgetId, String[] projection) {
            final String widgetIdAsString = String.valueOf(widgetId);
            final Uri uri = buildWidgetUri(widgetIdAsString).buildUpon().appendPath("instantiated").build();
            return resolver.query(uri, projection, null, null, null);
        }
        
        /**
         * Builds one row from the Widget with the caller's uid as owner and equal created_at and
         * updated_at values. Default settings and icon are added only when present, the icon
         * compressed to PNG.
         */
        public static final Uri insert(ContentResolver resolver, Widget widget) {
            final ContentValues values = new ContentValues();
            values.put(Widgets.ID, widget.getId());
            values.put(Widgets.NAME, widget.getName());
            values.put(Widgets.DATASOURCE_NAME, widget.getDatasourceName());
            values.put(Widgets.DESCRIPTION, widget.getDescription());
            values.put(Widgets.SUPPORTED_LAYOUTS, widget.getSupportedLayouts());
            values.put(Widgets.OWNER_UID, Binder.getCallingUid());
            long now = System.currentTimeMillis();
            values.put("created_at", now);
            values.put("updated_at", now);
            values.put(Widgets.IS_SUPPORTED, widget.isSupported());
            values.put(Widgets.DEFAULT_UPDATE_INTERVAL, widget.defaultUpdateInterval());
            if (widget.defaultSettings() != null) {
                values.put(Widgets.DEFAULT_SETTINGS, serialize( widget.defaultSettings()) );
            }
            if (widget.getIcon() != null) {
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                widget.getIcon().compress(CompressFormat.PNG, 100, os);
                values.put(ICON, os.toByteArray());
            }
            values.put(Widgets.IS_CONFIGURABLE, widget.isConfigurable());
            values.put(Widgets.CONFIGURE_ON_INSTANTIATION, widget.configureOnInstantiation());
            
            return resolver.insert(CONTENT_URI, values);
        }
        
        /**
         * Updates the widget only where both the id and owner_uid match the calling uid, e.g. id 5
         * from uid 10123 uses args ["5","10123"]. IS_SUPPORTED, DEFAULT_UPDATE_INTERVAL,
         * DEFAULT_SETTINGS and created_at are not written.
         */
        public static final int update(ContentResolver resolver, Widget widget) {
            final ContentValues values = new ContentValues();
            values.put(Widgets.ID, widget.getId());
            values.put(Widgets.NAME, widget.getName());
            values.put(Widgets.DATASOURCE_NAME, widget.getDatasourceName());
            values.put(Widgets.DESCRIPTION, widget.getDescription());
            values.put(Widgets.SUPPORTED_LAYOUTS, widget.getSupportedLayouts());
            // Read once so the stored owner and the selection argument agree.
            int uid = Binder.getCallingUid();
            values.put(Widgets.OWNER_UID, uid);
            long now = System.currentTimeMillis();
            values.put("updated_at", now);
            values.put(Widgets.IS_CONFIGURABLE, widget.isConfigurable());
            values.put(Widgets.CONFIGURE_ON_INSTANTIATION, widget.configureOnInstantiation());
            
            if (widget.getIcon() != null && widget.getIcon() != null) {
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                widget.getIcon().compress(CompressFormat.PNG, 100, os);
                values.put(ICON, os.toByteArray());
            }
            
            return resolver.update(buildWidgetUri(Long.toString(widget.getId())),
                    values,
                    Widgets.ID + "=? AND " + Widgets.OWNER_UID + "=?",
                    new String[] {
                        Long.toString(widget.getId()),
                        String.valueOf(uid),
                    });
        }
        
        /**
         * Removes every widget type owned by the uid, e.g. uid 10123 gives "owner_uid=?" with
         * ["10123"]; returns the number of rows deleted.
         */
        public static int deleteByUid(ContentResolver resolver, int uid) {
            final String selection = Widgets.OWNER_UID + "=?";
            final String[] selectionArgs = {Integer.toString(uid), };
            return resolver.delete(CONTENT_URI, selection, selectionArgs);
        }
        
        /**
         * Wraps a cursor over widget rows; each iteration yields one Entity.
         */
        public static EntityIterator newEntityIterator(Cursor cursor) {
            return new EntityIteratorImpl(cursor);
        }
        
        /**
         * Copies every widget column present in the cursor, with DEFAULT_SETTINGS and ICON as raw
         * bytes.
         */
        private static class EntityIteratorImpl extends CursorEntityIterator {
            public EntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }
            
            @Override
            public android.content.Entity getEntityAndIncrementCursor(Cursor cursor)
                    throws RemoteException {
                final ContentValues values = new ContentValues();
                DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, Widgets.ID);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, Widgets.OWNER_UID);
                DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, Widgets.NAME);
                DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, Widgets.DATASOURCE_NAME);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, Widgets.SUPPORTED_LAYOUTS);
                DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, Widgets.DEFAULT_UPDATE_INTERVAL);
                cursorBlobToContentValuesIfPresent(cursor, values, Widgets.DEFAULT_SETTINGS);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, Widgets.IS_CONFIGURABLE);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, Widgets.CONFIGURE_ON_INSTANTIATION);
                cursorBlobToContentValuesIfPresent(cursor, values, Widgets.ICON);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, Widgets.IS_SUPPORTED);
                // Moves to the next row before returning, so the following call reads the next
                // widget.
                cursor.moveToNext();
                
                return new Entity(values);
            }
        }
        
        /**
         * Add if the value is not null in the cursor to the contentValues given on param.
         */
        public static void cursorBlobToContentValuesIfPresent(final Cursor cursor, final ContentValues values,
                final String column) {
            // Shared blob-copy helper: the Watches iterator calls it too; a missing column (-1) or
            // an SQL NULL adds nothing.
            final int index = cursor.getColumnIndex(column);
            if (index != -1 && !cursor.isNull(index)) {
                values.put(column, cursor.getBlob(index));
            }
        }
    }
    
    /**
     * Watches known to the app, keyed by Bluetooth address, with their version and device-type
     * Packets stored as serialized BLOBs.
     */
    public static final class Watches implements BaseColumns, WatchColumns, TimestampsColumns {
        /**
         * Resolves to "vnd.android.cursor.dir/vnd.meta.watch"; CONTENT_ITEM_TYPE uses the item
         * prefix.
         */
        public static final String CONTENT_TYPE =
                sCursorDir + "/" + sMimeTypeWatch;
        
        public static final String CONTENT_ITEM_TYPE =
                sCursorItem + "/" + sMimeTypeWatch;
        
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(sPathWatches).build();
        
        private Watches() {}
        
        /**
         * appendPath percent-encodes the colons of an address like 00:11:22:33:44:55, and
         * getPathSegments decodes them, so getWatchAddress gets back the original string.
         */
        public static Uri buildWatchUri(String address) {
            return CONTENT_URI.buildUpon().appendPath(address).build();
        }
        
        /**
         * Segments are [watches, <address>], so the address is at index 1.
         */
        public static String getWatchAddress(Uri uri) {
            return uri.getPathSegments().get(1);
        }
        
        /**
         * Queries all watches with the caller's selection and no sort order.
         */
        public static final Cursor query(ContentResolver resolver, String[] projection,
                String selection, String[] selectionArgs) {
            return resolver.query(CONTENT_URI, projection, selection, selectionArgs, null);
        }
        
        /**
         * Matches by selection on the collection URI, not the item URI, with the address as the
         * only argument.
         */
        public static final Cursor query(ContentResolver resolver, String watchAddress) {
            return query(resolver, null, ADDRESS+" = ?", new String[]{watchAddress});
        }
        
        /**
         * Insert a row into watch table.
         */
        public static final Uri insert(ContentResolver resolver, Watch watch) {
            final ContentValues values = new ContentValues();
            // ADDRESS is stored in the row and is also the key that update and the other helpers
            // use to build the item URI.
            values.put(ADDRESS, watch.getAddress());
            values.put(NAME, watch.getName());
            values.put(BLUETOOTH_TYPE, watch.getBluetoothType());
            values.put(DEVICE_TYPE, watch.getDeviceType());
            values.put(VERSION_INFO, watch.getVersionInfo());
            values.put(CONNECTION_STATE, watch.getConnectionState());
            values.put(BOND_STATE, watch.getBondState());
            values.put(MODE, watch.getMode());
            
            return resolver.insert(CONTENT_URI, values);
        }
        
        /**
         * Update a row in watch table with the given device address.
         */
        public static final int update(ContentResolver resolver, Watch watch) {
            // Addresses the row through the watch's own address URI with no selection; ADDRESS is
            // rewritten with that same value.
            final ContentValues values = new ContentValues();
            values.put(ADDRESS, watch.getAddress());
            values.put(NAME, watch.getName());
            values.put(BLUETOOTH_TYPE, watch.getBluetoothType());
            values.put(DEVICE_TYPE, watch.getDeviceType());
            values.put(VERSION_INFO, watch.getVersionInfo());
            values.put(CONNECTION_STATE, watch.getConnectionState());
            values.put(BOND_STATE, watch.getBondState());
            values.put(MODE, watch.getMode());
            
            return resolver.update(buildWatchUri(watch.getAddress()), values, null, null);
        }
        
        /**
         * Update rows in watch table with the given ContentValues, without a where clause.
         */
        protected static final int update(ContentResolver resolver, ContentValues values) {
            return resolver.update(CONTENT_URI, values, null, null);
        }
        
        /**
         * Stores the serialized Packet in DEVICE_TYPE of the addressed watch and returns rows
         * changed.
         */
        public static int updateDeviceType(ContentResolver resolver, String watchAddress, Packet types) {
            final ContentValues values = new ContentValues();
            values.put(DEVICE_TYPE, serialize(types));
            
            return resolver.update(buildWatchUri(watchAddress), values, null, null);
        }
        
        /**
         * Stores the serialized Packet that getFirmwareVersion and getBuildVersion later read back
         * from VERSION_INFO.
         */
        public static int updateVersionInfo(ContentResolver resolver, String watchAddress, Packet versions) {
            final ContentValues values = new ContentValues();
            values.put(VERSION_INFO, serialize(versions));
            
            return resolver.update(buildWatchUri(watchAddress), values, null, null);
        }
        
        /**
         * Get a Packet in the watches table and look at its options.
         * 
         * @param watchAddress address of the watch in colon-hexadecimal format.
         * @return null, no watch type is parsed.
         */
        public static String getWatchType(ContentResolver resolver, String watchAddress) {
            final Uri uri = buildWatchUri(watchAddress);
            // Reads VERSION_INFO of the addressed watch; the cursor is closed right after the blob
            // is read.
            final Cursor c = resolver.query(uri, new String[] {WatchColumns.VERSION_INFO}, null, null, null);
            if (c != null && c.moveToNext()) {
                final Serializable packet = deserialize(c.getBlob(0));
                c.close();
                if (packet != null) {
                    final Packet versionPacket = (Packet) packet;
                    switch (versionPacket.getOptions()) {
                    }
                }
            }
            // The isClosed check stops a second close after the read path has already closed the
            // cursor, while still closing it when no row was found.
            if (c != null && !c.isClosed())
                c.close();
            
            return null;
        }
        
        /**
         * Get a Packet in the watches table and return its firmware version, the format is MAJOR.MINOR.REV
         * or null if no version info is stored.
         * 
         * @param watchAddress address of the watch in colon-hexadecimal format.
         * @return the firmware version.
         */
        public static String getFirmwareVersion(ContentResolver resolver, String watchAddress) {
            String firmwareVersion = null;
            final Uri uri = buildWatchUri(watchAddress);
            final Cursor c = resolver.query(uri, new String[] {VERSION_INFO}, null, null, null);
            if (c != null && c.moveToNext()) {
                // The cursor is closed as soon as the blob is read, before the payload is parsed.
                final Serializable packet = deserialize(c.getBlob(0));
                c.close();
                if (packet != null) {
                    byte[] payload = ((Packet) packet).getPayload();
                    // Payload bytes 6, 7 and 8 are formatted as decimal numbers, e.g. 1, 2, 15
                    // gives "1.2.15". Java bytes are signed, so a value above 127 prints as
                    // negative, and a payload shorter than 9 bytes throws
                    // ArrayIndexOutOfBoundsException.
                    firmwareVersion = String.format("%d.%d.%d", payload[6], payload[7], payload[8]);
                }
            }
            if (c != null && !c.isClosed())
                c.close();
            
            return firmwareVersion;
        }
        
        public static String getBuildVersion(ContentResolver resolver, String watchAddress) {
            // Number of leading payload bytes copied into the build string.
            int count = 6;
            String buildVersion = "";
            
            final Uri uri = buildWatchUri(watchAddress);
            final Cursor c = resolver.query(uri, new String[] {VERSION_INFO}, null, null, null);
            if (c != null && c.moveToNext()) {
                final Serializable packet = deserialize(c.getBlob(0));
                c.close();
                if (packet != null) {
                    byte[] payload = ((Packet) packet).getPayload();
                    // If byte 3 is not the character '0', its character is put first and the byte
                    // is set to '0' in the array. E.g. payload starting "ABC5EF" gives "5", then
                    // the loop appends "ABC0EF", producing "5ABC0EF".
                    if ((char)payload[3] != '0') {
                        buildVersion += (char)payload[3];
                        payload[3] = '0';
                    }
                    // Each of the first six bytes becomes one char; the payload must hold at least
                    // six bytes.
                    for (int i = 0; i < count; i++) {
                        buildVersion +=  (char)payload[i];
                    }
                }
            }
            if (c != null && !c.isClosed())
                c.close();
            // An empty result, from a null cursor, no row or a null packet, is reported as null
            // rather than "".
            return buildVersion.equals("") ? null : buildVersion;
        }
        
        /**
         * Wraps a cursor over watch rows; each iteration yields one Entity.
         */
        public static EntityIterator newEntityIterator(Cursor cursor) {
            return new EntityIteratorImpl(cursor);
        }
        
        private static class EntityIteratorImpl extends CursorEntityIterator {
            public EntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }
            
            @Override
            public android.content.Entity getEntityAndIncrementCursor(Cursor cursor)
                    throws RemoteException {
                
                // Copies the watch columns present in the cursor; the Packet BLOBs go in as raw
                // bytes through the Widgets helper, and both timestamps as longs.
                final ContentValues values = new ContentValues();
                DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, ADDRESS);
                DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, NAME);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, BLUETOOTH_TYPE);
                Widgets.cursorBlobToContentValuesIfPresent(cursor, values, DEVICE_TYPE);
                Widgets.cursorBlobToContentValuesIfPresent(cursor, values, VERSION_INFO);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, CONNECTION_STATE);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, BOND_STATE);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, MODE);
                DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "updated_at");
                DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "created_at");
                
                // Moves to the next row before returning, so the following call reads the next
                // watch.
                cursor.moveToNext();
                
                return new Entity(values);
            }
        }
    }
}
