/*
 * A stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook, whose library cannot load
 * here: SQLiteOpenHelper calls it around keying a database as it opens.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
