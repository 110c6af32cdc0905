package net.renrira.smail.data.db;

import android.content.Context;

import net.renrira.smail.crypto.LocalSecurity;
import net.renrira.smail.preferences.CipherDatabaseHook;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The encrypted database of the contacts the user has written to (table contact_storage, served
 * by ContactsProvider), keyed by the device secret.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "contact_storage.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, new CipherDatabaseHook());
    }

    /** The open database; opened again after a caller has closed it. */
    public synchronized SQLiteDatabase getDatabase() {
        return getWritableDatabase(LocalSecurity.getDeviceSecret());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table contact_storage (_id INTEGER PRIMARY KEY, deleted INTEGER DEFAULT 0, name TEXT,"
                + " email TEXT, photo_uri TEXT, phone TEXT, department TEXT, company TEXT, other_info TEXT)");
        db.execSQL("create index if not exists contact_email_index on contact_storage (email)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists contact_storage");
        onCreate(db);
    }
}
