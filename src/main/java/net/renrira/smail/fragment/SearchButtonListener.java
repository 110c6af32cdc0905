package net.renrira.smail.fragment;

import android.view.View;

/**
 * The toolbar's search button opens the search bar.
 */
class SearchButtonListener implements View.OnClickListener {
    final ConversationListFragment fragment;

    SearchButtonListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.setSearchMode(true);
    }
}
