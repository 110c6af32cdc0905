package net.renrira.smail.provider;

import android.database.MatrixCursor;

import java.util.List;

/**
 * Contacts gathered in memory, with the columns of ContactsProvider: _id, name, email, photo_uri.
 */
public class ContactCursor extends MatrixCursor {

    public ContactCursor() {
        super(ContactsProvider.DEFAULT_PROJECTION);
    }

    /** Adds a row whose values follow the column order. */
    public void appendRow(List<Object> row) {
        addRow(row);
    }
}
