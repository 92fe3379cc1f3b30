/*
 * Keeps queued events and named settings in two SQLite tables. Events go in through begin(): each
 * Writer opens a transaction that lasts until its close(). A count of open writers lets flush()
 * close the database only when none is under way. Events come out as Batch snapshots read in id
 * order, and clearing a batch deletes every row up to the last id it read.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite-backed store of the SDK's events and of named values.
 */
public class DataStore extends SQLiteOpenHelper implements ConfigProvider, SessionHost {

    static final String key = DataStore.class.getName();

    /**
     * Any version change makes onUpgrade drop both tables, losing all stored events and values.
     */
    private static final int VERSION = 1;
    private static final String EVENTS = "events";
    private static final String VALUES = "store_values";

    /**
     * True only while open() is creating or opening the database.
     */
    volatile boolean opening;

    /** Write transactions begun and not yet closed. */
    private int openWriters;

    public DataStore(Context context, String name) {
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses a deleted id, so events added later always get larger ids
        // than any already read; Batch.clear relies on that order.
        db.execSQL("CREATE TABLE " + EVENTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + VALUES + " (name TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + EVENTS);
        db.execSQL("DROP TABLE IF EXISTS " + VALUES);
        onCreate(db);
    }

    @Override
    public SessionHost getConfig() {
        return this;
    }

    /**
     * Opens the database so that later accesses find it ready.
     */
    @Override
    public DataStore open() {
        opening = true;
        try {
            getWritableDatabase();
        } finally {
            opening = false;
        }
        return this;
    }

    /**
     * Starts a transaction that adds events; commit() keeps them, close() ends it.
     */
    @Override
    public synchronized StoreTransaction begin() {
        // The Writer's constructor starts the transaction, and the count goes up only after that
        // succeeds.
        Writer writer = new Writer(getWritableDatabase());
        openWriters++;
        return writer;
    }

    @Override
    public StoreTransaction getTransaction() {
        return begin();
    }

    /**
     * A snapshot of the stored events, oldest first.
     */
    @Override
    public EventBatch getEventBatch() {
        return new Batch(this);
    }

    /**
     * Closes the database when no write is under way; the next access opens it again.
     */
    @Override
    public synchronized void flush() {
        if (openWriters == 0) {
            // While any Writer is open the call does nothing, so the database a transaction is
            // using is not closed under it.
            close();
        }
    }

    @Override
    public synchronized String getValue(String name) {
        Cursor cursor = getReadableDatabase().query(VALUES, new String[]{"value"}, "name = ?", new String[]{name}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public synchronized void putValue(String name, String value) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("value", value);
        // name is the primary key, so REPLACE turns a second put for the same name into an
        // overwrite.
        getWritableDatabase().insertWithOnConflict(VALUES, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    synchronized List<Long> readIds(List<JSONObject> into) {
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = getReadableDatabase().query(EVENTS, new String[]{"id", "body"}, null, null, null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                try {
                    // A row is kept only if its body parses. Its id is added after the event, so
                    // both lists keep the same length and stay in step.
                    into.add(new JSONObject(cursor.getString(1)));
                    ids.add(cursor.getLong(0));
                } catch (JSONException e) {
                    // a row that cannot be read is skipped
                }
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    synchronized void deleteUpTo(long maxId) {
        getWritableDatabase().delete(EVENTS, "id <= ?", new String[]{String.valueOf(maxId)});
    }

    synchronized int countEvents() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + EVENTS, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private final class Writer implements StoreTransaction {
        private final SQLiteDatabase db;

        Writer(SQLiteDatabase db) {
            this.db = db;
            db.beginTransaction();
        }

        @Override
        public void addEvents(List<BaseEvent> events) {
            for (BaseEvent event : events) {
                ContentValues row = new ContentValues();
                try {
                    row.put("body", event.toJson().toString());
                } catch (JSONException e) {
                    // An event that cannot be serialized aborts the loop; rows inserted so far
                    // stay uncommitted and roll back when close() runs without commit().
                    throw new IllegalStateException(e);
                }
                db.insert(EVENTS, null, row);
            }
        }

        @Override
        public void commit() {
            // Marks the transaction to be kept; the rows are written only when close() ends it.
            db.setTransactionSuccessful();
        }

        @Override
        public void close() {
            try {
                // Without a prior commit() this rolls back everything added. The counter is
                // lowered in finally, so flush() can still close the database if ending the
                // transaction fails.
                db.endTransaction();
            } finally {
                synchronized (DataStore.this) {
                    openWriters--;
                }
            }
        }
    }

    /**
     * Events read at one time; clear() removes exactly those.
     */
    static final class Batch implements EventBatch {
        private final DataStore store;
        private final List<JSONObject> events = new ArrayList<JSONObject>();
        private final List<Long> ids;

        Batch(DataStore store) {
            this.store = store;
            this.ids = store.readIds(events);
        }

        @Override
        public void clear() {
            if (!ids.isEmpty()) {
                // Deletes by id range, not by the ids read. For example, rows 3, 4 and 5, where 4
                // does not parse, read as ids [3, 5]. clear() then deletes 3 through 5, the
                // unreadable row included, while a row 6 added after the read stays.
                store.deleteUpTo(ids.get(ids.size() - 1));
            }
            events.clear();
            ids.clear();
        }

        @Override
        public void flush() {
            store.flush();
        }

        @Override
        public String get(String name) {
            return store.getValue(name);
        }

        @Override
        public List<JSONObject> getEvents() {
            // A read-only view of the live list, so it empties when clear() runs.
            return Collections.unmodifiableList(events);
        }

        @Override
        public int size() {
            return events.size();
        }

        @Override
        public JSONObject getSummary() {
            // The newest event read, or null for an empty batch.
            return events.isEmpty() ? null : events.get(events.size() - 1);
        }
    }
}
