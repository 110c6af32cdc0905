package net.renrira.smail.fragment;

import android.view.View;

/**
 * Deleting with nothing selected: the same dialog asks to delete every message.
 */
class DeleteAllButtonListener implements View.OnClickListener {
    final ConversationListFragment fragment;

    DeleteAllButtonListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.selectedIds.clear();
        fragment.showDeleteDialog();
    }
}
