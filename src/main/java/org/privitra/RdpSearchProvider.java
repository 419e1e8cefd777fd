/*
 * Answers search-suggestion queries over saved connections. query opens the ConnectionStore,
 * searches it with the lowercased last URI path segment, and copies each match into a MatrixCursor
 * laid out with the SearchManager suggestion columns. Insert, delete and update change nothing:
 * insert returns null, and delete and update return 0.
 */
package org.privitra;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class RdpSearchProvider extends ContentProvider {

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The search text is the last path segment, lowercased, so a URI ending in /MyHost
        // searches for "myhost".
        String query = uri.getLastPathSegment().toLowerCase();
        Cursor cursor = null;
        ConnectionStore store = ConnectionStore.getInstance(getContext());
        store.open();
        try {
            cursor = store.search(query);
            String[] columnNames = { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
                    SearchManager.SUGGEST_COLUMN_TEXT_2,
                    SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };
            MatrixCursor matrix = new MatrixCursor(columnNames, cursor.getCount());
            for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                // The row id fills both _id and the intent data id column, and the second text
                // line reads like "Port:3389 user:admin".
                Long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                // one suggestion row per stored connection
                matrix.addRow(new Object[] {
                        id,
                        cursor.getString(cursor.getColumnIndex("host")),
                        "Port:" + cursor.getString(cursor.getColumnIndex("port"))
                                + " user:" + ConnectionStore.getUser(cursor), id });
            }
            // The search cursor is closed once its rows are copied, and the finally block closes
            // the store even when the search or the copy throws.
            cursor.close();
            return matrix;
        } finally {
            store.close();
        }
    }

    @Override public String getType(Uri uri) {
        return "vnd.android.cursor.dir/com.privitra.search";
    }

    @Override public boolean onCreate() {
        return false;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

}
