/*
 * Reads unread counts from the local stores on the calling thread, then posts the sum through the
 * fragment's mainHandler, so the view is only set on that handler's thread; a MessagingException
 * ends the run without posting, keeping the shown text.
 */
package net.renrira.smail.fragment;

import net.renrira.smail.Account;
import net.renrira.smail.R;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.MessagingException;

/**
 * Counts the unread messages of the folder shown (of every inbox in the unified inbox) off the UI
 * thread and shows the count.
 */
class BackgroundLoadTask implements Runnable {
    final ConversationListFragment fragment;

    BackgroundLoadTask(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        int unread = 0;
        try {
            if (fragment.singleAccount) {
                unread = fragment.account.getLocalStore().getFolder(fragment.folderId).getUnreadMessageCount();
            } else {
                // Unified view: adds each account's inbox count, e.g. inboxes with 3 and 5 unread
                // give 8.
                for (Account account : fragment.accountStore.getAccounts()) {
                    unread += account.getLocalStore().getFolder(account.getInboxFolderName()).getUnreadMessageCount();
                }
            }
        } catch (MessagingException e) {
            Logger.e("K9.newui", "Counting unread messages failed", e);
            return;
        }
        // A final copy, since the anonymous Runnable below can't capture unread, which the loop
        // reassigns.
        final int count = unread;
        fragment.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.unreadCountView.setText(fragment.appContext.getString(R.string.unread_modifier, count));
            }
        });
    }
}
