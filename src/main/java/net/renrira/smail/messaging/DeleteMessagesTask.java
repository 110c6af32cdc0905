/*
 * Background job queued by DeleteMessagesListener. It runs the controller's synchronous message
 * deletion for one folder, found by its display name, and uses the parent listener's controller
 * and callback.
 */
package net.renrira.smail.messaging;

import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.MailMessage;

class DeleteMessagesTask implements Runnable {
    final DeleteMessagesListener parent;
    final Account account;
    final Conversation folder;
    final List messages;

    DeleteMessagesTask(DeleteMessagesListener parent,
                       Account account, Conversation folder, List messages) {
        this.parent = parent;
        this.account = account;
        this.folder = folder;
        this.messages = messages;
    }

    @Override
    public void run() {
        // Passing the shared empty array lets toArray allocate a new array sized to the list.
        parent.controller.deleteMessagesSynchronous(account, folder.getDisplayName(),
                (MailMessage[])messages.toArray(MessagingController.EMPTY_MESSAGE_ARRAY), parent.listener);
    }
}
