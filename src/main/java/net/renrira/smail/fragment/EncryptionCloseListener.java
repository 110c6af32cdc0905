/*
 * Sets encryptionLayout to GONE, so the banner also gives up its layout space, unlike INVISIBLE;
 * nothing here shows it again.
 */
package net.renrira.smail.fragment;

import android.view.View;

/**
 * Hides the encryption banner.
 */
class EncryptionCloseListener implements View.OnClickListener {
    final ConversationListFragment fragment;

    EncryptionCloseListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.encryptionLayout.setVisibility(View.GONE);
    }
}
