/*
 * A stand-in for SQLCipher's net.sqlcipher.database.SQLiteQueryBuilder, whose native library
 * cannot load here. It hands on to Android's SQLiteQueryBuilder; only the members the app calls
 * are present.
 */
package net.sqlcipher.database;

import android.database.Cursor;

public class SQLiteQueryBuilder {
    private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        builder.setTables(inTables);
    }

    public void appendWhere(CharSequence inWhere) {
        builder.appendWhere(inWhere);
    }

    public void appendWhereEscapeString(String inWhere) {
        builder.appendWhereEscapeString(inWhere);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder) {
        return builder.query(db.database, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
    }
}
