/*
 * Synchronizes one named folder of an account by calling the controller's synchronous mailbox sync
 * on the running thread, with null for both remaining arguments.
 */
package net.renrira.smail.messaging;

import net.renrira.smail.Account;

class FolderSyncTask implements Runnable {
    final MessagingController controller;
    final Account account;
    final String folderName;

    FolderSyncTask(MessagingController controller, Account account, String folderName) {
        this.controller = controller;
        this.account = account;
        this.folderName = folderName;
    }

    @Override
    public void run() {
        controller.synchronizeMailboxSynchronous(account, folderName, null, null);
    }
}
