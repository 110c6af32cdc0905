/*
 * Stand-in for the content provider of the device-management app (authority
 * "com.qihoo360.byod.info"), which is another app and not installed here. It serves the
 * email_config table that mail/ProviderRegistry reads: one row per configured address, with the
 * columns email_name and jsontext (the server settings as JSON). Tests register it with
 * Robolectric.setupContentProvider(ByodInfoProvider.class, "com.qihoo360.byod.info") and fill it
 * with putEmailConfig.
 */
package com.qihoo360.byod.info;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class ByodInfoProvider extends ContentProvider {
    private static final Map<String, String> EMAIL_CONFIGS = new LinkedHashMap<String, String>();

    /** Adds or replaces the configuration of email. */
    public static synchronized void putEmailConfig(String email, String json) {
        EMAIL_CONFIGS.put(email, json);
    }

    public static synchronized void clear() {
        EMAIL_CONFIGS.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"email_config".equals(uri.getLastPathSegment())) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] { "email_name", "jsontext" });
        synchronized (ByodInfoProvider.class) {
            for (Map.Entry<String, String> config : EMAIL_CONFIGS.entrySet()) {
                cursor.addRow(new Object[] { config.getKey(), config.getValue() });
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
