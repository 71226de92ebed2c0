/*
 * Collects static helpers used across the app: asset bitmap loading, canvas and paint setup,
 * toasts, contact and app-label lookups, component toggling, MD5 hashing, bitmap sample-size
 * calculation, and ASCII text cleanup. It also persists two package-name lists in the app's
 * private files directory via Java serialization, the black list and the display list. Each list
 * has an initial* method that writes a starting file only when none exists, plus load and store
 * methods. Callers should run the initial* step before loading, because loading a missing file
 * yields an empty list for the black list and null for the display list. CursorHandler gathers
 * cursors so they can all be closed in one finally block.
 */
package com.dravolor.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dravolor.mwm.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGE;

public class Utils{

    private static final String TAG = LogUtils.makeLogTag(Utils.class);

    public final static String PKG_NAME = "com.dravolor.mwm";

    /**
     * System packages named here are left out of the black list built by
     * initialBlackListOfNotificationAccess; every other package flagged as system is added to it.
     */
    public final static ArrayList<String> sPopularSystemApps = new ArrayList<String>(Arrays.asList(
            "com.android.bluetooth",
            "com.google.android.GoogleCamera",
            "com.android.chrome",
            "com.google.android.deskclock",
            "com.google.android.apps.docs",
            "com.google.android.email",
            "com.google.android.exchange",
            "com.google.android.talk",
            "com.google.android.gm",
            "com.google.android.apps.books",
            "com.google.android.videos",
            "com.google.android.music",
            "com.google.android.apps.magazines",
            "com.android.vending",
            "com.google.android.googlequicksearchbox",
            "com.google.android.plus",
            "com.google.android.apps.maps",
            "com.google.android.apps.genie.geniewidget",
            "com.android.phone",
            "com.google.android.play.games",
            "com.quickoffice.android",
            "com.google.android.tag",
            "com.google.android.apps.walletnfcrel",
            "com.google.android.youtube"
    ));

    /**
     * Reads the named file from the app's assets and decodes it. Returns null when the asset
     * cannot be opened, and also when BitmapFactory cannot decode the data. Synchronized on the
     * Utils class, so concurrent callers load one at a time.
     */
    public static synchronized Bitmap getBitmap(Context context, String filename) {
        Bitmap bmp = null;
        try {
            InputStream is = context.getAssets().open(filename);
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            LOGE(TAG, "Failed to load bitmap: " + e);
        }
        return bmp;
    }

    public static void drawText(Canvas canvas, String text, float x, float y, Paint paint) {
        // The save/restore pair leaves the caller's canvas matrix and clip as they were before the
        // call.
        canvas.save();
        canvas.drawText(text, x, y, paint);
        canvas.restore();
    }

