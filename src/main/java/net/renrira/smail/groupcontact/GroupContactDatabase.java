/*
 * Keeps a SQLCipher-encrypted database holding one group contact table, opened with the device
 * secret as its passphrase. When the database is first created it builds the table with email and
 * name indexes, then copies each row of the older contact_storage table into it. Any version
 * upgrade discards all rows and repeats that creation.
 */
package net.renrira.smail.groupcontact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.renrira.smail.crypto.LocalSecurity;
import net.renrira.smail.data.db.DatabaseHelper;
import net.renrira.smail.preferences.CipherDatabaseHook;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class GroupContactDatabase extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "group_contact_storage";

    private Context context;

    private static final int DATABASE_VERSION = 2;
    private static String emailIndex = "email_index";
    private static String nameIndex = "name_index";

    public GroupContactDatabase(Context context) {
        // The database file takes the table's name, and a version above the stored one makes the
        // next open run onUpgrade.
        super(context, TABLE_NAME, null, DATABASE_VERSION, new CipherDatabaseHook());
        this.context = context;
    }

    public synchronized SQLiteDatabase openWritable() {
        // The device secret is the SQLCipher passphrase, so every open has to use the same secret
        // the file was created with.
        return super.getWritableDatabase(LocalSecurity.getDeviceSecret());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table group_contact_storage (_id INTEGER PRIMARY KEY, name TEXT,email TEXT,photo_uri TEXT,owner TEXT,type TEXT)");
        db.execSQL("create index if not exists " + emailIndex + " on group_contact_storage (email)");
        db.execSQL("create index if not exists " + nameIndex + " on group_contact_storage (name)");

        // Seed the table with the entries of the existing contact storage
        DatabaseHelper dh = new DatabaseHelper(context);
        SQLiteDatabase helper = dh.getDatabase();
        // Columns come back in projection order, so index 1 is name and index 2 is email. The
        // source _id is not copied, so each new row gets a fresh id.
        Cursor cursor = helper.query("contact_storage", projection, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            // All inserts share one transaction, which is marked successful only after the loop
            // finishes.
            db.beginTransaction();
            while (cursor.moveToNext()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(GroupContactColumns.COLUMN_NAME, cursor.getString(1));
                contentValues.put(GroupContactColumns.COLUMN_EMAIL, cursor.getString(2));
                // Seeded rows have no photo or owner and are all typed as email contacts.
                contentValues.put(GroupContactColumns.COLUMN_PHOTO_URI, "");
                contentValues.put(GroupContactColumns.COLUMN_OWNER, "");
                contentValues.put(GroupContactColumns.COLUMN_TYPE, "email");
                db.insert(TABLE_NAME, null, contentValues);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        cursor.close();
        helper.close();

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading keeps no data: the table is dropped and onCreate rebuilds it and seeds it
        // again from contact_storage.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("drop index if exists " + emailIndex);
        db.execSQL("drop index if exists " + nameIndex);
        onCreate(db);
    }

    /**
     * Instance field naming the columns read from contact_storage. It is set during construction,
     * before any open can call onCreate.
     */
    final String[] projection = {GroupContactColumns.COLUMN_ID, GroupContactColumns.COLUMN_NAME, GroupContactColumns.COLUMN_EMAIL, GroupContactColumns.COLUMN_PHOTO_URI};
}
