/*
 * Stand-in for the host's SMS provider, which the system holds: content://sms/sent with the
 * columns date and body, kept in its own SQLite table. Register it under Robolectric with
 * Robolectric.setupContentProvider(SentSmsProvider.class, "sms"); insert adds a sent message.
 */
package com.fenlerel.inputmethod.latin.personalization;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SentSmsProvider extends ContentProvider {

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE sent (_id INTEGER PRIMARY KEY, date INTEGER, body TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Any URI reads the one in-memory sent table here; the system SMS provider selects
        // messages by URI path, such as inbox or sent.
        return database.query("sent", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, database.insert("sent", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
