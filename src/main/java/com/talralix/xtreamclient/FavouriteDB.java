/*
 * Keeps favourite channel ids as strings in a small SQLite table. The UNIQUE column stops
 * duplicates, and the autoincrement _id fixes the order that allChannels returns.
 */
package com.talralix.xtreamclient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

/** The ids of the favourite channels kept on the device, in the order they were added. */
public class FavouriteDB extends SQLiteOpenHelper {

    private static final String DB_NAME = "favourites.db";
    private static final String TABLE = "favourites";

    public FavouriteDB(Context context) {
        // Passing the application context keeps the helper from holding on to the calling
        // activity.
        super(context.getApplicationContext(), DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel TEXT NOT NULL UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds a channel id (once). */
    public synchronized void addChannel(String channelId) {
        ContentValues values = new ContentValues();
        values.put("channel", channelId);
        // If the id is already stored, CONFLICT_IGNORE skips the insert rather than throwing. The
        // existing row keeps its _id and its place in the order.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized void removeChannel(String channelId) {
        // Removing an id that is not stored deletes no rows.
        getWritableDatabase().delete(TABLE, "channel = ?", new String[]{channelId});
    }

    /** Every favourite id, oldest first. */
    public synchronized Vector<String> allChannels() {
        Vector<String> ids = new Vector<String>();
        // Sorting by _id returns ids in insertion order, so a favourite that is removed and added
        // again moves to the end.
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"channel"}, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            c.close();
        }
        return ids;
    }
}
