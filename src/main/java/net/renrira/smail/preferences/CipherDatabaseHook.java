package net.renrira.smail.preferences;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

/**
 * Opening hook for the encrypted databases: after keying, a file written by an older SQLCipher
 * version is migrated to the current format.
 */
public class CipherDatabaseHook implements SQLiteDatabaseHook {

    @Override
    public void preKey(SQLiteDatabase database) {
    }

    @Override
    public void postKey(SQLiteDatabase database) {
        database.rawExecSQL("PRAGMA cipher_migrate;");
    }
}
