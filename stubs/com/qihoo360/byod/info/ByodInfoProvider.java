/*
 * Stand-in for the content provider of the device-management app (authority
 * "com.qihoo360.byod.info"), which is another app and not installed here. It serves the
 * email_config table that mail/ProviderRegistry reads: one row per configured address, with the
 * columns email_name and jsontext (the server settings as JSON). It also serves the app's contacts
 * the way ContactsContract lays them out, which ContactListCombinedActivity reads: raw_contacts
 * (_id) and data (raw_contact_id, data1, mimetype: one name row and one row per address of each
 * contact, in raw_contact_id order; the only selection understood is "raw_contact_id = n").
 * Tests register it with Robolectric.setupContentProvider(ByodInfoProvider.class,
 * "com.qihoo360.byod.info") and fill it with putEmailConfig and addContact.
 */
package com.qihoo360.byod.info;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ByodInfoProvider extends ContentProvider {
    private static final Map<String, String> EMAIL_CONFIGS = new LinkedHashMap<String, String>();
    private static final String[] DATA_COLUMNS = { "raw_contact_id", "data1", "mimetype" };
    private static final Pattern RAW_CONTACT_SELECTION = Pattern.compile("\\s*raw_contact_id\\s*=\\s*(\\d+|\\?)\\s*");
    /** Data rows in the order of DATA_COLUMNS. */
    private static final List<Object[]> DATA_ROWS = new ArrayList<Object[]>();
    private static long lastRawContactId;

    /** Adds or replaces the configuration of email. */
    public static synchronized void putEmailConfig(String email, String json) {
        EMAIL_CONFIGS.put(email, json);
    }

    /** Adds a contact with its name and addresses. */
    public static synchronized void addContact(String name, String... emails) {
        long id = ++lastRawContactId;
        DATA_ROWS.add(new Object[] { id, name, "vnd.android.cursor.item/name" });
        for (String email : emails) {
            DATA_ROWS.add(new Object[] { id, email, "vnd.android.cursor.item/email_v2" });
        }
    }

    public static synchronized void clear() {
        EMAIL_CONFIGS.clear();
        DATA_ROWS.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("raw_contacts".equals(uri.getLastPathSegment()) || "data".equals(uri.getLastPathSegment())) {
            return queryContacts(uri.getLastPathSegment(), projection, selection, selectionArgs);
        }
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

    private static synchronized Cursor queryContacts(String table, String[] projection, String selection,
            String[] selectionArgs) {
        Long rawContactId = null;
        if (selection != null) {
            Matcher matcher = RAW_CONTACT_SELECTION.matcher(selection);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("unsupported selection: " + selection);
            }
            rawContactId = Long.valueOf("?".equals(matcher.group(1)) ? selectionArgs[0] : matcher.group(1));
        }
        boolean rawContacts = "raw_contacts".equals(table);
        String[] columns = projection != null ? projection : rawContacts ? new String[] { "_id" } : DATA_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        Object lastId = null;
        for (Object[] row : DATA_ROWS) {
            if (rawContactId != null && !rawContactId.equals(row[0]) || rawContacts && row[0].equals(lastId)) {
                continue;
            }
            lastId = row[0];
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                int column = rawContacts ? ("_id".equals(columns[i]) ? 0 : -1) : Arrays.asList(DATA_COLUMNS).indexOf(columns[i]);
                if (column == -1) {
                    throw new IllegalArgumentException("unknown column: " + columns[i]);
                }
                values[i] = row[column];
            }
            cursor.addRow(values);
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
