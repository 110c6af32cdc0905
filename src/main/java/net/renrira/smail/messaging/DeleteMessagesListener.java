/*
 * Batch-deletion callback for individual messages. When a deletion is reported, it suppresses the
 * requested messages through the controller and tells every callback returned by
 * getListenersIncluding about each message. It then queues a DeleteMessagesTask in the background
 * to finish the deletion synchronously. That task keeps a reference to this listener so it can
 * reach the controller and the callback.
 */
package net.renrira.smail.messaging;

import java.util.Iterator;
import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.MailMessage;

class DeleteMessagesListener implements MessageBatchListener {
    final MessagingController controller;
    final List messages;
    final MessageCallback listener;

    DeleteMessagesListener(MessagingController controller, List messages, MessageCallback listener) {
        this.controller = controller;
        this.messages = messages;
        this.listener = listener;
    }

    @Override
    public void onDeleted(Account account, Conversation conversation, List<MailMessage> deletedMessages) {
        // Suppression runs first, before any callback or background work.
        controller.suppressMessages(account, messages);
        // Notify every listener about each deleted message
        Iterator iterator = messages.iterator();
        while (iterator.hasNext()) {
            // Each element of the list must be a MailMessage, or the cast throws
            // ClassCastException.
            MailMessage listenerMessage = (MailMessage)iterator.next();
            for (MessageCallback callback : controller.getListenersIncluding(listener)) {
                callback.messageDeleted(account, conversation.getDisplayName(), listenerMessage);
            }
        }
        // The background task gets the deletedMessages reported by the batch, not the messages
        // field used for the notifications above.
        controller.putBackground("deleteMessages", null,
                new DeleteMessagesTask(this, account, conversation,
                        deletedMessages));
    }
}
