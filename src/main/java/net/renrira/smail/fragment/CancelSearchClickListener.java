package net.renrira.smail.fragment;

import android.view.View;

/**
 * The search bar's cancel button leaves search mode.
 */
class CancelSearchClickListener implements View.OnClickListener {
    final ConversationListFragment fragment;

    CancelSearchClickListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.setSearchMode(false);
    }
}
