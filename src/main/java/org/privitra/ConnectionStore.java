/*
 * Keeps one process-wide SQLite helper over two tables: connections, with one row per stored
 * connection, and keys, with one name per row. open must run before any query, because every query
 * method reads the db field that open sets. getConnection and search hand back cursors, which the
 * caller reads with the static column getters and then closes. getKeys reads and closes its own
 * cursor.
 */
package org.privitra;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The connection database: the stored connections (the "sound" column holds their option bits) and
 * the key list that the key menu offers.
 */
public class ConnectionStore extends SQLiteOpenHelper {
    static ConnectionStore instance;
    SQLiteDatabase db;

    private ConnectionStore(Context context) {
        super(context, "connections.db", null, 1);
    }

    /**
     * Lazy and synchronized, so concurrent first calls still build only one helper; it holds the
     * application context rather than the caller's.
     */
    public static synchronized ConnectionStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE connections (_id INTEGER PRIMARY KEY AUTOINCREMENT, host TEXT, port TEXT,"
                + " user TEXT, password TEXT, color INTEGER, sound INTEGER, orientation INTEGER)");
        db.execSQL("CREATE TABLE keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    /** @return the connection's row, the cursor placed on it */
    public Cursor getConnection(long id) {
        Cursor cursor = db.query("connections", null, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
        // The result of moveToFirst is not checked, so for an unknown id the returned cursor has
        // no current row.
        cursor.moveToFirst();
        return cursor;
    }

    /** @return the connections whose host contains the text */
    public Cursor search(String text) {
        // The text is wrapped in % on both sides, so it matches anywhere in the host; a % or _
        // inside the text also acts as a wildcard.
        return db.query("connections", null, "host LIKE ?", new String[] { "%" + text + "%" }, null, null, "host");
    }

    /** @return the stored key names, tab separated */
    public String getKeys() {
        StringBuilder keys = new StringBuilder();
        Cursor cursor = db.query("keys", new String[] { "name" }, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            // Each name is followed by a tab, so "F5" and "CONTROL+C" give "F5\tCONTROL+C\t", with
            // a trailing tab; an empty table gives "". Names come in _id order, which is insertion
            // order.
            keys.append(cursor.getString(0)).append('\t');
        }
        cursor.close();
        return keys.toString();
    }

    public static String getHost(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("host"));
    }

    public static String getUser(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("user"));
    }

    public static String getPassword(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("password"));
    }

    public static int getColor(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("color"));
    }

    public static int getOrientation(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("orientation"));
    }
}
