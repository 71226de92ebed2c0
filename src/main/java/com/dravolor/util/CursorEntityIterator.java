package com.dravolor.util;

import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.os.RemoteException;

/**
 * An EntityIterator over a cursor. Subclasses build one Entity from the cursor and advance it.
 */
public abstract class CursorEntityIterator implements EntityIterator {
    private final Cursor mCursor;

    public CursorEntityIterator(Cursor cursor) {
        mCursor = cursor;
        mCursor.moveToFirst();
    }

    public abstract Entity getEntityAndIncrementCursor(Cursor cursor) throws RemoteException;

    @Override
    public final boolean hasNext() {
        return !mCursor.isAfterLast();
    }

    @Override
    public Entity next() {
        if (!hasNext()) {
            throw new IllegalStateException("no more entities");
        }
        try {
            return getEntityAndIncrementCursor(mCursor);
        } catch (RemoteException e) {
            throw new RuntimeException("Failed to read the entity", e);
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove not supported by EntityIterators");
    }

    @Override
    public final void reset() {
        mCursor.moveToFirst();
    }

    @Override
    public final void close() {
        mCursor.close();
    }
}
