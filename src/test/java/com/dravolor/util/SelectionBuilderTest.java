package com.dravolor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravolor.protocol.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import standin.HostRunner;

import java.util.Date;

@RunWith(HostRunner.class)
public class SelectionBuilderTest {

    @Test
    public void selectionsAreAndedAndEmptyOnesIgnored() {
        SelectionBuilder builder = new SelectionBuilder().table("t")
                .where("a=?", "1").where(null).where("", (String[]) null).where("b=?", "2");
        assertEquals("(a=?) AND (b=?)", builder.getSelection());
        assertArrayEquals(new String[] {"1", "2"}, builder.getSelectionArgs());
    }

    @Test
    public void mappedColumnsAreTakenFromTheirTable() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE a (id INTEGER, owner INTEGER)");
        db.execSQL("CREATE TABLE b (id INTEGER, owner INTEGER)");
        db.execSQL("INSERT INTO a VALUES (1, 10)");
        db.execSQL("INSERT INTO b VALUES (1, 20)");
        Cursor cursor = new SelectionBuilder().table("a JOIN b USING (id)").mapToTable("owner", "b")
                .where("id=?", "1").query(db, new String[] {"owner"}, null);
        cursor.moveToNext();
        assertEquals(20, cursor.getInt(0));
        cursor.close();
        assertEquals(1, new SelectionBuilder().table("a").where("owner=?", "10").delete(db));
    }

    @Test
    public void serializerRoundTripsAndPassesNull() {
        Packet packet = com.dravolor.protocol.PacketBuilder.buildSetRtc(new Date(0));
        Packet copy = (Packet) Serializer.deserialize(Serializer.serialize(packet));
        assertArrayEquals(packet.getBuffer(), copy.getBuffer());
        assertNull(Serializer.deserialize(null));
        assertNull(Serializer.deserialize(new byte[] {1, 2, 3}));
    }
}
