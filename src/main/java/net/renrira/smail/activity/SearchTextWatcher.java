/*
 * Hands the search field's whole text to ContactListActivity.filterContacts after each edit. The
 * before and during-change callbacks do nothing, so filtering runs once per change, on the final
 * text.
 */
package net.renrira.smail.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Narrows the contact list to the search text as it is typed.
 */
class SearchTextWatcher implements TextWatcher {
    final ContactListActivity activity;

    SearchTextWatcher(ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.filterContacts(s.toString());
    }
}
