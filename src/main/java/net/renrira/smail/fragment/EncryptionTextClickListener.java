package net.renrira.smail.fragment;

import android.view.View;

import net.renrira.smail.activity.ConversationListActivity;

/**
 * The encryption banner's text hands over to the activity's IBC session check.
 */
class EncryptionTextClickListener implements View.OnClickListener {
    final ConversationListFragment fragment;
    final ConversationListActivity activity;

    EncryptionTextClickListener(ConversationListFragment fragment, ConversationListActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.checkSession();
    }
}
