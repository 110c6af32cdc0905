/*
 * Passes queries and changes straight to the single table of GroupContactDatabase, ignoring the
 * URI's path. After each insert, update or delete it notifies observers of the URI the caller
 * used, so cursors that query registered on that URI reload.
 */
package net.renrira.smail.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import net.renrira.smail.groupcontact.GroupContactDatabase;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The contacts of the pickers' pages kept in GroupContactDatabase: frequent ("email"),
 * device-management ("tianji") and, per owning account, server ("group") contacts.
 */
public class GroupContactsProvider extends ContentProvider {
    public static final String AUTHORITY = "net.renrira.smail.provider.groupcontacts";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contacts");

    private GroupContactDatabase database;

    @Override
    public boolean onCreate() {
        // Created once per provider instance; every call below asks it for a writable database,
        // queries included.
        database = new GroupContactDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI never narrows the rows; only the selection does.
        Cursor cursor = database.openWritable().query(GroupContactDatabase.TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.openWritable().insert(GroupContactDatabase.TABLE_NAME, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row id is appended to CONTENT_URI, whatever URI the caller used.
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database.openWritable().update(GroupContactDatabase.TABLE_NAME, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = database.openWritable();
        // A null selection deletes every row.
        int count = db.delete(GroupContactDatabase.TABLE_NAME, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
