package net.renrira.smail.fragment;

import android.view.View;

/**
 * Hides the check-mail notice at the end of its time.
 */
class HideCheckMailToastRunnable implements Runnable {
    final ConversationListFragment fragment;

    HideCheckMailToastRunnable(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.checkMailToast.setVisibility(View.GONE);
    }
}
