package standin.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Gmail app, another program: the labels its provider gives for an account
 * (content://com.google.android.gm/&lt;account&gt;/labels), of which only the inbox is kept, with its
 * unread conversations.
 */
public class GmailStandIn extends ContentProvider {
    private final Map<String, Integer> mUnread = new ConcurrentHashMap<String, Integer>();

    /** Installs Gmail on the phone. */
    public static GmailStandIn install() {
        final android.content.pm.PackageInfo app = new android.content.pm.PackageInfo();
        app.packageName = "com.google.android.gm";
        app.applicationInfo = new android.content.pm.ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()
                .getPackageManager()).installPackage(app);
        return Robolectric.setupContentProvider(GmailStandIn.class, "com.google.android.gm");
    }

    /** Mail arrives or is read: the account's inbox has this many unread conversations. */
    public void setUnread(String account, int conversations) {
        mUnread.put(account, conversations);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final Integer unread = mUnread.get(uri.getPathSegments().get(0));
        if (unread == null || !"labels".equals(uri.getPathSegments().get(1))) {
            return null;
        }
        final MatrixCursor cursor = new MatrixCursor(projection);
        final Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            row[i] = "canonicalName".equals(projection[i]) ? "^i"
                    : "numUnreadConversations".equals(projection[i]) ? unread : null;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
