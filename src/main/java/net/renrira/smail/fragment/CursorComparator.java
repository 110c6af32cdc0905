package net.renrira.smail.fragment;

import android.database.Cursor;

import java.util.Comparator;

/**
 * Newest first, as each account's cursor is sorted: by date, then by id.
 */
class CursorComparator implements Comparator<Cursor> {
    final ConversationListFragment fragment;

    CursorComparator(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int compare(Cursor a, Cursor b) {
        int result = Long.compare(b.getLong(ConversationListFragment.COLUMN_DATE),
                a.getLong(ConversationListFragment.COLUMN_DATE));
        return result != 0 ? result : Long.compare(b.getLong(0), a.getLong(0));
    }
}
