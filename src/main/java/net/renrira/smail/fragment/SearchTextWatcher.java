/*
 * After each edit, including clearing the field, passes the whole search text to the fragment's
 * updateSearchQuery. The two callbacks that fire before the change is complete are left empty.
 */
package net.renrira.smail.fragment;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Searches again on every change of the search text.
 */
class SearchTextWatcher implements TextWatcher {
    final ConversationListFragment fragment;

    SearchTextWatcher(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        fragment.updateSearchQuery(s.toString());
    }
}