    public static void dumpBundleToLog(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Null values print as "null" for both the value and its type, so the log never calls
            // getClass on null.
            String line = String.format("Bundle content: %s = %s (%s)", key, value, value == null ? "null" : value.getClass().getName());
            LOGD(TAG, line);
        }
    }

    /**
     * Changes the array in place and returns that same array. Only exact Color.WHITE becomes
     * black; every other value, grey or coloured, becomes white, so the result holds only black
     * and white.
     */
    public static int[] inversePixel(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == Color.WHITE) {
                pixels[i] = Color.BLACK;
            } else {
                pixels[i] = Color.WHITE;
            }
        }

        return pixels;
    }

    /**
     * Falls back to the application_not_found string when the uid has no packages, the package
     * lookup fails, or the label is null.
     */
    public static String applicationLabelByUid(Context context, int uid) {
        String appName = context.getString(R.string.application_not_found);
        PackageManager pm = context.getPackageManager();
        assert pm != null;
        String[] packages = pm.getPackagesForUid(uid);
        if (packages != null) {
            try {
                // A uid shared by several packages is resolved through its first package only.
                ApplicationInfo appInfo = pm.getApplicationInfo(packages[0], 0);
                CharSequence label = pm.getApplicationLabel(appInfo);
                if (label != null) {
                    appName = label.toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                LOGE(TAG, "Failed to get application with uid " + uid + ": " + e);
            }
        }
        return appName;
    }

    /**
     * Results by case: a null or empty number gives "Private number"; a null cursor gives
     * "Unknown"; no matching row, an empty display name, or an IllegalStateException gives the
     * number itself; otherwise it gives the contact's display name.
     */
    public static String getContactNameFromNumber(Context ctx, String phone) {
        final CursorHandler ch = new CursorHandler();
        try {
            if (phone == null || phone.equals("")) {
                phone = "Private number";
                return phone;
            }

            String name = "Unknown";
            final String[] projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.NUMBER
            };
            // The number is URI-encoded so characters such as '+' or '#' survive being appended as
            // a path segment of the PhoneLookup filter URI.
            final Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
            final Cursor c = ch.add(ctx.getContentResolver().query(contactUri, projection, null, null, null));

            if (c == null) {
                return name;
            }

            if (c.moveToFirst()) {
                name = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                if (name.length() > 0) {
                    phone = name;
                }
            }
        } catch (final IllegalStateException e) {
            // fall back to the number itself
        } finally {
            // Runs on every path, including the early returns, so a cursor opened by the query is
            // always closed.
            ch.closeAll();
        }

        return phone;
    }

    /*
     * Turn component on or off.
     */
    public static void turnComponent(Context context, Class componentClass, boolean on) {
        ComponentName cn = new ComponentName(context, componentClass);
        PackageManager pm = context.getPackageManager();
        assert pm != null;
        // COMPONENT_ENABLED_STATE_DEFAULT counts as enabled here. A component whose manifest
        // default is on therefore gets no change when asked to turn on.
        int state = pm.getComponentEnabledSetting(cn);
        boolean enabled = (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);

        if (on && !enabled) {
            // DONT_KILL_APP keeps the app process running while its own component state changes.
            pm.setComponentEnabledSetting(cn,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }

        if (!on && enabled) {
            pm.setComponentEnabledSetting(cn,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /*
     * Configure the text paint by set color, size, typeface and align
     */
    public static TextPaint configTextPaint(int color, float textSize, Typeface typeface, Align align) {
        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setColor(color);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTypeface(typeface);
        mTextPaint.setTextAlign(align);
        return mTextPaint;
    }

    public static void showToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // The cast assumes the toast's default view is a LinearLayout. The launcher icon is
        // inserted at index 0 so it appears before the message text.
        LinearLayout toastView = (LinearLayout) toast.getView();
        if (toastView != null) {
            ImageView imageCodeProject = new ImageView(context);
            imageCodeProject.setImageResource(R.drawable.ic_launcher);
            toastView.addView(imageCodeProject, 0);
        }
        toast.show();
    }

    public static String MD5_Hash(String apdu) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(apdu.getBytes());
        // Signum 1 makes the digest read as a positive number. Leading zero digits are dropped, so
        // the hex string has at most 32 characters and can be shorter.
        return new BigInteger(1, md.digest()).toString(16);
    }

    /**
     * Computes a power-of-two inSampleSize from bounds already decoded into outWidth and
     * outHeight. For example, 2000x1000 with a 250x250 target gives half sizes 1000x500; at 1 both
     * exceed 250, so it doubles to 2; at 2 the height is 250, which is not greater, so the result
     * is 2.
     */
    public static int resizeBitmap(BitmapFactory.Options bitmapOptions, int desiredWidth, int desiredHeight) {
        int inSampleSize = 1;

        final int width = bitmapOptions.outWidth;
        final int height = bitmapOptions.outHeight;

        if (width > desiredWidth || height > desiredHeight) {
            final int halfW = width / 2;
            final int halfH = height / 2;

            // Doubling stops as soon as either halved dimension would no longer exceed its target,
            // so neither decoded side drops below its desired size.
            while (halfW / inSampleSize > desiredWidth && halfH / inSampleSize > desiredHeight) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private static boolean isSystemPackage(PackageInfo pkgInfo) {
        // True when FLAG_SYSTEM is set in the package's application flags.
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? true : false;
    }

    /**
     * Accepts null. A failing close only prints the stack trace, so the finally blocks that call
     * it cannot throw.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<String> loadBlackListOfNotificationAccess(Context context) {
        File file = new File(context.getFilesDir(), "BlackListOfNotificationAccess");
        ArrayList<String> string = new ArrayList<String>();
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(file);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            string = (ArrayList<String>) objectInputStream.readObject();
            objectInputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fileInputStream);
        }
        return string;
    }

    /**
     * Overwrites the whole file with the serialized list. Failures are logged and swallowed, so
     * callers cannot tell whether the write succeeded.
     */
    public static void storeBlackListOfNotificationAccess(Context context, ArrayList<String> string) {
        File file = new File(context.getFilesDir(), "BlackListOfNotificationAccess");
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(file);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(string);
            objectOutputStream.close();
        } catch (FileNotFoundException e) {
            LOGE(TAG, "Failed to save credentials: " + e);
            e.printStackTrace();
        } catch (IOException e) {
            LOGE(TAG, "Failed to save credentials: " + e);
            e.printStackTrace();
        } finally {
            closeQuietly(fileOutputStream);
        }
    }

    /**
     * Adds every system package outside sPopularSystemApps to the caller's list, even when the
     * file already exists. The list is written to disk only when no file exists, so an existing
     * black list is never replaced. Calling this twice with the same list adds each package twice.
     */
    public static void initialBlackListOfNotificationAccess(Context context, ArrayList<String> blackList) {
        PackageManager mPackageManager = context.getPackageManager();
        assert mPackageManager != null;
        List<PackageInfo> allPacks = mPackageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);

        for (PackageInfo pi : allPacks) {
            if (isSystemPackage(pi) && !sPopularSystemApps.contains(pi.packageName))
                blackList.add(pi.packageName);
        }

        File file = new File(context.getFilesDir(), "BlackListOfNotificationAccess");

        if (file.exists()) {
            LOGD(TAG, "black list file is already existed.");
        } else {
            storeBlackListOfNotificationAccess(context, blackList);
        }
    }

    /**
     * Writes the supplied list only when no display-list file exists yet, so a stored list is kept
     * as it is.
     */
    public static void initialDisplayListOfNotificationAccess(Context context, ArrayList<String> displayList) {
        File file = new File(context.getFilesDir(), "DisplayListOfNotificationAccess");

        if (file.exists()) {
            LOGD(TAG, "display list file is already existed.");
        } else {
            storeDisplayListOfNotificationAccess(context, displayList);
        }
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<String> loadDisplayListOfNotificationAccess(Context context) {
        File file = new File(context.getFilesDir(), "DisplayListOfNotificationAccess");
        ArrayList<String> string = null;
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(file);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            string = (ArrayList<String>) objectInputStream.readObject();
            objectInputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fileInputStream);
        }
        return string;
    }

    public static void storeDisplayListOfNotificationAccess(Context context, ArrayList<String> string) {
        File file = new File(context.getFilesDir(), "DisplayListOfNotificationAccess");

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(string);
            objectOutputStream.close();
        } catch (FileNotFoundException e) {
            LOGE(TAG, "Failed to save credentials: " + e);
            e.printStackTrace();
        } catch (IOException e) {
            LOGE(TAG, "Failed to save credentials: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Builds a new buffer from initialString followed by the cleaned text; initialString itself is
     * not modified. For example, "café–bar" becomes "cafe-bar".
     */
    public static StringBuffer appendText(StringBuffer  initialString, CharSequence addText) {
        StringBuffer  newMessage = new StringBuffer();
        newMessage.append(initialString);
        // strip accents and other non-ASCII characters
        String str = Normalizer.normalize(addText, Normalizer.Form.NFD);
        // NFD first splits accented letters into a base letter plus combining marks, so the strip
        // below keeps "e" from "é". The en dash is mapped to '-' before stripping, because
        // otherwise it would be deleted.
        str = str.replaceAll("\u2013", "-");
        str = str.replaceAll("[^\\p{ASCII}]", "");
        newMessage.append(str);
        return newMessage ;
    }

    /**
     * Collects cursors so that one closeAll in a finally block releases them all.
     */
    public static class CursorHandler {
        private List<Cursor> cursors = new ArrayList<Cursor>();

        /**
         * Null cursors are not tracked. The argument is returned unchanged, so a query result can
         * be wrapped inline.
         */
        public Cursor add(Cursor c) {
            if (c != null)
                cursors.add(c);
            return c;
        }

        public void closeAll() {
            // Cursors that are already closed are skipped.
            for (Cursor c : cursors)
                if (!c.isClosed())
                    c.close();
        }
    }

}
