package com.dravolor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Process;

import com.dravolor.core.MetaContract.InstantiatedWidgets;
import com.dravolor.core.MetaContract.WatchSettings;
import com.dravolor.core.MetaContract.Widgets;
import com.dravolor.widget.resident.ClockWidget;
import com.dravolor.widget.resident.ResidentWidgetsRegistry;
import com.dravolor.widget.resident.WeatherWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.HostRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(HostRunner.class)
public class MetaProviderTest {
    private Application mApp;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        standin.android.Host.newProcess();
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        Widgets.insert(mResolver, ResidentWidgetsRegistry.getInstance(mApp).getWidgetById(1L));
        Widgets.insert(mResolver, ResidentWidgetsRegistry.getInstance(mApp).getWidgetById(6L));
    }

    @Test
    public void instancesAreInsertedQueriedUpdatedAndDeleted() {
        int uid = Process.myUid();
        InstantiatedWidgets.insert(mResolver, 1L, uid, 2, 3, 0);
        Intent instantiated = shadowOf(mApp).getBroadcastIntents().get(0);
        assertEquals("com.meta.watch.action.WIDGET_INSTANTIATED", instantiated.getAction());
        // The clock's instance ids are page * 4 + position.
        assertEquals(11L, instantiated.getLongExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_ID", -1));

        // The join brings the widget's columns; the instance got the widget's default settings.
        Cursor cursor = InstantiatedWidgets.query(mResolver, new String[] {"instance_id", "name", "owner_uid"}, 2);
        assertTrue(cursor.moveToNext());
        assertEquals("Clock", cursor.getString(1));
        assertEquals(uid, cursor.getInt(2));
        cursor.close();
        // Another app's widget under the same id is not joined to this owner's instance.
        ContentValues other = new ContentValues();
        other.put("widget_id", 1L);
        other.put("owner_uid", uid + 1);
        other.put("name", "Other");
        other.put("datasource_name", "other");
        other.put("is_supported", 1);
        other.put("supported_layouts", 1);
        mResolver.insert(Widgets.CONTENT_URI, other);
        cursor = InstantiatedWidgets.query(mResolver, new String[] {"name"}, 2);
        assertEquals(1, cursor.getCount());
        cursor.close();
        assertNull(InstantiatedWidgets.loadSettings(mResolver, 11L));
        // Other widgets' instances start with the widget's default settings, at ids from 100.
        InstantiatedWidgets.insert(mResolver, 6L, uid, 1, 0, 0);
        assertTrue(InstantiatedWidgets.loadSettings(mResolver, 104L) instanceof WeatherWidget.Settings);

        ClockWidget.Settings settings = new ClockWidget.Settings();
        settings.clockFaceId = 6;
        assertEquals(1, InstantiatedWidgets.updateSettings(mResolver, 11L, settings));
        assertEquals(6, ((ClockWidget.Settings) InstantiatedWidgets.loadSettings(mResolver, 11L)).clockFaceId);
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        assertEquals("com.meta.watch.action.INSTANTIATED_WIDGET_SETTINGS_UPDATED",
                broadcasts.get(broadcasts.size() - 1).getAction());

        assertFalse(InstantiatedWidgets.isColorInverted(mResolver, "11"));
        InstantiatedWidgets.setColorInverted(mResolver, "11", true);
        assertTrue(InstantiatedWidgets.isColorInverted(mResolver, "11"));

        assertEquals(1, InstantiatedWidgets.delete(mResolver, 11L));
        assertNull(InstantiatedWidgets.loadSettings(mResolver, 11L));
    }

    @Test
    public void aWidgetTakesOnlyRoomThatIsFree() {
        int uid = Process.myUid();
        // A top half at position 1 is stored at its start cell, 0.
        InstantiatedWidgets.insert(mResolver, 1L, uid, 0, 1, 1);
        Cursor cursor = InstantiatedWidgets.query(mResolver, new String[] {"position"}, 0);
        assertTrue(cursor.moveToNext());
        assertEquals(0, cursor.getInt(0));
        cursor.close();
        try {
            InstantiatedWidgets.insert(mResolver, 1L, uid, 0, 0, 3);
            throw new AssertionError("a full page widget went on a page in use");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void settingsAreKeptByKey() {
        WatchSettings.insertOrUpdate(mResolver, WatchSettings.USE_12H, "true");
        WatchSettings.insertOrUpdate(mResolver, WatchSettings.USE_12H, "false");
        Cursor cursor = WatchSettings.query(mResolver);
        assertEquals(1, cursor.getCount());
        cursor.moveToNext();
        assertEquals("false", cursor.getString(cursor.getColumnIndex("value")));
        cursor.close();
    }
}
