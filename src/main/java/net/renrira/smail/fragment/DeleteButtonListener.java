package net.renrira.smail.fragment;

import android.view.View;

/**
 * Asks for confirmation; the activity deletes on the positive answer.
 */
class DeleteButtonListener implements View.OnClickListener {
    final ConversationListFragment fragment;

    DeleteButtonListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.showDeleteDialog();
    }
}
