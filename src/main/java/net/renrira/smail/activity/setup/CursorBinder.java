/*
 * Callback contract for filling one row from a cursor, given the account and the row position.
 */
package net.renrira.smail.activity.setup;

import android.database.Cursor;

import net.renrira.smail.Account;

public interface CursorBinder {
    public void bindRow(Cursor cursor, Account account, int position);
}
