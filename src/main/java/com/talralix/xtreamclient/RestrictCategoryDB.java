package com.talralix.xtreamclient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Restricted categories and the key that unlocks each, kept in SQLite.
 */
public class RestrictCategoryDB extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "restrict_category.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "restricted_category";
    private static final String COL_CATEGORY = "category";
    private static final String COL_KEY = "category_key";

    public RestrictCategoryDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The category is the primary key, so there is at most one key per category.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COL_CATEGORY + " TEXT PRIMARY KEY, " + COL_KEY + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored restriction and its key.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** True when the category is stored as restricted. */
    public boolean checkCategory(String category) {
        Cursor c = getReadableDatabase().query(TABLE, new String[]{COL_CATEGORY},
                COL_CATEGORY + " = ?", new String[]{category}, null, null, null);
        try {
            // Any row means restricted. The key is not looked at here.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** Stores the category with its key, replacing a key stored before. */
    public void addCategory(String category, String key) {
        ContentValues values = new ContentValues();
        values.put(COL_CATEGORY, category);
        values.put(COL_KEY, key);
        // Replaces the row on a duplicate category instead of failing.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** True when the category is stored with exactly this key. */
    public boolean verifyCategory(String category, String key) {
        // A missing category or key never matches.
        if (category == null || key == null) {
            return false;
        }
        Cursor c = getReadableDatabase().query(TABLE, new String[]{COL_CATEGORY},
                COL_CATEGORY + " = ? AND " + COL_KEY + " = ?", new String[]{category, key}, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }
}
