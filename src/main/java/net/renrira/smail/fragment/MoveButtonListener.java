package net.renrira.smail.fragment;

import android.view.View;

/**
 * Asks the activity for the target folder; its choice comes back through moveToFolder.
 */
class MoveButtonListener implements View.OnClickListener {
    final ConversationListFragment fragment;

    MoveButtonListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.listener.actionShowFolderMoveDialog(fragment.account);
    }
}
