package com.talralix.xtreamclient.Databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talralix.xtreamclient.Models.Server;
import com.talralix.xtreamclient.StalkerThread;

import java.util.Vector;

/** The saved portal servers, which one is active, and the channel last played on it. */
public class ServerDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "servers.db";
    private static final String TABLE = "servers";
    /**
     * Held for the whole process; replaced only when createInstance sees another application
     * context.
     */
    private static ServerDatabase instance;

    private final Context appContext;

    private ServerDatabase(Context appContext) {
        // Schema version 1; onUpgrade has nothing to migrate.
        super(appContext, DB_NAME, null, 1);
        this.appContext = appContext;
    }

    /** Opens the database of the app (again only when the application changed). */
    public static synchronized void createInstance(Context context) {
        // The application context is kept so the helper does not hold an activity.
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            if (instance != null) {
                // The old helper is closed before the new one opens the same file.
                instance.close();
            }
            instance = new ServerDatabase(app);
        }
    }

    /** The database made by createInstance, or null before. */
    public static synchronized ServerDatabase getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " host TEXT NOT NULL, mac TEXT NOT NULL, username TEXT, password TEXT,"
                + " active INTEGER NOT NULL DEFAULT 0, last_channel TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every saved server, oldest first. The active one becomes StalkerThread's active server
     * (its session is kept when it is already the active one there).
     */
    public synchronized Vector<Server> getServers() {
        Vector<Server> servers = new Vector<Server>();
        Server active = null;
        // The columns are read by index below, so this order must match the getters.
        Cursor c = getReadableDatabase().query(TABLE,
                new String[]{"_id", "host", "mac", "username", "password", "active"},
                null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                Server s = new Server(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
                servers.add(s);
                // If several rows are marked active, the last one read (highest _id) wins.
                if (c.getInt(5) != 0) {
                    active = s;
                }
            }
        } finally {
            c.close();
        }
        Server current = StalkerThread.getActiveServer();
        // Calling setActiveServer only on a different id keeps the running session of the current
        // server.
        if (active != null && (current == null || current.getId() != active.getId())) {
            StalkerThread.setActiveServer(active);
        }
        return servers;
    }

    /** Saves a server and returns its id (also set on the server). */
    public synchronized long addServer(Server server) {
        ContentValues values = new ContentValues();
        values.put("host", server.getHost());
        values.put("mac", server.getMac());
        values.put("username", server.getUsername());
        values.put("password", server.getPassword());
        // SQLite's insert returns -1 when the row could not be written, and that id is set on the
        // server.
        long id = getWritableDatabase().insert(TABLE, null, values);
        server.setId(id);
        return id;
    }

    /** Marks the server active (saving it first if it is new) and hands it to StalkerThread. */
    public synchronized void setActiveServer(Server server) {
        // A negative id marks a server not saved yet.
        if (server.getId() < 0) {
            addServer(server);
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // Clearing all flags and setting one in one transaction leaves exactly one active row, or
        // on failure the flags as they were.
        try {
            ContentValues off = new ContentValues();
            off.put("active", 0);
            db.update(TABLE, off, null, null);
            ContentValues on = new ContentValues();
            on.put("active", 1);
            db.update(TABLE, on, "_id = ?", new String[]{String.valueOf(server.getId())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        StalkerThread.setActiveServer(server);
    }

    /** Records the channel last played on the active server. */
    public synchronized void setLastPlayedChannel(String channelName) {
        ContentValues values = new ContentValues();
        values.put("last_channel", channelName);
        // Writes nothing when no server is active.
        getWritableDatabase().update(TABLE, values, "active = 1", null);
    }
}
