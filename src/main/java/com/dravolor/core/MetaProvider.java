/*
 * Exposes a SQLite store of watches, widgets, placed widget instances, notifications, arrived
 * notifications, watch and phone-app settings and battery status as an Android content provider
 * under one authority. Each incoming URI is turned into an integer code by a static UriMatcher.
 * buildSimpleSelection turns most codes into a table plus a row filter that query, update and
 * delete share. Inserts are dispatched per code. A widget instance is only stored after a free
 * screen slot is found, and missing values are filled from its widget's defaults. Successful
 * writes notify resolver observers, and several also send broadcast intents; deleting the base URI
 * wipes the database and swaps in a new open helper.
 */
package com.dravolor.core;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;

import com.dravolor.core.MetaContract.ArrivedNotifications;
import com.dravolor.core.MetaContract.InstantiatedWidgets;
import com.dravolor.core.MetaContract.Notifications;
import com.dravolor.core.MetaContract.PhoneAppSettings;
import com.dravolor.core.MetaContract.WatchSettings;
import com.dravolor.core.MetaContract.Watches;
import com.dravolor.core.MetaContract.Widgets;
import com.dravolor.util.LogUtils;
import com.dravolor.util.SelectionBuilder;
import com.dravolor.util.WidgetUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class MetaProvider extends ContentProvider {
    private static final String TAG = LogUtils.makeLogTag(MetaProvider.class);

    /**
     * Every database access goes through this helper. It is not final because deleteDatabase
     * replaces it with a fresh instance after removing the database file.
     */
    private SQLiteOpenHelper mOpenHelper;
    /**
     * Used for every notifyChange call, so observers of the affected URIs re-query after a
     * successful write.
     */
    private ContentResolver mContextResolver;
    /**
     * Kept from onCreate and used to send each broadcast this provider emits.
     */
    private Context mContext;

    /**
     * The route codes below are compile-time constants, so they already hold their values when
     * this initializer runs, even though they are declared after it.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Route codes are grouped by hundreds per resource, with sub-paths of one item numbered upward
     * from its single-item code. They only matter inside this class, where getType,
     * buildSimpleSelection, insert, delete and update switch on them.
     */
    private static final int WATCHES = 100;
    private static final int WATCHES_ID = 101;
    private static final int WIDGETS = 200;
    private static final int WIDGETS_ID = 201;
    private static final int WIDGETS_ID_INSTANTIATED = 202;
    private static final int INSTANTIATED_WIDGETS = 300;
    private static final int INSTANTIATED_WIDGETS_ID = 301;
    private static final int INSTANTIATED_WIDGETS_ID_SETTINGS = 302;
    private static final int INSTANTIATED_WIDGETS_ID_IS_COLOR_INVERTED = 303;
    private static final int INSTANTIATED_WIDGETS_ID_UPDATE_INTERVAL = 304;
    private static final int INSTANTIATED_WIDGETS_ID_LAST_UPDATE = 305;
    private static final int INSTANTIATED_WIDGETS_ID_NEXT_UPDATE = 306;
    private static final int INSTANTIATED_WIDGETS_ID_BITMAP = 307;
    private static final int NOTIFICATIONS = 400;
    private static final int NOTIFICATIONS_ID = 401;
    private static final int NOTIFICATIONS_ID_SUPPORTED = 402;
    private static final int NOTIFICATIONS_ID_ENABLED = 403;
    private static final int NOTIFICATIONS_ID_CONFIGURE_TO_ENABLE = 404;
    private static final int NOTIFICATIONS_ID_SETTINGS = 405;
    private static final int NOTIFICATIONS_ID_ARRIVED = 406;
    private static final int NOTIFICATIONS_ID_ARRIVED_BITMAP = 407;
    private static final int ARRIVED_NOTIFICATIONS = 500;
    private static final int ARRIVED_NOTIFICATIONS_ID = 501;
    private static final int ARRIVED_NOTIFICATIONS_ID_BITMAP = 502;
    private static final int WATCH_SETTINGS = 600;
    private static final int WATCH_SETTINGS_ID = 601;
    private static final int PHONE_APP_SETTINGS = 700;
    private static final int PHONE_APP_SETTINGS_ID = 701;
    private static final int BATTERY_STATUS = 800;

    /**
     * Binder.getCallingUid gives the uid of the process behind the IPC call being served. Outside
     * a binder transaction it gives this process's own uid. Rows of widgets, instances and
     * notifications are filtered or stamped with it, so each caller sees and creates its own.
     */
    private static int getOwnerUid() {
        return Binder.getCallingUid();
    }

	@Override
	public boolean onCreate() {
		// The framework calls onCreate before any other provider method, so the fields set here
		// are ready for query, insert, update and delete.
		mContext = getContext();
        assert (mContext != null);

		mContextResolver = mContext.getContentResolver();

		// The helper does not open the database here; the file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new MetaDatabase(mContext);

        // Returning true tells the framework the provider loaded.
        return true;
	}    

    /**
     * A "*" matches exactly one path segment of any text. Each deeper path, such as an instance's
     * bitmap, therefore needs its own entry and does not fall into the shorter pattern.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.dravolor.mwm";

        matcher.addURI(authority, "watches", WATCHES);
        matcher.addURI(authority, "watches/*", WATCHES_ID);
        matcher.addURI(authority, "widgets", WIDGETS);
        matcher.addURI(authority, "widgets/*", WIDGETS_ID);
        matcher.addURI(authority, "widgets/*/instantiated", 
                WIDGETS_ID_INSTANTIATED);

        matcher.addURI(authority, "instantiated_widgets", 
                INSTANTIATED_WIDGETS);
        matcher.addURI(authority, "instantiated_widgets/*", 
                INSTANTIATED_WIDGETS_ID);
        matcher.addURI(authority, 
                "instantiated_widgets/*/is_color_inverted", 
                INSTANTIATED_WIDGETS_ID_IS_COLOR_INVERTED);
        matcher.addURI(authority, 
                "instantiated_widgets/*/settings", 
                INSTANTIATED_WIDGETS_ID_SETTINGS);
        matcher.addURI(authority, 
                "instantiated_widgets/*/update_interval", 
                INSTANTIATED_WIDGETS_ID_UPDATE_INTERVAL);
        matcher.addURI(authority, 
                "instantiated_widgets/*/last_update", 
                INSTANTIATED_WIDGETS_ID_LAST_UPDATE);
        matcher.addURI(authority, 
                "instantiated_widgets/*/next_update", 
                INSTANTIATED_WIDGETS_ID_NEXT_UPDATE);
        matcher.addURI(authority, 
                "instantiated_widgets/*/bitmap", 
                INSTANTIATED_WIDGETS_ID_BITMAP);

        matcher.addURI(authority, "notifications", NOTIFICATIONS);
        matcher.addURI(authority, "notifications/*", NOTIFICATIONS_ID);
        matcher.addURI(authority, 
                "notifications/*/supported",
                NOTIFICATIONS_ID_SUPPORTED);
        matcher.addURI(authority, 
                "notifications/*/enabled",
                NOTIFICATIONS_ID_ENABLED);
        matcher.addURI(authority, 
                "notifications/*/configure_to_enable",
                NOTIFICATIONS_ID_CONFIGURE_TO_ENABLE);
        matcher.addURI(authority, 
                "notifications/*/settings",
                NOTIFICATIONS_ID_SETTINGS);
        matcher.addURI(authority, 
                "notifications/*/arrived",
                NOTIFICATIONS_ID_ARRIVED);
        matcher.addURI(authority, 
                "notifications/*/arrived/bitmap",
                NOTIFICATIONS_ID_ARRIVED_BITMAP);

        matcher.addURI(authority, "arrived_notifications", 
                ARRIVED_NOTIFICATIONS);
        matcher.addURI(authority, 
                "arrived_notifications/*", 
                ARRIVED_NOTIFICATIONS_ID);
        matcher.addURI(authority, 
                "arrived_notifications/*/bitmap", 
                ARRIVED_NOTIFICATIONS_ID_BITMAP);

        matcher.addURI(authority, "settings/watch", WATCH_SETTINGS);
        matcher.addURI(authority, "settings/watch/*", WATCH_SETTINGS_ID);

        matcher.addURI(authority, "settings/phone_app", PHONE_APP_SETTINGS);
        matcher.addURI(authority, "settings/phone_app/*", PHONE_APP_SETTINGS_ID);

        matcher.addURI(authority, "battery_status", BATTERY_STATUS);

        return matcher;
    }

    /**
     * Only watch, widget and widget-instance routes report a MIME type. An instance's bitmap path
     * reports the same single-item type as the instance itself, and every other route, including
     * settings and notifications, throws.
     */
    @Override
    public String getType(Uri uri)  {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case WATCHES: {
                return "vnd.android.cursor.dir/vnd.meta.watch";
            }
            case WATCHES_ID: {
                return "vnd.android.cursor.item/vnd.meta.watch";
            }
            case WIDGETS: {
                return "vnd.android.cursor.dir/vnd.meta.widget";
            }
            case WIDGETS_ID: {
                return "vnd.android.cursor.item/vnd.meta.widget";
            }
            case INSTANTIATED_WIDGETS: {
                return "vnd.android.cursor.dir/vnd.meta.instantiated_widget";
            }
            case INSTANTIATED_WIDGETS_ID:
            case INSTANTIATED_WIDGETS_ID_BITMAP: {
                return "vnd.android.cursor.item/vnd.meta.instantiated_widget";
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /**
     * Returns a builder holding the table for the route plus any filter taken from the path, and
     * callers then append their own selection to it. For example, "watches/<address>" selects from
     * watches where address equals that segment. Routes with no case here, and the notification
     * sub-paths listed at the end, throw UnsupportedOperationException.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case WATCHES: {
                return builder.table("watches");
            }
            case WATCHES_ID: {
                String watchId = Watches.getWatchAddress(uri);
                return builder.table("watches")
                        .where("address=?", watchId);
            }

            case WIDGETS: {
                return builder.table("widgets");
            }
            case WIDGETS_ID: {
                String widgetId = Widgets.getWidgetId(uri);
                return builder.table("widgets")
                        .where("widget_id=?", widgetId);
            }
            // Lists the instances of one widget, limited to those owned by the calling uid.
            case WIDGETS_ID_INSTANTIATED: {
                String widgetId = Widgets.getWidgetId(uri);
                String ownerUid = String.valueOf(getOwnerUid());
                return builder.table("instantiated_widgets")
                        .where("widget_id=? AND owner_uid=?", widgetId, ownerUid);
            }

            // The LEFT OUTER JOIN keeps instances whose widget row is missing, with the widget
            // columns null. _id and owner_uid are mapped to instantiated_widgets so projections
            // naming them resolve to that side of the join.
            case INSTANTIATED_WIDGETS: {
                return builder.table("instantiated_widgets LEFT OUTER JOIN widgets USING (widget_id, owner_uid)")
                        .mapToTable("_id", "instantiated_widgets")
                        .mapToTable("owner_uid", "instantiated_widgets");
            }
            // Every sub-path of an instance addresses the same row by instance_id. The sub-path
            // only changes what update does around the write: stamping times for the bitmap, and
            // which broadcast is sent.
            case INSTANTIATED_WIDGETS_ID:
            case INSTANTIATED_WIDGETS_ID_SETTINGS:
            case INSTANTIATED_WIDGETS_ID_UPDATE_INTERVAL:
            case INSTANTIATED_WIDGETS_ID_IS_COLOR_INVERTED:
            case INSTANTIATED_WIDGETS_ID_BITMAP:
            case INSTANTIATED_WIDGETS_ID_LAST_UPDATE:
            case INSTANTIATED_WIDGETS_ID_NEXT_UPDATE: {
                String id = InstantiatedWidgets.getInstantiatedWidgetId(uri);
                return builder.table("instantiated_widgets")
                        .where("instance_id=?", id);
            }

            case NOTIFICATIONS: {
                return builder.table("notifications");
            }

            // A single notification is matched by id and by the caller's uid, so one notification
            // id can exist separately for different owners.
            case NOTIFICATIONS_ID: {
                String id = Notifications.getId(uri);
                String ownerUid = String.valueOf(getOwnerUid());
                return builder.table("notifications")
                        .where("notification_id=? AND owner_uid=?", id, ownerUid);
            }

            case WATCH_SETTINGS: {
                return builder.table("watch_settings");
            }

            case WATCH_SETTINGS_ID: {
                String id = WatchSettings.getId(uri);
                return builder.table("watch_settings")
                        .where("key=?", id);
            }

            case PHONE_APP_SETTINGS: {
                return builder.table("phone_app_settings");
            }

            case PHONE_APP_SETTINGS_ID: {
                String id = PhoneAppSettings.getId(uri);
                return builder.table("phone_app_settings")
                        .where("key=?", id);
            }

            // An arrived entry is joined to its notification on both notification_id and
            // owner_uid, so notification columns come only from the same owner's row.
            case ARRIVED_NOTIFICATIONS_ID: {
                String id = ArrivedNotifications.getId(uri);
                return builder.table("arrived_notifications LEFT OUTER JOIN notifications USING (notification_id, owner_uid)")
                        .where("arrived_notification_id=?", id);
            }

            case BATTERY_STATUS: {
                return builder.table("battery_status");
            }


            // These codes are matched but share the unknown-URI failure, so query, update and
            // delete reject them. insert handles NOTIFICATIONS_ID_ARRIVED_BITMAP on its own path.
            case NOTIFICATIONS_ID_SETTINGS:
            case NOTIFICATIONS_ID_ARRIVED:
            case NOTIFICATIONS_ID_ARRIVED_BITMAP:
            case NOTIFICATIONS_ID_SUPPORTED:
            case NOTIFICATIONS_ID_CONFIGURE_TO_ENABLE:
            case NOTIFICATIONS_ID_ENABLED:
            case ARRIVED_NOTIFICATIONS_ID_BITMAP:
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        LogUtils.LOGV(TAG, "query(uri=" + uri + ", projection="+ Arrays.toString(projection) + ")");

        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();          
        final SelectionBuilder builder = buildSimpleSelection(uri);
        // The caller's selection and arguments are added to the route's own filter before the
        // query runs on the readable database.
        return builder.where (selection, selectionArgs).query(db, projection,
                sortOrder);
    }

    /**
     * Runs one query per requested quadrant of the given page and merges the results, so getCount
     * is the number of instance rows occupying any of the chosen cells. For example, topLeft and
     * topRight on page 2 query with ("2","0") and ("2","1"). The queries are not limited to one
     * owner. The caller must close the result, which also closes the merged cursors.
     */
    private static MergeCursor mergeCursorFromPositions(SQLiteDatabase db, int page, 
            boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
        List<Cursor> cursors = new ArrayList<Cursor>();

        // Positions: 0 top left, 1 top right, 2 bottom left, 3 bottom right
        String pageVal = Integer.toString(page);
        if (topLeft) {
            Cursor tl = db.query("instantiated_widgets", null, 
                    "page=? AND position=?", 
                    new String[] { pageVal, Integer.toString(0) }, null, null, null);
            cursors.add(tl);
        }

        if (topRight) {
            Cursor tr = db.query("instantiated_widgets", null, 
                    "page=? AND position=?", 
                    new String[] { pageVal, Integer.toString(1) }, null, null, null);
            cursors.add(tr);
        }

        if (bottomLeft) {
            Cursor bl = db.query("instantiated_widgets", null, 
                    "page=? AND position=?", 
                    new String[] { pageVal, Integer.toString(2) }, null, null, null);
            cursors.add(bl);
        }

        if (bottomRight) {
            Cursor br = db.query("instantiated_widgets", null, 
                    "page=? AND position=?", 
                    new String[] { pageVal, Integer.toString(3) }, null, null, null);
            cursors.add(br);
        }

        // With no flag set, the merge holds no cursors and reports a count of 0.
        return new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
    }

    

    /**
     * Derives the instance id from the slot: page * 4 + position. Widget id 1 owned by this
     * provider's own uid keeps that value, and any other widget gets 100 added. For example, page
     * 1 with position 2 gives 6 for that case and 106 otherwise.
     */
    private static int generateInstantiatedWidgetId(long widgetId, int ownerUid, int page, 
            int position) {
        boolean isClock = widgetId == 1 && ownerUid == android.os.Process.myUid();
        int id = page * 4 + position;
        if (!isClock) {
            id += 100;
        }

        return id;
    }

    /**
     * Checks whether a widget of the given layout fits on the page without overlapping any stored
     * instance, and on success writes the anchor cell into adjustedPosition. Layout 0 needs only
     * the given cell, 1 a top or bottom pair, 2 a left or right pair, and 3 all four cells. Any
     * other layout code throws IllegalArgumentException.
     */
    private static boolean isRoomAvailable(SQLiteDatabase db, int page, int position, 
            int layout, AtomicInteger adjustedPosition) {
        boolean result = false;
        switch (layout) {
            case 0: {
                Cursor c = db.query("instantiated_widgets", null, 
                        "page=? AND position=?", 
                        new String[] { Integer.toString(page), Integer.toString(position)}, null, null, null);
                // A cell is free only when no instance row holds that page and position.
                result = c.getCount() <= 0;
                c.close();
                break;
            }
            case 1: {
                int newPosition;
                MergeCursor c;
                // For example, with layout 1 and a position that WidgetUtils does not report as
                // top, cells 2 and 3 are checked and the anchor becomes 2.
                if (WidgetUtils.isPositionTop(position)) {
                    newPosition = 0;
                    c = mergeCursorFromPositions(db, page, true, true, false, false);
                } else {
                    newPosition = 2;
                    c = mergeCursorFromPositions(db, page, false, false, true, true);
                }

                result = c.getCount() <= 0;
                c.close();

                // position is only the local parameter, so the anchor reaches the caller through
                // adjustedPosition, and only when the room check passed.
                if (result) {
                    position = newPosition;
                }

                break;
            }
            case 2: {
                int newPosition;
                MergeCursor c;
                // Cells 0 and 2 form the left pair and 1 and 3 the right pair. The anchor is the
                // upper cell of the chosen pair.
                if (WidgetUtils.isPositionLeftSide(position)) {
                    newPosition = 0;
                    c = mergeCursorFromPositions(db, page, true, false, true, false);
                } else {
                    newPosition = 1;
                    c = mergeCursorFromPositions(db, page, false, true, false, true);
                }

                result = c.getCount() <= 0;
                c.close();

                if (result) {
                    position = newPosition;
                } 

                break;
            }
            case 3: {
                MergeCursor c = mergeCursorFromPositions(db, page, true, true, true, true);
                result = c.getCount() <= 0;
                c.close();

                // A full-page layout always anchors at cell 0, whatever position was requested.
                position = 0;

                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid layout code: " + layout);
            }
        }

        if (result) {
            adjustedPosition.set(position);
        }

        return result;
    }

    /**
     * Returns the widget's default update interval and settings for this owner. When no widgets
     * row matches, the returned ContentValues is empty, so later getAsLong and getAsByteArray
     * lookups give null.
     */
    private static ContentValues getDefaultUpdateIntervalAndSettings(SQLiteDatabase db, long widgetId, int ownerUid) {
        ContentValues values = new ContentValues();

        String[] selectionArgs = { String.valueOf(widgetId), String.valueOf(ownerUid) }; 
        String [] returnColumns = { "default_update_interval", "default_settings" };

        Cursor c = db.query("widgets", returnColumns, "widget_id = ? AND owner_uid=?",
                selectionArgs, null, null, null);
        if (c.moveToNext()) {
            values.put("default_update_interval", c.getLong(0));
            values.put("default_settings", c.getBlob(1));
        }

        c.close();

        return values;
    }

    /**
     * Fills update_interval and settings only where the caller left them out or null, so explicit
     * values always win. If the widget has no row, these keys end up holding null.
     */
    private static void loadDefaultsIfNeeded(SQLiteDatabase db, ContentValues values, long widgetId, int ownerUid) {
        ContentValues defaults = getDefaultUpdateIntervalAndSettings(db, widgetId, ownerUid);
        Long defaultUpdateInterval = defaults.getAsLong("default_update_interval");
        byte[] defaultSettings = defaults.getAsByteArray("default_settings");

        Long updateInterval = values.getAsLong("update_interval");
        byte[] settings = values.getAsByteArray("settings");

        if (updateInterval == null) {
            values.put("update_interval", defaultUpdateInterval);
        }

        if (settings == null) {
            values.put("settings", defaultSettings);
        }
    }


    /**
     * Tells listeners which widget and owner a new instance id belongs to.
     */
    private void sendWidgetInstantiatedBroadcast(long widgetId, int ownerUid, long instantiatedId) {
        Intent intent = new Intent("com.meta.watch.action.WIDGET_INSTANTIATED");  
        intent.putExtra("com.meta.watch.extra.EXTRA_OWNER_UID", ownerUid);
        intent.putExtra("com.meta.watch.extra.WIDGET_ID", widgetId);
        intent.putExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_ID", instantiatedId);
        mContext.sendBroadcast(intent);
    }

    /**
     * Requires widget_id, owner_uid, page, position and layout, and throws
     * IllegalArgumentException if any is missing or the slot is taken. It then derives the
     * instance id, stores the row with the anchored position and filled defaults, and broadcasts.
     * The broadcast follows the insert so receivers can already read the row, and insertOrThrow
     * failures stop it from going out.
     */
    private Uri insertInstantiatedWidget(SQLiteDatabase db, ContentValues values) {
        Long widgetId = values.getAsLong("widget_id");
        Integer ownerUid = values.getAsInteger("owner_uid");
        Integer page = values.getAsInteger("page");
        Integer position = values.getAsInteger("position");
        Integer layout = values.getAsInteger("layout");

        if (widgetId == null || ownerUid == null || page == null || position == null || layout == null) {
            throw new IllegalArgumentException("Content values are not correct: " + values);
        }

        // AtomicInteger serves only as a mutable out-parameter for the anchor position that
        // isRoomAvailable picks.
        AtomicInteger positionHolder = new AtomicInteger(position);
        boolean fittableIntoScreen = isRoomAvailable(db, page, position, layout, 
                positionHolder);

        if (!fittableIntoScreen) {
            throw new IllegalArgumentException("No room to instantiate this widget");
        }

        int instantiatedWidgedId = generateInstantiatedWidgetId(widgetId, ownerUid, page, position);

        // The caller's values are copied before instance_id, the adjusted position and the
        // defaults are added, so the caller's object is left unchanged.
        ContentValues cv = new ContentValues(values);
        cv.put("instance_id", instantiatedWidgedId);
        cv.put("position", positionHolder.intValue());
        
        loadDefaultsIfNeeded(db, cv, widgetId, ownerUid);
        
        db.insertOrThrow("instantiated_widgets", null, cv);
        
        sendWidgetInstantiatedBroadcast(widgetId, ownerUid, instantiatedWidgedId);

        return InstantiatedWidgets.buildInstantiatedWidgetUri(Integer.toString(instantiatedWidgedId));
    }

    private void sendArrivedNotificationBroadcast(String id) {
        Intent intent = new Intent("com.meta.watch.action.NOTIFICATION_ARRIVED"); 
        intent.putExtra("com.meta.watch.extra.ARRIVED_NOTIFICATION_ID", id);
        mContext.sendBroadcast(intent);
    }

    /**
     * Stores one arrived notification under a fresh random UUID, copying every other value given
     * (such as the bitmap), and announces it. The UUID string is also the last segment of the
     * returned URI. notification_id and owner_uid are read back and put again as typed values.
     */
    private Uri insertArrivedNotificationBitmap(SQLiteDatabase db, ContentValues values) {
        Long notificationId = values.getAsLong("notification_id");
        Integer ownerUid = values.getAsInteger("owner_uid");
        
        UUID uuid = UUID.randomUUID();

        ContentValues cv = new ContentValues(values);
        cv.put("arrived_notification_id", uuid.toString());
        cv.put("notification_id", notificationId);
        cv.put("owner_uid", ownerUid);
        
        db.insertOrThrow("arrived_notifications", null, cv);

        sendArrivedNotificationBroadcast(uuid.toString());

        return ArrivedNotifications.buildUri(uuid.toString());
    }

	/**
	 * Most routes insert the values as given, notify the collection URI and return an item URI
	 * built from a key in the values. The two routes that create generated ids notify and return
	 * the new item's URI instead. NOTIFICATIONS and BATTERY_STATUS return the URI they were called
	 * with.
	 */
	@Override
	public Uri insert(Uri uri, final ContentValues values) {
		LogUtils.LOGV(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        assert (db != null);
		final int match = sUriMatcher.match(uri);

        switch(match) {
            case WATCHES: {
                db.insertOrThrow("watches", null, values);
                mContextResolver.notifyChange(uri, null);
                return Watches.buildWatchUri(values.getAsString("address"));
            }
            case WIDGETS: {
                db.insertOrThrow("widgets", null, values);
                mContextResolver.notifyChange(uri, null);
                return Widgets.buildWidgetUri(values.getAsString("widget_id"));
            }
            case INSTANTIATED_WIDGETS: {
                Uri instantiateWidgetUri = insertInstantiatedWidget(db, values);
                mContextResolver.notifyChange(instantiateWidgetUri, null);
                return instantiateWidgetUri;
            }
            case NOTIFICATIONS: {
                // Any owner_uid in the values is replaced by the caller's uid, matching the filter
                // NOTIFICATIONS_ID applies when reading. This write goes into the caller's own
                // ContentValues object, and this route sends no change notification.
                values.put("owner_uid", getOwnerUid());
                db.insertOrThrow("notifications", null, values);
                break;
            }
            case WATCH_SETTINGS: {
                db.insertOrThrow("watch_settings", null, values);
                mContextResolver.notifyChange(uri, null);
                return WatchSettings.buildUri(values.getAsString("key"));
            }
            case PHONE_APP_SETTINGS: {
                db.insertOrThrow("phone_app_settings", null, values);
                mContextResolver.notifyChange(uri, null);
                return PhoneAppSettings.buildUri(values.getAsString("key"));
            }
            // The notification id comes from the path and the owner from the caller, so an arrived
            // entry always links to the caller's own notification.
            case NOTIFICATIONS_ID_ARRIVED_BITMAP: {
                ContentValues cv = new ContentValues(values);
                String id = Notifications.getId(uri);
                cv.put("notification_id", id);
                cv.put("owner_uid", getOwnerUid());
                Uri arrivedNotificationUri = insertArrivedNotificationBitmap(db, cv);
                mContextResolver.notifyChange(arrivedNotificationUri, null);
                return arrivedNotificationUri;
            }
            case BATTERY_STATUS: {
                db.insertOrThrow("battery_status", null, values);
                mContextResolver.notifyChange(uri, null);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        return uri;        
	}

    /**
     * Reads the owner and widget id before deleting, because they are needed for the broadcast and
     * the row is gone afterwards. The delete combines the instance id from the path with the
     * caller's selection. Observers are notified and the removal is broadcast only when at least
     * one row was deleted, and the count of deleted rows is returned.
     */
    private int deleteInstantiatedWidget(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        // Get some info that we need for broadcast.
        String instantiatedWidgetId = InstantiatedWidgets.getInstantiatedWidgetId(uri);
        String[] extendedSelectionArgs = { instantiatedWidgetId }; 
        String [] returnColumns = { "owner_uid", "widget_id" };
        Cursor c = db.query("instantiated_widgets", returnColumns, 
                "instance_id=?", extendedSelectionArgs, null, null, null, null);
        Long widgetId = null;
        Integer ownerUid = null;
        if (c != null && c.moveToNext()) {
            ownerUid = c.getInt(0);
            widgetId = c.getLong(1);
        }
        if (c != null) {
            c.close();
        }

        // Delete the record.
        SelectionBuilder builder = new SelectionBuilder().table("instantiated_widgets")
                .where("instance_id=?", instantiatedWidgetId)
                .where(selection, selectionArgs);
        // This count is what the caller of delete receives.
        int columnsAffected = builder.delete(db);
        if (columnsAffected > 0) {
            mContextResolver.notifyChange(uri, null);
            Intent intent = new Intent("com.meta.watch.action.INSTANTIATED_WIDGET_REMOVED");
            intent.putExtra("com.meta.watch.extra.EXTRA_OWNER_UID", ownerUid);
            intent.putExtra("com.meta.watch.extra.WIDGET_ID", widgetId);
            intent.putExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_ID", instantiatedWidgetId);
            mContext.sendBroadcast(intent);
        }
        
        return columnsAffected;
    }


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Returns the deleted row count, or 1 after wiping the whole database.
		LogUtils.LOGV(TAG, "delete(uri=" + uri + ")");

        // Deleting the base uri recreates the whole database.
        int retVal = 0;
        // The URI must equal the base URI exactly. Any other URI, including one with extra
        // segments, goes through the matcher and throws if unmatched.
        if (uri.equals(MetaContract.BASE_CONTENT_URI)) {
            deleteDatabase();
            // The false argument asks for no network sync of this change.
            mContextResolver.notifyChange(uri, null, false);
            retVal = 1;
        } else {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            final int match = sUriMatcher.match(uri);
            // Only the plain instance path takes the broadcasting route. Instance sub-paths delete
            // through the shared selection with no removal broadcast.
            if (match == INSTANTIATED_WIDGETS_ID) {
                retVal = deleteInstantiatedWidget(db, uri, selection, selectionArgs);
            } else {
                SelectionBuilder builder = buildSimpleSelection(uri);
                retVal = builder.where(selection, selectionArgs).delete(db);
                if (retVal > 0) {
                    mContextResolver.notifyChange(uri, null);
                }
            }
        }

		return retVal;
	}

    /**
     * Stamps last_update with the current time into the caller's values. If the stored row has a
     * positive update_interval, next_update is set to that time plus the interval. For example, an
     * interval of 60000 at time T gives next_update T + 60000. The interval is read from the row
     * before the update, so a new interval in the same values is not used here.
     */
    private static SelectionBuilder buildWidgetInstanceBitmapSelection(SQLiteDatabase db, Uri uri, ContentValues values) {
        String [] returnColumns = { "update_interval" };
        String id = InstantiatedWidgets.getInstantiatedWidgetId(uri);
        String[] selectionArgs = { id }; 

        long lastUpdate = System.currentTimeMillis();

        values.put("last_update", lastUpdate);

        Cursor c = db.query("instantiated_widgets", returnColumns, 
                "instance_id=?", selectionArgs, null, null, null, null);
        if (c != null && c.moveToNext()) {
            long updInterval = c.getLong(0);
            if (updInterval > 0) {
                values.put("next_update", lastUpdate + updInterval);
            }
        }
        if (c != null) {
            c.close();
        }

        return new SelectionBuilder().table("instantiated_widgets").where("instance_id=?", id);
    }

    /**
     * The bitmap action gets only the instance id as a Long, and the settings action also gets the
     * owner and widget id read from the row. Any other action returns with no extras. Long.valueOf
     * throws NumberFormatException when the id segment is not numeric.
     */
    private Intent buildInstantiatedWidgetBroadcastMessage(Uri uri, String action) {
        Intent intent = new Intent(action);

        String instanceId = InstantiatedWidgets.getInstantiatedWidgetId(uri);

        if ("com.meta.watch.action.INSTANTIATED_WIDGET_BITMAP_UPDATED".equals(action)) {
            intent.putExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_ID", 
                    Long.valueOf(instanceId));
        }

        if ("com.meta.watch.action.INSTANTIATED_WIDGET_SETTINGS_UPDATED".equals(action)) {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            assert (db != null);

            String [] returnColumns = { "owner_uid", "widget_id" };
            String[] selectionArgs = { instanceId }; 

            Cursor c = db.query("instantiated_widgets", returnColumns, 
                    "instance_id=?", selectionArgs, null, null, null);
            if (c != null && c.moveToNext()) {
                int ownerUid = c.getInt(0);
                long widgetId = c.getLong(1);

                intent.putExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_ID", 
                        Long.valueOf(instanceId));
                intent.putExtra("com.meta.watch.extra.EXTRA_OWNER_UID", 
                        ownerUid);
                intent.putExtra("com.meta.watch.extra.WIDGET_ID", 
                        widgetId);
            }
            if (c != null) {
                c.close();
            }
        }

        return intent;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		LogUtils.LOGV(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");

		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);

        SelectionBuilder builder;

        if (match == INSTANTIATED_WIDGETS_ID_BITMAP) {
            // The bitmap route has to add timestamps to values before the update runs, so it
            // builds its own selection instead of using the shared one.
            builder = buildWidgetInstanceBitmapSelection(db, uri, values);
        } else {
            builder = buildSimpleSelection(uri);
        }

        // The caller's selection narrows the route's filter further. Every broadcast below is sent
        // only when the update touched at least one row.
        int rowsAffected = builder.where(selection, selectionArgs).update(db, values);
        if (rowsAffected > 0) {
            mContextResolver.notifyChange(uri, null);
        }

        if (rowsAffected > 0 && match == INSTANTIATED_WIDGETS_ID_BITMAP) {
            // In "instantiated_widgets/<id>/bitmap", segment 1 is the instance id, and the
            // broadcast is built from the plain instance URI for that id.
            String id = uri.getPathSegments().get(1);
            Uri instantiatedWidgetUri = InstantiatedWidgets.buildInstantiatedWidgetUri(id);
            Intent intent = buildInstantiatedWidgetBroadcastMessage(instantiatedWidgetUri, 
                    "com.meta.watch.action.INSTANTIATED_WIDGET_BITMAP_UPDATED");
            mContext.sendBroadcast(intent);
        }
        
		if (rowsAffected > 0 && match == INSTANTIATED_WIDGETS_ID_SETTINGS) {
			// Owner and widget id are read after the update has been written, for the settings
			// broadcast.
			Intent intent = buildInstantiatedWidgetBroadcastMessage(uri, 
                    "com.meta.watch.action.INSTANTIATED_WIDGET_SETTINGS_UPDATED");
            mContext.sendBroadcast(intent);
		}
        		
		if (rowsAffected > 0 && match == INSTANTIATED_WIDGETS_ID_UPDATE_INTERVAL) {
			Intent intent = new Intent("com.meta.watch.action.INSTANTIATED_WIDGET_UPDATE_INTERVAL_UPDATED");
			intent.putExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_ID",
					Long.valueOf(InstantiatedWidgets.getInstantiatedWidgetId(uri)));
            mContext.sendBroadcast(intent);
		}

        if (rowsAffected > 0 && match == INSTANTIATED_WIDGETS_ID_IS_COLOR_INVERTED) {
			// This broadcast carries no extras, so receivers cannot tell which instance changed
			// from the intent alone.
			Intent intent = new Intent("com.meta.watch.action.INSTANTIATED_WIDGET_COLOR_INVERTED");
            mContext.sendBroadcast(intent);
		}

        return rowsAffected;
	}

    /**
     * The helper is closed before the file is deleted so no open handle remains on it. The new
     * helper only recreates the database on its next open.
     */
    private void deleteDatabase() {
        mOpenHelper.close();
        Context context = getContext();
        MetaDatabase.deleteDatabase(context);
        mOpenHelper = new MetaDatabase(getContext());
    }
    
}
