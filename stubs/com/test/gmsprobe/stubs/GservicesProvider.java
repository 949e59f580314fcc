// Stand-in for the Google Services Framework's gservices provider, another app on a real device,
// which Robolectric does not have. It keeps its own key/value table, filled through insert, and
// answers a query with a (key, value) row for each asked key that it holds. For the tests and the
// start only; the app never holds it.
package com.test.gmsprobe.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class GservicesProvider extends ContentProvider {
    public static final String AUTHORITY = "com.google.android.gsf.gservices";
    private final Map<String, String> table = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The selection args are the asked keys. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[]{"key", "value"});
        if (selectionArgs != null) {
            for (String key : selectionArgs) {
                if (table.containsKey(key)) c.addRow(new Object[]{key, table.get(key)});
            }
        }
        return c;
    }

    /** Takes the values "key" and "value". */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        table.put(values.getAsString("key"), values.getAsString("value"));
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
