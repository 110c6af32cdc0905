package net.renrira.smail.fragment;

import net.renrira.smail.Account;
import net.renrira.smail.Secmail;
import net.renrira.smail.imap.search.SettingsCheckTask;
import net.renrira.smail.messaging.MessageCallback;

/**
 * Hears the controller's mailbox syncs for the list and passes them to the list's handler, as
 * the controller calls from its own thread.
 */
class ConversationListListener extends MessageCallback {
    final ConversationListFragment fragment;

    ConversationListListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void synchronizeMailboxStarted(Account account, String folder) {
        fragment.listHandler.obtainMessage(ConversationListHandler.MSG_SYNC_STARTED, folder).sendToTarget();
    }

    @Override
    public void synchronizeMailboxFinished(Account account, String folder, int totalMessagesInMailbox,
                                           int numNewMessages) {
        fragment.listHandler.obtainMessage(ConversationListHandler.MSG_SYNC_ENDED, 0, 0, folder).sendToTarget();
    }

    @Override
    public void folderStatusChanged(Account account, String folderServerId, int unreadMessageCount) {
        fragment.listHandler.sendEmptyMessage(ConversationListHandler.MSG_FOLDER_STATUS_CHANGED);
    }

    @Override
    public void synchronizeMailboxFailed(Account account, String folder, String message) {
        fragment.listHandler.obtainMessage(ConversationListHandler.MSG_SYNC_ENDED, 1, 0, folder).sendToTarget();
        // A check of the login, started on the UI thread: if the server refuses the saved
        // password, it asks the list's activity for a new one (ACTION_PASSWORD_CHANGED).
        fragment.listHandler.post(() -> new SettingsCheckTask(Secmail.getInstance(), Secmail.getInstance(),
                SettingsCheckTask.CHECK_INCOMING, account).execute());
    }
}
