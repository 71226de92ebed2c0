package standin.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Stand-in for the phone's calendar, another program: its provider's events, and their
 * instances in a time range (events do not repeat here), in the columns of CalendarContract.
 */
public class CalendarStandIn extends ContentProvider {
    private SQLiteDatabase mDb;

    /** Installs the calendar on the phone. */
    public static CalendarStandIn install() {
        return Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER DEFAULT 1,"
                + " title TEXT, eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER,"
                + " allDay INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        return true;
    }

    private static final String INSTANCES = "(SELECT _id AS event_id, _id, title, eventLocation,"
            + " dtstart AS begin, dtend AS end, allDay, dtstart / 86400000 + 2440588 AS startDay,"
            + " (dtstart / 60000) % 1440 AS startMinute FROM Events"
            + " WHERE deleted = 0 AND dtstart < ? AND dtend > ?)";

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final List<String> path = uri.getPathSegments();
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String[] args = selectionArgs;
        if ("instances".equals(path.get(0))) {
            // instances/when/<begin>/<end>
            builder.setTables(INSTANCES);
            final int n = selectionArgs == null ? 0 : selectionArgs.length;
            args = new String[n + 2];
            args[0] = path.get(3);
            args[1] = path.get(2);
            if (n > 0) {
                System.arraycopy(selectionArgs, 0, args, 2, n);
            }
        } else {
            builder.setTables("Events");
            if (path.size() > 1) {
                builder.appendWhere("_id=" + ContentUris.parseId(uri));
            }
        }
        final Cursor cursor = builder.query(mDb, projection, selection, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final long id = mDb.insert("Events", null, values);
        changed();
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int count = mDb.update("Events", values, "_id=" + ContentUris.parseId(uri), null);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int count = mDb.delete("Events", "_id=" + ContentUris.parseId(uri), null);
        changed();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The calendar tells of a change to its whole content; on Android that reaches the
     * observers of its events too, which Robolectric's resolver leaves to the provider.
     */
    private void changed() {
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(CalendarContract.Events.CONTENT_URI, null);
    }
}
