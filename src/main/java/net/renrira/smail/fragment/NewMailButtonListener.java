package net.renrira.smail.fragment;

import android.view.View;

/**
 * The toolbar's new-mail button; the activity opens the composer.
 */
class NewMailButtonListener implements View.OnClickListener {
    final ConversationListFragment fragment;

    NewMailButtonListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.listener.actionNewMail();
    }
}
