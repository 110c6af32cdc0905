/*
 * Background job queued by DeleteThreadsListener. It asks the parent's controller to delete
 * threads synchronously in the folder named by the conversation's display name, passing the
 * message list through unchanged.
 */
package net.renrira.smail.messaging;

import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.mail.Conversation;

class DeleteThreadsTask implements Runnable {
    final DeleteThreadsListener parent;
    final Account account;
    final Conversation folder;
    final List messages;

    DeleteThreadsTask(DeleteThreadsListener parent, Account account, Conversation folder, List messages) {
        this.parent = parent;
        this.account = account;
        this.folder = folder;
        this.messages = messages;
    }

    @Override
    public void run() {
        parent.controller.deleteThreadsSynchronous(account, folder.getDisplayName(),
                messages);
    }
}
