/*
 * Batch-deletion callback for whole threads. Once deletion is reported, it suppresses the
 * requested messages through the controller and queues a DeleteThreadsTask with the deleted
 * messages. Unlike the per-message listener, it sends no per-message callbacks.
 */
package net.renrira.smail.messaging;

import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.MailMessage;

class DeleteThreadsListener implements MessageBatchListener {
    final List messages;
    final MessagingController controller;

    DeleteThreadsListener(MessagingController controller, List messages) {
        this.controller = controller;
        this.messages = messages;
    }

    @Override
    public void onDeleted(Account account, Conversation conversation, List<MailMessage> deletedMessages) {
        controller.suppressMessages(account, messages);

        controller.putBackground("deleteThreads", null,
                new DeleteThreadsTask(this, account, conversation,
                        deletedMessages));
    }
}
