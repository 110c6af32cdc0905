package net.renrira.smail.fragment;

import android.view.View;

/**
 * Clears the search text; the text watcher then goes back to the original list.
 */
class SearchDeleteClickListener implements View.OnClickListener {
    final ConversationListFragment fragment;

    SearchDeleteClickListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.searchEdit.setText("");
    }
}
