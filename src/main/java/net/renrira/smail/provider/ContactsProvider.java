/*
 * Exposes the contact_storage table of a SQLCipher database through two URI shapes: the bare
 * contacts collection and contacts/<segment>. onCreate builds the DatabaseHelper that every other
 * call asks for a database. Query checks the projection and, for the segment shape, filters by a
 * LIKE search on email and name. Delete treats the segment as an exact email. Insert accepts only
 * the collection URI, while update and getType do nothing. Delete and insert notify observers of
 * the URI and close the database they opened.
 */
package net.renrira.smail.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;

import net.renrira.smail.data.db.DatabaseHelper;
import net.renrira.smail.helper.PinyinHelper;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class ContactsProvider extends ContentProvider
{
    private DatabaseHelper dbHelper;
    private PinyinHelper pinyinHelper = PinyinHelper.getInstance();
    public static final String AUTHORITY = "net.renrira.smail.provider.contacts";
    public static final String CONTACTS_PATH = "contacts";
    public static final Uri CONTENT_URI = Uri.parse("content://net.renrira.smail.provider.contacts/contacts");
    private static final int CONTACTS_CODE = 1;
    private static final int CONTACT_CODE = 2;
    public static final String[] DEFAULT_PROJECTION = new String[]{"_id", "name", "email", "photo_uri"};
    /**
     * With -1 as the no-match code, match returns a negative value for unknown URIs, which query
     * tests with match < 0.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(-1);

    static
    {
        URI_MATCHER.addURI("net.renrira.smail.provider.contacts", "contacts", 1);
        // The "*" wildcard matches exactly one segment, so a URI such as contacts/a/b matches
        // neither pattern.
        URI_MATCHER.addURI("net.renrira.smail.provider.contacts", "contacts/*", 2);
    }

    // Rejects projections that request columns outside the contact_storage table.
    private void checkProjection(String[] projection)
    {
        String[] allProjs = {"_id", "deleted", "name", "email", "photo_uri", "phone", "department", "company", "other_info"};
        HashSet<String> requestData;
        HashSet<String> allProjection;
        // A null projection skips the check and selects every column.
        if (projection != null)
        {
            requestData = new HashSet<String>(Arrays.asList(projection));
            allProjection = new HashSet<String>(Arrays.asList(allProjs));
            // Repeated columns collapse in the set, so a projection such as {"name","name"} still
            // passes.
            if (!allProjection.containsAll(requestData))
            {
                throw new IllegalArgumentException("unknown columns in projection");
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db=dbHelper.getDatabase();
        int i;
        switch (URI_MATCHER.match(uri))
        {
            default:
                throw new IllegalArgumentException("unknown URI :" + uri);
            case CONTACTS_CODE:
                // A null selection deletes every row in the table.
                i=db.delete("contact_storage", selection, selectionArgs);
                break;
            case CONTACT_CODE:
                String id = uri.getLastPathSegment();
                // The address from the URI is bound as the first argument, ahead of the caller's.
                String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
                args[0] = id;
                // For example, selectionArgs {"x"} becomes {id, "x"}, so placeholders in the
                // caller's selection bind after email=?.
                if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
                if (TextUtils.isEmpty(selection))
                   i =  db.delete("contact_storage", "email=?", args);
                else i = db.delete("contact_storage", "email=? and (" + selection + ")", args);
                break;
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        db.close();
        return i;
    }

    @Override
    public String getType(Uri uri)
    {
        // No MIME type is reported for either URI shape.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv)
    {
        int match = URI_MATCHER.match(uri);
        SQLiteDatabase db=dbHelper.getDatabase();
        switch (match)
        {
            default:
                throw new IllegalArgumentException("Unkown URI :" + uri);
            // Only the collection code is accepted, so contacts/<segment> URIs throw.
            case 1:
                long rowId = db.insert("contact_storage", null, cv);
                getContext().getContentResolver().notifyChange(uri, null);
                db.close();
                // The returned Uri is the relative path contacts/<rowId>, not a content URI, and a
                // failed insert gives a rowId of -1.
                return Uri.parse("contacts/" + rowId);
        }
    }

    @Override
    public boolean onCreate()
    {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        checkProjection(projection);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("contact_storage");
        
        int match = URI_MATCHER.match(uri);
        if (match < 0)
        {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        String id = uri.getLastPathSegment();
        // Both values are computed for every URI, but only the segment case uses them.
        String kw = pinyinHelper.toPinyin(uri.getLastPathSegment());

        switch (match)
        {
        default:
            break;
        case 2:
            // Matches the converted keyword against email and name, and the raw segment against name.
            qb.appendWhere("email like ");
            qb.appendWhereEscapeString("%" + kw + "%");
            qb.appendWhere(" or name like ");
            qb.appendWhereEscapeString("%" + kw + "%");
            qb.appendWhere(" or name like ");
            qb.appendWhereEscapeString("%" + id + "%");
            break;
        }
        // The database is not closed here because the returned cursor still reads from it.
        Cursor cursor = qb.query(dbHelper.getDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // Because of this, the notifyChange calls in delete and insert on the same URI signal this
        // cursor to requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues cv, String whereClause, String[] whereArgs)
    {
        // Updates are ignored and report zero changed rows.
        return 0;
    }
}
